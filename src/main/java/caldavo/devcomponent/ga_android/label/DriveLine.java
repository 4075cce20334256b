/*
 * Holds the settings of a line symbol (a style code, baseline and branchline densities sharing one
 * unit, a thickness with its own unit, a line colour and a second colour, an angle with a rotation
 * direction, an opacity and a position) and converts them to and from a DriveLine XML element. The
 * constructor sets defaults, and the XML constructors then let deserialize overwrite only what the
 * element carries. serialize always writes the densities, their unit, the style and the size, and
 * leaves out angle, opacity and position while they hold their defaults. Angle and opacity are
 * range-checked by their setters, and deserialize goes through those setters too.
 */
package caldavo.devcomponent.ga_android.label;

import caldavo.devcomponent.ga_android.application.GAObjectBaseWithSymbol;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.Direction;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.DriveLinePosition;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.SymbolType;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.Unit;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 
 * <H2>概要</H2>
 * 走線クラス。
 * <H2>説明</H2>
 * 独自の走線を扱うクラス。
 * GAObjectBaseWithSymbolから継承している。
 *
 */
public class DriveLine extends GAObjectBaseWithSymbol 
{
	private static final long serialVersionUID = -2640031010260216452L;
	

	//---------------------------------------------------------------------------------------------
	// DriveLineプロパティ
	//---------------------------------------------------------------------------------------------

	/**
	 * DriveLineのスタイル
	 */
	public int style;

	/**
	 * 密度
	 */
	public int baseline;
	/**
	 * 分岐線密度
	 */
	public int branchline;

	/**
	 * 角度
	 */
	private int angle;

	/**
	 * 透明度 0-100
	 */
	private int opacity;
	/**
	 * 角度固定 true:有効 false:相対的変化
	 */
	public boolean angleFixed;
	/**
	 * 線の太さ
	 */
	public float size;
	/**
	 * 線の太さの単位
	 */
	public Unit sizeUnit;
	/**
	 * 密度の単位
	 */
	public Unit lineUnit;
	/**
	 * 角度の回転方向
	 */
	public Direction angleDirection;
	/**
	 * ラベルとの位置
	 */
	public DriveLinePosition position;

	/**
	 * 線の色
	 */
	public GAColor color;
	/**
	 * 背景色
	 */
	public GAColor exColor;

	//---------------------------------------------------------------------------------------------

	//---------------------------------------------------------------------------------------------
	// コンストラクタ
	//---------------------------------------------------------------------------------------------
	public DriveLine(SymbolType type)
	{
		super(type);
		//一応初期化
		style = 1;
		// Densities start at 30 and thickness at 1.0, all in points; these are the values
		// serialize writes for a line that was never configured.
		baseline = 30;
		branchline = 30;
		angle = 0;
		opacity = 0;
		angleFixed = true;
		size = 1.0f;
		sizeUnit = Unit.Point;
		lineUnit = Unit.Point;
		angleDirection = Direction.Right;
		position = DriveLinePosition.CenterLeft;

		// If a GAColor constructor below throws, the catch only prints the trace and the
		// unassigned colours stay null, which makes serialize skip their elements.
		color = null;
		exColor = null;

		try 
		{
			color = new GAColor(0, 0, 0, 0);
			exColor = new GAColor(0, 0, 0, 0);
		} 
		catch (GAException e) 
		{
			e.printStackTrace();
		}
	}
	
	
	//---------------------------------------------------------------------------------------------
	// Setter/Getter
	//---------------------------------------------------------------------------------------------
	public int getAngle() 
	{
		return angle;
	}

	/**
	 * Accepts -360 to 360 inclusive; outside that range GAException code 1400700 naming angle is
	 * raised and angle keeps its value.
	 */
	public void setAngle(int angle)
			throws GAException
			{
		if (-360 <= angle && angle <= 360)
		{
			this.angle = angle;
		}
		else
		{
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(stackTrace, new String[] { "angle" }, 1400700);
		}
			}

	public int getOpacity() 
	{
		return opacity;
	}

	/**
	 * Accepts 0 to 100 inclusive; outside that range GAException code 1400700 naming opacity is
	 * raised.
	 */
	public void setOpacity(int opacity)
			throws GAException
			{
		if (0 <= opacity && opacity <= 100)
		{
			this.opacity = opacity;
		}
		else
		{
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			GAExceptionManager.getInstance().throwGAException(stackTrace, new String[] { "opacity" }, 1400700);
		}
			}


	//---------------------------------------------------------------------------------------------
	// constructors
	//---------------------------------------------------------------------------------------------

	/**
	 * コンストラクタ。
	 * XMLテキストを指定しなければ、全てのプロパティに初期値が設定されます。
	 * @param XmlText XMLデータ
	 */
	public DriveLine(String XmlText, SymbolType type)
			throws GAException
	{
		// Defaults are set first, so properties absent from the XML keep them.
		this(type);
		deserialize(XmlText);
	}

