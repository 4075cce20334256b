/*
 * Describes a line symbol. It writes and reads its cap style, its line join and the inherited
 * offset as XML, and it draws a preview strip for each line style. serialize lets the base class
 * build the outer XML, then puts the child elements in place of the #SYMBOL_CONTENTS marker.
 * deserialize lets the base class read the shared settings before it picks out the CapStyle and
 * Linejoin children. getPreviewImage relies on the base call to prepare paint, bitmapCanvas and
 * bitmap, then draws along the middle row h / 2 according to symbolStyle.style, taking arrow sizes
 * from getArrowSize.
 */
package caldavo.devcomponent.ga_android.symbol;

import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 線記号を保持します。
 */
public class LineSymbol extends ClientSymbolBase {
	private static final long serialVersionUID = 2086645941839244173L;

	// ////////////////////////////////////////
	// 記号の属性
	// ////////////////////////////////////////
	/**
	 * ライン端点のプロパティ。
	 */
	public CapStyle capStyle = null;

	/**
	 * ラインの結合タイプを保持します。
	 */
	public GeoAccessEnum.LineJoinType linejoin = GeoAccessEnum.LineJoinType.None;

	@Override
	public String serialize() {
		// The base result carries the #SYMBOL_CONTENTS marker that the elements built below
		// replace; String.replace substitutes every occurrence, and if the marker is absent these
		// elements are dropped.
		String xmlStr = super.serialize();
		StringBuilder sb = getBuilder();
		if (this.offset != null)
			sb.append(this.offset.serialize());
		if (this.capStyle != null)
			sb.append(this.capStyle.serialize());

		// Linejoin is written only when it differs from None, so a symbol with no join has no
		// element and deserialize keeps the None default; the value is the enum's integer code,
		// matching the Integer.parseInt read-back.
		if (this.linejoin != GeoAccessEnum.LineJoinType.None) {
			sb.append("<Linejoin>");
			sb.append(this.linejoin.getIntValue());
			sb.append("</Linejoin>");
		}
		xmlStr = xmlStr.replace("#SYMBOL_CONTENTS", sb.toString());
		return xmlStr;
	}

	public LineSymbol() {
		super();
	}

	public LineSymbol(String xmlStr) throws GAException {
		// The default constructor runs first, so field defaults are in place before
		// deserialization overwrites them.
		this();
		deserialize(xmlStr);
	}

	public LineSymbol(XmlNode mainNode) throws GAException {
		this();
		deserialize(mainNode);
	}

	// ////////////////////////////////////////
	// デシリアライズ機能
	// ////////////////////////////////////////
	@Override
	public void deserialize(XmlNode mainNode) throws GAException {
		// Base settings are read first; the loop below looks only for CapStyle and Linejoin.
		super.deserialize(mainNode);

		for (XmlNode node : mainNode.getChildNodes()) {
			// Tag names are compared upper-cased, so matching ignores case; unknown tags are
			// ignored, and a repeated tag overwrites the earlier value.
			String nodeName = node.getTagName().toUpperCase();
			if (nodeName.equals("CAPSTYLE"))
				this.capStyle = new CapStyle(node);
			else if (nodeName.equals("LINEJOIN")) {
				// Linejoin text that is not a number makes Integer.parseInt throw
				// NumberFormatException, which is not a GAException.
				this.linejoin = GeoAccessEnum.LineJoinType.convertTo(Integer
						.parseInt(node.innerText));
			}
		}
	}

