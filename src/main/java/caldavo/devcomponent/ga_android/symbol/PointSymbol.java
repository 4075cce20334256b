/*
 * Describes a point symbol drawn as a text character or as an image file, with an optional
 * TrueType font and a rotation angle. draw does not paint; it reads the point's x and y from the
 * cursor row and queues a SymbolCache entry that refers to this symbol. serialize and deserialize
 * write and read the font, the image path and the Angle element inside the base class's XML, and
 * deserialize routes the angle through setAngle's range check. getPreviewImage and drawStyle share
 * the inherited paint. drawStyle loads the image on first use and keeps it until destroy recycles
 * it.
 */
package caldavo.devcomponent.ga_android.symbol;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;

import javax.security.auth.DestroyFailedException;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.tile.SymbolCache;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 点記号を保持します。
 */
public class PointSymbol extends ClientSymbolBase {
	private static final long serialVersionUID = -7476418252304525408L;

	// ////////////////////////////////////////
	// 記号の属性
	// ////////////////////////////////////////
	/**
	 * フォントプロパティ。
	 */
	public TrueTypeFont font = null;

	/**
	 * 角度プロパティ
	 */
	private int angle = 0;

	/**
	 * 角度を取得します。
	 * @return 角度
	 */
	public int getAngle() {
		return this.angle;
	}

	/**
	 * 角度プロパティ。
	 *
	 * @param value
	 *            プロパティに設定する値。
	 * @throws GAException
	 *             値が -360 から 360 の範囲外の場合。
	 */
	public void setAngle(int value) throws GAException {
		// Accepts -360 to 360 inclusive. Outside that range the angle keeps its old value, and the
		// error goes to GAExceptionManager with the property name "angle" and code 1400700;
		// element 0 of a fresh Throwable's stack trace is the setAngle frame itself.
		if (-360 <= value && value <= 360) {
			this.angle = value;
		} else {
			StackTraceElement[] stactTrace = new Throwable().getStackTrace();
			GAExceptionManager.getInstance().throwGAException(stactTrace[0], new String[] {"angle"}, 1400700);
		}
	}

	/**
	 * 角度方向の方向性を保持します。
	 */
	public GeoAccessEnum.Direction angleDirection = GeoAccessEnum.Direction.Right;

	/**
	 * オブジェクト回転の地図表示状態による固定の状態を保持します。
	 */
	public boolean angleFixed = false;

	/**
	 * インスタンスを生成します。
	 */
	public PointSymbol() {
	}

	public PointSymbol(String xmlStr) throws GAException {
		this();
		deserialize(xmlStr);
	}

	public PointSymbol(XmlNode mainNode) throws GAException {
		this();
		deserialize(mainNode);
	}

	// ////////////////////////////////////////
	// クライアント描画機能
	// ////////////////////////////////////////
	/**
	 * ベースの描画メソッドを呼び出し後、記号描画用データをリストに格納します。
	 */
	@Override
	public void draw(Canvas canvas, BaseMap baseMap, Cursor cursor,
			String geoColumns,
			ArrayList<SymbolCache> clientObject)
	{
		// The base draw runs outside the try, so its exceptions propagate; everything after it is
		// best effort.
		super.draw(canvas, baseMap, cursor, geoColumns, clientObject);
		try {
			// geoColumns is a comma-separated list whose first two names are the x and y columns;
			// with fewer than two names, x and y are not set on the cache entry.
			String[] geoNames = geoColumns.split(",");

			DPoint dPoint = new DPoint();
			SymbolCache symbolData = new SymbolCache();

			if (1 < geoNames.length) {
				String xName = geoNames[0];
				String yName = geoNames[1];

				// xy値の取得
				int index = cursor.getColumnIndex(xName);
				// A missing column or a value Double.parseDouble cannot read ends in the catch
				// below, and no entry is queued.
				String xValue = cursor.getString(index);
				index = cursor.getColumnIndex(yName);
				String yValue = cursor.getString(index);

				// xy値の設定
				dPoint.x = Double.parseDouble(xValue);
				dPoint.y = Double.parseDouble(yValue);
				symbolData.x = dPoint.x;
				symbolData.y = dPoint.y;
			}

			paint.setTextSize((float) symbolStyle.size);

			// 記号描画用データをリストに格納
			int index = cursor.getColumnIndex("rowid");
			// The row id becomes the entry's id, and the entry holds a reference to this symbol
			// for whatever consumes clientObject.
			symbolData.id = cursor.getInt(index);
			symbolData.object = this;

			// Adding is the last step, so a failure anywhere in the try leaves clientObject
			// unchanged.
			clientObject.add(symbolData);
		} catch(Exception ex) {
			// 記号描画できなかったことは黙殺
		}
	}

	// ////////////////////////////////////////
	// シリアライズ機能
	// ////////////////////////////////////////
	@Override
	public String serialize() {
		String xmlStr = super.serialize();
		StringBuilder sb = super.getBuilder();
		if (offset != null)
			sb.append(offset.serialize());

		// The image path is written only for image style 51, escaped for XML.
		if (symbolStyle != null && symbolStyle.style == 51) {
			sb.append("<ImagePath>");
			sb.append(XmlNode.escapeXml(String.valueOf(imageURL)));
			sb.append("</ImagePath>");
		}

		if (this.font != null)
			sb.append(this.font.serialize());

		// The Angle element, with its direction and fixed attributes, is written only for a
		// non-zero angle. With angle 0, direction and fixed are not serialized, and deserialize
		// keeps their defaults Right and false.
		if (this.angle != 0) {
			sb.append("<Angle direction=\"");
			sb.append(this.angleDirection.toString());
			sb.append("\" fixed=\"");
			sb.append(this.angleFixed);
			sb.append("\">");
			sb.append(this.angle);
			sb.append("</Angle>");
		}
		xmlStr = xmlStr.replace("#SYMBOL_CONTENTS", sb.toString());
		return xmlStr;
	}

