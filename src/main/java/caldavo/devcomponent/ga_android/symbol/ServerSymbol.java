/*
 * Represents a symbol of server side type that adds one value, a multiplier from 1 to 1000, to the
 * number and type attributes handled by SymbolBase. Construction sets the type to Server first,
 * and then any XML given is parsed. serialize fills the base class placeholder with a Number
 * element, and deserialize reads that element back through the range-checked setter.
 */
package caldavo.devcomponent.ga_android.symbol;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * サーバーシンボルクラスです。
 * 
 */
public class ServerSymbol extends SymbolBase {
	/**
	 * クラスのバージョンＩＤです。
	 */
	private final static long serialVersionUID = -8254374460059432824L;

	/**
	 * 倍数です。
	 */
	private int number = 1;

	/**
	 * 倍数を設定・取得します。
	 * 1以上1000以下の値で設定してください。
	 * @return 倍数
	 */
	public int getNumber() {
		return this.number;
	}
	/**
	 * 倍数を設定・取得します。
	 * 1以上1000以下の値で設定してください。
	 * @param value 倍数
	 * @throws GAException 範囲外の値を設定時に例外がスローされます。
	 */
	public void setNumber(int value) throws GAException {
		// Both bounds are inclusive, so 1 and 1000 are accepted, while 0 or 1001 is rejected and
		// the previous number stays in place.
		if (1 <= value && value <= 1000) {
			this.number = value;
		}
		else {
			// Element 0 of a fresh stack trace is the frame of this method, and it is handed to
			// the exception manager with the field name and the message code.
			StackTraceElement[] s = new Throwable().getStackTrace();
			GAExceptionManager.getInstance().throwGAException(s[0], new String[]{"number"}, 1400700);
		}
	}

	/**
	 * ＸＭＬフォーマットの文字列からサーバーシンボルデータを生成します。
	 * @param xmlString ＸＭＬフォーマットのサーバーシンボルデータ
	 * @throws GAException 文字列の解析時にエラー発生時
	 */
	public ServerSymbol(String xmlString) throws GAException {
		// this() sets the Server type before parsing, but a type attribute in the XML is read by
		// the base deserialize and replaces it.
		this();
		this.deserialize(xmlString);
	}
	/**
	 * ＸＭＬデータからサーバーシンボルデータを生成します。
	 * @param xml ＸＭＬデータ
	 * @throws GAException 解析時にエラー発生時
	 */
	public ServerSymbol(XmlNode xml) throws GAException {
		this();
		this.deserialize(xml);
	}
	/**
	 * ServerSymbol クラスの新しいインスタンスを初期化します。
	 */
	public ServerSymbol() {
		this.type = GeoAccessEnum.SideType.Server;
	}

	/**
	 * サーバーシンボルのＸＭＬ文字列を生成します。
	 */
	@Override
	public String serialize() {
		String xml = super.serialize();
		// The base output holds the placeholder token, so with number 3 the Symbol element ends up
		// wrapping <Number>3</Number>.
		xml = xml.replace(SymbolBase.SYMBOL_CONTENTS, this.getBuilder()
			.append("<Number>").append(this.number).append("</Number>")
			.toString()
		);
		return xml;
	}

	/**
	 * サーバーシンボルデータのＸＭＬデータを解析します。
	 * @param xml サーバーシンボルのＸＭＬデータ
	 * @throws GAException 解析時にエラー発生時
	 */
	@Override
	public void deserialize(XmlNode xml) throws GAException {
		super.deserialize(xml);
		for (XmlNode x : xml.getChildNodes()) {
			// Tag names are compared upper-cased, so <number> and <NUMBER> both match, and
			// non-numeric text makes Integer.parseInt throw NumberFormatException.
			if (x.getTagName().toUpperCase().equals("NUMBER")) {
				this.setNumber(Integer.parseInt(x.innerText));
			}
		}
	}
}
