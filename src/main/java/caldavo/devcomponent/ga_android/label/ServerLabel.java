/*
 * Describes a label of type Server that carries a count of labels to issue, kept to 1 through 1000
 * when set through setNumber. It is written to a Label XML element with no, type and field
 * attributes and a Number child. When reading, the base deserialize runs first and then the Number
 * child is read here.
 */
package caldavo.devcomponent.ga_android.label;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 
 * サーバ側ラベル
 * 
 */
public class ServerLabel extends LabelBase
{

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -39175595448777739L;

	/** ラベルの発行数 初期値:1 範囲:1～1000 */
	private int number = 1;

	/**
	 * Fixes type to Server, which serialize writes into the type attribute; number starts at 1.
	 */
	public ServerLabel(GeoAccessEnum.SymbolType symbolType)
	{
		super(symbolType);
		this.type = GeoAccessEnum.SideType.Server;
	}

	/** ラべルの発行数 初期値:1 範囲:1～1000 */
	public int getNumber()
	{
		return number;
	}

	/**
	 * Accepts 1 through 1000 inclusive. A value of 0 or 1001 leaves number unchanged and is passed
	 * to GAExceptionManager with the field name "number" and code 1400700.
	 */
	public void setNumber(int number) throws GAException
	{
		if (1 <= number && number <= 1000)
		{
			this.number = number;
		}
		else
		{
			StackTraceElement se = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(se, new String[]
			{ "number" }, 1400700);
		}
	}

	/**
	 * コンストラクタ
	 * 
	 * @param serializeText シリアライズされた文字列
	 * @throws GAException
	 */
	public ServerLabel(String serializeText, GeoAccessEnum.SymbolType symbolType)
			throws GAException
	{
		this(symbolType);
		deserialize(serializeText);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param xmlNode Label要素
	 * @throws GAException
	 */
	public ServerLabel(XmlNode xmlNode, GeoAccessEnum.SymbolType symbolType)
			throws GAException
	{
		this(symbolType);
		deserialize(xmlNode);
	}

	/**
	 * ラベル情報を文字列に変換
	 * 
	 * @return 文字列化されたラベル情報
	 */
	@Override
	public String serialize()
	{
		String labelFields = "";
		// A null or empty labelField is written as an empty field attribute.
		if (null != this.labelField && 0 < this.labelField.length())
		{
			labelFields = this.labelField;
		}

		StringBuilder sb = getBuilder();
		sb.append("<Label no=\"");
		// no is the index that Labels.serialize assigns through setNo before calling this method.
		sb.append(this.no);
		sb.append("\" type=\"");
		sb.append(this.type.toString());
		sb.append("\" field=\"");
		sb.append(XmlNode.escapeXml(labelFields));
		sb.append("\">");
		sb.append("<Number>");
		sb.append(this.number);
		sb.append("</Number>");
		sb.append("</Label>");

		return sb.toString();
	}

	/**
	 * 
	 * ラベルXML文字列をデコードしてラベルインスタンスを生成
	 * 
	 * @param xmlNode Label要素
	 * @throws GAException
	 */
	@Override
	public void deserialize(XmlNode xmlNode) throws GAException
	{
		// Base parsing runs first, then only Number children are read. If several are present, the
		// last one wins, and non-integer text makes parseInt throw NumberFormatException.
		super.deserialize(xmlNode);
		// Labelノード
		for (XmlNode node : xmlNode.getChildNodes())
		{
			String nodeName = node.getTagName().toUpperCase();
			// Numberノード
			if (nodeName.equals("NUMBER"))
			{
				this.number = Integer.parseInt(node.innerText);
			}
		}
	}
}
