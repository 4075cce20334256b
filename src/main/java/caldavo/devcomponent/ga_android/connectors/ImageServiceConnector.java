/*
 * Issues map image requests as a REST call through the inherited requestForGA. In-process callers
 * use getMapImage, which stores the parameter and method name and sends the request immediately.
 * Bound clients use the binder instead: bindGetMapImage only records the url, parameter and method
 * name, and the request goes out when onHandleIntent runs.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import caldavo.devcomponent.ga_android.exception.GAException;

public class ImageServiceConnector extends GAServiceConnector {

	public ImageServiceConnector() {
		super("ImageServiceConnector");
		serviceType = GAServiceConnector.ServiceType.Rest;
	}
	
	public String getMapImage(String prameter) throws GAException {
		requestParameter = prameter;
		methodName = "GetMapImage";
		return callImageService();
	}
	
	private String callImageService() throws GAException {
		// The argument 1 is passed unchanged to requestForGA; MAServiceConnector passes 2 for its
		// SOAP calls.
		return requestForGA(1);
	}

	private final IImageServiceConnector.Stub binder = new IImageServiceConnector.Stub() {
		@Override
		public void bindGetMapImage(String url, String parameter) throws RemoteException {
			// Only stores the request; nothing is sent until onHandleIntent calls
			// callImageService.
			ImageServiceConnector.this.url = url;
			ImageServiceConnector.this.requestParameter = parameter;
			ImageServiceConnector.this.methodName = "GetMapImage";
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
			callImageService();
		} catch (GAException e) {
			// A failure is only printed, and the result string is discarded on this path.
			e.printStackTrace();
		} 
	}
}
