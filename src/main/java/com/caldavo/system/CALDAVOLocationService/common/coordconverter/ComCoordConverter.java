package com.caldavo.system.CALDAVOLocationService.common.coordconverter;

/**
 * 測地系変換ロジック 世界測地系の経緯度と、TOKYO測地系へ相互変換を行う。
 * 地心直交座標上の平行移動による近似変換とする。
 */
public final class ComCoordConverter {
	// 子午線弧長・平面直角座標計算用基本定数
	protected final static double A1 = 1.0050373060455;
	protected final static double A2 = 0.005047849237799;
	protected final static double A3 = 1.0563786819e-05;
	protected final static double A4 = 2.0633321e-08;
	protected final static double A5 = 3.8853e-11;
	protected final static double A6 = 7e-14;
	protected final static double E2 = 0.006674372231315;
	protected final static double E3 = 0.006719218798677;
	/**
	 * Be equals a_t, the Bessel semi-major axis. E3 equals e2_t / (1 - e2_t), the second
	 * eccentricity squared.
	 */
	protected final static double Be = 6377397.155;
	/** 世界測地系の楕円体の長半径 */
	private final static double a_w = 6378137.000;
	/** 世界測地系の楕円体の扁平率 */
	private final static double f_w = 0.0033528106710763545;
	/** 世界測地系の楕円体の第一離心率の2乗 */
	private final static double e2_w = 0.006694380002756625;
	/** 日本測地系（ベッセル楕円体）の長半径 */
	private final static double a_t = 6377397.155;
	/** 日本測地系（ベッセル楕円体）の扁平率 */
	private final static double f_t = 0.0033427731799399794;
	/** 日本測地系（ベッセル楕円体）の第一離心率の2乗 */
	private final static double e2_t = 0.006674372227347433;
	/** 度→ラジアン変換係数 */
	private final static double rd = 0.017453292519943295;

	/**
	 * 世界測地系経緯度→日本測地系（カスタマイズTOKYO）経緯度へ変換<br>
	 * 平行移動の数値「ΔX=-148[m],ΔY=507[m],ΔZ=681[m]」を使う。<br>
	 * 
	 * @param dLat 世界測地系 緯度
	 * @param dLng 世界測地系 経度
	 * @return 日本測地系 経緯度（緯度、経度、楕円体高）
	 */
	public double[] wgs2tokyo(double dLat, double dLng) {

		// 世界測地系経緯度を地心直交座標（XYZ）へ変換
		double[] dXYZ = llh2xyz(dLat, dLng, 0, a_w, e2_w);

		// 世界測地系と東京測地系の差を平行移動で反映する
		dXYZ = xyz2llh(dXYZ[0] - (-148), dXYZ[1] - 507, dXYZ[2] - 681, a_t,
				e2_t);

		// Returns {latitude, longitude, height}. The height is in metres on the Bessel ellipsoid
		// and is not forced back to 0.
		return dXYZ;
	}

	/**
	 * 日本測地系経緯度→世界測地系経緯度へ変換<br>
	 * wgs2tokyo()の逆算。
	 * 
	 * @param dLat 東京測地系 緯度
	 * @param dLng 東京測地系 経度
	 * @return	世界測地系 経緯度
	 */
	public double[] tokyo2wgs(double dLat, double dLng) {

		// 東京測地系経緯度を地心直交座標（XYZ）へ変換
		double[] dXYZ = llh2xyz(dLat, dLng, 0, a_t, e2_t);

		// 世界測地系と東京測地系の差を平行移動で反映する
		dXYZ = xyz2llh(dXYZ[0] + (-148), dXYZ[1] + 507, dXYZ[2] + 681, a_w, e2_w);

		// Same shift as wgs2tokyo with the opposite sign. The result is {latitude, longitude,
		// height} on the WGS ellipsoid.
		return dXYZ;
	}

	/**
	 * 経緯度から3次元直交座標へ変換する<br>
	 * Ｘ軸はグリニッジ子午線と赤道面との交点を通る軸、Ｙ軸は東経90度と赤道面との交点を通る軸、
	 * Ｚ軸は北極の方向を指す地球固定の地心直交座標。<br>
	 * 
	 * @param dLat 元緯度
	 * @param dLng 元経度
	 * @param dAlt 元楕円体高
	 * @param a 楕円体の長半径
	 * @param e2 第一離心率の2乗
	 * @return double型配列(X、Y、Z)
	 */
	private double[] llh2xyz(double dLat, double dLng, double dAlt, double a,
			double e2) {

		double dX;
		double dY;
		double dZ;

		// 度からラジアンへ変換
		dLat = rd * dLat;
		dLng = rd * dLng;

		double sinB = Math.sin(dLat);
		double cosB = Math.cos(dLat);
		// 平方根は1回しか計算しない
		double w = Math.sqrt(1 - e2 * sinB * sinB);
		// m equals n. The Z term below uses it as N·(1 - e2), the usual form for geocentric Z.
		double m = a / w;
		// 卯酉線曲率半径
		double n = a / w;

		// XY平面への投影量
		double p = (n + dAlt) * cosB;

		// 上の結果をもとに経度方向（東西方向）へ
		dX = p * Math.cos(dLng);
		dY = p * Math.sin(dLng);

		// 楕円体高と楕円体の扁平率を含む、Ｚ軸方向への投影量算出
		dZ = (m * (1 - e2) + dAlt) * sinB;

		return new double[] { dX, dY, dZ };
	}

