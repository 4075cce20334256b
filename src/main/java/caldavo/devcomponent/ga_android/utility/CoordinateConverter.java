/*
 * Converts coordinates between latitude/longitude in degrees, a 19-zone plane grid whose origins
 * come from s_dB0 and s_dL0, the two ellipsoids selected by GeodeticDatum, and a Mercator pixel
 * grid. bl2xy and xy2bl are a forward/inverse pair built on merid_arc (meridian arc length),
 * prime_vrt (prime-vertical radius) and newton, which inverts merid_arc. bl2bl moves a point
 * between datums by going from geodetic to Cartesian (blh2xyz), applying a fixed translation
 * (xyz2xyz) and going back (xyz2blh), passing the intermediate values through a ConverterObject.
 * gm2bl and bl2gm convert between degrees and integer pixel positions at a possibly fractional
 * zoom. All members are static, and no state is kept between calls.
 */
package caldavo.devcomponent.ga_android.utility;

import android.graphics.Point;

import caldavo.devcomponent.ga_android.utility.GeoAccessEnum.GeodeticDatum;

public class CoordinateConverter
{
    /**
     * Origin latitude of each zone in arc-seconds, indexed by znum − 1; it is divided by
     * 206264.806… (seconds per radian) before use.
     */
    private static double[] s_dB0 = { 118800.0, 118800.0, 129600.0, 118800.0, 129600.0, 129600.0, 129600.0, 129600.0,
            129600.0, 144000.0, 158400.0, 158400.0, 158400.0, 93600.0, 93600.0, 93600.0, 93600.0, 72000.0, 93600.0 };

    /**
     * Central longitude of each zone in arc-seconds, subtracted from the input longitude after
     * that is converted to seconds.
     */
    private static double s_dL0[] =
            { 466200.0, 471600.0, 475800.0, 480600.0, 483600.0, 489600.0, 493800.0, 498600.0, 503400.0, 507000.0,
                    504900.0, 512100.0, 519300.0, 511200.0, 459000.0, 446400.0, 471600.0, 489600.0, 554400.0 };

    /**
     * Semi-major axis per datum, indexed by GeodeticDatum.getIntValue, which must therefore be 0
     * or 1.
     */
    private static double[] s_dLradius = { 6377397.155, 6378137.0 };

    /**
     * Inverse flattening per datum, same index. Squared eccentricity is derived as (2f − 1)/f²;
     * for example, f = 298.257222101 gives about 0.0066944.
     */
    private static double[] s_dFlatRate = { 299.152813, 298.257222101 };

    /**
     * Cartesian translation applied by xyz2xyz: added when the flag is Tokyo, subtracted
     * otherwise.
     */
    private static double c_xyzDiffX =  -146.414;
    private static double c_xyzDiffY =  507.337;
    private static double c_xyzDiffZ =  680.507;

    private static double c_DEG2RAD   = Math.PI / 180.0;
    private static double c_RAD2DEG   = 180.0 / Math.PI;

    /**
     * At zoom 0 these place longitude −180..180 on x 0..256 with the centre at 128; for example,
     * 128 + 180 × 256/360 = 256. Entries are read through MercatorCoeffcient.
     */
    private static double MERCATOR_COEFFCIENT[] = {128, 256.0 / 360.0, 40.74366543152521};

    /**
     * Gives each entry of MERCATOR_COEFFCIENT a named index.
     */
    private enum MercatorCoeffcient
    {
        OFFSET(0),
        SCALE_X(1),
        SCALE_Y(2);

        private int intValue;
        private MercatorCoeffcient(int intValue)
        {
            this.intValue = intValue;
        }
    }


