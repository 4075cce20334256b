/*
 * Describes one text label (colours, point size, bold/italic/underline flags, a style code,
 * optional header and footer text and a position), stores it as XML and draws it on an Android
 * Canvas. draw prepares both paints through setPaint, sizes them to size, reads the label text
 * from the cursor column named by labelField and puts the text and this label into the LabelCache.
 * drawToCanvas then renders a string with those paints according to the style code.
 * getPreviewImage prepares the paints at size 30 itself and draws a sample into a new bitmap.
 * drawToCanvas uses the paints without creating them, so draw or getPreviewImage must run on the
 * label first.
 */
package caldavo.devcomponent.ga_android.label;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.tile.LabelCache;
import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.FontType;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.LabelDataType;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.LabelPosition;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.SymbolType;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.Unit;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 
 * <H2>概要</H2>
 * Androidのラベルクラス。
 * <H2>説明</H2>
 * LabelBaseから継承し、描画等に関するメソッドの実装とプロパティの追加を行っている。
 *
 */
public class ClientLabel extends LabelBase 
{
	private static final long serialVersionUID = 7957643894076082009L;

	/*******************************************************************************************************************
	 * プロパティ類
	 ******************************************************************************************************************/
	/**
	 * 文字色
	 */
	public GAColor color;
	/**
	 * 拡張色
	 */
	public GAColor extensionColor;
	/**
	 * 表示名
	 */
	public String name;
	/**
	 * ヘッドに付加する文字列
	 */
	private String header;
	/**
	 * フッタに付加する文字列
	 */
	private String footer;
	/**
	 * フォントの高さ
	 */
	public float fontHeight;
	/**
	 * フォントの高さを持つフィールド
	 */
	public String fontHeightField;
	/**
	 * 位置指定
	 */
	public LabelPosition position;

	//----------------------------------------------------------------------------------------------------------------

	//------------
	// 内部管理用
	//------------
	/**
	 * スタイル
	 * 0: フラット 1: フレーム 2: 図形 3: 背景色 4: アウトライン 6: 影付き
	 */
	private int style; 
	/**
	 * 強調
	 */
	public boolean bold;
	/**
	 * イタリック
	 */
	public boolean italic;
	/**
	 * アンダーライン
	 */
	public boolean underline;
	/**
	 * サイズ
	 */
	private float size;
	/**
	 * fontHeightの単位 普通はUnit.Meter
	 */
	public Unit fontHeightUnit;
	/**
	 * Unit written as the unit attribute of the FontHeightField element; serialize writes it only
	 * when fontHeightField holds non-blank text.
	 */
	public Unit fontHeightFieldUnit;
	/**
	 * フォントの種類
	 */
	public FontType fontType;
	/**
	 * データタイプ
	 */
	public LabelDataType dataType;

	/**
	 * フラット描画用ペイント
	 */
	private Paint textPaint;
	/**
	 * フレーム描画等着用ペイント
	 */
	private Paint extensionPaint;


	/*******************************************************************************************************************
	 * 
	 * コンストラクタ、セッタ、ゲッタ
	 * 初期化
	 * 
	 ******************************************************************************************************************/
	public ClientLabel(SymbolType type)
	{
		super(type);

		// 初期化
		style = 0;
		bold = false;
		italic = false;
		underline = false;
		// 10.5 is the default size, and serialize omits the Size element while size still equals
		// it, so a label read back without Size keeps this value.
		size = 10.5f;
		fontHeightUnit = Unit.Meter;
		fontHeightFieldUnit = Unit.Meter;
		fontType = FontType.System;
		dataType = LabelDataType.Normal;
		name = null;
		header = null;
		footer = null;
		fontHeightField = null;
		position = LabelPosition.CenterCenter;

		// Both paints stay null until setPaint creates them on the first draw or preview.
		textPaint = null;
		extensionPaint = null;

		try 
		{
			// If a GAColor constructor throws, the catch only prints the trace and the unassigned
			// colours stay null; setPaint calls methods on both colours, so they must be non-null
			// before the label is drawn.
			color = new GAColor(0, 0, 0, 0);
			extensionColor = new GAColor(0, 0, 0, 0);

			// 描画やサイズとしては問題ないが、初期値として渡されるのでバーチャート/パイチャートの時は対応した物に差し替える
			switch (type)
			{
			// type here is the constructor's SymbolType argument, not the SideType field inherited
			// from LabelBase; only bar and pie charts get their own starting position, matching
			// serialize, which writes Position only when symbolType is one of those two.
			case BarChart:
				position = LabelPosition.Middle;
				break;

			case PieChart:
				position = LabelPosition.In;
				break;

			default:
				break;
			}
		} 
		catch (GAException e) 
		{
			e.printStackTrace();
		}
	}


