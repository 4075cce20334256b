/*
 * Holds optional settings for a map image request and converts them to and from XML fragments.
 * serialize appends one element per setting that differs from its default to the builder the base
 * class provides, and writes each mark list as a count followed by comma-joined entries.
 * deserialize walks a node's child elements and matches tag names regardless of case. It rebuilds
 * scalar fields and splits each mark list back into entries by the field layout of each mark kind.
 * The list getters return the live lists, so whatever callers add through them is what serialize
 * writes and what deserialize appends to.
 */
package caldavo.devcomponent.ga_android.application;

import java.util.ArrayList;

import caldavo.devcomponent.ga_android.application.gsdbmarks.GsdbLineMark;
import caldavo.devcomponent.ga_android.application.gsdbmarks.GsdbPointMark;
import caldavo.devcomponent.ga_android.application.gsdbmarks.GsdbPolygonBase;
import caldavo.devcomponent.ga_android.application.gsdbmarks.GsdbPolygonMarkCircle;
import caldavo.devcomponent.ga_android.application.gsdbmarks.GsdbPolygonMarkPolygon;
import caldavo.devcomponent.ga_android.application.gsdbmarks.GsdbPolygonMarkRect;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.GAColor;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XYPoint;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * <ja>
 * AMoYMapViewにセットするGeoAccessImageに定義したオプションの設定を保持するためのクラスです。
 * </ja>
 * <en>
 * The options set in GeoAccessImage for AMoYMapView are held.
 * </en>
 */
public class GeoAccessImageOptions extends GAObjectBase {

	private static final long serialVersionUID = 4281712527904819615L;

	public String serviceID = null; // sids
	public GeoAccessEnum.ScaleBarPosition scaleBarPosition = GeoAccessEnum.ScaleBarPosition.FALSE; // gbar
	public GeoAccessEnum.NorthArrowPosition northArrowPosition = GeoAccessEnum.NorthArrowPosition.FALSE; // north arrow
	public GAColor backgroundDoubleToneColor = null; // gdbk + gtrs
	public XYPoint mapMove = null; // tmov
	public int serviceNo = 0; // sno
	/**
	 * Zero means unset and serialize skips it; setDpi never stores zero, so only the initial value
	 * can be zero.
	 */
	private int dpi = 0; // dpi
	/**
	 * Kept within -360..360 by setRotate; zero is the default and is not serialized.
	 */
	private int rotate = 0; //rotate
	public double level = 0; //level

	/**
	 * These lists have no setters and are never replaced, so deserializing twice into one object
	 * accumulates duplicate entries.
	 */
	private ArrayList<String> groupLayer = new ArrayList<String>(); // galay
	private ArrayList<GsdbPointMark> pointMark = new ArrayList<GsdbPointMark>(); // gsmrk
	private ArrayList<GsdbLineMark> lineMark = new ArrayList<GsdbLineMark>(); // glmrk
	private ArrayList<GsdbPolygonBase> polygonMark = new ArrayList<GsdbPolygonBase>(); // gpmrk
	private ArrayList<String> copyright = new ArrayList<String>(); //Copyright

	/**
	 * <ja>コンストラクタです。何も指定しない場合は、デフォルト設定が適用されます。</ja>
	 * <en>This is constructor. If any argument are not specified, the initial properties are set.</en>
	 */
	public GeoAccessImageOptions() {
		super();
	}

	/**
	 * DPI<br>
	 * <ja>
	 * 1から2400までの値で、出力する用紙のDPIを指定します。<br>
	 * </ja>
	 * <en>
	 * You can define the paper's DPI of printing from 1 to 2400.<br>
	 * </en>
	 */
	public int getDpi(){
		return this.dpi;
	}
	public void setDpi(int value) throws GAException{
		if(1 <= value && value <= 2400){
			this.dpi = value;
		}else{
			// Element 0 of a fresh Throwable's trace is this setter's own frame, and the manager
			// receives it as the source location; the stored dpi is left unchanged.
			StackTraceElement[] el = new Throwable().getStackTrace();
			StackTraceElement st = el[0];
			GAExceptionManager.getInstance().throwGAException(st, new String[] {"dpi"}, 1400700);
		}
	}

	/**
	 * Rotate<br>
	 * <ja>
	 * 回転角を-360から360までの度で指定します。
	 * </ja>
	 * <en>
	 * You can set the rotation angle in degrees from -360 to 360.
	 * </en>
	 */
	public int getRotate(){
		return this.rotate;
	}
	public void setRotate(int value) throws GAException{
		// Both bounds are inclusive, so -360 and 360 are accepted.
		if(-360 <= value && value <= 360){
			this.rotate = value;
		}else{
			StackTraceElement[] el = new Throwable().getStackTrace();
			StackTraceElement st = el[0];
			GAExceptionManager.getInstance().throwGAException(st, new String[] {"rotate"}, 1400700);
		}
	}

