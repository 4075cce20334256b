/*
 * Groups the symbols drawn for one class together with their shared display settings: visibility,
 * a scale range, rotation taken from a field or a fixed angle, smoothing and an optional offset.
 * deserialize fills these settings and appends one symbol per Symbol element. For server type it
 * creates a ServerSymbol, and otherwise a point, line or polygon symbol chosen by the geometry
 * type given at construction. serialize writes only settings that differ from their defaults, and
 * before writing the symbols it renumbers them 1, 2, 3 in list order. draw does nothing when
 * visible is false, while getPreviewImage ignores that flag.
 */
package caldavo.devcomponent.ga_android.symbol;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.application.GAObjectBaseWithGeometry;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.tile.SymbolCache;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.Offset;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 表示テストからシンボルを選択する際に使用するクラスです。
 * 
 */
public class Symbols extends GAObjectBaseWithGeometry {
	/**
	 * クラスのバージョンＩＤです。
	 */
	private final static long serialVersionUID = -8428378157333656661L;
	
	/**
	 * このクラスのシンボル情報を表示するかどうかを設定します。
	 */
	public boolean visible = true;

	/**
	 * 見える範囲の最小縮尺です。
	 */
	public int viewScaleMin = -1;

	/**
	 * 見える範囲の最大縮尺です。
	 */
	public int viewScaleMax = -1;

	/**
	 * 滑らかな表示にして、輪郭がギザギザ表示しないようにします。
	 */
	public boolean smoothing = false;

	/**
	 * 角度を設定したフィールド名が入っています。
	 */
	public String rotateField = null;
	/**
	 * Direction and fixed flag are written as attributes of the Rotate element, and only when
	 * rotateField is non-null.
	 */
	public GeoAccessEnum.Direction rotateDirection = GeoAccessEnum.Direction.Right;
	public boolean rotateFixed = false;
	
	/**
	 * 角度が直接入っています。
	 */
	private int angle = 0;
	public int getAngle() { return this.angle; }
	/**
	 * Accepts -360 through 360 inclusive, and anything else goes to the exception manager while
	 * the old angle stays.
	 */
	public void setAngle(int value) throws GAException {
		if (-360 <= value && value <= 360) {
			this.angle = value;
		}
		else {
			StackTraceElement[] s = new Throwable().getStackTrace();
			GAExceptionManager.getInstance().throwGAException(s[0], new String[]{"angle"}, 1400700);
		}
	}
	
	/**
	 * These are attributes of the Angle element, which is written only when rotateField is null
	 * and angle is nonzero.
	 */
	public GeoAccessEnum.Direction angleDirection = GeoAccessEnum.Direction.Right;
	public boolean angleFixed = false;

	/**
	 * offsetの値は任意です（指定しない場合ジオメトリの頂点に対して描画を行います）
	 * カスタムシンボルを対象フィーチャーのジオメトリの頂点からオフセットさせて表示します。
	 */
	public Offset offset = null;

	/**
	 * シンボルリスト
	 */
	protected ArrayList<SymbolBase> symbolList = new ArrayList<SymbolBase>();
	/**
	 * Returns the live list, so callers can add or remove symbols, and serialize renumbers
	 * whatever it holds.
	 */
	public ArrayList<SymbolBase> getSymbolList() { return this.symbolList; }



	/**
	 * ＸＭＬ文字列からシンボルデータを取り出して代入します。
	 * @param xml ＸＭＬフォーマットのシンボルデータ
	 * @param geometryType ジオメトリタイプ
	 * @throws GAException ＸＭＬの解析時にエラーが発生した場合に例外がスローされます。
	 * @see #deserialize(XmlNode) デシリアライズ
	 */
	public Symbols(String xml, GeoAccessEnum.GeometryType geometryType) throws GAException {
		this(geometryType);
		this.deserialize(xml);
	}
	/**
	 * ＸＭＬデータからシンボルデータを取り出して代入します。
	 * @param xmlObj ＸＭＬのデータ
	 * @param geometryType ジオメトリタイプ
	 * @throws GAException ＸＭＬの解析時にエラーが発生した場合に例外がスローされます。
	 * @see #deserialize(XmlNode) デシリアライズ
	 */
	public Symbols(XmlNode xmlObj, GeoAccessEnum.GeometryType geometryType) throws GAException {
		this(geometryType);
		this.deserialize(xmlObj);
	}
	/**
	 * クラスデータを初期化します。
	 * @param geometryType ジオメトリタイプ
	 */
	public Symbols(GeoAccessEnum.GeometryType geometryType) {
		super(geometryType);
	}