	/**
	 * コンストラクタ。
	 * XMLノードの内容でプロパティを初期化します。
	 * @param xe XMLノード
	 */
	public DriveLine(XmlNode xe, SymbolType type)
			throws GAException
	{
		this(type);
		deserialize(xe);
	}


	//---------------------------------------------------------------------------------------------
	// Methods (serialize/deserialize)
	//---------------------------------------------------------------------------------------------
	/**
	 * 自身を文字列形式でシリアライズする。
	 * @return シリアライズされたXMLデータ
	 */
	@Override
	public String serialize()
	{
		StringBuilder sb = getBuilder();

		// baseline, branchline and their shared lineUnit go on the element as attributes, which
		// the attribute loop in deserialize reads back.
		sb.append("<DriveLine baseline=\"");
		sb.append(baseline);
		sb.append("\" branchline=\"");
		sb.append(branchline);
		sb.append("\" unit=\"");
		sb.append(lineUnit.toString());
		sb.append("\">");

		// Style
		sb.append("<Style>");
		sb.append(style);
		sb.append("</Style>");

		// Size
		sb.append("<Size unit=\"");
		sb.append(sizeUnit.toString());
		sb.append("\">");
		sb.append(size);
		sb.append("</Size>");

		// Color
		if (color != null)
		{
			sb.append("<Color>"); sb.append(color.toString()); sb.append("</Color>");
		}

		// ExColor
		if (exColor != null)
		{
			sb.append("<ExColor>"); sb.append(exColor.toString()); sb.append("</ExColor>");
		}

		// Angle
		if (angle != 0)
		{
			// Angle is omitted at 0, and the direction is written only as this element's
			// attribute, so a direction set while the angle is 0 is not saved.
			sb.append("<Angle direction=\"");
			sb.append(angleDirection.toString());
			sb.append("\">");
			sb.append(angle);
			sb.append("</Angle>");
		}

		// Opacity
		if (opacity > 0)
		{
			// Omitted at the default 0.
			sb.append("<Opacity>");
			sb.append(opacity);
			sb.append("</Opacity>");
		}

		// Position
		if (position != DriveLinePosition.CenterLeft)
		{
			// CenterLeft is the constructor default, so only the other positions are written.
			sb.append("<Position>");
			sb.append(position.toString());
			sb.append("</Position>");
		}


		sb.append("</DriveLine>");
		return sb.toString();
	}

	/**
	 * XMLデータをオブジェクトにデシリアライズする。
	 * @param xe XMLノード
	 */
	@Override
	public void deserialize(XmlNode xe)
			throws GAException
	{
		// DriveLineタグの属性をパースする
		for (XmlAttribute xa : xe.getAttributes())
		{
			// Attribute names are matched case-insensitively, and unknown ones are ignored;
			// non-numeric density text throws NumberFormatException.
			String tag = xa.getKey().toUpperCase();

			if (tag.equals("BASELINE"))
			{
				baseline = Integer.parseInt(xa.value);
			}
			else if (tag.equals("BRANCHLINE"))
			{
				branchline = Integer.parseInt(xa.value);
			}
			else if (tag.equals("UNIT"))
			{
				lineUnit = Unit.convertTo(xa.value);
			}
		}

		// 各要素を分析
		for (XmlNode xn : xe.getChildNodes())
		{
			String tag = xn.getTagName().toUpperCase();
			if (tag.equals("STYLE"))
			{
				style = Integer.parseInt(xn.innerText);
			}
			else if (tag.equals("SIZE"))
			{
				//サイズ単位の処理
				for (XmlAttribute xa : xn.getAttributes())
				{
					// The unit attribute is applied before the text is parsed, so a Size element
					// without one keeps the current sizeUnit.
					String key = xa.getKey().toUpperCase();
					if (key.equals("UNIT"))
					{
						sizeUnit = Unit.convertTo(xa.value);
					}
				}

				// サイズをパース
				size = Float.parseFloat(xn.innerText);
			}
			else if (tag.equals("COLOR"))
			{
				// 色に変換
				color = new GAColor(xn.innerText);
			}
			else if (tag.equals("EXCOLOR"))
			{
				// 色に変換
				exColor = new GAColor(xn.innerText);
			}
			else if (tag.equals("ANGLE"))
			{
				// directionをさがす
				for (XmlAttribute xa : xn.getAttributes())
				{
					// The direction is stored before the angle text is checked, so it stays even
					// if setAngle then rejects the value.
					String key = xa.getKey().toUpperCase();
					if (key.equals("DIRECTION"))
					{
						angleDirection = Direction.convertTo(xa.value);
					}
				}

				// Angle属性に変換
				setAngle(Integer.parseInt(xn.innerText));
			}
			else if (tag.equals("OPACITY"))
			{
				// A value outside 0 to 100 raises GAException, which ends the parse: elements
				// already read stay applied and later ones are not read.
				setOpacity(Integer.parseInt(xn.innerText));
			}
			else if (tag.equals("POSITION"))
			{
				position = DriveLinePosition.convertTo(xn.innerText);
			}
		}
	}


}
