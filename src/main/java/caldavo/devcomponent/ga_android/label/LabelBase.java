/*
 * Abstract base for labels. It keeps a label number, a side type and the name of the data field
 * that supplies the label text, checks them in setters, and reads them from the no, type and field
 * attributes of an XML element. Child elements are left to subclasses; ClientLabel, for example,
 * calls this deserialize first and then walks the children itself. draw, drawToCanvas and
 * getPreviewImage are empty defaults that a drawable subclass overrides; here they draw nothing
 * and return no image.
 */
package caldavo.devcomponent.ga_android.label;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import caldavo.devcomponent.ga_android.application.GAObjectBaseWithSymbol;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.tile.LabelCache;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.SideType;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.SymbolType;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 
 * <H2>概要</H2>
 * ラベルクラス。
 * <H2>説明</H2>
 * ラベルを実現する為のベースクラス。
 * GAObjectBaseWithSymbolから継承。
 *
 */
public abstract class LabelBase extends GAObjectBaseWithSymbol 
{
	private static final long serialVersionUID = -5905477415543420473L;

	/**
	 * ラベル番号
	 */
	protected int no;
	/**
	 * サイドタイプ(初期値はClient)
	 */
	protected SideType type;


	//---------------------------------------------------------------------------------------------
	// protecteds (Internal Use Only)
	//---------------------------------------------------------------------------------------------
	/**
	 * ラベルのデータフィールド
	 */
	protected String labelField;


	//---------------------------------------------------------------------------------------------
	// Setter/Getter
	//---------------------------------------------------------------------------------------------
	public int getNo() 
	{
		return no;
	}

	/**
	 * Accepts 1 to 2100000000 inclusive; 0 or a negative value raises GAException code 1400700
	 * naming no, and the old number is kept.
	 */
	public void setNo(int no)
			throws GAException
			{
		if (1 <= no && no <= 2100000000)
		{
			this.no = no;
		}
		else
		{
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(stackTrace, new String[] { "no" }, 1400700);
		}
			}

	public SideType getType() 
	{
		return type;
	}

	public String getLabelField() 
	{
		return labelField;
	}

	/**
	 * null or an empty string raises GAException code 1400701 naming labelField and keeps the old
	 * value; any non-empty string, even one of spaces, is accepted.
	 */
	public void setLabelField(String labelField)
			throws GAException
			{
		if (labelField == null || labelField.length() <= 0)
		{
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(stackTrace, new String[] { "labelField" }, 1400701);
		}
		else
		{
			this.labelField = labelField;
		}
			}



	//---------------------------------------------------------------------------------------------
	// constructors
	//---------------------------------------------------------------------------------------------
	/**
	 * 初期化。
	 */
	public LabelBase(SymbolType type)
	{
		super(type);
		// no starts at 1, the lowest value setNo accepts; labelField stays null until it is set or
		// read from XML.
		no = 1;
		this.type = SideType.Client;
		labelField = null;
	}


	/**
	 * コンストラクタ。
	 * XMLテキストを指定しなければ、全てのプロパティに初期値が設定されます。
	 * @param XmlText XMLデータ
	 */
	public LabelBase(String XmlText, SymbolType type)
			throws GAException
	{
		this(type);
		deserialize(XmlText);
	}


	/**
	 * コンストラクタ。
	 * XMLノードの内容でプロパティを初期化します。
	 * @param xe XMLノード
	 */
	public LabelBase(XmlNode xe, SymbolType type)
			throws GAException
	{
		this(type);
		deserialize(xe);
	}


	//---------------------------------------------------------------------------------------------
	// 文字列からの初期化
	//---------------------------------------------------------------------------------------------
	/**
	 * 自身を文字列形式でシリアライズする。
	 */
	@Override
	public String serialize()
			throws InterruptedException
	{
		return super.serialize();
	}

	/**
	 * XMLデータを元にオブジェクトを初期化する。
	 * @param xe XMLノード
	 */
	@Override
	public void deserialize(XmlNode xe)
			throws GAException
	{
		// 属性をなめる
		for (XmlAttribute xa : xe.getAttributes())
		{
			String tag = xa.getKey().toUpperCase();
			// Attribute names are matched case-insensitively; NO is parsed straight into the
			// field, so non-numeric text throws NumberFormatException.
			if (tag.equals("NO"))
			{
				no = Integer.parseInt(xa.value);
			}
			else if (tag.equals("TYPE"))
			{
				type = SideType.convertTo(xa.value);
			}
			else if (tag.equals("FIELD"))
			{
				// FIELD goes through setLabelField, so an empty value raises GAException code
				// 1400701.
				setLabelField(xa.value);
			}
		}

		// 子要素は派生クラスで処理する
	}


	/**
	 * 描画
	 */
	public void draw(Canvas canvas, Point center, Cursor csr, LabelCache cache) 
	{
		//何もしない
	}


	/**
	 * 指定したcanvasインスタンスとラベルを描く
	 */
	public void drawToCanvas(Canvas canvas, int x, int y, String label)
	{
		//何もしない
	}

	/**
	 * プレビュー画像の生成
	 */
	public Bitmap getPreviewImage(String testText)
	{
		// Callers get null from any label that does not override this method.
		return null;
	}

}