	/**
	 * ＸＭＬ化するためのテキストを生成します。
	 * @return ＸＭＬ文字列
	 */
	@Override
	public String serialize() {
		try {
			StringBuilder sb = this.getBuilder()
			.append("<Symbols visible=\"").append(this.visible).append("\">");
			
			// 縮尺設定がされている場合のみＸＭＬ化
			if (-1 < this.viewScaleMin || -1 < this.viewScaleMax) {
				sb.append("<ViewScale>");
				// -1 marks an unset bound, so Min and Max are each written only when 0 or greater;
				// with min 1000 and max -1, only <Min>1000</Min> appears inside ViewScale.
				if (-1 < this.viewScaleMin) {
					sb.append("<Min>").append(this.viewScaleMin).append("</Min>");
				}
				if (-1 < this.viewScaleMax) {
					sb.append("<Max>").append(this.viewScaleMax).append("</Max>");
				}
				sb.append("</ViewScale>");
			}

			// 角度設定がある場合のみＸＭＬ化
			if (this.rotateField != null) {
				// A rotation field takes precedence, so while it is set the fixed angle is not
				// written even if nonzero. The field name is escaped because it is free text.
				sb.append("<Rotate direction=\"").append(this.rotateDirection.toString())
					.append("\" fixed=\"").append(this.rotateFixed).append("\">").append(XmlNode.escapeXml(this.rotateField)).append("</Rotate>");
			}
			else {
				// Angle 0 is the default and is left out, so after a round trip an explicit zero
				// angle looks the same as no angle.
				if (this.angle != 0) {
					sb.append("<Angle direction=\"").append(this.angleDirection.toString())
						.append("\" fixed=\"").append(this.angleFixed).append("\">").append(this.angle).append("</Angle>");
				}
			}
			
			// スムーシングの設定がtrueの場合のみＸＭＬ化
			if (this.smoothing) {
				sb.append("<Smoothing>").append(this.smoothing).append("</Smoothing>");
			}
			
			// オフセットの設定がされている場合のみ
			if (this.offset != null) {
				sb.append(this.offset.serialize());
			}
			
			// シンボルデータ
			// 連番を振り直してからＸＭＬ化します。
			int no = 1;
			// Each symbol's number is overwritten with its 1-based position, so the numbers stay
			// consecutive after removals. This changes the symbol objects themselves, not just the
			// output.
			for (SymbolBase it : symbolList) {
				it.setNo(no);
				sb.append(it.serialize());
				no++;
			}
			
			sb.append("</Symbols>");
			
			return sb.toString();
		} catch (GAException e) {
			// A GAException from renumbering is printed, and the method returns null instead of a
			// partial string.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * ＸＭＬを解析して代入します。
	 * 
	 * @param xml
	 *            ＸＭＬデータ
	 * @throws GAException
	 *             ＸＭＬの解析時にエラーが発生したときに例外がスローされます。
	 */
	@Override
	public void deserialize(XmlNode xml) throws GAException {
		// ＸＭＬ属性
		for (XmlAttribute a : xml.getAttributes()) {
			if (a.getKey().toUpperCase().equals("VISIBLE")) {
				this.visible = Boolean.parseBoolean(a.value);
			}
		}
		// ＸＭＬ要素
		for (XmlNode x : xml.getChildNodes()) {
			String nodeName = x.getTagName().toUpperCase();
			if (nodeName.equals("VIEWSCALE")) {
				// 子要素から見える範囲を取り出します。
				for (XmlNode xr : x.getChildNodes()) {
					String field = xr.getTagName().toUpperCase();
					if (field.equals("MIN")) {
						this.viewScaleMin = Integer.parseInt(xr.innerText);
					}
					else if (field.equals("MAX")) {
						 this.viewScaleMax = Integer.parseInt(xr.innerText);
					}
				}
			}
			// Rotate要素の場合
			else if (nodeName.equals("ROTATE")) {
				// ＸＭＬ属性からfixedとdirectionを取り出します。
				for (XmlAttribute a : x.getAttributes()) {
					String attrName = a.getKey().toUpperCase();
					if(attrName.equals("DIRECTION")) {
						this.rotateDirection = GeoAccessEnum.Direction.convertTo(a.value);
					}
					else if (attrName.equals("FIXED")) {
						this.rotateFixed = Boolean.parseBoolean(a.value);
					}
				}
				// ＸＭＬのテキストを取り出します。
				this.rotateField = x.innerText;
			}
			// Angle要素の場合
			else if (nodeName.equals("ANGLE")) {
				// ＸＭＬ属性からfixedとdirectionを取り出します。
				for (XmlAttribute a : x.getAttributes()) {
					String attrName = a.getKey().toUpperCase();
					if (attrName.equals("DIRECTION")) {
						this.angleDirection = GeoAccessEnum.Direction.convertTo(a.value);
					}
					else if (attrName.equals("FIXED")) {
						this.angleFixed = Boolean.parseBoolean(a.value);
					}
				}
				// ＸＭＬのテキストを取り出します。
				this.setAngle(Integer.parseInt(x.innerText));
			}
			// Smoothing要素の場合
			else if (nodeName.equals("SMOOTHING")) {
				this.smoothing = Boolean.parseBoolean(x.innerText);
			}
			else if (nodeName.equals("OFFSET")) {
				this.offset = new Offset(x);
			}
			else if (nodeName.equals("SYMBOL")) {
				// A Symbol element without a type attribute is treated as client type.
				GeoAccessEnum.SideType type = GeoAccessEnum.SideType.Client;
				for (XmlAttribute a : x.getAttributes()) {
					String attrName = a.getKey().toUpperCase();
					if (attrName.equals("TYPE")) {
						type = GeoAccessEnum.SideType.convertTo(a.value);
					}
				}
				SymbolBase an = null;
				// Server symbols do not depend on the geometry type. Client symbols for a geometry
				// type other than the three listed are dropped, and so are symbols of any other
				// side type.
				if (type == GeoAccessEnum.SideType.Server) {
					an = new ServerSymbol(x);
				}
				else if (type == GeoAccessEnum.SideType.Client) {
					// ジオメトリタイプによって個々のシンボルを作り分けます。
					switch(this.geometryType) {
						case Point:
							an = new PointSymbol(x);
							break;
						case Line:
							an = new LineSymbol(x);
							break;
						case Polygon:
							an = new PolygonSymbol(x);
							break;
						default:
							break;
					}
				}
				if (an != null) {
					// Symbols are appended to the existing list, so parsing into an instance that
					// already holds symbols keeps the old ones ahead of the new.
					this.symbolList.add(an);
				}
			}
		}
	}

	/**
	 * 表示テストからシンボルを選択して表示する場合に呼び出します。
	 * 
	 * @param canvas
	 *            描画先のキャンバス
	 * @param map
	 *            ベースマップクラスのインスタンス
	 * @param rs
	 *            描画対象のカーソル
	 * @param geometryField
	 *            ジオメトリカラム名
	 * @param symbolCache
	 *            シンボルキャッシュ
	 * @throws InterruptedException
	 *             描画が中断されたときにスローされます。
	 */
	public void draw(Canvas canvas, BaseMap map, Cursor rs, String geometryField, ArrayList<SymbolCache> symbolCache) throws InterruptedException {
		// When visible is false, nothing is drawn and the interrupt check is skipped.
		if (this.visible) {
			// シンボル描画
			for(SymbolBase it : this.symbolList){
				it.draw(canvas, map, rs, geometryField, symbolCache);
			}
			// The check runs once, after every symbol is drawn, not between symbols.
			// Thread.interrupted also clears the thread's interrupt flag before
			// InterruptedException is thrown.
			if (Thread.interrupted()) {
				Log.v("cancel", "6");
				throw new InterruptedException();
			}
		}
	}

	public Bitmap getPreviewImage(int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Each symbol's preview is drawn at the top-left corner in list order, so later symbols
		// paint over earlier ones. Symbols that return null, as the SymbolBase default does, add
		// nothing.
		for (SymbolBase it : this.symbolList) {
			Bitmap image = it.getPreviewImage(width, height);
			if (image != null) {
				canvas.drawBitmap(image, 0f, 0f, null);
			}
		}
		return bmp;
	}

}
