/*
 * Sends a SOAP point-of-interest search, by address or by landmark, through the inherited
 * requestForGA call. The public search methods store their arguments in the shared fields and send
 * at once, returning the response string. The binder's bind methods store the same fields plus
 * nameSpace and url and send nothing, leaving the request to onHandleIntent. callPISearchService
 * turns the fields into the argument list and the method name.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import caldavo.devcomponent.ga_android.connectors.arguments.SoapArgument;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

public class PISearchServiceConnector extends GAServiceConnector {
	/**
	 * Starts as Address, so onHandleIntent has a method to send even before any bind call.
	 */
	private GeoAccessEnum.PISearchServiceConnector_MethodType methodType =  GeoAccessEnum.PISearchServiceConnector_MethodType.Address;
	private String address = null;
	private String landmark = null;
	/**
	 * Defaults used when a search runs before any value is bound: match level 6, ten results and
	 * page 1.
	 */
	private int level = 6;
	private int sendCount = 10;
	private int pageView = 1;
	/**
	 * Binder for bound clients. Its bind methods only record parameters, and abortService does
	 * nothing.
	 */
	private final IPISearchServiceConnector.Stub binder = new IPISearchServiceConnector.Stub() {
		@Override
		public void abortService() throws RemoteException {
		}

		@Override
		public void bindSearchByLandmark(String nameSpace, String url,
				String landmark, int sendCount, int pageView) throws RemoteException {
			PISearchServiceConnector.this.nameSpace = nameSpace;
			PISearchServiceConnector.this.url = url;
			PISearchServiceConnector.this.landmark = landmark;
			PISearchServiceConnector.this.sendCount = sendCount;
			PISearchServiceConnector.this.pageView = pageView;
			PISearchServiceConnector.this.methodType = GeoAccessEnum.PISearchServiceConnector_MethodType.Landmark;
		}

		@Override
		public void bindSearchByAddress(String nameSpace, String url,
				String address, int level) throws RemoteException {
			PISearchServiceConnector.this.nameSpace = nameSpace;
			PISearchServiceConnector.this.url = url;
			PISearchServiceConnector.this.address = address;
			PISearchServiceConnector.this.level = level;
			PISearchServiceConnector.this.methodType = GeoAccessEnum.PISearchServiceConnector_MethodType.Address;
		}

		@Override
		public void addListener(ICallbackListener callback)
				throws RemoteException {
			PISearchServiceConnector.this.gaListeners.register(callback);
		}

		@Override
		public void removeListener(ICallbackListener callback)
				throws RemoteException {
			PISearchServiceConnector.this.gaListeners.unregister(callback);
		}
	};
	public PISearchServiceConnector() {
		super("PISearchServiceConnector");
	}

	public String searchByAddress(String address, int level) throws GAException{
		this.methodType = GeoAccessEnum.PISearchServiceConnector_MethodType.Address;
		this.address = address;
		this.level = level;
		return this.callPISearchService();
	}
	public String searchByLandmark(String landmark, int sendCount, int pageView) throws GAException{
		this.landmark = landmark;
		this.sendCount = sendCount;
		this.pageView = pageView;
		this.methodType = GeoAccessEnum.PISearchServiceConnector_MethodType.Landmark;
		return this.callPISearchService();
	}

	private String callPISearchService() throws GAException{
		// The inherited argument list is reused, so it is emptied first; otherwise arguments from
		// an earlier call would be sent again.
		this.arguments.clear();
		// The enum constant's name is sent as the SOAP method name, so renaming a constant changes
		// the request.
		this.methodName = this.methodType.toString();
		// searchKey is the only argument both kinds share. It carries the address for Address and
		// the landmark otherwise.
		String searchKeyValue = (this.methodType == GeoAccessEnum.PISearchServiceConnector_MethodType.Address) ? this.address : this.landmark;
		SoapArgument searchKey = new SoapArgument("searchKey", searchKeyValue);
		this.arguments.add(searchKey);
		// An address search for X with level 6 sends searchKey=X and matchLevel=6. A landmark
		// search sends searchKey, sendCount and pageView instead, with the numbers as decimal
		// strings.
		switch (this.methodType) {
		case Address:
			SoapArgument matchLevel = new SoapArgument("matchLevel", Integer.toString(this.level));
			this.arguments.add(matchLevel);
			break;
		case Landmark:
			SoapArgument sendCount = new SoapArgument("sendCount", Integer.toString(this.sendCount));
			this.arguments.add(sendCount);
			SoapArgument pageView = new SoapArgument("pageView", Integer.toString(this.pageView));
			this.arguments.add(pageView);
			break;
		default:
			break;
		}
		return this.requestForGA(6);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Sends whatever the fields currently hold. A GAException is printed, not rethrown, and
		// the response string is discarded.
		try {
			this.callPISearchService();
		} catch (GAException e) {
			e.printStackTrace();
		}
	}

}