	/**
	 * 3次元直交座標から経緯度へ変換する<br>
	 * 
	 * @param dAbsX
	 * @param dAbsY
	 * @param dAbsZ
	 * @param a 変換測地系の楕円体の長半径
	 * @param e2 変換測地系の第一離心率の2乗
	 * @return double型配列(Lat、Lng、楕円体高)
	 */
	private double[] xyz2llh(double dAbsX, double dAbsY, double dAbsZ,
			double a, double e2) {
		// Result
		double[] R = new double[3];

		// PHASE1
		double dP = Math.sqrt(dAbsX * dAbsX + dAbsY * dAbsY);
		// First estimate of the parametric latitude. The next step refines it once in closed form,
		// without iteration.
		double dF = Math.atan2(dAbsZ, dP * Math.sqrt(1 - e2));

		// PHASE2
		double dU = Math.atan2(dAbsZ + e2 * a / Math.sqrt(1 - e2)
				* Math.sin(dF) * Math.sin(dF) * Math.sin(dF),
				dP - e2 * a * Math.cos(dF) * Math.cos(dF) * Math.cos(dF));

		// PHASE3
		double dRadL = Math.atan2(dAbsY, dAbsX);

		// PHASE4
		double dW = Math.sqrt(1 - e2 * Math.sin(dU) * Math.sin(dU));
		double dN = a / dW;
		double dRadH = dP / Math.cos(dU) - dN;

		// Latitude and longitude go back to degrees; the height stays in metres.
		R[0] = dU / rd;
		R[1] = dRadL / rd;
		R[2] = dRadH;

		return R;
	}

	/**
	 * 向き算出<br>
	 * 現在地と目標地点の緯度経度から向きを算出 <br>
	 * 平面直角座標系のX軸からの角度を度（-180〜180）で返す。
	 * 
	 * @param dLat1 現在地 緯度
	 * @param dLng1 現在地 経度
	 * @param dLat2 目標地点 緯度
	 * @param dLng2 目標地点 経度
	 * @return 向き（度）
	 */
	public double getDirection(double dLat1, double dLng1, double dLat2,
			double dLng2) {
		// 2点の中間地点から系を決める
		int iKei = 0;
		// Both points use one zone, chosen at their midpoint, so their plane coordinates stay
		// comparable near a zone boundary.
		iKei = getKei((dLat1 + dLat2) / 2, (dLng1 + dLng2) / 2);

		// 平面直角座標へ変換
		double[] xyLime1 = bl2xy(dLat1, dLng1, iKei);
		double[] xyLime2 = bl2xy(dLat2, dLng2, iKei);

		// Index 0 grows with meridian arc (north) and index 1 with the longitude offset (east).
		// The angle is therefore measured from north toward east, in the range -180 to 180.
		// Identical points give 0.
		double dTan = Math.atan2(xyLime2[1] - xyLime1[1], xyLime2[0]
				- xyLime1[0]);
		return (dTan * 180.0) / Math.PI;
	}

	/**
	 * 平面直角座標系の各系の原点緯度・経度（日本測地系）
	 */
	private final static double[] BASE_LAT = { 33, 33, 36, 33, 36, 36, 36, 36,
		36, 40, 44, 44, 44, 26, 26, 26, 26, 20, 26 };
	private final static double[] BASE_LNG = { 129.5, 131, 132 + 10.0 / 60.0,
		133.5, 134 + 20.0 / 60.0, 136, 137 + 10.0 / 60.0, 138.5,
		139 + 50.0 / 60.0, 140 + 50.0 / 60, 140 + 15.0/60.0, 142 + 15.0 / 60,
		144 + 15.0 / 60.0, 142, 127.5, 124, 131, 136, 154 };