	// ////////////////////////////////////////
	// クライアント描画機能
	// ////////////////////////////////////////
	@Override
	public Bitmap getPreviewImage(int w, int h) {
		// The cases below draw on the inherited bitmapCanvas and paint and return the inherited
		// bitmap, so this base call must come before any drawing.
		super.getPreviewImage(w, h);
		this.paint.setColor(this.symbolStyle.getColor().getAndroidColor());
		this.paint.setStrokeWidth(2);

		int arrowLen = 0;

		switch (this.symbolStyle.style) {
		case 0: // 実線
			this.paint.setStyle(Paint.Style.STROKE);
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			break;

		case 1: // 破線
			// Dash arrays alternate drawn and blank lengths in pixels, with phase 1: here 10 drawn
			// and 5 blank; the later cases use 1/1 for dots and 10,4,2,4 patterns for one or two
			// dots between dashes.
			this.paint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 1));
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			break;

		case 2: // 点線
			this.paint.setPathEffect(new DashPathEffect(new float[] { 1, 1 }, 1));
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			break;

		case 3: // 一点鎖線
			this.paint.setPathEffect(new DashPathEffect(new float[] { 10, 4, 2, 4 }, 1));
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			break;

		case 4: // 二点鎖線
			this.paint.setPathEffect(new DashPathEffect(new float[] { 10, 4, 2, 4, 2, 4 }, 1));
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			break;

		case 6: // 片括弧
		case 7: // 破括弧
			this.paint.setStrokeWidth(1);
			this.paint.setStyle(Paint.Style.STROKE);
			// A 6-pixel-high outlined band spans the width. Filled 15-pixel blocks then start at x
			// = 10 and repeat every 15 + interval pixels. For w = 100 and style 6 (interval 10)
			// the blocks begin at 10, 35, 60 and 85; style 7 steps 30 pixels: 10, 40, 70.
			Rect rect = new Rect(0, h / 2 - 3, w, h / 2 + 3);
			this.bitmapCanvas.drawRect(rect, this.paint);
			int rectW = 15;
			int interval = this.symbolStyle.style == 6 ? 10 : 15;
			for (int x = 10; x < w; x += rectW + interval) {
				this.paint.setStyle(Paint.Style.FILL);
				rect = new Rect(x, h / 2 - 3, x + rectW, h / 2 + 3);
				this.bitmapCanvas.drawRect(rect, this.paint);
			}
			break;

		case 8: // 目盛り
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			// Ticks fall every 10 pixels, each 14 pixels tall and centered on the line.
			for (int x = 10; x < w; x += 10) {
				this.bitmapCanvas.drawLine(x, h / 2 - 7, x, h / 2 + 7, this.paint);
			}
			break;

		case 9: // 開始点矢印
		case 13:
		case 17:
			// Styles 9, 13 and 17 draw the same shape and differ only in the size getArrowSize
			// returns. A right-pointing triangle repeats every 15 pixels, with its tip at x and
			// its base arrowLen to the left.
			arrowLen = getArrowSize(h, this.symbolStyle.style);
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			for (int x = 15; x <= w; x += 15) {
				Path path = new Path();
				path.moveTo(x, h / 2);
				path.lineTo(x - arrowLen, h / 2 - arrowLen);
				path.lineTo(x - arrowLen, h / 2 + arrowLen);
				path.lineTo(x, h / 2);
				this.bitmapCanvas.drawPath(path, this.paint);
			}

			break;

		case 10: // 開始点矢尻
		case 14:
		case 18:
			arrowLen = getArrowSize(h, this.symbolStyle.style);
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			// Same 15-pixel spacing as the arrow case, but only the two barb lines are drawn, with
			// no closing base.
			for (int x = 15; x <= w; x += 15) {
				this.bitmapCanvas.drawLine(x - arrowLen, h / 2 - arrowLen, x, h / 2, this.paint);
				this.bitmapCanvas.drawLine(x - arrowLen, h / 2 + arrowLen, x, h / 2, this.paint);
			}
			break;

		case 11: // 終了点矢印
		case 15:
		case 19:
			arrowLen = getArrowSize(h, this.symbolStyle.style);
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			// A single right-pointing triangle sits at the right edge, with its tip at (w, h / 2).
			Path path = new Path();
			path.moveTo(w, h / 2);
			path.lineTo(w - arrowLen, h / 2 - arrowLen);
			path.lineTo(w - arrowLen, h / 2 + arrowLen);
			path.lineTo(w, h / 2);
			this.bitmapCanvas.drawPath(path, this.paint);
			break;

