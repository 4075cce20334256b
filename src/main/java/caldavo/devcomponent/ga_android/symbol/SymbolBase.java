package caldavo.devcomponent.ga_android.symbol;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.application.GAObjectBase;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.tile.SymbolCache;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 定義済みシンボルの基本クラスです。
 */
public abstract class SymbolBase extends GAObjectBase {
	/**
	 * 各々のタイプの独自パラメータをＸＭＬ化するための文字列を保持します。
	 */
	final static protected String SYMBOL_CONTENTS = "#SYMBOL_CONTENTS";
	
	/**
	 * クラスのバージョンＩＤです。
	 */
	private final static long serialVersionUID = 3578735239827573257L;
	
	/**
	 * シンボルＩＤです。
	 */
	private int no = 1;
	
	/**
	 * シンボルＩＤを取得します。
	 *
	 * @return  シンボルＩＤ
	 */
	public int getNo() { return this.no; }
	/**
	 * シンボルＩＤを設定します。
	 * 1以上2100000000以下の値で設定してください。
	 * @param value  シンボルＩＤ
	 * @throws GAException  範囲外の値を設定時に例外がスローされます。
	 */
	void setNo(int value) throws GAException {
		// Package-private; Symbols.serialize uses it to renumber symbols 1..n before writing them.
		if (1 <= value && value <= 2100000000) {
			this.no = value;
		}
		else {
			// s[0] is this method's own frame, so the error names setNo and the parameter "no".
			StackTraceElement[] s = new Throwable().getStackTrace();
			GAExceptionManager.getInstance().throwGAException(s[0], new String[]{"no"}, 1400700);
		}
	}
	
	/**
	 * 定義済みシンボルの種類を保持します。
	 */
	protected GeoAccessEnum.SideType type = GeoAccessEnum.SideType.Client;
	
	/**
	 * 定義済みシンボルの種類を取得します。
	 * 種類は列挙されています。
	 * 
	 * @return  定義済みシンボルの種類
	 */
	public GeoAccessEnum.SideType getType() {
		return this.type;
	}
	
	/**
	 * ＸＭＬフォーマットの文字列から定義済みシンボルデータを生成します。
	 * @param xmlString  ＸＭＬフォーマットの定義済みシンボルデータ
	 * @throws GAException  ＸＭＬの解析時にエラーが発生したときに例外がスローされます。
	 */
	public SymbolBase(String xmlString) throws GAException {
		this();
		this.deserialize(xmlString);
	}
	/**
	 * ＸＭＬフォーマットのデータから定義済みシンボルデータを生成します。
	 * @param xml  ＸＭＬフォーマットの定義済みシンボルデータ
	 * @throws GAException  ＸＭＬの解析時にエラーが発生したときに例外がスローされます。
	 */
	public SymbolBase(XmlNode xml) throws GAException {
		this();
		this.deserialize(xml);
	}
	/**
	 * SymbolBase クラスの新しいインスタンスを初期化します。
	 */
	public SymbolBase() {}
	
	/**
	 * 定義済みシンボルデータのＸＭＬ文字列を生成します。
	 * シリアライズ処理時に#SYMBOL_CONTENTSの場所に各シンボル固有のＸＭＬパラメータを付加してください。
	 */
	@Override
	public String serialize() {
		// Subclasses must replace SYMBOL_CONTENTS with their own elements. Otherwise the
		// placeholder string is written literally inside the Symbol element.
		return this.getBuilder()
			.append("<Symbol no=\"").append(this.no)
			.append("\" type=\"").append(this.type.toString()).append("\">")
			.append(SymbolBase.SYMBOL_CONTENTS)
			.append("</Symbol>")
			.toString();
	}
	/**
	 * 定義済みシンボルデータのＸＭＬデータを解析します。
	 * デシリアライズ処理時に#SYMBOL_CONTENTSの位置にある各タイプのシンボルのＸＭＬ要素から独自のパラメータを読み込んで下さい。
	 * @param xml  ＸＭＬ化された定義済みシンボルデータ
	 * @throws GAException  ＸＭＬの解析時にエラーが発生したときに例外がスローされます。
	 */
	@Override
	public void deserialize(XmlNode xml) throws GAException {
		// Attribute names are matched case-insensitively, and unknown attributes are ignored.
		for (XmlAttribute a : xml.getAttributes()) {
			String key = a.getKey().toUpperCase();
			if (key.equals("NO")) {
				// A missing attribute leaves the default of 1. Non-numeric text throws
				// NumberFormatException.
				this.no = Integer.parseInt(a.value);
			}
			else if (key.equals("TYPE")) {
				// Overrides whatever type the constructor set, so an XML type attribute wins over
				// the subclass default.
				this.type = GeoAccessEnum.SideType.convertTo(a.value);
			}
		}
	}
	
	/**
	 * 定義済みシンボルデータの描画処理を行います。
	 * 
	 * @param canvas  描画先のキャンバス
	 * @param map     ベースマップクラス
	 * @param rs      描画対象のカーソル
	 * @param geometryField  ジオメトリカラム
	 * @param symbolCache  シンボルキャッシュ
	 */
	public void draw(Canvas canvas, BaseMap map, Cursor rs, String geometryField, ArrayList<SymbolCache> symbolCache) {}
	
	/**
	 * 定義済みシンボル画像のプレビュー用画像を生成します。
	 * 
	 * @param width  プレビュー用画像の幅
	 * @param height  プレビュー用画像の高さ
	 * @return プレビュー用画像
	 */
	public Bitmap getPreviewImage(int width, int height) { return null; }
}