    // 206264.80624709636 : 1ラジアンあたりの秒数
    public static DPoint bl2xy(DPoint src, int znum, GeodeticDatum body)
    {
        // src.x is longitude and src.y latitude in degrees. The result's x is the distance east of
        // the zone's central meridian and its y the distance north of the zone's origin latitude,
        // in the units of the semi-major axis, both scaled by 0.9999. Zones outside 1..19 return
        // null.
        if (znum < 1 || znum > 19)
        {
            return null;
        }

        //緯度と経度から、定数を取得する
        double dbody = s_dLradius[body.getIntValue()];
        double d1f = s_dFlatRate[body.getIntValue()];
        double ds2 = ((2.0 * d1f) - 1.0) / (d1f * d1f);
        double db0 = s_dB0[znum - 1];
        double dl0 = s_dL0[znum - 1];

        //地理座標をX座標とY座標に平面直角座標系に変換する
        double rlat = src.y * 3600.0 / 206264.80624709636;
        double r = (src.x * 3600.0 - dl0) / 206264.80624709636;
        double xs0 = Math.sin(rlat) * r;
        double cosLat = Math.cos(rlat);
        // eta2 is e'²·cos²φ, where e'² = e²/(1 − e²).
        double eta2 = ds2 / (1.0 - ds2) * cosLat * cosLat;
        double cr = cosLat * r;
        double cr2 = cr * cr;
        double cr4 = cr2 * cr2;
        double tanLat = Math.tan(rlat);
        double t2 = tanLat * tanLat;
        double t4 = t2 * t2;
        double n = prime_vrt(rlat, dbody, ds2);

        // Northing: arc length to the latitude plus series terms in cos φ·Δλ, minus the arc length
        // to the origin latitude, so the zone origin itself gives y = 0.
        double y = (merid_arc(rlat, dbody, ds2) + 0.5 * n * xs0 * cr * ((5.0 - t2 + 9.0 * eta2 + eta2 * eta2 * 4.0)
                * cr2 / 12.0 + 1.0 + (61.0 - t2 * 58.0 + t4 + 270.0 * eta2 - 330.0 * eta2 * t2) * cr4 / 360.0)
                - merid_arc(db0 / 206264.80624709636, dbody, ds2)) * 0.9999;
        // Easting is an odd series in cos φ·Δλ, so any point on the central meridian (r = 0) gives
        // x = 0.
        double x = n * cr * (cr2 * (1.0 - t2 + eta2) / 6.0 + 1.0
                + cr4 * (5.0 - 18.0 * t2 + t4 + 14.0 * eta2 - eta2 * 58.0 * t2) / 120.0) * 0.9999;

        return new DPoint(x, y);
    }

    /**
     * Prime-vertical radius N = a / √(1 − e²·sin²p), with p in radians.
     */
    private static double prime_vrt(double p, double a, double e2)
    {
        return (a / (Math.sqrt(1.0 - (e2 * (Math.sin(p) * Math.sin(p))))));
    }

    /**
     * Finds the latitude whose meridian arc equals arc. It starts from arc / (a(1 − e²)) and takes
     * Newton steps, where delta1 = w^1.5 / (a(1 − e²)) is 1 / (dM/dφ). It loops without an
     * iteration cap until a step is 1e-12 radians or smaller.
     */
    private static double newton(double arc, double b, double e2)
    {
        double new_lat;
        double delta;
        double delta1;
        double sat;
        double w;
        double b0 = b * (1.0 - e2);

        new_lat = arc / b0;

        do
        {
            sat = Math.sin(new_lat);
            w = 1.0 - e2 * sat * sat;
            delta1 = w * Math.sqrt(w) / b0;
            delta = merid_arc(new_lat, b, e2) - arc;
            delta = delta * delta1;
            new_lat = new_lat - delta;

        } while (Math.abs(delta) > 1.0E-12);

        return new_lat;
    }

