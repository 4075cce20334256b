/*
 * Builds an XML request for a spatial search, either by distance around one point or by polygon,
 * and sends it through the inherited requestForGA call. Parameters arrive two ways. The public
 * searchByDistance and searchByPolygon methods store them and send at once, returning the response
 * string. The binder's bind methods also set url and only store the parameters, so a later
 * onHandleIntent sends the request. Every path ends in setParameter, and callMapStreamService then
 * reads all the shared fields to build the request.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.DPoint;

public class MapStreamServiceConnector extends GAServiceConnector{
	public enum MapStreamService_MethodType{
		Distance,
		Polygon
	};
	/**
	 * Chooses the request shape in callMapStreamService. It stays null until a search method or
	 * bind call sets it, and onHandleIntent checks for that before sending.
	 */
	private MapStreamService_MethodType methodType;
	private String dataSourceName = null;
	private int srid = 0;
	private double latitude = 0;
	private double longitude = 0;
	private int radius = 0;
	/**
	 * Polygon vertices as x y pairs. When the binder received fewer than three DPoint elements
	 * this is null, and the Geometry element is then sent empty.
	 */
	private ArrayList<DPoint> points = null;
	/**
	 * These are public so a caller can set them before searchByDistance or searchByPolygon, which
	 * pass the current values back through setParameter. The binder paths overwrite them with
	 * their own arguments.
	 */
	public boolean isIntersect = true;
	public boolean isReturnGeometry = false;
	
	/**
	 * Binder handed to bound clients. Its bind methods only record parameters and send nothing,
	 * and abortService does nothing.
	 */
	private final IMapStreamServiceConnector.Stub binder =new IMapStreamServiceConnector.Stub() {	
		@Override
		public void bindSearchByDistance(String url, String dataSourceName,
				int srid, double latitude, double longitude, int radius, boolean isIntersect, boolean isReturnGeometry) throws RemoteException {
			MapStreamServiceConnector.this.url = url;
			MapStreamServiceConnector.this.methodType = MapStreamService_MethodType.Distance;
			MapStreamServiceConnector.this.latitude = latitude;
			MapStreamServiceConnector.this.longitude = longitude;
			MapStreamServiceConnector.this.radius = radius;
			MapStreamServiceConnector.this.setParameter(dataSourceName, srid, isIntersect, isReturnGeometry);
		}
		
		@Override
		public void bindSearchByPolygon(String url, String dataSourceName,
				int srid, List arrayList, boolean isIntersect, boolean isReturnGeometry)
				throws RemoteException {
			MapStreamServiceConnector.this.url = url;
			MapStreamServiceConnector.this.methodType = MapStreamService_MethodType.Polygon;
			
			//Listからのキャストは一度ObjectでElementを受け取る。
			ArrayList<DPoint> das = new ArrayList<DPoint>();
			for(int ii=0;ii<arrayList.size();ii++){
				Object obj = arrayList.get(ii);
				// Keeps only elements whose class is exactly DPoint, so any other element,
				// subclasses included, is dropped without notice.
				if(obj.getClass().equals(DPoint.class)){
					das.add((DPoint)obj);
				}
			}
			//さすがに二点以下だと意味ないので却下。
			if(2<das.size()){
				MapStreamServiceConnector.this.points = das;
			}else{
				MapStreamServiceConnector.this.points = null;
			}
			MapStreamServiceConnector.this.setParameter(dataSourceName, srid, isIntersect, isReturnGeometry);
		}
		
		@Override
		public void abortService() throws RemoteException {
		}

		@Override
		public void addListener(ICallbackListener callback) throws RemoteException {
			MapStreamServiceConnector.this.gaListeners.register(callback);
		}

		@Override
		public void removeListener(ICallbackListener callback)
				throws RemoteException {
			MapStreamServiceConnector.this.gaListeners.unregister(callback);
		}
		
	};
	
	public MapStreamServiceConnector() {
		super("MapStreamServiceConnector");
		this.serviceType = ServiceType.Rest;
	}

	public String searchByDistance(String dataSourceName, int srid, DPoint point, int radius) throws GAException{
		this.methodType = MapStreamService_MethodType.Distance;
		// DPoint y is taken as latitude and x as longitude. callMapStreamService later writes them
		// back as POINT(longitude latitude).
		this.latitude = point.y;
		this.longitude = point.x;
		this.radius = radius;
		this.setParameter(dataSourceName, srid, isIntersect, isReturnGeometry);
		return this.callMapStreamService();
	}
	
	public String searchByPolygon(String dataSourceName, int srid, ArrayList<DPoint> points) throws GAException{
		this.methodType = MapStreamService_MethodType.Polygon;
		this.points = points;
		this.setParameter(dataSourceName, srid, isIntersect, isReturnGeometry);
		return this.callMapStreamService();
	}

	private void setParameter(String dataSourceName, int srid, boolean isIntersect, boolean isReturnGeometry){
		this.dataSourceName = dataSourceName;
		this.srid = srid;
		this.isIntersect = isIntersect;
		this.isReturnGeometry = isReturnGeometry;
	}
	/**
	 * Builds the GeoAccess XML from the fields, stores it in requestParameter and returns whatever
	 * requestForGA(5) returns. For example, longitude 139.5, latitude 35.25 and radius 500 give
	 * the geometry POINT(139.500000000000000 35.250000000000000), followed by
	 * <Radius>500</Radius>.
	 */
	private String callMapStreamService() throws GAException{
		String result = null;
		this.methodName = (this.methodType == MapStreamService_MethodType.Distance) ?
				"SearchByDistance":"SearchByPolygon";
		//リクエストXmlの生成
		StringBuilder reqParamStr = new StringBuilder();
		//リクエストヘッダ作成
		reqParamStr.append(String.format("<GeoAccess version=\"%s\">", "3.0.0"));
		// escapeXml returns null for a null name, and String.format writes that as the text null.
		reqParamStr.append(String.format("<DataSourceName>%s</DataSourceName>",escapeXml(this.dataSourceName)));
		//データソースの座標とIDを取得するSQL
		reqParamStr.append(String.format("<Sql>%s</Sql>", escapeXml(String.format("SELECT X, Y, ID$ FROM %s", this.dataSourceName))));
		reqParamStr.append(String.format("<Geometry srid=\"%d\">", this.srid));
		//ジオメトリ文字列の生成
		String command = null;
		switch (this.methodType) {
		case Distance:
			// Locale.US keeps a period as the decimal separator whatever the device locale,
			// because a comma would clash with the separators between vertices.
			command = String.format(Locale.US, "POINT(%.15f %.15f)", this.longitude, this.latitude);
			break;
		case Polygon:
			if(null!=this.points){
				String polygonValue = "";
				for(int ii=0;ii<this.points.size();ii++){
					DPoint point = this.points.get(ii);
					// Vertices are written in list order, and the first one is not repeated at the
					// end.
					polygonValue += String.format(Locale.US, "%.15f %.15f", point.x, point.y);
					//最後の頂点以外はカンマを付加
					if(ii<this.points.size()-1)polygonValue+=", ";
				}
				// Three points (1,2), (3,4) and (5,6) give POLYGON((1.000000000000000
				// 2.000000000000000, 3.000000000000000 4.000000000000000, 5.000000000000000
				// 6.000000000000000)).
				command = String.format("POLYGON((%s))", polygonValue);
			}
			break;
		default:
			break;
		}
		// The command is null for a polygon search whose points are null, and then the Geometry
		// element is closed with no content.
		if(null!=command)
			reqParamStr.append(command);
		//Geometryタグを閉じる
		reqParamStr.append("</Geometry>");
		//Distanceのみ半径
		if(this.methodType ==MapStreamService_MethodType.Distance){
			reqParamStr.append(String.format("<Radius>%d</Radius>", this.radius));
		}
		//交差チェックメソッド
		reqParamStr.append(
				String.format("<Method>%s</Method>", this.isIntersect?"Intersect":"Contain"));
		//ジオメトリ返却有無
		reqParamStr.append(
				String.format("<IsReturnGeometry>%s</IsReturnGeometry>", Boolean.toString(this.isReturnGeometry)));
		//GeoAccessタグを閉じる
		reqParamStr.append("</GeoAccess>");
		this.requestParameter = reqParamStr.toString();
		result = this.requestForGA(5);
		return result;
	}

	/**
	 * Replaces the five XML special characters with entity references, so the data source name and
	 * SQL text can sit inside element content. For example, a&b becomes a&amp;b. Null input gives
	 * null.
	 */
	private static String escapeXml(String value){
		if(null==value)return null;
		StringBuilder sb = new StringBuilder(value.length());
		for(int ii=0;ii<value.length();ii++){
			char c = value.charAt(ii);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Until a search method or bind call has set methodType there is nothing to send, so the
		// request is skipped. Send failures are printed and not passed on, and the response string
		// is discarded.
		if (null == this.methodType) return;
		try {
			this.callMapStreamService();
		} catch (GAException e) {
			e.printStackTrace();
		}
		
	}


}