	/**
	 * GroupLayer<br>
	 * <ja>
	 * グループレイヤーのIDを格納します。
	 * </ja>
	 * <en>
	 * It stores IDs of group layers.
	 * </en>
	 */
	public ArrayList<String> getGroupLayer(){
		// Returns the field itself, so IDs added by the caller are written by serialize as Galay.
		return this.groupLayer;
	}

	/**
	 * PointMark<br>
	 * <ja>
	 * 点記号で表現された記事の情報を保持します。
	 * </ja>
	 * <en>
	 * It store the information set as an article with a point symbol(point mark).
	 * </en>
	 */
	public ArrayList<GsdbPointMark> getPointMark(){
		return this.pointMark;
	}

	/**
	 * LineMark<br>
	 * <ja>
	 * 線記号で表現された記事の情報を保持します。
	 * </ja>
	 * <en>
	 * It store information set as an article with a line symbols(line mark).
	 * </en>
	 */
	public ArrayList<GsdbLineMark> getLineMark(){
		return this.lineMark;
	}

	/**
	 * PolygonMark<br>
	 * <ja>
	 * 面記号で表現された記事の情報を保持します。
	 * </ja>
	 * <en>
	 * It store information set as an article with a polygon symbol(polygon mark).
	 * </en>
	 */
	public ArrayList<GsdbPolygonBase> getPolygonMark(){
		return this.polygonMark;
	}

	/**
	 * Copyright<br>
	 * <ja>
	 * コピーライト一覧を保持します。
	 * </ja>
	 * <en>
	 * It holds a list of copyrights.
	 * </en>
	 */
	public ArrayList<String> getCopyright(){
		return this.copyright;
	}

	/**
	 * <ja>XMLから設定を構築するコンストラクタです。</ja>
	 * <en>This is constructor which builds the options from XML.</en>
	 */
	public GeoAccessImageOptions(String xml) throws GAException{
		this();
		this.deserialize(xml);
	}
	public GeoAccessImageOptions(XmlNode xml) throws GAException{
		this();
		// Fields start at their defaults and are overwritten only by elements present in the node;
		// list contents are appended.
		this.deserialize(xml);
	}

