/*
 * Describes a polygon fill symbol. It serializes its outline and, for image style 51, its image
 * path into the base class's XML, and it draws a preview tile for each fill style. getPreviewImage
 * runs three switch statements in turn over symbolStyle.style: solid fills and straight grids,
 * then dot and dashed-stripe patterns, then grouped or dash-dot diagonal hatching. For style 0 the
 * transparency is set to 0 while the color is taken, and the saved value is put back before the
 * bitmap is returned.
 */
package caldavo.devcomponent.ga_android.symbol;

import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * ポリゴンを保持します。
 */
public class PolygonSymbol extends ClientSymbolBase {
	private static final long serialVersionUID = 3406627531846551578L;

	// ////////////////////////////////////////
	// コンストラクタ
	// ////////////////////////////////////////
	/**
	 * インスタンスを生成します。
	 */
	public PolygonSymbol() {
		super();
	}

	/**
	 * インスタンスを生成し、デシリアライズします。
	 *
	 * @param xmlStr
	 *            デシリアライズするXML文字列
	 * @throws GAException
	 */
	public PolygonSymbol(String xmlStr) throws GAException {
		super(xmlStr);
	}

	/**
	 * インスタンスを生成し、デシリアライズします。
	 *
	 * @param mainNode
	 *            デシリアライズするXMLNode。
	 * @throws GAException
	 */
	public PolygonSymbol(XmlNode mainNode) throws GAException {
		super(mainNode);
	}

