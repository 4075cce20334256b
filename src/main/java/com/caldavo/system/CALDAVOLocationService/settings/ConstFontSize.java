package com.caldavo.system.CALDAVOLocationService.settings;

/**
 * @description フォントサイズ
 * <pre>
 * 1:小
 * 2:中
 * 3:大
 * </pre>
 */
public class ConstFontSize {

	/**
	 * 外観小
	 */
	public static final String SMALL = "1";

	/**
	 * 外観中
	 */
	public static final String MEDIUM = "2";

	/**
	 * 外観大
	 */
	public static final String LARGE = "3";


	/**
	 * 外観小のサイズ(sp)
	 */
	public static final float APPEARANCE_SMALL  = 14;

	/**
	 * 外観中のサイズ(sp)
	 */
	public static final float APPEARANCE_MEDIUM = 18;

	/**
	 * 外観大のサイズ(sp)
	 */
	public static final float APPEARANCE_LARGE  = 22;

	/**
	 * フォントサイズを取得
	 * @param value String型のフォントサイズ
	 * @return float型のフォントサイズを返す
	 */
	public static float getFontSize(String value) {
		// Any code other than "1" or "3" falls back to medium (18sp). A null value throws
		// NullPointerException from equals.
		float size = 0;

		if(value.equals(ConstFontSize.SMALL)){
			size = ConstFontSize.APPEARANCE_SMALL;
		}else if(value.equals(ConstFontSize.LARGE)){
			size = ConstFontSize.APPEARANCE_LARGE;
		}else{
			size = ConstFontSize.APPEARANCE_MEDIUM;
		}
		return size;
	}
}