	public String serialize() throws InterruptedException {
		// The elements below are appended to the builder returned after the base serialize runs,
		// and the whole builder content is returned.
		super.serialize();
		StringBuilder sb = super.getBuilder();

		if(this.serviceID != null && this.serviceID.length() > 0){
			sb.append("<Sids>");
			sb.append(this.serviceID);
			sb.append("</Sids>");
		}
		// Omitted only for BL, so the default FALSE is still written as <Gbar>FALSE</Gbar>.
		if(this.scaleBarPosition != GeoAccessEnum.ScaleBarPosition.BL){
			sb.append("<Gbar>");
			sb.append(this.scaleBarPosition.toString());
			sb.append("</Gbar>");
		}
		// Only the colour's toString is written here, while deserialize fills the same GAColor
		// from both GDBK and a separate GTRS transparency.
		if(this.backgroundDoubleToneColor != null){
			sb.append("<Gdbk>");
			sb.append(this.backgroundDoubleToneColor.toString());
			sb.append("</Gdbk>");
		}
		int sz = this.groupLayer.size();
		if(sz > 0){
			// IDs are joined with ", ", so [a, b] becomes "a, b", which deserialize splits on
			// commas and trims back.
			String text = "";
			for(int i=0; i<sz; i++){
				text = text + this.groupLayer.get(i);
				if(i<(sz-1)) text = text + ", ";
			}
			sb.append("<Galay>");
			sb.append(text);
			sb.append("</Galay>");
		}
		sz = this.pointMark.size();
		if(sz > 0){
			// Two point marks give "2, " followed by both toString outputs joined with ", "; the
			// line and polygon lists below use the same layout.
			String text = String.format("%d, ", sz);
			for(int i=0; i<sz; i++){
				GsdbPointMark pm = this.pointMark.get(i);
				text = text + pm.toString();
				if(i<(sz-1)) text = text + ", ";
			}
			sb.append("<Gsmrk>");
			sb.append(text);
			sb.append("</Gsmrk>");
		}
		sz = this.lineMark.size();
		if(sz > 0){
			String text = String.format("%d, ", sz);
			for(int i=0; i<sz; i++){
				GsdbLineMark pm = this.lineMark.get(i);
				text = text + pm.toString();
				if(i<(sz-1)) text = text + ", ";
			}
			sb.append("<Glmrk>");
			sb.append(text);
			sb.append("</Glmrk>");
		}
		sz = this.polygonMark.size();
		if(sz > 0){
			String text = String.format("%d, ", sz);
			for(int i=0; i<sz; i++){
				GsdbPolygonBase pm = this.polygonMark.get(i);
				text = text + pm.toString();
				if(i<(sz-1)) text = text + ", ";
			}
			sb.append("<Gpmrk>");
			sb.append(text);
			sb.append("</Gpmrk>");
		}
		if(this.mapMove != null){
			sb.append("<Tmov>");
			sb.append(this.mapMove.toString());
			sb.append("</Tmov>");
		}
		// serviceNo, dpi and level are written only when positive, while rotate is written
		// whenever it is non-zero, negatives included.
		if(this.serviceNo > 0){
			sb.append("<Sno>");
			sb.append(this.serviceNo);
			sb.append("</Sno>");
		}
		if(this.dpi > 0){
			sb.append("<Dpi>");
			sb.append(this.dpi);
			sb.append("</Dpi>");
		}
		sz = this.copyright.size();
		if(sz > 0){
			String text = "";
			for(int i=0; i<sz; i++){
				text = text + this.copyright.get(i);
				if(i<(sz-1)) text = text + ", ";
			}
			sb.append("<Copyright>");
			sb.append(text);
			sb.append("</Copyright>");
		}
		if(this.rotate != 0){
			sb.append("<Rotate>");
			sb.append(this.rotate);
			sb.append("</Rotate>");
		}
		if(0d < this.level){
			sb.append("<Level>");
			sb.append(this.level);
			sb.append("</Level>");
		}
		if(this.northArrowPosition != GeoAccessEnum.NorthArrowPosition.FALSE){
			sb.append("<NorthArrow>");
			sb.append(this.northArrowPosition.toString());
			sb.append("</NorthArrow>");
		}
		return sb.toString();
	}