    /**
     * Meridian arc from the equator to lat in radians, as a series in e² up to e¹⁰ with sin 2φ …
     * sin 10φ terms, multiplied by a(1 − e²). lat 0 gives 0, and negative latitudes give negative
     * lengths.
     */
    private static double merid_arc(double lat, double e_rad, double e2)
    {

        double c1;
        double c2;
        double c3;
        double c4;

        double x2;
        double x4;
        double x6;
        double x8;
        double x10;

        double m_lat;
        double e4, e6, e8, e10;

        x2 = 2.0 * lat;
        x4 = 4.0 * lat;
        x6 = 6.0 * lat;
        x8 = 8.0 * lat;
        x10 = 10.0 * lat;
        e4 = e2 * e2;
        e6 = e2 * e4;
        e8 = e2 * e6;
        e10 = e2 * e8;

        c1 = 0.75 * e2;
        c2 = e4 * 15.0;
        c3 = 2205.0 * e8;
        c4 = e8 * 315.0;

        m_lat = (c1 + 1.0 + 45.0 * e4 / 64.0 + 175.0 * e6 / 256.0 + 11025.0 * e8 / 16384.0 + 43659.0 * e10 / 65536.0) * lat;

        m_lat = m_lat - (c1 + c2 / 16.0 + 525.0 * e6 / 512.0 + c3 / 2048.0 + 72765.0 * e10 / 65536.0) * 0.5 * Math.sin(x2);

        m_lat = m_lat + (c2 / 64.0 + 105.0 * e6 / 256.0 + c3 / 4096.0 + 10395.0 * e10 / 16384.0) * 0.25 * Math.sin(x4);

        m_lat = m_lat - (e6 * 35.0 / 512.0 + c4 / 2048.0 + 31185.0 * e10 / 131072.0) * Math.sin(x6) / 6.0;

        m_lat = m_lat + (c4 / 16384.0 + 3465.0 * e10 / 65536.0) * 0.125 * Math.sin(x8);

        m_lat = m_lat - e10 * 693.0 / 131072.0 * 0.1 * Math.sin(x10);

        return (1.0 - e2) * e_rad * m_lat;
    }


    public static DPoint xy2bl(DPoint src, int znum, GeodeticDatum body)
    {
        // Inverse of bl2xy: takes x east and y north in grid units and returns longitude as x and
        // latitude as y in degrees, or null for a zone outside 1..19.
        if (znum < 1 || znum > 19)
        {
            return null;
        }

        //緯度と経度から、定数を取得する
        double dbody = s_dLradius[body.getIntValue()];
        double d1f = s_dFlatRate[body.getIntValue()];
        //極曲率半径 c
        double dfa = dbody * dbody / (dbody - (dbody / d1f));
        double ds2 = ((2.0 * d1f) - 1.0) / (d1f * d1f);
        double db0 = s_dB0[znum - 1];
        double dl0 = s_dL0[znum - 1];

        //X座標、Y座標から補助球面上の緯度を求める
        double rlat = merid_arc((db0 / 206264.80624709636), dbody, ds2) + (src.y / 0.9999);
        double yd = src.x / 0.9999;

        double rlat0 = newton(rlat, dbody, ds2);

        double cosLat = Math.cos(rlat0);
        double tanLat = Math.tan(rlat0);
        double t2 = tanLat * tanLat;
        double t4 = t2 * t2;
        double eta2 = ds2 / (1.0 - ds2) * cosLat * cosLat;
        double n = prime_vrt(rlat0, dbody, ds2);
        double xd = (eta2 + 1.0) * yd / dfa;
        double xs0 = yd / n;
        double xs2 = xs0 * xs0;
        double xs4 = xs2 * xs2;

        // Series in yd/N divided by cos φ gives the longitude offset in radians; it is converted
        // to seconds, the central meridian is added, and the sum is divided by 3600 to give
        // degrees.
        double x = (xs0 * (1.0 - xs2 * (2.0 * t2 + 1.0 + eta2) / 6.0 + xs4 * (t2 * 28.0 + 5.0 + t4 * 24.0) / 120.0)
                / cosLat * 206264.80624709636 + dl0) / 3600.0;
        // Latitude is the footpoint latitude minus the xd²·tan φ series correction, converted to
        // degrees.
        double y = (rlat0 - xd * xd * 0.5 * tanLat * (1.0 - (3.0 * t2 + 5.0 + eta2 - 9.0 * t2 * eta2) * xs2 / 12.0
                + (90.0 * t2 + 61.0 + 45.0 * t4) * xs4 / 360.0)) * 206264.80624709636 / 3600.0;

        return new DPoint(x, y);
    }

