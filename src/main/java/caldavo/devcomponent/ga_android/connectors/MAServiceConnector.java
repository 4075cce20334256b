/*
 * Builds SOAP requests for drive-distance or drive-time areas and sends them through the inherited
 * requestForGA. The method type, centre coordinates and routing options are kept in fields that
 * both entry paths share. In-process callers use the getMarketAnalysis methods, which fill those
 * fields and send at once. Bound clients call the binder's bind methods, which only fill the
 * fields, and the request goes out later in onHandleIntent. callMAService reads whatever the
 * fields hold at that moment, so the last bind call before it runs decides what is sent.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import caldavo.devcomponent.ga_android.connectors.arguments.SoapObjectArguments;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.DPoint;

public class MAServiceConnector extends GAServiceConnector {

	public MAServiceConnector(){
		super("MAServiceConnector");
	}
	
	public enum MAService_MethodType {
		Distance,
		Time,
	}
	
	private MAService_MethodType methodType;
	private double distance = 0d;
	private int minutes = 0;
	private double latitude = 0d;
	private double longitude = 0d;
	
	/**
	 * Routing options included in every request. The getMarketAnalysis methods pass these fields
	 * back into setParameter, so set them before calling those methods.
	 */
	public boolean useHighway = false;
	public boolean useTollway = false;
	public int onewayMode = 0;
	public int divideMesh = 20;
	public int netLevel = 1;
	
	public String getMarketAnalysisByDriveDistance(double distance, DPoint centerPoint) throws GAException {
		this.methodType = MAService_MethodType.Distance;
		
		this.distance = distance;
		// DPoint y is used as latitude and x as longitude. For example, a point with x 139.7 and y
		// 35.6 stores latitude 35.6 and longitude 139.7, which are sent as Y and X.
		this.setParameter(centerPoint.y, centerPoint.x, this.useHighway,
				this.useTollway, this.onewayMode, this.divideMesh, this.netLevel);
		
		return callMAService();
	}
	
	public String getMarketAnalysisByDriveTime(int minutes, DPoint centerPoint) throws GAException {
		this.methodType = MAService_MethodType.Time;
		
		this.minutes = minutes;
		this.setParameter(centerPoint.y, centerPoint.x, this.useHighway,
				this.useTollway, this.onewayMode, this.divideMesh, this.netLevel);
		
		return callMAService();
	}
	
	private void setParameter(double latitude, double longitude,
			boolean useHighway, boolean useTollway, int onewayMode,
			int divideMesh, int netLevel) {
		
		this.latitude = latitude;
		this.longitude = longitude;
		this.useHighway = useHighway;
		this.useTollway = useTollway;
		this.onewayMode = onewayMode;
		this.divideMesh = divideMesh;
		this.netLevel = netLevel;
	}
	
	private String callMAService() throws GAException {
		String result = null;

		// When no method type has been set, as when onHandleIntent runs before any bind or get
		// call, nothing is sent and null is returned.
		if(this.methodType != null) {
			// The method name and the SOAP action both follow the type: Distance gives
			// getDriveDistanceArea with driveDistanceArea, and Time gives getDriveTimeArea with
			// driveTimeArea.
			this.methodName = this.methodType == MAService_MethodType.Distance ? "getDriveDistanceArea" : "getDriveTimeArea";
			String action = this.methodType == MAService_MethodType.Distance ? "driveDistanceArea" : "driveTimeArea";

			SoapObjectArguments arg = new SoapObjectArguments(action);
			
			arg.addParameterWithValue("X", Double.toString(this.longitude));
			arg.addParameterWithValue("Y", Double.toString(this.latitude));
			
			switch(this.methodType) {
			case Distance:
				// Only one of Distance or Time is added. For example, a distance of 5 is sent as
				// the string 5.0 and 15 minutes as 15.
				arg.addParameterWithValue("Distance", Double.toString(distance));
				break;
			case Time:
				arg.addParameterWithValue("Time", Integer.toString(this.minutes));
				break;
			}

			arg.addParameterWithValue("UseHighway", Boolean.toString(this.useHighway));
			arg.addParameterWithValue("UseTollway", Boolean.toString(this.useTollway));
			arg.addParameterWithValue("OnewayMode", Integer.toString(this.onewayMode));
			arg.addParameterWithValue("DivideMesh", Integer.toString(this.divideMesh));
			arg.addParameterWithValue("NetLevel", Integer.toString(this.netLevel));
			
			// Clearing first leaves exactly one argument object in the list, so values from an
			// earlier request are not sent again.
			this.arguments.clear();
			this.arguments.add(arg);
			
			result = this.requestForGA(2);
		}
		return result;
	}
	
	private final IMAServiceConnector.Stub binder = new IMAServiceConnector.Stub() {
		@Override
		public void bindGetMarketAnalysisByDriveDistance(String nameSpace, String url,
				double distance, double latitude, double longitude,
				boolean useHighway, boolean useTollway, int onewayMode,
				int divideMesh, int netLevel) throws RemoteException {
			MAServiceConnector.this.url = url;
			MAServiceConnector.this.nameSpace = nameSpace;
			// Unlike the public methods, this path also sets url and nameSpace, and it takes every
			// routing option from the caller, overwriting the public fields.
			MAServiceConnector.this.methodType = MAService_MethodType.Distance;
			
			MAServiceConnector.this.distance = distance;
			MAServiceConnector.this.setParameter(latitude, longitude, useHighway, useTollway, onewayMode, divideMesh, netLevel);
		}

		@Override
		public void bindGetMarketAnalysisByDriveTime(String nameSpace, String url,
				int minutes, double latitude, double longitude,
				boolean useHighway, boolean useTollway, int onewayMode,
				int divideMesh, int netLevel) throws RemoteException {
			MAServiceConnector.this.url = url;
			MAServiceConnector.this.nameSpace = nameSpace;
			MAServiceConnector.this.methodType = MAService_MethodType.Time;
			
			MAServiceConnector.this.minutes = minutes;
			MAServiceConnector.this.setParameter(latitude, longitude, useHighway, useTollway, onewayMode, divideMesh, netLevel);
		}

		@Override
		public void addListener(ICallbackListener listener) throws RemoteException {
			gaListeners.register(listener);
		}

		@Override
		public void removeListener(ICallbackListener listener) throws RemoteException {
			gaListeners.unregister(listener);
		}
		
		@Override
		public void abortService() throws RemoteException {
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return this.binder;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Sends the request prepared by the latest bind call; a GAException is only printed.
			callMAService();
		} catch (GAException e) {
			e.printStackTrace();
		} 
	}
}
