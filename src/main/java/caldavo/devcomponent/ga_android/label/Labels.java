/*
 * Holds the label display settings for one symbol together with an ordered list of LabelBase
 * entries, and moves them between XML and the drawing surface. The XML constructors and
 * deserialize fill in the settings and append a ServerLabel or ClientLabel for each Label element.
 * serialize writes the same element names back, and leaves out most settings that still hold their
 * default values. When drawing, one screen point is computed per record, and every label in the
 * list draws at that point while sharing one LabelCache entry, which is then appended to the
 * caller's list. getPreviewImage stacks the labels' own previews into a single centred bitmap.
 */
package caldavo.devcomponent.ga_android.label;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.application.GAObjectBaseWithSymbol;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.tile.BaseMap;
import caldavo.devcomponent.ga_android.tile.LabelCache;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.Offset;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * ラベル
 * 
 */
public class Labels extends GAObjectBaseWithSymbol
{

	/** Serial Version UID */
	private static final long serialVersionUID = 2600923294492793795L;

	/** 表示範囲の最小値<br> -1:指定なし */
	public int viewScaleMin = -1;

	/** 表示範囲の最大値<br> -1:指定なし */
	public int viewScaleMax = -1;

	/** ラベルの文字列の回転方向(単位：度) */
	private int angle = 0;

	/** 表示の有効無効（true:表示(初期値) false:非表示） */
	public boolean visible = true;

	/** ラベル文字の水平方向回転の有効性(true:水平表示 false:(初期値)) */
	public boolean positionHorizontal = false;

	/** 自動回転の有効無効(true:無効 false:有効(初期値)) */
	public boolean rotateFixed = false;

	/** <b>ラベル回転角フィールド</b>による自動回転の有効無効(true:無効 false:有効(初期値)) */
	public boolean angleFixed = false;

	/** スムージングの有無 */
	public boolean smoothing = false;

	/** 重なったポイントのラベル表示の要否 */
	public boolean distinct = false;

	/** 線に平行な表示の有無 */
	public boolean lineParallel = false;

	/** <b>ラベルの文字列の回転方向</b>による回転の有効無効(true:無効(初期値) false:有効) */
	public boolean lineParallelFixed = true;

	/** ラベル文字の表示方向(左右反転による上下転倒の場合) */
	public GeoAccessEnum.Direction angleDirection = GeoAccessEnum.Direction.Right;

	/** ラベル文字の表示自動回転の方向(左右反転による上下転倒の場合) */
	public GeoAccessEnum.Direction rotateDirection = GeoAccessEnum.Direction.Right;

	/** 自動回転の種類 */
	public GeoAccessEnum.RotateType rotateType = GeoAccessEnum.RotateType.GA;

	/** ラベル文字の整列方式 */
	public GeoAccessEnum.Arrangement arrangement = GeoAccessEnum.Arrangement.Auto;

	/** ラベル文字の描画位置 */
	public GeoAccessEnum.LabelPositionAutoStyle positionAutoStyle = GeoAccessEnum.LabelPositionAutoStyle.Linear;

	/** ラベル文字の描画位置 */
	public GeoAccessEnum.LabelPosition position = GeoAccessEnum.LabelPosition.CenterCenter;

	/** ラベル文字の描画方向 */
	public GeoAccessEnum.LabelDirection direction = GeoAccessEnum.LabelDirection.Left;

	/**
	 * ラベル文字の縦横方向指定(Point/Polyのみ)
	 */
	public GeoAccessEnum.LabelDirectionality directionality = GeoAccessEnum.LabelDirectionality.Horizontal;

	/** オフセット量(Pointのみ) */
	public Offset offset = null;

	/** 初期値(angleフィールドから渡す場合) */
	public String rotateField = null;

	/** 表示方向フィールド(PolygonのみDirectionalityより優先して表示) */
	public String directionField = null;

