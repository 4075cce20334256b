/*
 * Holds the library's enumerations, nested in GeoAccessEnum, and the converters that turn text or
 * numbers back into constants. Most converters upper-case a String input and compare it with each
 * constant's name or short code, or compare an int with each constant's stored number, and return
 * the first match. None of them throws: null or unmatched input yields a fixed default that
 * differs from enum to enum. CachePath and DirectoryType also carry values that setPath and
 * setMapClass can change at run time; each constant is one shared instance, so such a change is
 * seen by all code using that constant.
 */
package caldavo.devcomponent.ga_android.utility;

import android.os.Environment;

import java.io.File;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;

public class GeoAccessEnum {

	public enum Direction {
		Left,
		Right;

		/**
		 * Matches the name in any case, so "left" or "LEFT" gives Left; null or other text such as
		 * "L" gives Right.
		 */
		public static Direction convertTo(String value){
			Direction ret = Direction.Right;
			if(value != null){
				String upper_value = value.toUpperCase();

				for(Direction val : values()){
					if(upper_value.equals(val.toString().toUpperCase())){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}
	}

	public static enum LabelDirectionality {
		None(0),
		Vertical(1),
		Horizontal(2),
		;

		private int intValue;

		private LabelDirectionality(int nIntValue) {
			intValue = nIntValue;
		}

		public int getIntValue() {
			return intValue;
		}
		
		/**
		 * Matches the stored number; an unknown value such as 5 returns Horizontal, not None.
		 */
		public static LabelDirectionality convertTo(int value){
			LabelDirectionality ret = Horizontal;
			for(LabelDirectionality val : values()){
				if(value == val.getIntValue()){
					ret = val;
					break;
				}
			}

			return ret;
		}
	}

	public static enum LabelDirection {
		Left,
		Right,
		;

		/**
		 * Same name match as Direction, but the fallback here is Left, not Right.
		 */
		public static LabelDirection convertTo(String value){
			LabelDirection ret = Left;
			if(value != null){
				String upper_value = value.toUpperCase();

				for(LabelDirection val : values()){
					if(upper_value.equals(val.toString().toUpperCase())){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}

	}

	public static enum LabelPosition {
		BottomLeft("BL"),
		BottomRight("BR"),
		UpperLeft("UL"),
		UpperRight("UR"),
		CenterLeft("CL"),
		CenterRight("CR"),
		CenterCenter("CC"),
		UpperCenter("UC"),
		BottomCenter("BC"),
		CenterStretch("CS"),
		UpperStretch("US"),
		BottomStretch("BS"),
		Auto("AT"),
		Top("T"),
		Middle("M"),
		Bottom("B"),
		In("I"),
		Out("O");;

		private String stringValue;

		private LabelPosition(String name){
			stringValue = name;
		}

		@Override
		public String toString(){
			return stringValue;
		}

		/**
		 * Compares the upper-cased input with the short codes only. "bl" gives BottomLeft, but the
		 * name "BottomLeft" becomes "BOTTOMLEFT", matches no code and yields CenterCenter, as null
		 * does. The codes are already upper case, so they are not upper-cased here.
		 */
		public static LabelPosition convertTo(String value){
			LabelPosition ret = LabelPosition.CenterCenter;
			if(value != null){
				String upper_value = value.toUpperCase();

				for(LabelPosition val : values()){
					if(upper_value.equals(val.toString())){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}
	}

	public static enum DriveLinePosition {
		UpperLeft("UL"),
		CenterLeft("CL"),
		BottomLeft("BL"),
		UpperRight("UR"),
		CenterRight("CR"),
		BottomRight("BR");

		private String stringValue;

		private DriveLinePosition(String name){
			stringValue = name;
		}

		@Override
		public String toString(){
			return stringValue;
		}

		/**
		 * Same code-only match as LabelPosition; "ur" gives UpperRight, and null or unknown text
		 * gives CenterLeft.
		 */
		public static DriveLinePosition convertTo(String value){
			DriveLinePosition ret = DriveLinePosition.CenterLeft;
			if(value != null){
				String upper_value = value.toUpperCase();

				for(DriveLinePosition val : values()){
					if(upper_value.equals(val.toString())){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}
	}

	public static enum ChartPosition {
		CenterCenter("CC"),
		BottomLeft("BL"),
		BottomCenter("BC"),
		BottomRight("BR");

		private String stringValue;

		private ChartPosition(String name){
			stringValue = name;
		}

		@Override
		public String toString(){
			return stringValue;
		}

		/**
		 * Code-only match; "bc" gives BottomCenter, anything else CenterCenter.
		 */
		public static ChartPosition convertTo(String value){
			ChartPosition ret = ChartPosition.CenterCenter;
			if(value != null){
				String upper_value = value.toUpperCase();

				for(ChartPosition val : values()){
					if(val.toString().equals(upper_value)){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}
	}

	public static enum ImageUnit {
		Pixel,
		MM,
	}

	public static enum LabelPositionAutoStyle {
		Linear,
		Circle;

		/**
		 * "circle" in any case gives Circle; everything else, null included, gives Linear.
		 */
		public static LabelPositionAutoStyle convertTo(String value){
			LabelPositionAutoStyle ret = Linear;
			if(value != null){
				String upper_value = value.toUpperCase();

				for(LabelPositionAutoStyle val : values()){
					if(upper_value.equals(val.toString().toUpperCase())){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}
	}

	public static enum LabelType {
		Single(0),
		UniqueValue(1),
		ClassBreaks(2),
		;;

		private int intValue;

		private LabelType(int nIntValue) {
			intValue = nIntValue;
		}

		public int getIntValue() {
			return intValue;
		}
		
		/**
		 * 2 gives ClassBreaks; an unlisted number such as 3 gives Single.
		 */
		public static LabelType convertTo(int value){
			LabelType ret = Single;
			for(LabelType val : values()){
				if(value == val.getIntValue()){
					ret = val;
					break;
				}
			}

			return ret;
		}
	}

	public static enum FieldType {
		String(1),
		Number(2),
		Date(3),
		;

		private int intValue;

		private FieldType(int nIntValue) {
			intValue = nIntValue;
		}

		public int getIntValue() {
			return intValue;
		}

		/**
		 * 数値から変換
		 */
		public static FieldType convertTo(int value){
			// Inside this enum the bare name String is the constant, not java.lang.String; an
			// unknown number such as 0 returns it.
			FieldType ret = String;
			for(FieldType val : values()){
				if(value == val.getIntValue()){
					ret = val;
					break;
				}
			}

			return ret;
		}
	}

	public static enum FontType {
		System,
		User,
		;


		public static FontType convertTo(String value){
			// Here System names the constant, not java.lang.System; null or unknown text returns
			// it.
			FontType ret = System;
			if(value != null){


				String upper_value = value.toUpperCase();

				for(FontType val : FontType.values()){
					if(upper_value.equals(val.toString().toUpperCase())){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}
	}

	public static enum SymbolType {
		Single(0),
		UniqueValue(1),
		ClassBreaks(2),
		CrossRanking(3),
		BarChart(4),
		PieChart(5),
		;

		private int intValue;

		private SymbolType(int nIntValue) {
			intValue = nIntValue;
		}

		public int getIntValue() {
			return intValue;
		}
		
		/**
		 * 指定された数値に対応するSymbolTypeに変換
		 * 
		 */
		public static SymbolType convertTo(int value){
			// 4 gives BarChart; an unlisted number such as 6 gives Single.
			SymbolType ret = Single;
			for(SymbolType val : SymbolType.values()){
				if(val.getIntValue() == value){
					ret = val;
					break;
				}
			}
			
			return ret;
		}
	}

	/**
	 * ラベルデータのタイプ
	 * 
	 */
	public static enum LabelDataType {
		Normal,
		Code,
		;

		public static LabelDataType convertTo(String value){
			// Only "code" in any case gives Code; null and all other text give Normal.
			LabelDataType ret = Normal;
			if(value != null){
				String upper_value = value.toUpperCase();
				if(upper_value.equals("CODE")){
					ret = Code;
				}
			}
			return ret;
		}
	}

	public static enum CrossRankingAxisType {
		Vertical,
		Horizontal,
		;
	}

	/**
	 * 図形のタイプを表す列挙型
	 */
	public static enum GeometryType {
		None("NONE"),
		Point("POINT"),
		Line("LINE"),
		Polygon("POLYGON"),
		;

		private String stringValue;

		private GeometryType(String value){
			stringValue = value;
		}

		@Override
		public String toString(){return stringValue;}

		/**
		 * 文字列から変換
		 * 
		 * @param value 文字列
		 */
		public static GeometryType convertTo(String value){
			// The stored texts are upper case, so "polygon" gives Polygon; null or unknown text
			// gives None.
			GeometryType ret = None;
			if(value != null){
				String _value = value.toUpperCase();

				for(GeometryType enum_val : values()){
					if(_value.equals(enum_val.toString())){
						ret = enum_val;
						break;
					}

				}
			}

			return ret;
		}

	}

	/**
	 * Each path is computed once, when CachePath is first used, from android.os.Environment or
	 * environment variables.
	 */
	public static enum CachePath {
		Default(Environment.getDataDirectory().getPath() + "/data"),
		External(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()),
		SDCard(null)
		;

		private String stringValue;

		private CachePath(String value){
			stringValue = value;

			// パス未指定時は環境変数から外部ストレージを探す
			if(value == null){
				stringValue = System.getenv("EXTERNAL_STORAGE2");
				if(stringValue == null){
					stringValue = System.getenv("EXTERNAL_ALT_STORAGE");
				}
				if(stringValue == null){
					stringValue = System.getenv("EXT_SDCARD");
				}
				if(stringValue == null){
					stringValue = System.getenv("SECOND_VOLUME_STORAGE");
				}
				if(stringValue == null){
					stringValue = System.getenv("EXTERNAL_SD");
				}
				if(stringValue == null){
					// EXTERNAL_STORAGE is the last one tried; if it is also unset the SDCard path
					// stays null, so toString returns null until setPath succeeds.
					stringValue = System.getenv("EXTERNAL_STORAGE");
				}
			}


		}

		@Override
		public String toString(){
			return stringValue;
		}

		/**
		 * Stores value only when it is non-blank and names an existing file or directory.
		 * Otherwise the chosen error code and the argument name "path" go to GAExceptionManager.
		 * It returns the same constant, so calls can be chained.
		 */
		public CachePath setPath(String value) throws GAException {
			
			// -1 means no error; the codes set below are positive, which the -1 < fwerr test
			// relies on.
			int fwerr = -1;
			if(value != null && value.trim().length() > 0){
				File f = new File(value);
				if(f.exists()){
					// This replaces the shared constant's value, so every later reader of that
					// constant sees the new path.
					stringValue = value;
				} else {
					fwerr = 1400502;
				}
			} else {
				// Null, empty or whitespace-only input such as "  ", which trim reduces to length
				// 0.
				fwerr = 1400700;
			}

			if(-1 < fwerr){
				// Element 0 of a new Throwable's stack trace is the frame that created it, here
				// setPath itself, passed as the reporting location.
				StackTraceElement caller = new Throwable().getStackTrace()[0];
				String[] args = {"path"};

				GAExceptionManager.getInstance().throwGAException(
						caller, args, fwerr);
			}

			return this;
		}
	}

	/**
	 * 投影法を表す列挙型
	 */
	public static enum ProjectType {
		BESSEL(1),
		WGS84(2),
		Google(3),
		;

		private int intValue;
		private ProjectType(int nIntValue) {
			intValue = nIntValue;
		}

		public int getIntValue() {
			return intValue;
		}

		/**
		 * 数値から変換
		 *
		 */
		public static ProjectType convertTo(int value){
			// Unlisted numbers such as 0 give Google.
			ProjectType ret = Google;
			for(ProjectType val : ProjectType.values()){
				if(value == val.getIntValue()){
					ret = val;
					break;
				}
			}

			return ret;
		}
	}

	/**
	 * 測地系を表す列挙型
	 */
	public static enum GeodeticDatum {
		Tokyo(0),	//日本測地系
		Japan(1),	//世界測地系
		;

		private int intValue;
		private GeodeticDatum(int nIntValue) {
			intValue = nIntValue;
		}

		public int getIntValue() {
			return intValue;
		}
		
		/**
		 * 数値から変換
		 */
		public static GeodeticDatum convertTo(int value){
			// Unlisted numbers give Tokyo, the constant numbered 0.
			GeodeticDatum ret = Tokyo;
			for(GeodeticDatum val : GeodeticDatum.values()){
				if(value == val.getIntValue()){
					ret = val;
					break;
				}
			}

			return ret;
		}
	}

	public enum Arrangement {
		Start,
		End,
		Auto,
		DynamicAuto,
		;

		/**
		 * 文字列から変換
		 *
		 */
		public static Arrangement convertTo(String value){
			// "dynamicauto" gives DynamicAuto; null or unknown text gives Auto.
			Arrangement ret = Auto;
			if(value != null){
				String upper_value = value.toUpperCase();

				for(Arrangement val : values()){
					if(upper_value.equals(val.toString().toUpperCase())){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}
	}

	public static enum LineJoinType {
		None(-1),
		Miter(0),
		Bevel(1),
		Round(2),
		;
		
		private int intValue;
		private LineJoinType(int nIntValue) {
			intValue = nIntValue;
		}

		public int getIntValue() {
			return intValue;
		}

		/**
		 * 数値から変換
		 * 
		 */
		public static LineJoinType convertTo(int value){
			// -1 is both None's number and the fallback, so 3 and -1 both give None.
			LineJoinType ret = None;
			for(LineJoinType val : values()){
				if(value == val.getIntValue()){
					ret = val;
					break;
				}
			}
			
			return ret;
		}
	}

	public static enum ImageType {
		/** 不明 */
	    Unknown (0),
	    GIF (1),
	    PNG8 (2),
	    PNG24 (3),
	    JPEG (4),
	    BitmapMono (5),
	    Bitmap (6),
	    EMF (7),
	    PDF (8),
	    TransparentGIF (9),
	    TransparentPNG (10),
	    SVG (11),
		;

		private int intValue;
		private ImageType(int nIntValue) {
			intValue = nIntValue;
		}

		public int getIntValue() {
			return intValue;
		}
		
		/**
		 * 数値から変換
		 */
		public static ImageType convertTo(int value){
			// The fallback is TransparentPNG, not Unknown: 0 gives Unknown but 12 gives
			// TransparentPNG.
			ImageType ret = TransparentPNG;
			for(ImageType val : values()){
				if(val.getIntValue() == value){
					ret = val;
					break;
				}
			}
			return ret;
		}		
	}

	/**
	 * 管理されるレイヤーのタイプを表す
	 * 
	 */
	public static enum DirectoryType {
		PFM(caldavo.devcomponent.ga_android.tile.PFM.class),
		KIHONZU(caldavo.devcomponent.ga_android.tile.NationalBasic.class),	//基本図
		PFMG(caldavo.devcomponent.ga_android.tile.Mercator.class),
		NOKIA(caldavo.devcomponent.ga_android.tile.Nokia.class),
		/**
		 * Custom has no class until setMapClass supplies one.
		 */
		Custom(null)	//ユーザーが実装したタイル
		;

		private Class<?> mapClass;

		private DirectoryType(Class<?> cls){
			mapClass = cls;
		}

		/**
		 * Replaces the class on the shared constant, so the change affects every user of that
		 * constant.
		 */
		public void setMapClass(Class<?> cls){
			mapClass = cls;
		}

		public Class<?> getMapClass(){
			return mapClass;
		}
	}

	public enum SideType {
		Server,
		Client;

		public static SideType convertTo(String value){
			// Null or unknown text gives Client.
			SideType ret = Client;
			if(value != null){
				String upper_value = value.toUpperCase();

				for(SideType val : values()){
					if(upper_value.equals(val.toString().toUpperCase())){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}
	}

	/**
	 * 輪郭の設定など、Unitを指定する必要がある場面で使用されます
	 */
	public static enum Unit {
		Point("pt"),	//ポイント
		Meter("m"),		//メートル
		Pixel("px"),	//ピクセル
		;

		private String stringValue;

		private Unit(String name){
			stringValue = name;
		}

		@Override
		public String toString(){
			return stringValue;
		}

		/**
		 * Both sides are upper-cased, so "px" and "PX" give Pixel. The name "Meter" does not match
		 * "m" and falls back to Point, as null does.
		 */
		public static Unit convertTo(String value){
			Unit ret = Point;
			if(value != null){
				String upper_value = value.toUpperCase();

				for(Unit val : values()){
					if(upper_value.equals(val.toString().toUpperCase())){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}
	}
	
	public static enum RotateType {
		GA,
		ZMAP,
		;
		
		public static RotateType convertTo(String value){
			// Null or unknown text gives GA.
			RotateType ret = GA;
			if(value != null){
				String upper_value = value.toUpperCase();

				for(RotateType val : values()){
					if(upper_value.equals(val.toString().toUpperCase())){
						ret = val;
						break;
					}
				}
			}
			return ret;
		}
	}
	
	/**
	 * 検索する文字列のキーとなる属性の情報をあらわす列挙型
	 * 
	 */
	public static enum PISearchServiceConnector_MethodType {
		/** 地名検索 */
		Address("Address"),
		/** ランドマーク検索 */
		Landmark("Landmark"),
		;

		private String stringValue;

		private PISearchServiceConnector_MethodType(String name){
			stringValue = name;
		}

		@Override
		public String toString(){
			return stringValue;
		}
	}
	
	public static enum NokiaSchemeType {
		NORMAL_DAY("normal.day"),									//通常地図_昼
		SATELLITE_DAY("satellite.day"),								//航空写真_昼
		HYBRID_DAY("hybrid.day"),									//航空写真地名付地図_昼
		TERRAIN_DAY("terrain.day"),								//陰影起伏付地図_昼
		NORMAL_DAY_TRANSIT("normal.day.transit"),					//ベクタ地図（交通機関）_昼
		NORMAL_DAY_GREY("normal.day.grey"),						//通常地図（グレー）_昼
		NORMAL_DAY_MOBILE("normal.day.mobile"),					//通常地図_昼								モバイル用スキーム
		HYBRID_DAY_MOBILE("hybrid.day.mobile"),					//航空写真地名付地図_昼						モバイル用スキーム
		TERRAIN_DAY_MOBILE("terrain.day.mobile"),					//陰影起伏付地図_昼							モバイル用スキーム
		NORMAL_DAY_TRANSIT_MOBILE("normal.day.transit.mobile"),	//ベクタ地図（交通機関）_昼					モバイル用スキーム
		NORMAL_DAY_GREY_MOBILE("normal.day.grey.mobile"),			//通常地図（グレー）_昼						モバイル用スキーム
		NORMAL_NIGHT_MOBILE("normal.night.mobile"),				//通常地図_夜								モバイル用スキーム
		CARNAV_DAY_GREY("carnav.day.grey"),						//カーナビ用地図_昼
		PEDESTRIAN_DAY("pedestrian.day"),							//歩行者用地図_昼
		PEDESTRIAN_NIGHT("pedestrian.night")						//歩行者用地図_夜
		;
		
		private String stringValue;
		
		private NokiaSchemeType(String name){
			stringValue = name;
		}
		
		@Override
		public String toString(){
			return stringValue;
		}
		
		/**
		 * Chooses the family by testing prefixes of the stored text. For example,
		 * "normal.day.grey.mobile" gives "normal" and "hybrid.day.mobile" gives "hybrid". No
		 * tested prefix starts another, so the order of the tests does not matter. Every current
		 * constant matches one of them, so the initial "normal" is only a fallback.
		 */
		public String toType()
		{
			String ret = "normal";
			if(stringValue.startsWith("normal")){
				ret = "normal";
			}else if(stringValue.startsWith("satellite")){
				ret = "satellite";
			}else if(stringValue.startsWith("carnav")){
				ret = "carnav";
			}else if(stringValue.startsWith("pedestrian")){
				ret = "pedestrian";
			}else if(stringValue.startsWith("hybrid")){
				ret = "hybrid";
			}else if(stringValue.startsWith("terrain")){
				ret = "terrain";
			}
			return ret;
		}		
	}
	
	/**
	 * Nokia マップ画像フォーマット
	 * 
	 */
	public static enum NokiaFormatType {
		PNG8("png8"),    //ＰＮＧ						PNG8ビット形式
		PNG("png"),      //ＰＮＧ						PNG24ビット形式
		JPG("jpg"),      //ＪＰＥＧ						JPEG形式
		;
		
		private String stringValue;

		private NokiaFormatType(String name){
			stringValue = name;
		}
		
		@Override
		public String toString(){
			return stringValue;
		}
		//JPGは.jpg、それ以外は.png
		public String toExtension()
		{
			String ret = ".png";
			// compareTo equal to 0 is an exact, case-sensitive match with JPG's text.
			if(stringValue.compareTo(JPG.toString()) == 0){
				ret = ".jpg";
			}
			return ret;
		}
	}
	
	/**
	 * Nokia マップ画像サイズ(width==height(単位：ピクセル))
	 * 
	 */
	public static enum NokiaResolutionType {
		SIZE_256(256),     //正方形画像
		;
		
		private int intValue;		
		private NokiaResolutionType(int nIntValue){
			intValue = nIntValue;
		}
		
		public int getIntValue(){
			return intValue;
		}
		
		/**
		 * 指定された数値に対応するNokiaResolutionTypeに変換
		 * 
		 */
		public static NokiaResolutionType convertTo(int value){
			NokiaResolutionType ret = SIZE_256;
			for(NokiaResolutionType val : NokiaResolutionType.values()){
				if(val.getIntValue() == value){
					ret = val;
					break;
				}
			}
			
			return ret;
		}	
		@Override
		public String toString(){
			// The text form is the pixel size, such as "256", not the constant name.
			return String.valueOf(intValue);
		}
	}
	
	public static enum NorthArrowPosition{
		BL,//左下
		BR,//右下
		UL,//左上
		UR,//右上
		FALSE;//未設定
	}
	
	public static enum ScaleBarPosition{
		BL,//左下
		BR,//右下
		UL,//左上
		UR,//右上
		FALSE;//未設定
	}
	
	public static enum AnnotationItemType{
		MESSAGE, //文字タイプ
		IMAGE, //画像タイプ
		BUTTON,	//ボタンタイプ
	}
	
	public static enum AnnotationItemLayout {
		VERTICAL,//縦方向
		HORIZONTAL,//横方向
	}
}
