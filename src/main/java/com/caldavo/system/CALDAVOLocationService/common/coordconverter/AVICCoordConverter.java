package com.caldavo.system.CALDAVOLocationService.common.coordconverter;

/**
 * 測地系変換ロジック
 * AVICシステムに必要な測地系変換を実装する。
 */
public final class  AVICCoordConverter {

	/**
	 * 変換定数
	 */
	private static final double Ratio = 921600.0;
	
	/**
	 * convert                    <br>
	 * 緯度経度(AVIC)→緯度経度(実数)   <br>
	 * 
	 * @param x 経度(AVIC)
	 * @param y 緯度(AVIC)
	 * @return 緯度経度(実数)
	 */
	public static double[] convert( String x ,String y ){
		
		// If x fails to parse, y is never parsed and both stay 0.0. If only y fails, the parsed x
		// is kept. A null string also lands in the catch.
		double dX = 0.0;
		double dY = 0.0;
		
		try{
			dX = Double.parseDouble( x );
			dY = Double.parseDouble( y );
		}catch (Exception e) {
			// 変換に失敗した値以降は0.0のまま
		}
		
		// Ratio is 3600 × 256, so the input is in 1/256 seconds: 921600 gives 1.0 degree. The
		// result order is {longitude, latitude}.
		return new double[]{ dX / Ratio ,dY / Ratio };
	}
	
	/**
	 * 経緯度（10進数形式）を1/256秒単位の整数にして出力
	 *
	 * @param keiilevel 元の経緯度データ（10進数形式）
	 * @return 1/256秒単位の経緯度
	 */
	public static int getDecimalForFraction256(double keiilevel){
	  double dDegree = Math.floor( keiilevel );
	  double dKeiiBunTmp = (keiilevel - dDegree) * 60.0;
	  double dBun = Math.floor(dKeiiBunTmp);
	  double dByou = (dKeiiBunTmp - dBun) * 60;
	  // Example: 35.5 is 35°30'0", so (126000 + 1800) × 256 = 32716800. The int cast truncates
	  // toward zero.
	  return  (int)(( dDegree * 3600.0 + dBun * 60.0 + dByou ) * 256.0 );
	  }

	/**
	 * 経緯度（10進数形式）を1/10秒単位の整数にして出力
	 *
	 * @param keiilevel 元の経緯度データ（10進数形式）
	 * @return 1/10秒単位の経緯度
	 */
	public static int getDecimalForFraction10(double keiilevel){
	  double dDegree = Math.floor( keiilevel );
	  double dKeiiBunTmp = (keiilevel - dDegree) * 60.0;
	  double dBun = Math.floor(dKeiiBunTmp);
	  double dByou = (dKeiiBunTmp - dBun) * 60;
	  return  (int)(( dDegree * 3600.0 + dBun * 60.0 + dByou ) * 10.0 );
	  }

}
