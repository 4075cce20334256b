package caldavo.devcomponent.ga_android.utility;

import android.graphics.Color;

import java.io.Serializable;

import caldavo.devcomponent.ga_android.application.GAObjectBase;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;

/**
 * Colour with red, green and blue (0-255 each) and transparency as a percentage (0-100), where 0
 * is fully opaque.
 */
public class GAColor extends GAObjectBase implements Serializable
{
	private static final long serialVersionUID = 1159009133131032130L;
	private int red;
	private int green;
	private int blue;
	/**
	 * Defaults to 0, so colours that never set transparency are opaque.
	 */
	private int transparency = 0;

	public GAColor()
	{
	}

	/**
	 * 
	 * @param transparency
	 *            透明度（0～100%）
	 * @param red
	 *            赤色（0～255）
	 * @param green
	 *            緑色（0～255）
	 * @param blue
	 *            青色と（0～255）
	 */
	public GAColor(int transparency, int red, int green, int blue)
			throws GAException
	{
		this.setRed(red);
		this.setGreen(green);
		this.setBlue(blue);
		this.setTransparency(transparency);
	}

	/**
	 * 
	 * @param value
	 *            16进制色彩字符串（Alpha，或非Alpha）
	 */
	public GAColor(String value)
	{
		this.parse(value);
	}

	/**
	 * 赤色（0～255）
	 * 
	 * @return the red
	 */
	public int getRed()
	{
		return red;
	}

	/**
	 * 赤色（0～255）
	 * 
	 * @param red
	 *            the red to set
	 * @throws GAException
	 *             指定范围外数值
	 */
	public void setRed(int red) throws GAException
	{
		// An out-of-range value is not stored; it goes to throwGAException, and the field keeps
		// its previous value.
		if (red < 0 || red > 255)
		{
			this.throwGAException(
					new Throwable().getStackTrace()[0], "red");
		}
		else
		{
			this.red = red;
		}
	}

	/**
	 * 緑色（0～255）
	 * 
	 * @return the green
	 */
	public int getGreen()
	{
		return green;
	}

	/**
	 * 緑色（0～255）
	 * 
	 * @param green
	 *            the green to set
	 * @throws GAException
	 *             指定范围外数值
	 */
	public void setGreen(int green) throws GAException
	{
		if (green < 0 || green > 255)
		{
			this.throwGAException(
					new Throwable().getStackTrace()[0], "green");
		}
		else
		{
			this.green = green;
		}
	}

	/**
	 * 青色（0～255）
	 * 
	 * @return the blue
	 */
	public int getBlue()
	{
		return blue;
	}

	/**
	 * 青色（0～255）
	 * 
	 * @param blue
	 *            the blue to set
	 * @throws GAException
	 *             指定范围外数值
	 */
	public void setBlue(int blue) throws GAException
	{
		if (blue < 0 || blue > 255)
		{
			this.throwGAException(
					new Throwable().getStackTrace()[0], "blue");
		}
		else
		{
			this.blue = blue;
		}
	}

	/**
	 * 透明度（0～100）%
	 * 
	 * @return the transparency
	 */
	public int getTransparency()
	{
		return transparency;
	}

	/**
	 * 透明度（0～100）%
	 * 
	 * @param transparency
	 *            the transparency to set
	 * @throws GAException
	 *             指定范围外数值
	 */
	public void setTransparency(int transparency) throws GAException
	{
		if (transparency < 0 || transparency > 100)
		{
			this.throwGAException(
					new Throwable().getStackTrace()[0], "alpha");
		}
		else
		{
			this.transparency = transparency;
		}
	}

	/**
	 * 不透明色
	 * 
	 * @param red
	 *            赤色（0～255）
	 * @param green
	 *            緑色（0～255）
	 * @param blue
	 *            青色と（0～255）
	 */
	public GAColor(int red, int green, int blue) throws GAException
	{
		// Transparency 0 gives a fully opaque colour.
		this(0, red, green, blue);
	}

	/**
	 * 16进制RGB字符串表示（6位）
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = this.getBuilder();
		String temp;

		// Each channel is padded to two hex digits, e.g. 10 gives "0a" and 0 gives "00", so the
		// result is always six characters.
		if (this.red > 0)
		{
			temp = Integer.toHexString(this.red);
			if (temp.length() == 1)
			{
				sb.append("0");
			}
			sb.append(temp);
		}
		else
		{
			sb.append("00");
		}

		if (this.green > 0)
		{
			temp = Integer.toHexString(this.green);
			if (temp.length() == 1)
			{
				sb.append("0");
			}
			sb.append(temp);
		}
		else
		{
			sb.append("00");
		}

		if (this.blue > 0)
		{
			temp = Integer.toHexString(this.blue);
			if (temp.length() == 1)
			{
				sb.append("0");
			}
			sb.append(temp);
		}
		else
		{
			sb.append("00");
		}

		return sb.toString();
	}

	/**
	 * Alpha的16进制表示（2位）
	 */
	public String toAlphaString()
	{
		// Converts the percentage to an alpha byte, truncating: 0 gives 255 ("ff"), 50 gives 127
		// ("7f"), 100 gives 0, padded to "00".
		int alpha = (100 - this.transparency) * 255 / 100;
		String temp = Integer.toHexString(alpha);

		if (temp.length() < 2)
		{
			temp = "0" + temp;
		}

		return temp;
	}

	/**
	 * 颜色字符串解析
	 * 
	 * @param value
	 *            16进色彩字符串（6位：无Alpha，8位：Alpha）
	 */
	public void parse(String value)
	{
		// replace removes every '#', not only the leading one.
		if (value.startsWith("#"))
		{
			value = value.replace("#", "");
		}

		int alpha = 0;
		String r = "00";
		String g = "00";
		String b = "00";

		// Six digits keep the current transparency. Any length other than 6 or 8 leaves r, g and b
		// at "00", giving black.
		if (value.length() == 6)
		{
			r = value.substring(0, 2);
			g = value.substring(2, 4);
			b = value.substring(4, 6);
		}
		else if (value.length() == 8)
		{
			String a;
			a = value.substring(0, 2);
			r = value.substring(2, 4);
			g = value.substring(4, 6);
			b = value.substring(6, 8);
			// Alpha is stored inverted as a percentage, truncating: "80" (128) gives 127, and 127
			// * 100 / 255 gives 49.
			alpha = 255 - Integer.parseInt(a, 16);
			this.transparency = alpha * 100 / 255;
		}

		// Non-hex digits make Integer.parseInt throw NumberFormatException. These fields are set
		// directly, so the setters' range checks do not run.
		this.red = Integer.parseInt(r, 16);
		this.green = Integer.parseInt(g, 16);
		this.blue = Integer.parseInt(b, 16);
	}

	/**
	 * 安卓Color转换
	 * 
	 * @return the androidColor
	 */
	public int getAndroidColor()
	{
		// Builds "#AARRGGBB", the eight-digit form that Color.parseColor reads with alpha first.
		return Color.parseColor("#" + this.toAlphaString() + this.toString());
	}

	/**
	 * GAException抛出
	 * 
	 * @param logStackTrace
	 *            异常Log信息
	 * @param param
	 *            異常描述文中的设置参数
	 * @throws GAException
	 *             GA异常对象
	 */
	private void throwGAException(StackTraceElement logStackTrace, String param)
			throws GAException
	{
		// The parameter name is passed as the only message argument.
		GAExceptionManager.getInstance().throwGAException(logStackTrace,
				new String[] { param }, 1400700);
	}

}
