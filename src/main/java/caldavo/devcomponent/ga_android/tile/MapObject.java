/*
 * Holds the build parameters of one tiled map, read from an XML build document, and answers scale,
 * level, datum and Kei queries for it. The constructor passes BuildParams elements, or the whole
 * document, to setAttribute, which fills single settings and appends to the scale and Kei lists;
 * the GM and NOKIA projections generate whole scale ladders by halving a start scale at each
 * level. getScale and getLevel snap a requested value to an entry of scaleLevel by comparing
 * neighbouring pairs, so they depend on its list order. getKei resolves a location by geometric
 * containment and, when that is ambiguous, by looking up createMesh codes in the SQLite tables
 * mesh1 to mesh4. destroy clears the lists and closes that database.
 */
package caldavo.devcomponent.ga_android.tile;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.Size;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlDocument;
import caldavo.devcomponent.ga_android.utility.XmlNode;

class MapObject implements Destroyable {

    /**
     * Start level and start scale for the GM and NOKIA ladders; each generated level adds 1 to the
     * level and halves the scale, so level 1 is 327675000 and level 2 is 163837500.
     */
    private static final double[] LEVELS = new double[] { 0, 6.5535E08 };
    /**
     * Stays null unless the two-argument constructor is used; getKeiNo queries it and destroy
     * closes it.
     */
    private SQLiteDatabase mesh_db;

    /**
     * Set from the first attribute of each galay element, so the last such element that has
     * attributes wins.
     */
    String galay = null;
    private String fileName = null;
    private double mmPerPixel = 0.25f;
    private String rasterFormat = null;
    private Size rasterPixelSize = new Size();
    /**
     * isSwitch reports true only for levels below this, so the default 0 gives false for any
     * non-negative level.
     */
    private int switchLevel = 0;
    /**
     * Kept in XML order: getKei(int) indexes it by position and getKei(DPoint) falls back to
     * position 0.
     */
    private ArrayList<Kei> keiList = new ArrayList<Kei>();
    /**
     * getScale and getLevel only compare each entry with the next, so they find a match only where
     * scale values fall and levels rise along the list, as in the generated ladders; XML scales
     * are appended as read.
     */
    ArrayList<MapScale> scaleLevel = new ArrayList<MapScale>();
    /**
     * -1 until GEODETIC is read; getDatum maps -1 to Japan.
     */
    int geodetic = -1;
    int outFileType = 0;
    
    // コンストラクタ
    MapObject(XmlDocument bldxml){
        super();
        mesh_db = null;
        // Each BuildParams element is applied in document order, so later ones overwrite single
        // values and append more scales and Kei entries; without any, the document root is read
        // directly.
        XmlNode[] paramlist = bldxml.getElementsByTagName("BuildParams");
        if (paramlist.length > 0) {
            for (XmlNode pnode : paramlist) {
                setAttribute(pnode);
            }
        } else {
            setAttribute(bldxml);
        }
    }