    /**
     * Arguments are longitude then latitude in degrees, while the helpers take latitude first. It
     * returns a new DPoint with x as longitude and y as latitude, treating the input height as
     * zero on the source ellipsoid.
     */
    public static DPoint bl2bl(double lon, double lat, GeodeticDatum src_body,
                               GeodeticDatum dest_body)
    {

        double d_dest_bl_x;
        double d_dest_bl_y;

        ConverterObject pConv = new ConverterObject();
        DPoint ptResult = new DPoint(lon, lat);

        // 測地系が同じ場合は変換の必要なし
        if (src_body == dest_body)
        {
            return ptResult;
        }

        // Tokyo source: a single pass, with the offsets added in xyz2xyz and the result read on
        // the Japan ellipsoid; no height correction follows.
        if (src_body == GeodeticDatum.Tokyo)
        {
            /* 旧から新へ */
            /* 空間直交座標に変換 */
            blh2xyz(lat, lon, 0.0, pConv, GeodeticDatum.Tokyo);

            /* X,Y,Z -> Xn,Yn,Zn に変換 */
            xyz2xyz(pConv.stageOneX, pConv.stageOneY, pConv.stageOneZ, pConv, GeodeticDatum.Tokyo);

            /* 緯度経度に変換 */
            xyz2blh(pConv.stageTwoX, pConv.stageTwoY, pConv.stageTwoZ, pConv, GeodeticDatum.Japan);

            /* 変換後の座標 */
            d_dest_bl_x = pConv.longitude;
            d_dest_bl_y = pConv.latitude;
        }
        else
        {
            /* 新から旧へ */
            /* 空間直交座標に変換 */
            blh2xyz(lat, lon, 0.0, pConv, GeodeticDatum.Japan);

            /* X,Y,Z -> Xn,Yn,Zn に変換 Japan-> Tokyo */
            xyz2xyz(pConv.stageOneX, pConv.stageOneY, pConv.stageOneZ, pConv, GeodeticDatum.Japan);

            /* 緯度経度に変換 */
            xyz2blh(pConv.stageTwoX, pConv.stageTwoY, pConv.stageTwoZ, pConv, GeodeticDatum.Tokyo);

            /* 標高考慮 */
            /* 空間直交座標に変換 */
            blh2xyz(lat, lon, -pConv.height, pConv, GeodeticDatum.Japan);

            /* X,Y,Z -> Xn,Yn,Zn に変換 Japan-> Tokyo */
            xyz2xyz(pConv.stageOneX, pConv.stageOneY, pConv.stageOneZ, pConv, GeodeticDatum.Japan);

            /* 緯度経度に変換 */
            xyz2blh(pConv.stageTwoX, pConv.stageTwoY, pConv.stageTwoZ, pConv, GeodeticDatum.Tokyo);


            /* 変換後の座標 */
            d_dest_bl_x = pConv.longitude;
            // The second pass restarts from the input with height −h, where h is the
            // Tokyo-ellipsoid height from the first pass, so the kept result lies near zero height
            // on the Tokyo ellipsoid.
            d_dest_bl_y = pConv.latitude;
        }


        ptResult.x = d_dest_bl_x;
        ptResult.y = d_dest_bl_y;
        return ptResult;
    }