	public void deserialize(XmlNode top) throws GAException {
		// Tags that match no branch are ignored; upper-casing makes <sids> and <SIDS> equivalent.
		for (XmlNode xnode : top.getChildNodes()) {
			String name = xnode.getTagName().toUpperCase();
			if (name.equals("SIDS")) {
				this.serviceID = xnode.innerText;
			} else if (name.equals("GBAR")) {
				// valueOf needs the exact constant name, so text naming no constant throws
				// IllegalArgumentException.
				this.scaleBarPosition = GeoAccessEnum.ScaleBarPosition.valueOf(xnode.innerText);
			} else if (name.equals("GDBK")) {
				// GDBK and GTRS share one GAColor, which is created by whichever of the two
				// elements arrives first.
				if(this.backgroundDoubleToneColor == null)
					this.backgroundDoubleToneColor = new GAColor();
				this.backgroundDoubleToneColor.parse(xnode.innerText);
			} else if (name.equals("GALAY")) {
				// Appends to the existing list, trimming the spaces around each ID.
				String[] array = xnode.innerText.split(",");
				for(int i=0; i<array.length; i++)
					this.groupLayer.add(array[i].trim());
			} else if (name.equals("GTRS")) {
				if(this.backgroundDoubleToneColor == null)
					this.backgroundDoubleToneColor = new GAColor();
				this.backgroundDoubleToneColor.setTransparency(Integer.parseInt(xnode.innerText));
			} else if (name.equals("GSMRK") || name.equals("GLMRK") || name.equals("GPMRK")) {
				// Everything up to the first comma, the "2," of "2, ...", is the count prefix written by
				// serialize. After that, entries are split by their field layout, not by that
				// count.
				String trimmed = xnode.innerText.trim();
				String[] infstr = trimmed.substring(trimmed.indexOf(',') + 1).split(",");
				if(name.equals("GSMRK")){
					// for GsdbPointMark
					int sz = 6;
					// Each point mark spans exactly six comma fields, so 12 fields yield two
					// marks, each rebuilt from its six-field slice rejoined with commas.
					int ptr = 0;
					while(ptr < infstr.length){
						String text = "";
						for(int i=ptr; i<ptr+sz; i++){
							text += infstr[i];
							if(i<(ptr+sz-1)) text += ",";
						}
						ptr += sz;
						GsdbPointMark m = new GsdbPointMark();
						m.parse(text);
						this.pointMark.add(m);
					}

				}else if(name.equals("GLMRK")){
					// for GsdbLineMark
					int sz = Integer.parseInt(infstr[4]);
					// Field 4 of each line entry holds its vertex count n, and the entry spans
					// 5+2n fields: five header fields, then n x,y pairs. head records where the
					// previous entry started.
					int head = 0;
					int ptr = 0;
					while(ptr < infstr.length){
						// True at the start of every entry after the first, because head+5+2*sz
						// then equals ptr; the next entry's count is read there. Example: a first
						// entry with n=2 covers fields 0-8, so the next count is read at field 13.
						if(ptr == (head+5+2*sz)){
							if((ptr+4) < infstr.length)
								sz = Integer.parseInt(infstr[ptr+4]);
						}
						String text = "";
						for(int i=ptr; i<ptr+5+2*sz; i++){
							text += infstr[i];
							if(i<(ptr+5+2*sz-1)) text += ",";
						}
						head = ptr;
						ptr += 5+2*sz;

						GsdbLineMark m = new GsdbLineMark();
						m.parse(text);
						this.lineMark.add(m);
					}
				}else if(name.equals("GPMRK")){
					// for GsdbPolygonBase
					int ptr = 0;
					while(ptr < infstr.length){
						GsdbPolygonBase pm = null;
						// Field 4 selects the shape: C spans 8 fields, R spans 9, and P runs until
						// a later x,y pair repeats the start point held in fields 5 and 6.
						String sshape = infstr[ptr+4].toUpperCase();
						// With an unrecognized shape, pm stays null and end stays at the array
						// length, so the remaining fields are skipped and no mark is added.
						int end = infstr.length;
						if(sshape.equals("C")){
							pm = new GsdbPolygonMarkCircle();
							end = ptr + 8;
						}
						else if(sshape.equals("R")){
							pm = new GsdbPolygonMarkRect();
							end = ptr + 9;
						}
						else if(sshape.equals("P")){
							pm = new GsdbPolygonMarkPolygon();
							//
							// 始点と終点が同じになっているまで繰り返す
							//
							double flatPx = Double.parseDouble(infstr[ptr+5]);
							double flatPy = Double.parseDouble(infstr[ptr+6]);
							// Pairs are compared exactly from field 7 on. For the ring 0,0 / 1,0 /
							// 0,1 / 0,0 the closing pair sits at fields 11-12, so end becomes 13.
							// If no pair closes the ring, end stays at the array length.
							for(int i=ptr+7; i<infstr.length; i+=2){
								double dPx = Double.parseDouble(infstr[i]);
								double dPy = Double.parseDouble(infstr[i+1]);
								if(flatPx == dPx && flatPy == dPy){
									end = i+2;
									break;
								}
							}
						}
						if(pm != null){
							String text = "";
							int max;
							// Clamps the slice, so a C or R entry cut short by the end of the text
							// is passed with only the fields present.
							if(infstr.length < end)
								max = infstr.length;
							else
								max = end;
							for(int i=ptr; i<max; i++){
								text += infstr[i];
								if(i<(max-1)) text += ",";
							}
							pm.parse(text);
							this.polygonMark.add(pm);
						}
						ptr = end;
					}
				}
			} else if (name.equals("TMOV")) {
				// Only the first two values are used, as integer x and y, each trimmed of
				// surrounding whitespace.
				String[] axis = xnode.innerText.split(",");
				this.mapMove = new XYPoint();
				for(int i=0; i<axis.length; i++){
					switch(i){
					case 0: this.mapMove.x = Integer.parseInt(axis[i].trim()); break;
					case 1: this.mapMove.y = Integer.parseInt(axis[i].trim()); break;
					}
				}
			} else if (name.equals("SNO")) {
				// serviceNo and level are stored without range checks, while DPI and ROTATE go
				// through their setters and can raise GAException.
				this.serviceNo = Integer.parseInt(xnode.innerText);
			} else if (name.equals("DPI")) {
				this.setDpi(Integer.parseInt(xnode.innerText));
			} else if (name.equals("COPYRIGHT")) {
				String[] array = xnode.innerText.split(",");
				for(int i=0; i<array.length; i++)
					this.copyright.add(array[i].trim());

			}
			else if(name.equals("ROTATE")){
				this.setRotate(Integer.parseInt(xnode.innerText));
			}
			else if(name.equals("LEVEL")){
				this.level = Double.parseDouble(xnode.innerText);
			}
			else if(name.equals("NORTHARROW")){
				this.northArrowPosition = GeoAccessEnum.NorthArrowPosition.valueOf(xnode.innerText);
			}
		}
	}
}