    /**
     * Reads only the direct children of params, matching tag names case-insensitively; unknown
     * tags are skipped and malformed numbers throw NumberFormatException out of the constructor.
     */
    private void setAttribute(XmlNode params){
        XmlNode[] galaylist = params.getElementsByTagName("galay");
        for (XmlNode node : galaylist) {
            XmlAttribute[] attrs = node.getAttributes();
            if (0 != attrs.length) {
                this.galay = attrs[0].value;
            }
        }
        for(XmlNode node : params.getChildNodes()) {
            String key = node.getTagName().toUpperCase();
            if (key.equals("MMPERPIXEL")) {
                mmPerPixel = Double.parseDouble(node.innerText);
                continue;
            }
            if (key.equals("FILENAME") || key.equals("RASTERFILENAME")) {
                fileName = node.innerText;
                continue;
            }
            if (key.equals("RASTERFORMAT")) {
                rasterFormat = node.innerText;
                continue;
            }
            if (key.equals("RASTERPIXELSIZE")) {
                // "256,128" sets width 256 and height 128; a single "256" makes the raster square,
                // 256 by 256.
                String[] vals = node.innerText.split(",");
                if (vals.length > 0) {
                    rasterPixelSize.width = Integer.parseInt(vals[0]);
                    rasterPixelSize.height = (1 < vals.length)? Integer.parseInt(vals[1]) : rasterPixelSize.width;
                }
                continue;
            }
            if (key.equals("SWITCHLEVEL")) {
                switchLevel = Integer.parseInt(node.innerText);
                continue;
            }
            if (key.equals("GEODETIC")) {
                geodetic = Integer.parseInt(node.innerText);
                continue;
            }
            if (key.equals("OUTFILETYPE")) {
                outFileType = Integer.parseInt(node.innerText);
                continue;
            }
            // Both tag names append every nested scale element after any scales already in the
            // list.
            if (key.equals("SCALELEVEL") || key.equals("LEVEL")) {
                XmlNode[] scalenodes  = node.getElementsByTagName("scale");
                for(XmlNode snode : scalenodes) {
                    scaleLevel.add(new MapScale(snode));
                }
                continue;
            }
            if (key.equals("KEI")) {
                keiList.add(new Kei(node));
                continue;
            }
            if (key.equals("PROJECTION")) {
                // Projection values are compared case-insensitively; values other than GM and
                // NOKIA add nothing.
                if (node.innerText.toUpperCase().equals("GM")) {
                    double start = LEVELS[0];
                    double end = LEVELS[1];
                    // Stops once the halved scale drops below 1; the int cast truncates, so level
                    // 5 gets 20479687 from 20479687.5.
                    while (1.0 <= end) {
                        MapScale ms = new MapScale((int)start, (int)end);
                        scaleLevel.add(ms);
                        start += 1.0;
                        end /= 2.0;
                    }
                    continue;
                }
                if (node.innerText.toUpperCase().equals("NOKIA")) {
                    double start = LEVELS[0];
                    double end = LEVELS[1];
                    while (1.0 <= end) {
                        MapScale ms;
                        // From level 21 on, entries get scale Integer.MAX_VALUE and the nobuild
                        // flag, which getScaleArray filters out and getScale treats as a stop.
                        if (start > 20) {
                            ms = new MapScale((int)start, Integer.MAX_VALUE, true);
                        } else{
                            ms = new MapScale((int)start, (int)end);
                        }
                        scaleLevel.add(ms);
                        // Breaks right after adding level 22, so the ladder ends with two nobuild
                        // levels, 21 and 22.
                        if (ms.getLevel() > 21) {
                            break;
                        }
                        start += 1.0;
                        end /= 2.0;
                    }
                    continue;
                }
            }
        }
    }
    /**
     * Needed for getKei(DPoint) and getKeiNo, which query this database; the XML is parsed first
     * through the other constructor.
     */
    MapObject(SQLiteDatabase mesh_db,XmlDocument bldxml){
        this(bldxml);
        this.mesh_db = mesh_db;
    }
    
    String getFileName(){
        return this.fileName;
    }

    /**
     * グラフィックデータのミリメートル/ピクセル値
     */
    double getMMPerPixel() {
        return mmPerPixel;
    }

    /**
     * グラフィックデータのラスタフォーマットを取得する
     */
    String getRasterFormat() {
        return rasterFormat;
    }

    /**
     * RASTER幅(PIXEL)
     */
    int getRasterPixelWidth() {
        return rasterPixelSize.width;
    }

    /**
     * RASTER高さ(PIXEL)
     */
    int getRasterPixelHeight() {
        return rasterPixelSize.height;
    }
    
    /**
     * 縮尺からSwitch/Normalを判断する。
     * @param scale
     * @return
     */
    boolean isSwitch(int scale){
        MapScale ms = getScale(scale); 
        // Example: if getScale snaps the request to level 0 and switchLevel is 3, the result is
        // true; a request with no matching scale gives false.
        return ((ms != null) && (ms.getLevel() < this.switchLevel));
    }
    
    /**
     * 指定番号のKeiを取得する
     * @param no 番号
     * @return
     */
    Kei getKei(int no) {
        // Indexes by list position, not by Kei number; positions out of range give null.
        return ((no < 0) || (no >= keiList.size()))? null : keiList.get(no);
    }
    