    /**
     * Inverse of bl2gm: returns longitude as x and latitude as y in degrees, or null for a null
     * point.
     */
    public static DPoint gm2bl(Point gm,double zoom)
    {
        if(gm!=null)
        {
            double offset = MERCATOR_COEFFCIENT[MercatorCoeffcient.OFFSET.intValue];
            double scaleX = MERCATOR_COEFFCIENT[MercatorCoeffcient.SCALE_X.intValue];
            double scaleY = MERCATOR_COEFFCIENT[MercatorCoeffcient.SCALE_Y.intValue];
            // Scales the zoom-0 coefficients by 2^zoom: each whole step doubles them, and the
            // last, fractional step multiplies by 2^(zoom − i). For zoom 2.5, i runs 0, 1, 2 with
            // factors 2 × 2 × 2^0.5; for a whole zoom the i == (int) zoom branch is never reached.
            for(int i=0;i<zoom;i++)
            {
                if(i==(int) zoom)
                {
                    scaleX*=Math.pow(2.0, zoom-(double)i);
                    scaleY*=Math.pow(2.0, zoom-(double)i);
                    offset*=Math.pow(2.0, zoom-(double)i);
                }
                else
                {
                    scaleX*=2.0;
                    scaleY*=2.0;
                    offset*=2.0;
                }
            }
            // Inverse Mercator, 2·atan(exp(−(y − offset)/scaleY)) − π/2, converted to degrees; y =
            // offset gives latitude 0.
            double latitude = (2 * Math.atan(Math.exp((gm.y - offset) / -scaleY)) - Math.PI / 2)/(Math.PI/180.0);
            double longitude = (gm.x - offset)/scaleX;
            return new DPoint(longitude, latitude);
        }
        return null;
    }

    /**
     * Returns the pixel position of a degree point at the given zoom, or null for a null point.
     */
    public static Point bl2gm(DPoint src, double zoom)
    {
        if(src!=null)
        {

            double offset = MERCATOR_COEFFCIENT[MercatorCoeffcient.OFFSET.intValue];
            double scaleX = MERCATOR_COEFFCIENT[MercatorCoeffcient.SCALE_X.intValue];
            double scaleY = MERCATOR_COEFFCIENT[MercatorCoeffcient.SCALE_Y.intValue];
            for(int i=0;i<zoom;i++)
            {
                if(i==(int) zoom)
                {
                    scaleX*=Math.pow(2.0, zoom-(double)i);
                    scaleY*=Math.pow(2.0, zoom-(double)i);
                    offset*=Math.pow(2.0, zoom-(double)i);
                }
                else
                {
                    scaleX*=2.0;
                    scaleY*=2.0;
                    offset*=2.0;
                }
            }

            double sinLatitude = Math.sin(src.y * Math.PI / 180.0);
            // Clamping sin φ to ±0.9999 keeps the logarithm finite at the poles, which caps the
            // reachable latitude at about ±89.19°.
            if (sinLatitude < -0.9999) {
                sinLatitude = -0.9999;
            } else if (sinLatitude > 0.9999) {
                sinLatitude = 0.9999;
            }
            // x grows eastward and y southward because scaleY is negated; the (int) casts truncate
            // toward zero. At zoom 0, longitude 0 and latitude 0 give (128, 128).
            double x = (offset + src.x * scaleX);
            double y = (offset + 0.5 * Math.log((1 + sinLatitude) / (1 - sinLatitude)) * -scaleY);
            return new Point((int)x,(int) y);
        }
        return null;
    }

    /////////////////////////////////////
    private static void xyz2xyz(double dx, double dy, double dz,ConverterObject ptConv, GeodeticDatum nFlag)
    {

        // Pure translation written to stageTwo; bl2bl passes the source datum as nFlag.
        if (nFlag == GeodeticDatum.Tokyo)
        {
            /*   入力された座標がGRS80 → 非GRS80 の変換 */
            ptConv.stageTwoX = dx + c_xyzDiffX;
            ptConv.stageTwoY = dy + c_xyzDiffY;
            ptConv.stageTwoZ = dz + c_xyzDiffZ;
        }
        else
        {
            /*   入力された座標が非GRS80 → GRS80 の変換 */
            ptConv.stageTwoX = dx - c_xyzDiffX;
            ptConv.stageTwoY = dy - c_xyzDiffY;
            ptConv.stageTwoZ = dz - c_xyzDiffZ;
        }

    }