	/**
	 * Get Srsys <br>
	 * 平面直交座標系の系No.を返す
	 * 
	 * @param dLat 緯度
	 * @param dLng 経度
	 * @return 何系か(1-19)
	 */
	private int getKei(double dLat, double dLng) {
		// The strict comparison keeps the earlier zone on a tie. The distance uses raw degrees,
		// not scaled by latitude.
		double dTemp = Double.MAX_VALUE;
		int iKei = 0;
		for (int i = 0; i < BASE_LAT.length; i++) {
			// 原点との距離（度単位の二乗和）が最小の系を選ぶ
			double dTempCalc = Math
					.pow(BASE_LNG[i] - dLng, 2)
							+ Math.pow(BASE_LAT[i] - dLat, 2);

			if (dTemp > dTempCalc) {
				iKei = i;
				dTemp = dTempCalc;
			}
		}

		// The array index is 0-based; zone numbers are 1-based.
		return iKei + 1;
	}

	/**
	 * bl2xy<br>
	 * 緯度経度を平面直角座標系（xy）に変換する。
	 * 
	 * @param dLat 緯度
	 * @param dLng 経度
	 * @param iKei 系(1-19)
	 * @return 平面直角座標(x, y)
	 */
	private double[] bl2xy(double dLat, double dLng, int iKei) {
		double w;
		double n;
		double t;
		double eta2;
		double y;
		double y1;
		double y2;
		double y3;
		double y4;
		double x;
		double x1;
		double x2;
		double x3;
		double x4;
		double x5;
		double x6;
		double dm;
		// iKei must be 1–19. Any other value throws ArrayIndexOutOfBoundsException.
		double dLng_rad = (dLng - BASE_LNG[iKei - 1]) * rd;
		double dOrgLat_rad = BASE_LAT[iKei - 1] * rd;

		// 原点緯度での値（結果には使われない）
		w = Math.sqrt((1.0 + E3)
				/ (Math.pow(Math.cos(dOrgLat_rad), 2) * E3 + 1.0));

		// 原点緯度の子午線弧長（係数 6334832.0325206015 は Be・(1 - E2) に相当）
		y = A1 * dOrgLat_rad;
		y1 = A2 / 2.0 * Math.sin(2.0 * dOrgLat_rad);
		y2 = A3 / 4.0 * Math.sin(4.0 * dOrgLat_rad);
		// This literal equals A4 / 6, and 7e-15 equals A6 / 10. This follows the A2/2, A3/4, A5/8
		// pattern of the other terms.
		y3 = 3.438886833333333e-09 * Math.sin(6.0 * dOrgLat_rad);
		y4 = A5 / 8.0 * Math.sin(8.0 * dOrgLat_rad);
		x = y - y1 + y2 - y3 + y4
				- 7e-15 * Math.sin(10.0 * dOrgLat_rad);
		dm = 6334832.0325206015 * x;

		double dLat_rad = dLat * rd;
		t = Math.tan(dLat_rad);
		eta2 = E3
				* (Math.pow(Math.cos(dLat_rad), 2));
		n = Math.sqrt((1.0 + E3) / (eta2 + 1.0)) * Be;

		// 対象緯度の子午線弧長
		x1 = (A1 * dLat_rad - A2 / 2.0 * Math.sin(2.0 * dLat_rad)
				+ A3 / 4.0 * Math.sin(4.0 * dLat_rad)
				- 3.438886833333333e-09 * Math.sin(6.0 * dLat_rad)
				+ A5 / 8.0 * Math.sin(8.0 * dLat_rad)
				- 7e-15 * Math.sin(10.0 * dLat_rad)) * 6334832.0325206015;
		x2 = (n / 2.0) * (Math.sin(dLat_rad)) * (Math.cos(dLat_rad))
				* Math.pow(dLng_rad, 2);
		x3 = (n / 24.0)
				* (Math.sin(dLat_rad))
				* (Math.pow(Math.cos(dLat_rad), 3))
				* (5.0 - Math.pow(t, 2) + (9.0 * eta2) + (4.0 * Math.pow(eta2, 2)))
				* Math.pow(dLng_rad, 4);
		x4 = (n / 720.0) * (Math.sin(dLat_rad))
				* (Math.pow(Math.cos(dLat_rad), 5)) * (61.0 - (58.0 * Math.pow(t, 4)))
				* Math.pow(dLng_rad, 6);
		x5 = n * (Math.cos(dLat_rad)) * dLng_rad;
		x6 = (n / 6.0)
				* (Math.pow(Math.cos(dLat_rad), 3)) * (1.0 - Math.pow(t, 2) + eta2)
				* Math.pow(dLng_rad, 3);

		// Both axes are multiplied by the zone scale factor 0.9999. Index 0 is the northing from
		// the origin latitude, hence x1 - dm.
		return new double[] {
				(x1 - dm + x2 + x3 + x4) * 0.9999,
				(x5 + x6 + (((n / 120.0)
						* (Math.pow(Math.cos(dLat_rad), 5)) * (5.0 - (18.0 * Math.pow(t, 2))
						+ (Math.pow(t, 4)) + (14.0 * eta2) - (58.0 * Math.pow(t, 2) * eta2))
						* Math.pow(dLng_rad, 5)))) * 0.9999 };
	}

}