	public int getStyle() 
	{
		return style;
	}

	/**
	 * Accepts 0 to 4 and 6; 5 and any other value raise GAException code 1400700 naming style, and
	 * the current style is kept.
	 */
	public void setStyle(int style)
			throws GAException
			{
		// 0, 1, 2, 3, 4, 6
		if (style >= 0 && style < 5 || style == 6)
		{
			this.style = style;
		}
		else
		{
			// Element 0 of a new Throwable's stack trace identifies this method for the exception
			// manager.
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(stackTrace, new String[] { "style" }, 1400700);
		}
			}

	public float getSize() 
	{
		return size;
	}

	/**
	 * Accepts 1 to 72 inclusive; for a value such as 0.5 the range test fails, GAException code
	 * 1400700 is raised with no parameter names, and size keeps its value.
	 */
	public void setSize(float size)
			throws GAException
			{
		if (1.0f <= size && size <= 72.0f)
		{
			this.size = size;
		}
		else
		{
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(stackTrace, null, 1400700);
		}
			}

	public String getHeader() 
	{
		return header;
	}

	/**
	 * A null argument clears the header; a string of up to 10 characters is stored, and an
	 * 11-character one raises GAException code 1400702 naming header.
	 */
	public void setHeader(String header)
			throws GAException
			{
		if (header == null) this.header = null;
		if (header != null)
		{
			if (header.length() <= 10)
			{
				this.header = header;
			}
			else
			{
				StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
				GAExceptionManager.getInstance().throwGAException(stackTrace, new String[] { "header" }, 1400702);
			}
		}
			}

	public String getFooter() 
	{
		return footer;
	}

	/**
	 * Same rule as setHeader: null clears, at most 10 characters are stored, and a longer value
	 * raises code 1400702 naming footer.
	 */
	public void setFooter(String footer)
			throws GAException
			{
		if (footer == null) this.footer = null;
		if (footer != null)
		{
			if (footer.length() <= 10)
			{
				this.footer = footer;
			}
			else
			{
				StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
				GAExceptionManager.getInstance().throwGAException(stackTrace, new String[] { "footer" }, 1400702);
			}
		}
			}


	/**
	 * コンストラクタ。
	 * XMLテキストを指定しなければ、全てのプロパティに初期値が設定されます。
	 * @param XmlText XMLデータ
	 */
	public ClientLabel(String XmlText, SymbolType type)
			throws GAException
	{
		// Defaults are set first so that every property absent from the XML keeps its constructor
		// value.
		this(type);
		deserialize(XmlText);
	}

	/**
	 * コンストラクタ。
	 * XMLノードの内容でプロパティを初期化します。
	 * @param xe XMLノード
	 */
	public ClientLabel(XmlNode xe, SymbolType type)
			throws GAException
	{
		this(type);
		deserialize(xe);
	}




	/*******************************************************************************************************************
	 * 描画系
	 * 
	 ******************************************************************************************************************/
	/**
	 * canvas canvas
	 * center 座標
	 * フラット文字描画(アノテーション等)
	 */
	@Override
	public void draw(Canvas canvas, Point center, Cursor csr, LabelCache cache)
	{
		// LabelBase.draw has an empty body.
		super.draw(canvas, center, csr, cache);

		// スタイルをセットする
		setPaint();

		// サイズをセットする
		textPaint.setTextSize(size);
		// These two calls replace the size 30 that setPaint leaves on both paints with the label's
		// own size.
		extensionPaint.setTextSize(size);

		// ラベルを決める
		String label = csr.getString(csr.getColumnIndex(labelField));

		// ラベルキャッシュにラベル情報をセット
		cache.object = this;
		// Nothing is painted here; this label and the text from the cursor's current row, in the
		// column named by labelField, are only recorded in the cache.
		cache.text = label;
	}