    /**
     * Latitude and longitude in degrees, height above the ellipsoid in metres.
     */
    private static void blh2xyz(double latitude, double longitude, double height, ConverterObject ptConv, GeodeticDatum bFlag)
    {
        // Writes Earth-centred Cartesian coordinates to stageOne, using the semi-major axis and
        // inverse flattening selected by bFlag.
        double bFlatten;//楕円体の扁平率逆数
        double bSemiMajor;//楕円体長半径
        double bEccentricity;//離心率の二乗

        bSemiMajor    = s_dLradius[bFlag.getIntValue()];
        bFlatten      = s_dFlatRate[bFlag.getIntValue()];
        bEccentricity = (2.0 * bFlatten - 1.0) / bFlatten / bFlatten;


        double radianLatitude  = c_DEG2RAD * latitude;   /* 緯度 */
        double radianLongitude = c_DEG2RAD * longitude;  /* 経度 */

        double cosLatitude = Math.cos(radianLatitude);    /* cos(緯度) */
        double sinLatitude = Math.sin(radianLatitude);    /* sin(緯度) */
        double cosLongitude = Math.cos(radianLongitude);   /* cos(経度) */
        double sinLongitude = Math.sin(radianLongitude);   /* sin(経度) */

        /* 卯酉線曲率半径 */
        double dbn = bSemiMajor / Math.sqrt(1 - bEccentricity * sinLatitude * sinLatitude);
        ptConv.stageOneX = (dbn + height) * cosLatitude * cosLongitude;
        ptConv.stageOneY = (dbn + height) * cosLatitude * sinLongitude;
        // Z uses N(1 − e²) instead of N because the meridian ellipse is flattened toward the
        // poles.
        ptConv.stageOneZ = (dbn * (1 - bEccentricity) + height) * sinLatitude;
    }


    private static void xyz2blh(double dx, double dy, double dz,  ConverterObject ptConv, GeodeticDatum bFlag)
    {
        // Closed-form, non-iterative inverse of blh2xyz. It writes latitude and longitude in
        // degrees and the ellipsoid height to ptConv, using the ellipsoid selected by bFlag.
        double bFlatten;//楕円体の扁平率逆数
        double bSemiMajor;//楕円体長半径
        double bEccentricity;//離心率の二乗
        double dp;
        double dp2;
        double dt;
        double ddd0;
        double dae;
        double sinT;
        double cosT;

        bSemiMajor    = s_dLradius[bFlag.getIntValue()];
        bFlatten      = s_dFlatRate[bFlag.getIntValue()];
        bEccentricity = (2.0 * bFlatten - 1.0) / bFlatten / bFlatten;

        /* デカルト座標xy */
        dp2 = dx * dx + dy * dy;
        dp = Math.sqrt(dp2);

        /* 経度 */
        if (dx == 0.0)
        {
            // Set directly so that dy/dx is never evaluated with dx = 0.
            ptConv.longitude = Math.PI / 2.0;
        }
        else
        {
            ptConv.longitude = Math.atan(dy / dx);
        }
        // atan only covers −π/2..π/2, so a negative dx moves the angle by half a turn, and values
        // past π wrap to the negative side. For dx = −1 and dy = −1: π/4 + π = 5π/4, wrapped to
        // −3π/4 (−135°).
        if (dx < 0.0) ptConv.longitude += Math.PI;
        if (ptConv.longitude > Math.PI)  ptConv.longitude -= Math.PI * 2.0;

        /* 緯度 */
        dt = Math.sqrt(dp2 + dz * dz);
        ddd0 = 1.0 - 1.0 / bFlatten;
        dae = bEccentricity * bSemiMajor;
        // dt is an auxiliary angle that lets the next line correct the latitude in one step.
        dt = Math.atan(dz / dp * (dae / dt + ddd0));
        sinT = Math.sin(dt);
        cosT = Math.cos(dt);
        ptConv.latitude = Math.atan((dz * ddd0 + sinT * sinT * sinT * dae) / (ddd0 * (dp - dae * (cosT * cosT * cosT))));

        /* 楕円体高 */
        ptConv.height = dp * Math.cos(ptConv.latitude) + Math.sin(ptConv.latitude) * dz - bSemiMajor * Math.sqrt(1.0 - bEccentricity * Math.sin(ptConv.latitude) * Math.sin(ptConv.latitude));

        // Conversion waits until after the height, whose formula needs latitude in radians.
        ptConv.latitude *= c_RAD2DEG;
        ptConv.longitude *= c_RAD2DEG;

    }
}