    /**
     * 指定地点のKeiを取得する
     * @param location 位置
     * @return
     */
    Kei getKei(DPoint location) {
        Kei kei;
        int floatMatch = 0;
        kei =null;
        // First pass: a location inside exactly one Kei with a positive number decides at once; a
        // second hit resets the choice to null so the mesh lookup decides.
        for (Kei k : keiList) {
            if ((k.getNo() > 0) && k.contains(location)) {
                kei = k;
                floatMatch++;
                if (floatMatch == 2) {
                    kei = null;
                    break;
                }
            }
        }
        if (kei == null) {
            // getKeiNo gives -1 when no mesh table holds the point; then the first
            // positive-numbered Kei containing it is taken, the first of several overlapping ones.
            int keino = getKeiNo(location);
            for (Kei k : keiList) {
                int no = k.getNo();
                if (no > 0) {
                    if (keino != -1) {
                        if (no == keino) {
                            kei = k;
                        }
                    } else {
                        if (k.contains(location)) {
                            kei = k;
                        }
                    }
                }
                if (kei != null) {
                    break;
                }
            }
        }
        // With nothing found, the Kei at list position 0 is returned, or null if the list is
        // empty.
        return ((kei != null) ? kei : getKei(0));
    }

    /**
     * 対象とするMapScaleListのうち、縮尺最大値を取得する
     * @return
     */
    int getMaxScale() {
        // Returns the smallest scale value, ignoring Integer.MAX_VALUE marker entries; with no
        // other entries it returns Integer.MAX_VALUE.
        int minScale = Integer.MAX_VALUE;
        for (MapScale st : scaleLevel) {
            int scale = st.getScale();
            if (scale < minScale && scale < Integer.MAX_VALUE) {
                minScale = scale;
            }
        }
        return minScale;
    }

    /**
     * 対象とするMapScaleListのうち、縮尺最小値を取得する
     * @return
     */
    int getMinScale() {
        // Returns the largest scale value below Integer.MAX_VALUE, or Integer.MIN_VALUE when there
        // is none.
        int maxScale = Integer.MIN_VALUE;
        for (MapScale st : scaleLevel) {
            int scale = st.getScale();
            if (maxScale < scale && scale < Integer.MAX_VALUE) {
                maxScale = st.getScale();
            }
        }
        return maxScale;
    }

    /**
     * 対象とするMapScaleListのうち、レベル最大値を取得する
     * @return
     */
    int getMaxLevel() {
        // Counts nobuild entries too, so a NOKIA ladder gives 22; an empty list gives
        // Integer.MIN_VALUE.
        int maxLevel = Integer.MIN_VALUE;
        for (MapScale st : scaleLevel) {
            if (maxLevel < st.getLevel()) {
                maxLevel = st.getLevel();
            }
        }
        return maxLevel;
    }
    
    /**
     * MapObjectで定義されている縮尺値を取得する
     * @return
     */
    MapScale[] getScaleArray(){
        MapScale[] scales = null;
        // Null for an empty list; the range test keeps every entry except the Integer.MAX_VALUE
        // markers, in list order.
        if (0 < scaleLevel.size()) {
            ArrayList<MapScale> usingScale = new ArrayList<MapScale>();
            final int mins = getMinScale();
            final int maxs = getMaxScale();
            for (MapScale st : scaleLevel) {
                int s = st.getScale();
                if ((maxs <= s) && (s <= mins)) {
                    usingScale.add(st);
                }
            }
            MapScale[] work = new MapScale[usingScale.size()];
            scales = usingScale.toArray(work);
        }
        return scales;
    }
    
    // マップライト方式
    MapScale getScale(int scale) {
        return getScale(scale, true);
    }
    