	/**
	 * プレビュー画像の生成
	 */
	@Override
	public Bitmap getPreviewImage(String testText)
	{

		// スタイルをセットする　サンプルサイズは30にする
		setPaint();
		textPaint.setTextSize(30);
		extensionPaint.setTextSize(30);

		// フォントの高さメトリクスを計算
		FontMetrics fm = textPaint.getFontMetrics();
		// 横幅計算
		float width = textPaint.measureText(testText);
		// 縦幅計算 (topが負の方向なので絶対値)
		float height = Math.abs(fm.top) + Math.abs(fm.bottom);

		// 横幅を少し大きくする
		width += 5;

		// 画像を生成
		Bitmap image = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);

		// With font top -32, bottom 8 and a measured width of 100, the bitmap is 105 by 40 pixels
		// and the text is centred at (52, 20); the 5 extra pixels leave room for the frame, which
		// drawToCanvas makes 5 pixels wider than the text. Float sizes are truncated to int.
		Canvas canvas = new Canvas(image);
		// 文字列描画

		drawToCanvas(canvas, (int)(width / 2), (int)(height / 2), testText);


		return image;
	}

	/**
	 * 指定したcanvasインスタンスとラベルを描く
	 */
	@Override
	public void drawToCanvas(Canvas canvas, int x, int y, String label)
	{
		// テキスト寸法・幅を計算
		FontMetrics fm = textPaint.getFontMetrics();
		// 横幅計算
		float width = textPaint.measureText(label);
		// 縦幅計算 (topが負の方向なので絶対値)
		float height = Math.abs(fm.top) + Math.abs(fm.bottom);

		// 座標を調整(BaseLineを考慮)
		float drawX = x - width / 2;
		// Subtracting half of ascent plus descent centres the glyph body on y, because ascent is
		// negative and descent positive: with ascent -28 and descent 7 the baseline lands at y +
		// 10.5.
		float drawY = y - (fm.ascent + fm.descent) / 2;

		// 矩形をもつ描画準備
		float rectLeft = drawX - 2.5f;
		// The frame is height tall and centred on y, like the glyphs. With top -32 and bottom 8,
		// height is 40 and the frame spans y - 20 to y + 20.
		float rectTop = y - height / 2;
		// The frame starts 2.5 pixels left of the text and is 5 pixels wider than it, leaving 2.5
		// pixels on each side: with drawX 50 and a text width of 100 it spans x 47.5 to 152.5.
		RectF rect = new RectF(rectLeft, rectTop, 5.0f + width + rectLeft, height + rectTop);

		// 描画
		switch (style)
		{
		// Text only, in the text colour.
		case 0:		// フラット
			// 文字列描画
			canvas.drawText(label, drawX, drawY, textPaint);
			break;
		case 1:		// フレーム
			// 輪郭線をつけたものを描画
			// 輪郭の太さを設定
			extensionPaint.setStrokeWidth(2.0f);
			// The stroked copy in the extension colour is drawn first and the filled text on top
			// of it, so the stroke shows as a rim around the glyphs; drawn the other way round,
			// the stroke would cover part of the fill.
			extensionPaint.setStyle(Style.STROKE);
			// 文字列描画
			canvas.drawText(label, drawX, drawY, extensionPaint);
			// 文字列描画
			canvas.drawText(label, drawX, drawY, textPaint);
			break;
		case 2:		// 図形
			// 矩形の輪郭を描画した後、文字列を描く
			extensionPaint.setStrokeWidth(2.0f);
			extensionPaint.setStyle(Style.STROKE);
			// Only the frame's border is drawn, in the extension colour, then the text inside it.
			canvas.drawRect(rect, extensionPaint);
			// 文字列
			canvas.drawText(label, drawX, drawY, textPaint);
			break;
		case 3:		// 背景色
			// 背景色をセットして矩形描画した後、文字列を描く
			extensionPaint.setStyle(Style.FILL);
			// The frame is filled with the extension colour before the text, so the text stays on
			// top.
			canvas.drawRect(rect, extensionPaint);
			// 文字列
			canvas.drawText(label, drawX, drawY, textPaint);
			break;
		// A paint made on each call blanks the frame in white, the extension colour then draws its
		// border, and the text goes last.
		case 4:	// アウトライン付き
			// 矩形を描画し、その中に文字列を書く
			Paint prect = new Paint(Paint.ANTI_ALIAS_FLAG);
			// 背景色を指定
			prect.setColor(Color.WHITE);
			// 背景色で矩形を塗りつぶす
			prect.setStyle(Style.FILL);
			// 矩形を描画
			canvas.drawRect(rect, prect);

			extensionPaint.setStrokeWidth(2.0f);
			extensionPaint.setStyle(Style.STROKE);
			// 矩形を描画(輪郭)
			canvas.drawRect(rect, extensionPaint);
			// 文字列描画
			canvas.drawText(label, drawX, drawY, textPaint);
			break;
		// The shadow copy is offset one pixel right and down and drawn first so the text covers
		// most of it. setPaint does not reset extensionPaint's stroke style or width, so this case
		// uses whatever earlier cases left on it; a label that only ever uses style 6 draws the
		// shadow with the paint's default fill.
		case 6:		// 影付きラベル
			// 少し座標をx、y共にずらして文字列を描画後、文字列を描く
			canvas.drawText(label, drawX + 1, drawY + 1, extensionPaint);
			// 文字列描画
			canvas.drawText(label, drawX, drawY, textPaint);
			break;
		// Any other value, such as 5, draws nothing.
		default:
			// 描画
			break;
		}
	}


	/*******************************************************************************************************************
	 * 一般系
	 * 
	 ******************************************************************************************************************/
	/**
	 * XML形式で文字列としてシリアライズ
	 */
	@Override
	public String serialize()
	{
		StringBuilder sb = getBuilder();
		String fd = "";
		// When labelField is null or empty an empty field attribute is written, so the attribute
		// is always present.
		if (labelField != null && 0 < labelField.length())
		{
			fd = labelField;
		}

		sb.append("<Label no=\"");
		sb.append(no);
		sb.append("\" type=\"");
		sb.append(type.toString());
		sb.append("\" field=\"");
		// The field name is XML-escaped because it goes inside an attribute value.
		sb.append(XmlNode.escapeXml(fd));
		sb.append("\" fonttype=\"");
		sb.append(fontType.toString());
		sb.append("\" datatype=\"");
		sb.append(dataType.toString());
		sb.append("\">");

		// Style
		sb.append("<Style>");
		sb.append(style);
		sb.append("</Style>");


		// Size
		if (size != 10.5f)
		{
			// Omitted at the default 10.5.
			sb.append("<Size>");
			sb.append(size);
			sb.append("</Size>");
		}

		// FontHeight
		if (fontHeightField != null && fontHeightField.trim().length() > 0)
		{
			// When fontHeightField holds non-whitespace text it is written instead of fontHeight,
			// whatever fontHeight holds.
			sb.append("<FontHeightField unit=\"");
			sb.append(fontHeightFieldUnit.toString());
			sb.append("\">");
			sb.append(XmlNode.escapeXml(fontHeightField));
			sb.append("</FontHeightField>");
		}
		else if (0 < fontHeight)
		{
			// A fontHeight of zero or below writes neither element.
			sb.append("<FontHeight unit=\"");
			sb.append(fontHeightUnit.toString());
			sb.append("\">");
			sb.append(fontHeight);
			sb.append("</FontHeight>");
		}

		// Name
		if (name != null && name.length() > 0)
		{
			// Written only when name is non-empty.
			sb.append("<Name>");
			sb.append(name);
			sb.append("</Name>");
		}

		// Color
		if (color != null)
		{
			// Colours are written whenever they are non-null, including the constructor's all-zero
			// default.
			sb.append("<Color>"); sb.append(color.toString()); sb.append("</Color>");
		}

		// ExtensionColor
		if (extensionColor != null)
		{
			sb.append("<ExtensionColor>"); sb.append(extensionColor.toString()); sb.append("</ExtensionColor>");
		}

		// Bold
		if (bold) {sb.append("<Bold>"); sb.append(bold); sb.append("</Bold>");}

		// Italic
		if (italic) {sb.append("<Italic>"); sb.append(italic); sb.append("</Italic>");}

		// Underline
		if (underline) {sb.append("<Underline>"); sb.append(underline); sb.append("</Underline>");}

		// ConnectionString
		if (header != null || footer != null)
		{
			// Header and footer share one ConnectionString wrapper, written only when at least one
			// of them is set; deserialize reads both back from inside it.
			sb.append("<ConnectionString>");
			if (header != null) {sb.append("<Header>"); sb.append(header); sb.append("</Header>");}
			if (footer != null) {sb.append("<Footer>"); sb.append(footer); sb.append("</Footer>");}
			sb.append("</ConnectionString>");
		}

		// Position
		if (symbolType == SymbolType.BarChart || symbolType == SymbolType.PieChart)
		{
			// Only bar and pie chart symbols carry a Position element; the other types keep the
			// CenterCenter default.
			sb.append("<Position>"); sb.append(position.toString()); sb.append("</Position>");
		}


		sb.append("</Label>");
		return sb.toString();
	}


	/**
	 * XMLデータを元にオブジェクトを初期化する。
	 * @param xe XMLノード
	 */
	@Override
	public void deserialize(XmlNode xe)
			throws GAException
	{
		// LabelBase reads the no, type and field attributes. This loop handles the child elements
		// only, matching each tag case-insensitively by upper-casing it, and ignores tags it does
		// not know.
		super.deserialize(xe);

		for (XmlNode xn : xe.getChildNodes())
		{
			String tag = xn.getTagName().toUpperCase();
			// スタイル
			if (tag.equals("STYLE"))
			{
				// Style and size text is parsed directly into the fields, so non-numeric text
				// throws NumberFormatException.
				style = Integer.parseInt(xn.innerText);
			}
			// サイズ
			else if (tag.equals("SIZE"))
			{
				size = Float.parseFloat(xn.innerText);
			}
			// 名前
			else if (tag.equals("NAME"))
			{
				name = xn.innerText;
			}
			// 色
			else if (tag.equals("COLOR"))
			{
				// The colour text is parsed into the existing GAColor, which is created only if
				// the constructor left the field null.
				if (color == null)
				{
					color = new GAColor();
				}
				color.parse(xn.innerText);
			}
			// 拡張色
			else if (tag.equals("EXTENSIONCOLOR"))
			{
				if (extensionColor == null)
				{
					extensionColor = new GAColor();
				}
				extensionColor.parse(xn.innerText);
			}
			// 強調
			else if (tag.equals("BOLD"))
			{
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// text, or none, gives false.
				bold = Boolean.parseBoolean(xn.innerText);
			}
			// イタリック
			else if (tag.equals("ITALIC"))
			{
				italic = Boolean.parseBoolean(xn.innerText);
			}
			// アンダーライン
			else if (tag.equals("UNDERLINE"))
			{
				underline = Boolean.parseBoolean(xn.innerText);
			}
			else if (tag.equals("CONNECTIONSTRING"))
			{
				// Only Header and Footer children are read; they are assigned straight to the
				// fields.
				for (XmlNode subxn : xn.getChildNodes())
				{
					String subtag = subxn.getTagName().toUpperCase();
					if (subtag.equals("HEADER")) header = subxn.innerText;
					else if (subtag.equals("FOOTER")) footer = subxn.innerText;
				}
			}
			else if (tag.equals("POSITION"))
			{
				position = LabelPosition.convertTo(xn.innerText);
			}

		}
	}




	/**
	 * 描画関連セッター
	 */
	private void setPaint()
	{
		// Both paints are created once and reused across calls. The typeface changes only when
		// bold or italic is on, always from the serif family; with both off, the paint returns to
		// the default typeface. Underline is set on textPaint only, so the outline and shadow copies
		// are never underlined.
		if (textPaint == null)
		{
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		// ペイントをセットしておく
		// サイズを指定
		textPaint.setTextSize(30);
		// 色の指定
		textPaint.setColor(color.getAndroidColor());
		// 輪郭の太さを指定
		textPaint.setStrokeWidth(0);
		// 塗りつぶす
		textPaint.setStyle(Style.FILL);
		//------------------------------------------------------
		// 基本的なdrawTextらの設定はこれで終わり
		//------------------------------------------------------
		// 拡張描画用の色指定とフォントの指定を行う
		if (extensionPaint == null)
		{
			extensionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		// サイズを指定
		extensionPaint.setTextSize(30);
		// 色の指定
		extensionPaint.setColor(extensionColor.getAndroidColor());


		// 太字を設定
		if (bold == true && italic == true)
		{
			// 斜太
			textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
			extensionPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
		}
		else if (bold == true)
		{
			// 太
			textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
			extensionPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		}
		// 斜をセット
		else if (italic == true)
		{
			// 斜
			textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
			extensionPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
		}
		else
		{
			textPaint.setTypeface(Typeface.DEFAULT);
			extensionPaint.setTypeface(Typeface.DEFAULT);
		}

		// アンダーライン
		textPaint.setUnderlineText(underline);
	}

}