	// ////////////////////////////////////////
	// シリアライズ
	// ////////////////////////////////////////
	@Override
	public String serialize() {
		String xmlStr = super.serialize();

		StringBuilder sb = getBuilder();
		// The outline's own XML is nested inside an Outline element.
		if (this.outline != null) {
			sb.append("<Outline>");
			sb.append(this.outline.serialize());
			sb.append("</Outline>");
		}

		if (symbolStyle != null && symbolStyle.style == 51) { // 画像の場合
			sb.append("<ImagePath>");
			sb.append(XmlNode.escapeXml(String.valueOf(imageURL)));
			sb.append("</ImagePath>");
		}

		xmlStr = xmlStr.replace("#SYMBOL_CONTENTS", sb.toString());
		return xmlStr;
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

		// The transparency is saved so it can be restored at the end; only style 0 changes it, and
		// a GAException from either set call is printed rather than thrown.
		int transSave = this.symbolStyle.getTransparency();

		if (this.symbolStyle.style == 0) { // 記号スタイルが塗り潰しの場合のみ、透過率をセット
			try {
				this.symbolStyle.setTransparency(0);
			} catch (GAException e) {
				e.printStackTrace();
			}
		}

		// getColor is read after the transparency change, so for style 0 the paint color reflects
		// transparency 0.
		this.paint.setColor(this.symbolStyle.getColor().getAndroidColor());
		this.paint.setStrokeWidth(2);
		this.paint.setStyle(Paint.Style.STROKE);// 描画スタイルを指定

		int interval = 3;

		switch (this.symbolStyle.style) {
		case 0:
		case 1:
			this.paint.setStyle(Paint.Style.FILL);// 描画スタイルを指定
			this.bitmapCanvas.drawRect(new Rect(0, 0, w, h), this.paint);
			break;
		case 2: // 格子 横
		case 3: // タイル
		case 6:
		{
			// Style 2 draws only horizontal lines, 3 only vertical ones and 6 both, each set 10
			// pixels apart.
			if (this.symbolStyle.style != 3) {
				interval = 10;
				for (int hh = 0; hh <= h; hh += interval) {
					this.bitmapCanvas.drawLine(0, hh, w, hh, this.paint);
				}
			}
			if (this.symbolStyle.style != 2) {
				interval = 10;
				for (int ww = 0; ww <= w; ww += interval) {
					this.bitmapCanvas.drawLine(ww, 0, ww, h, this.paint);
				}
			}
		}
			break;
		case 4:// 斜め格子 左寄り
		case 5:// 斜め格子 右寄り
		case 7:
		{
			interval = 10;
			// Each line spans h horizontally and h vertically, so it runs at 45 degrees; starting
			// at -h, or running up to w + h, lets the lines cover the whole width. Style 4 draws
			// the down-right set, 5 the down-left set and 7 both.
			if (this.symbolStyle.style != 5) {
				for (int sx = -h; sx <= w; sx += interval)
					this.bitmapCanvas.drawLine(sx, 0, sx + h, h, this.paint);
			}
			if (this.symbolStyle.style != 4) {
				for (int sx = 0; sx < w + h; sx += interval)
					this.bitmapCanvas.drawLine(sx, 0, sx - h, h, this.paint);
			}
		}
			break;

		default:

			break;
		}

		switch (this.symbolStyle.style) {
		case 9: // 小点
		case 10:// 中点
		case 11:// 大点
		case 12: {
			float size;
			if (symbolStyle.style == 9) {
				size = (float) 10;
			} else if (symbolStyle.style == 10) {
				size = (float) 7.5;
			} else if (symbolStyle.style == 11) {
				size = (float) 5;
			} else {
				size = (float) 2.5;
			}

			int index = 0;
			// my is an int, so += size truncates: for size 7.5 the rows fall at 0, 7, 14, 21, and
			// for 2.5 at 0, 2, 4, 6. Odd rows shift their dots 5 pixels right.
			for (int my = 0; my <= h; my += size) {
				float offset = index % 2 == 0 ? 0 : 5;
				for (float mx = 0 + offset; mx < w; mx += size) {
					this.bitmapCanvas.drawPoint(mx, my, this.paint);
				}
				index++;
			}
		}
			break;

		case 13: { // 横太線
			float[] shapeArry = { 10, 10 }; // 間隔ピクセル数
			this.paint.setPathEffect(new DashPathEffect(shapeArry, 1));
			interval = 5;
			int index = 0;
			// Rows are 5 pixels apart with 10-on, 10-off dashes. Odd rows start at x = 10, which
			// shifts the pattern by one dash, so their dashes fall under the gaps of the row
			// above.
			for (int hh = 0; hh <= h; hh += interval) {
				if (index % 2 == 0) {
					this.bitmapCanvas.drawLine(0, hh, w, hh, this.paint);
				} else {
					this.bitmapCanvas.drawLine(10, hh, w, hh, this.paint);
				}
				index++;
			}
		}
			break;
		default:

			break;
		}

		switch (this.symbolStyle.style) {
		case 30: // ／
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			// Styles 30, 31 and 34 use groups of 2; 32, 33 and 35 keep the initial interval of 3,
			// because the earlier switches do not touch these styles. Lines are 5 pixels apart,
			// and every interval-th line skips 15 more pixels: with interval 2 the x positions run
			// 0, 20, 25, 45, 50, and with 3 they run 0, 5, 25, 30, 35, 55.
			if (this.symbolStyle.style < 32 || this.symbolStyle.style == 34) {
				interval = 2;
			}
			int cnt = 0;
			// Styles 30 and 32 draw only the ／ set, 31 and 33 only the ＼ set, and 34 and 35 both.
			// cnt is not reset between the two loops, so the grouping of the second set continues
			// from where the first ended.
			if (this.symbolStyle.style != 31 && this.symbolStyle.style != 33) {
				for (int sx = 0; sx < w + h; sx += 5) {
					cnt++;
					if (cnt % interval == 0)
						sx += 15;
					this.bitmapCanvas.drawLine(sx, 0, sx - h, h, this.paint);
				}
			}
			if (this.symbolStyle.style != 30 && this.symbolStyle.style != 32) {
				for (int sx = -h; sx < w; sx += 5) {
					cnt++;
					if (cnt % interval == 0)
						sx += 15;
					this.bitmapCanvas.drawLine(sx, 0, sx + h, h, this.paint);
				}
			}
			break;
		case 36: // 一点鎖線 ／
			float[] shapeArry1 = { 10, 4, 2, 4 }; // 間隔ピクセル数
			// Dash-dot lines lie 10 pixels apart: style 36 in the ／ direction, 37 in the ＼
			// direction.
			this.paint.setPathEffect(new DashPathEffect(shapeArry1, 1));
			for (int sx = 0; sx <= w + h; sx += 10)
				this.bitmapCanvas.drawLine(sx, 0, sx - h, h, this.paint);
			break;
		case 37: // 一点鎖線 ＼
			float[] shapeArry2 = { 10, 4, 2, 4 }; // 間隔ピクセル数
			this.paint.setPathEffect(new DashPathEffect(shapeArry2, 1));
			for (int sx = -h; sx <= w; sx += 10)
				this.bitmapCanvas.drawLine(sx, 0, sx + h, h, this.paint);
			break;
		default:

			break;
		}

		try {
			// The saved transparency is restored even for styles that did not change it.
			this.symbolStyle.setTransparency(transSave);
		} catch (GAException e) {
			e.printStackTrace();
		}
		return this.bitmap;
	}
}