    /**
     * マップライト方式で適用される縮尺を取得する
     * @param scale
     * @param isMaplite
     * @return
     */
    MapScale getScale(int scale, boolean isMaplite) {
        MapScale select = null;
        MapScale wrt = null;
        final int end = scaleLevel.size() - 1;
        // Walks neighbouring pairs: wrt is the last buildable entry up to i and st the entry after
        // i, so a nobuild entry at i is passed over by keeping the previous wrt.
        for (int i = 0;i < end;i++) {
            MapScale ps = scaleLevel.get(i);
            if (ps.getNobuild() == false) {
                wrt = ps;
            }
            if (wrt == null) {
                continue;
            }
            MapScale st = scaleLevel.get(i + 1);
            int ws = wrt.getScale();
            int s = st.getScale();
            // Inside the interval (st, wrt] the request snaps to the nearer side; a tie at the
            // midpoint goes to st, and a nobuild st always yields wrt.
            if ((s < scale) && (scale <= ws)) {
                if (st.getNobuild() == true) {
                    select = wrt;
                    break;
                }
                // GM example: ws 655350000, s 327675000, sa 163837500; 400000000 is at most
                // 491512500 and gives level 1, while 500000000 gives level 0.
                int sa = ((ws - s) / 2);
                if (scale <= (s + sa)) {
                    select = st;
                    break;
                }
                select = wrt;
                break;
            }
        }
        // Fallback for requests outside every pair: start from the first entry if the request
        // reaches its scale, then take the last entry whose scale is not below the request,
        // stopping at the first Integer.MAX_VALUE or nobuild entry. On a GM ladder a request of 0
        // ends on the last level and 700000000 stays at level 0.
        if (isMaplite && (select == null)) {
            MapScale st2 = scaleLevel.get(0);
            select = (scale < st2.getScale())? select : st2;
            for (int i = 0;i < (end + 1);i++) {
                st2 = scaleLevel.get(i);
                if (st2.getScale() == Integer.MAX_VALUE) 
                    return select;
                if (st2.getNobuild()) 
                    return select;
                if (scale > st2.getScale()) 
                    continue;
                select = st2;
            }
            return select;   
        }
        return select;
    }

    // 縮尺レベル
    MapScale getLevel(double level) {
        MapScale select = null;
        MapScale wrscale = null;
        final int end = scaleLevel.size() - 1;
        for (int i = 0;i < end;i++) {
            MapScale st = scaleLevel.get(i);
            if (st.getNobuild() == false) {
                wrscale = st;
            }
            if (wrscale == null) {
                continue;
            }
            st = scaleLevel.get(i + 1);
            final double son = wrscale.getLevel();
            final double s1 = st.getLevel();
            // Same pairing as getScale but on rising levels and a half-open interval: below the
            // midpoint snaps to the lower level and from it upward to the higher, e.g. 3.4 gives 3
            // and 3.5 gives 4; a nobuild next entry keeps the lower one, and levels outside every
            // pair give null.
            if ((son <= level) && (level < s1)) {
                if (st.getNobuild() == true) {
                    select = wrscale;
                    break;
                }
                final double r = ((s1 - son) / 2);
                if (level < (son + r)) {
                    select = wrscale;
                } else {
                    select = st;
                }
                break;
            }
        }
        return select;
    }
	
    

    
    /**
     * データの測地系を取得します。
     * @return
     */
    GeoAccessEnum.GeodeticDatum getDatum() {
        // Only GEODETIC values 30161 to 30179 and 4301 map to Tokyo; everything else, including
        // the default -1, maps to Japan.
        GeoAccessEnum.GeodeticDatum datum = GeoAccessEnum.GeodeticDatum.Japan;
        if ((30161 <= geodetic) && (geodetic <= 30179)) {
            datum = GeoAccessEnum.GeodeticDatum.Tokyo;
        }
        if (geodetic == 4301) {
            datum = GeoAccessEnum.GeodeticDatum.Tokyo;
        }
        return datum;
    }