	/** 引き出し線情報(Pointのみ) */
	public DriveLine driveLine = null;

	/** ラベル */
	protected ArrayList<LabelBase> labelList;

	/** ラベル文字列の回転方向(単位:度、-360度～360度) */
	public int getAngle()
	{
		return angle;
	}

	/**
	 * Accepts -360 through 360 inclusive, so 450 is rejected. An out-of-range value leaves angle
	 * unchanged and is reported to GAExceptionManager with the field name "angle" and code
	 * 1400700. deserialize routes the Angle element through here, so XML input gets the same
	 * check.
	 */
	public void setAngle(int angle) throws GAException
	{
		if (-360 <= angle && angle <= 360)
		{
			this.angle = angle;
		}
		else
		{
			// Element 0 of a new Throwable's stack trace is the frame that created it, setAngle
			// itself, and that frame is passed along to identify where the error arose.
			StackTraceElement se = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(se, new String[]
			{ "angle" }, 1400700);
		}
	}

	/**
	 * ラベル取得
	 * 
	 * @return ラベル
	 */
	public ArrayList<LabelBase> getLabelList()
	{
		// Returns the list field itself, so a caller that adds or removes entries changes what
		// draw, serialize and getPreviewImage work on.
		return labelList;
	}

	/**
	 * The other constructors chain here, so the label list exists before any parsing appends to
	 * it.
	 */
	public Labels(GeoAccessEnum.SymbolType symbolType)
	{
		super(symbolType);
		this.labelList = new ArrayList<LabelBase>();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param serializeText シリアライズされた文字列
	 * @throws GAException
	 */
	public Labels(String serializeText, GeoAccessEnum.SymbolType symbolType)
			throws GAException
	{
		this(symbolType);
		// Parsing of the text is left to the inherited deserialize(String), and the list already
		// exists at this point.
		deserialize(serializeText);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param xmlNode Labels要素
	 * @throws GAException
	 */
	public Labels(XmlNode xmlNode, GeoAccessEnum.SymbolType symbolType)
			throws GAException
	{
		this(symbolType);
		// Label children found while parsing are appended to the list created by the chained
		// constructor.
		deserialize(xmlNode);
	}

	/**
	 * ラベルの描画メソッド
	 * 
	 * @param canvas 描画Canvas
	 * @param map 地図
	 * @param geotype 図形の種類
	 * @param cursor 描画対象のレコード
	 * @param labelfields 座標のフィールド名(カンマ区切り)
	 * @param labelCache ラベルキャッシュの格納先
	 * @throws InterruptedException 
	 */
	public void draw(Canvas canvas, BaseMap map, GeoAccessEnum.GeometryType geotype, Cursor cursor, String labelfields
			, ArrayList<LabelCache> labelCache) throws InterruptedException
	{
		// When the labels are hidden or the list is empty, nothing is drawn and no cache entry is
		// added.
		if (this.visible && 0 < this.labelList.size())
		{
			try
			{
				// Steps through the field-name array in order: the first name is x and the second
				// is y.
				int index = 0;
				// フィールド値
				DPoint geopt = new DPoint();
				// One cache entry per record. Every label's draw call shares it, and it is added
				// to labelCache only after all of them have run.
				LabelCache cache = new LabelCache();
	
				// 座標を取得
				switch (geotype)
				{
				// 点の場合
				case Point:
				{
					// 座標のフィールドを分割
					String[] fld = labelfields.split(",");
					// At least two comma-separated names are needed, such as "X,Y". Names after
					// the second are ignored. With fewer names, the point keeps whatever DPoint's
					// constructor gave it.
					if (1 < fld.length)
					{
						String fld_x = fld[index++];
						String fld_y = fld[index++];
	
						// 座標値を取得
						String x = cursor.getString(cursor.getColumnIndex(fld_x));
						// The values are read as text, so non-numeric or empty text makes
						// parseDouble throw. That exception is caught below, and the record then
						// gets no label and no cache entry.
						String y = cursor.getString(cursor.getColumnIndex(fld_y));
						// 図形を構成する点の位置を取得
						geopt.x = Double.parseDouble(x);
						geopt.y = Double.parseDouble(y);
						// The cache stores the map coordinates, not the screen point produced by
						// L2D.
						cache.x = geopt.x;
						cache.y = geopt.y;
					}
					break;
				}
				// Line and polygon records take no coordinates from the record, so their screen
				// point comes from the unchanged DPoint.
				case Line:
				case Polygon:
				default:
					break;
				}
	
				// 地図座標→画面座標変換
				Point pt = map.L2D(geopt);
	
				// IDを取得(キャッシュ用)
				cache.id = cursor.getInt(cursor.getColumnIndex("rowid"));
	
				// 各ラベルのDrawメソッドをコール
				for (LabelBase base : this.labelList)
				{
					// Every label draws at the same screen point. cache.id has already been read
					// from the record's rowid column.
					base.draw(canvas, pt, cursor, cache);
				}
	
				// Reached only after every label drew without throwing.
				labelCache.add(cache);
				// Checked once per record, after the cache entry is stored. Thread.interrupted
				// also clears the interrupt flag, so the thrown InterruptedException is what
				// carries the cancellation to the caller.
				if(Thread.interrupted()){
					Log.v("cancel","4");
					throw new InterruptedException();
				}
			}
			catch(InterruptedException e){
				// Caught ahead of the generic handler so that cancellation is passed on rather
				// than logged as an ordinary error.
				throw e;
			}
			catch(Exception e)
			{
				// Any other failure, such as a coordinate parse error, is only logged and the
				// method returns normally.
				Log.v("error","4");
			}
		}
	}

	/**
	 * ラベル情報を文字列に変換
	 * 
	 * @return 文字列化されたラベル情報
	 * @throws InterruptedException
	 */
	@Override
	public String serialize() throws InterruptedException
	{
		// Returns null instead of XML when a GAException arises while building; the exception is
		// only printed.
		try
		{
			StringBuilder sb = getBuilder();

			// visible is written on every call, so the VISIBLE attribute that deserialize looks
			// for is always present in the output.
			sb.append("<Labels visible=\"");
			sb.append(this.visible);
			sb.append("\">");

			// 表示範囲
			if ((-1) < this.viewScaleMin || (-1) < this.viewScaleMax)
			{
				// Written only when at least one bound is set, with -1 meaning unset. For example,
				// Min -1 and Max 500 produce only <Max>500</Max> inside ViewScale.
				sb.append("<ViewScale>");
				if ((-1) < this.viewScaleMin)
				{
					sb.append("<Min>");
					sb.append(this.viewScaleMin);
					sb.append("</Min>");
				}
				if ((-1) < this.viewScaleMax)
				{
					sb.append("<Max>");
					sb.append(this.viewScaleMax);
					sb.append("</Max>");
				}
				sb.append("</ViewScale>");
			}
			// ラベル文字の描画位置
			if (GeoAccessEnum.LabelPosition.CenterCenter != this.position)
			{
				// autostyle and horizontal exist only as attributes of this element, so they are
				// written only when position differs from CenterCenter.
				sb.append("<Position autostyle=\"");
				sb.append(this.positionAutoStyle.toString());
				sb.append("\" horizontal=\"");
				sb.append(this.positionHorizontal);
				sb.append("\">");
				sb.append(this.position.toString());
				sb.append("</Position>");
			}

			// ラベル文字の整列方式
			if (GeoAccessEnum.Arrangement.Auto != this.arrangement)
			{
				sb.append("<Arrangement>");
				sb.append(this.arrangement.toString());
				sb.append("</Arrangement>");
			}
			// ラベル文字の描画方向
			if (GeoAccessEnum.LabelDirection.Left != this.direction)
			{
				sb.append("<Direction>");
				sb.append(this.direction.toString());
				sb.append("</Direction>");
			}
			// フィールドに回転角が指定された場合は<ROTATE>要素を出力
			if (null != this.rotateField)
			{
				// When rotateField is non-null, Rotate is written with the field name escaped for
				// XML, and the conditional Angle element that follows is skipped.
				sb.append("<Rotate direction=\"");
				sb.append(this.rotateDirection.toString());
				sb.append("\" type=\"");
				sb.append(this.rotateType.toString());
				sb.append("\" fixed=\"");
				sb.append(this.rotateFixed);
				sb.append("\">");
				sb.append(XmlNode.escapeXml(this.rotateField));
				sb.append("</Rotate>");
			}
			// フィールドに回転角が指定されない場合は<ANGLE>要素を出力
			else if (0 != this.angle)
			{
				// Reached only when there is no rotation field and angle is non-zero, such as 45.
				sb.append("<Angle direction=\"");
				sb.append(this.angleDirection.toString());
				sb.append("\" fixed=\"");
				sb.append(this.angleFixed);
				sb.append("\">");
				sb.append(this.angle);
				sb.append("</Angle>");
			}
			// ラベル文字の回転方向
			{
				// 文字列の回転方向を出力
				sb.append("<Angle direction=\"");
				sb.append(this.angleDirection.toString());
				sb.append("\" fixed=\"");
				sb.append(this.angleFixed);
				sb.append("\">");
				sb.append(this.angle);
				sb.append("</Angle>");

				// ラベルの中に改行がある場合、改行コードで分割して表示するかの指定
				if (true == this.smoothing)
				{
					// Written only when true; deserialize keeps false when the element is absent.
					sb.append("<Smoothing>");
					sb.append(this.smoothing);
					sb.append("</Smoothing>");
				}
			}
			// 描画オフセット量
			if (null != this.offset)
			{
				// Offset produces its own element.
				sb.append(this.offset.serialize());
			}
			// 重なったポイントのラベル表示の要否
			if (this.distinct)
			{
				// Written only when true, so an absent element reads back as false.
				sb.append("<Distinct>");
				sb.append(this.distinct);
				sb.append("</Distinct>");
			}
			// 水平な線化の回転方向
			if (this.lineParallel)
			{
				// lineParallelFixed travels only as an attribute here, so it is written only when
				// lineParallel is true; otherwise deserialize keeps its initial value of true.
				sb.append("<LineParallel fixed=\"");
				sb.append(this.lineParallelFixed);
				sb.append("\">");
				sb.append(this.lineParallel);
				sb.append("</LineParallel>");
			}
			// 引き出し線(定数)
			if (null != this.driveLine)
			{
				// These three outputs exclude each other. A drive line suppresses both
				// DirectionField and Directionality, and a non-empty directionField suppresses
				// Directionality.
				sb.append(this.driveLine.serialize());

			}
			// 表示文字列の方向
			// 表示方向フィールドを優先する
			else if ((null != this.directionField) && 0 < this.directionField.length())
			{
				sb.append("<DirectionField>");
				sb.append(XmlNode.escapeXml(this.directionField));
				sb.append("</DirectionField>");
			}
			// 指定による方向(Point/Polyのみ)
			else if (GeoAccessEnum.LabelDirectionality.Horizontal != this.directionality)
			{
				sb.append("<Directionality>");
				// Written as the enum's integer value, the form deserialize reads with
				// Integer.parseInt and convertTo(int).
				sb.append(this.directionality.getIntValue());
				sb.append("</Directionality>");
			}

			// ラベルを追加
			int index = 1;
			for (LabelBase label : this.labelList)
			{
				// インデクスを採番
				label.setNo(index++);
				sb.append(label.serialize());
			}

			sb.append("</Labels>");

			return sb.toString();
		}
		catch (GAException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * ラベルXML文字列をデコードしてラベルインスタンスを生成 1個のラベルを表すXMLを解析
	 * 
	 * @param xmlDocument Labels要素
	 * @throws GAException
	 */
	@Override
	public void deserialize(XmlNode xmlDocument) throws GAException
	{
		// 属性(visible)を解析
		for (XmlAttribute att : xmlDocument.getAttributes())
		{
			// Attribute and element names are upper-cased before comparison, so matching ignores
			// case. Only VISIBLE is read among the attributes.
			String attName = att.getKey().toUpperCase();
			if (attName.equals("VISIBLE"))
			{
				// Boolean.parseBoolean yields true only for "true" in any letter case, so any
				// other text hides the labels.
				this.visible = Boolean.parseBoolean(att.value);
			}
		}

		// 各要素を解析
		for (XmlNode node : xmlDocument.getChildNodes())
		{
			// Unrecognised element names fall through every branch and are ignored. A repeated
			// element overwrites the earlier value, except LABEL, which appends.
			String nodeName = node.getTagName().toUpperCase();
			// ViewScaleノード
			if (nodeName.equals("VIEWSCALE"))
			{
				for (XmlNode child : node.getChildNodes())
				{
					nodeName = child.getTagName().toUpperCase();
					if (nodeName.equals("MIN"))
					{
						// Integer.parseInt throws NumberFormatException, not GAException, for
						// non-integer text.
						this.viewScaleMin = Integer.parseInt(child.innerText);
					}
					else if (nodeName.equals("MAX"))
					{
						this.viewScaleMax = Integer.parseInt(child.innerText);
					}
				}
			}
			else if (nodeName.equals("POSITION"))
			{
				for (XmlAttribute att : node.getAttributes())
				{
					String attName = att.getKey().toUpperCase();
					if (attName.equals("AUTOSTYLE"))
					{
						this.positionAutoStyle = GeoAccessEnum.LabelPositionAutoStyle.convertTo(att.value);
					}
					else if (attName.equals("HORIZONTAL"))
					{
						this.positionHorizontal = Boolean.parseBoolean(att.value);
					}
				}
				// The position value comes from the element text, while autostyle and horizontal
				// come from its attributes.
				this.position = GeoAccessEnum.LabelPosition.convertTo(node.innerText);
			}
			else if (nodeName.equals("ARRANGEMENT"))
			{
				this.arrangement = GeoAccessEnum.Arrangement.convertTo(node.innerText);
			}
			else if (nodeName.equals("DIRECTION"))
			{
				this.direction = GeoAccessEnum.LabelDirection.convertTo(node.innerText);
			}
			else if (nodeName.equals("ROTATE"))
			{
				for (XmlAttribute att : node.getAttributes())
				{
					String attName = att.getKey().toUpperCase();
					if (attName.equals("DIRECTION"))
					{
						this.rotateDirection = GeoAccessEnum.Direction.convertTo(att.value);
					}
					else if (attName.equals("TYPE"))
					{
						this.rotateType = GeoAccessEnum.RotateType.convertTo(att.value);
					}
					else if (attName.equals("FIXED"))
					{
						this.rotateFixed = Boolean.parseBoolean(att.value);
					}

				}
				// The rotation field name is taken as the element's raw inner text.
				this.rotateField = node.innerText;
			}
			else if (nodeName.equals("ANGLE"))
			{
				for (XmlAttribute att : node.getAttributes())
				{
					String attName = att.getKey().toUpperCase();
					if (attName.equals("FIXED"))
					{
						this.angleFixed = Boolean.parseBoolean(att.value);
					}
					else if (attName.equals("DIRECTION"))
					{
						this.angleDirection = GeoAccessEnum.Direction.convertTo(att.value);
					}
				}
				// Passed through setAngle, so the -360 to 360 range check applies to XML input as
				// well.
				this.setAngle(Integer.parseInt(node.innerText));
			}
			else if (nodeName.equals("SMOOTHING"))
			{
				this.smoothing = Boolean.parseBoolean(node.innerText);
			}
			else if (nodeName.equals("OFFSET"))
			{
				this.offset = new Offset(node);
			}
			else if (nodeName.equals("DISTINCT"))
			{
				this.distinct = Boolean.parseBoolean(node.innerText);
			}
			else if (nodeName.equals("LINEPARALLEL"))
			{
				for (XmlAttribute att : node.getAttributes())
				{
					String attName = att.getKey().toUpperCase();
					if (attName.equals("FIXED"))
					{
						this.lineParallelFixed = Boolean.parseBoolean(att.value);
					}
				}
				this.lineParallel = Boolean.parseBoolean(node.innerText);
			}
			else if (nodeName.equals("DIRECTIONFIELD"))
			{
				this.directionField = node.innerText;
			}
			else if (nodeName.equals("DIRECTIONALITY"))
			{
				// Directionality is read as an integer, the form serialize writes.
				this.directionality = GeoAccessEnum.LabelDirectionality.convertTo(Integer.parseInt(node.innerText));
			}
			else if (nodeName.equals("DRIVELINE"))
			{
				// The drive line is given this object's symbolType.
				this.driveLine = new DriveLine(node, this.symbolType);
			}
			else if (nodeName.equals("LABEL"))
			{
				// A Label element without a type attribute is treated as a client label.
				GeoAccessEnum.SideType sideType = GeoAccessEnum.SideType.Client;

				// 属性(type)を解析
				for (XmlAttribute att : node.getAttributes())
				{
					String attName = att.getKey().toUpperCase();
					if (attName.equals("TYPE"))
					{
						sideType = GeoAccessEnum.SideType.convertTo(att.value);
					}
				}

				LabelBase label = null;
				// Any other side type produces no label and is skipped.
				switch (sideType)
				{
				case Server:
					label = new ServerLabel(node, this.symbolType);
					break;
				case Client:
					label = new ClientLabel(node, this.symbolType);
					break;
				default:
					break;
				}
				// Labels are appended to the existing list without clearing it, so parsing into an
				// object that already holds labels adds to them.
				if (label != null)
					this.labelList.add(label);
			}
		}

	}


	/**
	 * Collects each label's preview built from fontSizes, skipping nulls. Width and height are
	 * maxima taken separately, so they may come from different previews: 100x20 and 60x40 give a
	 * 100x40 canvas.
	 */
	public Bitmap getPreviewImage(String fontSizes)
	{

		ArrayList<Bitmap> result = new ArrayList<Bitmap>();
		Bitmap bitmap = null;
		int width = 0, height = 0;
		int viewWidth = 0, viewHeight = 0;
		for (LabelBase label : this.labelList)
		{
			bitmap = label.getPreviewImage(fontSizes);
			if (null != bitmap)
			{
				if (width < bitmap.getWidth())
				{
					width = bitmap.getWidth();
				}
				if (height < bitmap.getHeight())
				{
					height = bitmap.getHeight();
				}
				result.add(bitmap);
			}
		}
		// Returns null when no label produced a preview.
		if (0 < width && 0 < height)
		{
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas dstCanvas = new Canvas(bitmap);
			// 各プレビュー画像を中央揃えで重ねて描画
			for (Bitmap pin : result)
			{
				// Centres each preview using integer division. A 60x20 preview on a 100x40 canvas
				// is drawn at (20, 10), and an odd difference such as 100 - 61 rounds down to 19.
				// Previews are drawn in list order, so later ones are painted over earlier ones.
				viewWidth = (width - pin.getWidth()) / 2;
				viewHeight = (height - pin.getHeight()) / 2;
				dstCanvas.drawBitmap(pin, viewWidth, viewHeight, null);
			}
			return bitmap;
		}
		else
		{
			return null;
		}

	}
}