	// ////////////////////////////////////////
	// デシリアライズ機能
	// ////////////////////////////////////////
	@Override
	public void deserialize(XmlNode mainNode) throws GAException {
		super.deserialize(mainNode);

		for (XmlNode node : mainNode.getChildNodes()) {
			String xName = node.getTagName().toUpperCase();
			if (xName.equals("TRUETYPEFONT")) {
				this.font = new TrueTypeFont(node);
			} else if (xName.equals("ANGLE")) {

				// Attributes are read before the angle value; unknown attributes are ignored.
				for (XmlAttribute attr : node.getAttributes()) {
					String attrName = attr.getKey().toUpperCase();
					if (attrName.equals("DIRECTION"))
						this.angleDirection = GeoAccessEnum.Direction.convertTo(attr.value);
					else if (attrName.equals("FIXED"))
						this.angleFixed = Boolean.parseBoolean(attr.value);
				}
				// Going through setAngle applies the -360 to 360 check to the stored XML; text
				// that is not a number throws NumberFormatException before that check.
				this.setAngle(Integer.parseInt(node.innerText));
			}
		}
	}

	// ////////////////////////////////////////
	// クライアント描画機能
	// ////////////////////////////////////////
	/**
	 * ベースの記号プレビュー描画メソッドを呼び出し後、継承先の各記号ごとのプレビュー画像の描画をします。
	 */
	@Override
	public Bitmap getPreviewImage(int w, int h) {
		super.getPreviewImage(w, h);

		// Text size starts at 23 and grows by 1 until ascent plus descent exceeds the shorter
		// side, so the glyph ends up taller than the image's smaller dimension; if size 23 already
		// exceeds it, 23 is used.
		int baseLen = h < w ? h : w;
		// 文字の高さが画像の短辺を超えるまで文字サイズを大きくする
		for (int i = 0; ; i++) {
			this.paint.setTextSize(23 + i);
			Paint.FontMetrics fs = this.paint.getFontMetrics();
			if (baseLen < Math.abs(fs.ascent) + fs.descent) {
				this.paint.setTextAlign(Paint.Align.CENTER);
				// ascent is negative, so this is (h + |ascent| - descent) / 2, the baseline that
				// centers the text box vertically. For h = 40, ascent -30 and descent 8, the
				// baseline is (40 + 30 - 8) / 2 = 31, giving a box from 1 to 39.
				float hh = (h - this.paint.ascent() - this.paint.descent()) / 2;
				Point p = new Point((int)((float)w / 2), (int)hh);
				this.drawStyle(this.bitmapCanvas, p);
				return this.bitmap;
			}
		}
	}

	/**
	 * 記号スタイルに準じた点記号を描画します。
	 * @param canvas 描画するキャンパス
	 * @param p 描画ポイント
	 */
	public void drawStyle(Canvas canvas, Point p) {
		int style = this.symbolStyle.style;
		// Styles 0 to 11 draw one character centered horizontally on p.x, with p.y as the
		// baseline; style 0 keeps the default ※.
		if (0 <= style && style <= 11) {
			this.paint.setColor(this.symbolStyle.getColor().getAndroidColor());
			this.paint.setTextAlign(Paint.Align.CENTER);
			String targetString = "※";
			switch(style) {
			case 0:
				break;
			case 1:
				targetString = "●";
				break;
			case 2:
				targetString = "○";
				break;
			case 3:
				targetString = "◎";
				break;
			case 4:
				targetString = "■";
				break;
			case 5:
				targetString = "□";
				break;
			case 6:
				targetString = "▲";
				break;
			case 7:
				targetString = "△";
				break;
			case 8:
				targetString = "＋";
				break;
			case 9:
				targetString = "×";
				break;
			case 10:
				targetString = "★";
				break;
			case 11:
				targetString = "☆";
				break;
			}
			canvas.drawText(targetString, p.x, p.y, this.paint);
		}
		else if (style == 51) { // 画像の場合
			// The image is decoded from imageURL on first use and cached; if decoding returns
			// null, nothing is drawn and the next call tries again.
			if(this.image == null) {
				this.image = BitmapFactory.decodeFile(this.imageURL);
			}
			if (this.image != null) {
				int w = this.image.getWidth();
				int h = this.image.getHeight();

				// Offsetting by half the image size centers the image on p. Styles other than 0 to
				// 11 and 51 draw nothing.
				canvas.drawBitmap(this.image, p.x - (int)((float)w / 2.0f), p.y - (int)((float)h / 2.0f), this.paint);
			}
		}
	}

	/**
	 * 保持している画像を解放します。
	 */
	@Override
	public void destroy() throws DestroyFailedException {
		// The reference is cleared after recycling, so a later drawStyle call decodes the file
		// again rather than drawing a recycled bitmap.
		if(image != null) {
			image.recycle();
		}
		this.image = null;
	}
}