		case 12: // 終了点矢尻
		case 16:
		case 20:
			arrowLen = getArrowSize(h, this.symbolStyle.style);
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			this.bitmapCanvas.drawLine(w - arrowLen, h / 2 - arrowLen, w, h / 2, this.paint);
			this.bitmapCanvas.drawLine(w - arrowLen, h / 2 + arrowLen, w, h / 2, this.paint);
			break;

		case 21: // 両端矢印
		case 23:
		case 25:
			arrowLen = getArrowSize(h, this.symbolStyle.style);
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);

			// Mirror of the right arrow: the tip is at x = 0 and the base lies arrowLen to the
			// right.
			Path leftArrow = new Path();
			leftArrow.moveTo(0, h / 2);
			leftArrow.lineTo(0 + arrowLen, h / 2 - arrowLen);
			leftArrow.lineTo(0 + arrowLen, h / 2 + arrowLen);
			leftArrow.lineTo(0, h / 2);
			this.bitmapCanvas.drawPath(leftArrow, this.paint);

			Path rightArrow = new Path();
			rightArrow.moveTo(w, h / 2);
			rightArrow.lineTo(w - arrowLen, h / 2 - arrowLen);
			rightArrow.lineTo(w - arrowLen, h / 2 + arrowLen);
			rightArrow.lineTo(w, h / 2);
			this.bitmapCanvas.drawPath(rightArrow, this.paint);

			break;

		case 22: // 両端矢尻
		case 24:
		case 26:
			arrowLen = getArrowSize(h, this.symbolStyle.style);
			this.bitmapCanvas.drawLine(0, h / 2, w, h / 2, this.paint);
			// Open barbs at both ends, each pair meeting at its end point.
			this.bitmapCanvas.drawLine(0 + arrowLen, h / 2 - arrowLen, 0, h / 2, this.paint);
			this.bitmapCanvas.drawLine(0 + arrowLen, h / 2 + arrowLen, 0, h / 2, this.paint);
			this.bitmapCanvas.drawLine(w - arrowLen, h / 2 - arrowLen, w, h / 2, this.paint);
			this.bitmapCanvas.drawLine(w - arrowLen, h / 2 + arrowLen, w, h / 2, this.paint);
			break;

		// Any other style, such as 5, adds nothing to what the base call left in the bitmap.
		default:
			break;
		}
		return this.bitmap;
	}

	/**
	 * 矢の大きさを取得します。
	 *
	 * @param h
	 *            画像の高さ
	 * @param style
	 *            スタイル
	 * @return 矢の大きさ
	 */
	private int getArrowSize(int h, int style) {
		// The size is chosen from symbolStyle.style in three groups. When h / 2 is at least 10, a
		// fixed size of 9, 12 or 6 is used; otherwise a fraction of h / 2. For h = 12, h / 2 is 6,
		// giving (int)(6 * 0.75) = 4, (int)(6 * 0.9) = 5 or (int)(6 * 0.5) = 3; for h = 40 the
		// fixed sizes apply.
		switch (this.symbolStyle.style) {
		case 13:
		case 14:
		case 15:
		case 16:
		case 23:
		case 24:
			return h / 2 < 10 ? (int) ((h / 2) * 0.75) : 9;

		case 9:
		case 10:
		case 11:
		case 12:
		case 21:
		case 22:
			return h / 2 < 10 ? (int) ((h / 2) * 0.9) : 12;

		case 17:
		case 18:
		case 19:
		case 20:
		case 25:
		case 26:
			return h / 2 < 10 ? (int) ((h / 2) * 0.5) : 6;

		// Styles without arrows get 0.
		default:
			return 0;
		}
	}
}