    // 中心位置よりメッシュ値生成()
    int[] createMesh(double x, double y) {
        // Coordinates become thousandths of an arc second; the first code is the latitude in
        // 2400000 units followed by the longitude in whole degrees minus 100.
        double lx = jyu2rokujyu(x);
        double ly = jyu2rokujyu(y);
        int _1kmY = (int) (ly / 2400000.0);
        int _1kmX = (int) (lx / 3600000.0 - 100.0);
        int doukyouMesh[] = new int[4];

        // Each finer code appends digits: cells of 300000 by 450000, then 30000 by 45000, then
        // halves numbered 1 to 4 as x + 2y + 1. Example x 139.5, y 35.5: lx 502200000, ly
        // 127800000, codes 5339, 533924, 53392400, 533924001. If a step throws, such as parseInt
        // on digits beyond int range, the array returns with the codes made so far and zeros
        // after.
        try{

            // 1次メッシュ
            doukyouMesh[0] = Integer.parseInt(String.format("%d%d", _1kmY, _1kmX));

            // 2次メッシュ
            int originX = (_1kmX + 100) * 3600000;
            int originY = 2400000 * _1kmY;
            int secondY = (int) ((ly - originY) / 300000.0);
            int secondX = (int) ((lx - originX) / 450000.0);

            doukyouMesh[1] = Integer.parseInt(String.format("%d%d%d%d", _1kmY, _1kmX, secondY, secondX));

            // 3次メッシュ
            int secondOriginX = originX + 450000 * secondX;
            int secondOriginY = originY + 300000 * secondY;
            int _125mY = (int) ((ly - secondOriginY) / 30000.0);
            int _125mX = (int) ((lx - secondOriginX) / 45000.0);

            doukyouMesh[2] = Integer.parseInt(String.format("%d%d%d%d%d%d", _1kmY, _1kmX, secondY, secondX,
                    _125mY, _125mX));

            // 4次メッシュ
            int _1_25mX = (int) ((lx - (secondOriginX + 45000 * _125mX)) / 22500.0);
            int _1_25mY = (int) ((ly - (secondOriginY + _125mY * 30000)) / 15000.0);

            doukyouMesh[3] = Integer.parseInt(String.format("%d%d%d%d%d%d%d", _1kmY, _1kmX, secondY, secondX,
                    _125mY, _125mX, _1_25mX + (2 * _1_25mY) + 1));
        }
        catch (Exception e) {
            return doukyouMesh;
        }

        return doukyouMesh;
    }
	
    /**
     * 指定座標でのKeiNoを取得
     * @param geo
     * @return
     */
    int getKeiNo(DPoint geo) {
        String query = null;
        int kei = -1;
        int[] mesh = createMesh(geo.x, geo.y);
        // Tries the finest table first, mesh4 down to mesh1, and keeps the first value found, or
        // -1 when no table has the key.
        for (int li = 4;0 < li;li--) {
            query = String.format("SELECT string FROM mesh%d WHERE (key = %d);", li, mesh[li - 1]);
            kei = getKeiNo(query);
            if (kei != -1) {
                break;
            }
        }
        return kei;
    }
    
    private int getKeiNo(String query) {
        // Reads column 0 of the first row as an int; the cursor is closed before returning, once
        // for each of the up to four lookups.
        Cursor cursor = mesh_db.rawQuery(query, null);
        int kei = -1;
        if (cursor.moveToFirst()) {
            kei = cursor.getInt(0);
        }
        cursor.close();
        return kei;
    }
    /*
     * (非 Javadoc)
     * @see javax.security.auth.Destroyable#destroy()
     */
    public void destroy() throws DestroyFailedException {
        keiList.clear();
        scaleLevel.clear();
        // The open check avoids closing an already closed database, and nulling the field makes a
        // repeated destroy only clear the empty lists.
        if ((this.mesh_db != null) && (this.mesh_db.isOpen())) {
            this.mesh_db.close();
        }
        mesh_db = null;
    }

    /*
     * (非 Javadoc)
     * @see javax.security.auth.Destroyable#isDestroyed()
     */
    public boolean isDestroyed() {
        return false;
    }

    
    private double jyu2rokujyu(double jyu) {
        // Splits degrees into whole degrees, minutes and seconds and recombines them, which equals
        // degrees times 3600000; 35.5 gives 35, 30 minutes, 0 seconds and 127800000.
        int dec1 = ((int) jyu);
        double dec2 = jyu - dec1;
        int dec3 = ((int) (dec2 * 60));
        double dec4 = (dec2 * 60) - dec3;
        return ((dec1 * 3600) + (dec3 * 60) + (dec4 * 60)) * 1000;
    }
}
