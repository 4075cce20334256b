/*
 * Lists themes, fetches one theme by ID, or uploads a named theme built from CSV text, all over
 * SOAP. The public methods store their arguments and send at once, returning the response string.
 * The binder's bind methods store nameSpace, url and the same fields without sending, leaving the
 * request to onHandleIntent. callThemeService maps the stored type to a SOAP method name and its
 * argument list.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import caldavo.devcomponent.ga_android.connectors.arguments.SoapArgument;
import caldavo.devcomponent.ga_android.exception.GAException;

public class ThemeServiceConnector extends GAServiceConnector {
	private enum ThemeService_MethodType{
		List,
		Item,
		Upload
	}
	private ThemeService_MethodType methodType = ThemeService_MethodType.List;
	private int themeId = 0;
	private String themeName = null;
	/**
	 * Field positions used for an upload, sent as TitleField, AddressField and UrlField. urlIndex
	 * starts at -1, and that value is sent as it is if an upload runs with no stored parameters.
	 */
	private int titleIndex = 0;
	private int addressIndex = 0;
	private int urlIndex = -1;
	private String csv = null;
	/**
	 * Binder for bound clients. abortService does nothing, and the bind methods only record
	 * parameters.
	 */
	private final IThemeServiceConnector.Stub binder = new IThemeServiceConnector.Stub() {
		@Override
		public void abortService() throws RemoteException {
		}

		@Override
		public void bindGetTheme(String nameSpace, String url, int pageNo)
				throws RemoteException {
			ThemeServiceConnector.this.nameSpace = nameSpace;
			ThemeServiceConnector.this.url = url;
			ThemeServiceConnector.this.methodType = ThemeService_MethodType.Item;
			// The pageNo argument is stored as themeId, so it is sent as the ThemeID argument.
			ThemeServiceConnector.this.themeId = pageNo;
		}

		@Override
		public void bindGetThemeList(String nameSpace, String url)
				throws RemoteException {
			ThemeServiceConnector.this.nameSpace = nameSpace;
			ThemeServiceConnector.this.url = url;
			ThemeServiceConnector.this.methodType = ThemeService_MethodType.List;
		}

		@Override
		public void bindUploadTheme(String nameSpace, String url,
				String themeName, int titleField, int addressField, int urlField,
				String csv) throws RemoteException {
			ThemeServiceConnector.this.nameSpace = nameSpace;
			ThemeServiceConnector.this.url = url;
			ThemeServiceConnector.this.methodType = ThemeService_MethodType.Upload;
			// Shares setParameter with uploadTheme, so both paths fill the same five fields.
			ThemeServiceConnector.this.setParameter(themeName, titleField, addressField, urlField, csv);
		}

		@Override
		public void addListener(ICallbackListener callback)
				throws RemoteException {
			ThemeServiceConnector.this.gaListeners.register(callback);
		}

		@Override
		public void removeListener(ICallbackListener callback)
				throws RemoteException {
			ThemeServiceConnector.this.gaListeners.unregister(callback);
		}
	};

	public ThemeServiceConnector() {
		super("ThemeServiceConnector");
	}

	public String getThemeList() throws GAException{
		this.methodType = ThemeService_MethodType.List;
		return this.callThemeService();
	}
	
	public String getTheme(int themeId) throws GAException{
		this.themeId = themeId;
		this.methodType = ThemeService_MethodType.Item;
		return this.callThemeService();
	}

	public String uploadTheme(String themeName, int titleIndex, int addressIndex, int urlIndex, String csv) throws GAException{
		this.methodType = ThemeService_MethodType.Upload;
		this.setParameter(themeName, titleIndex, addressIndex, urlIndex, csv);
		return this.callThemeService();
	}
	private void setParameter(String themeName, int titleIndex, int addressIndex, int urlIndex, String csv){
		this.themeName = themeName;
		this.titleIndex = titleIndex;
		this.addressIndex = addressIndex;
		this.urlIndex = urlIndex;
		this.csv = csv;
	}
	private String callThemeService() throws GAException{
		String result = null;
		// Empties the reused argument list first, so upload arguments are not carried into a later
		// GetTheme or GetThemeList request.
		this.arguments.clear();
		// This default name covers List, which sends no arguments.
		this.methodName = "GetThemeList";
		switch (this.methodType) {
		case Item:
			this.methodName = "GetTheme";
			SoapArgument themeID = new SoapArgument("ThemeID", Integer.toString(this.themeId));
			this.arguments.add(themeID);
			break;
		case Upload:
			this.methodName = "UploadTheme";
			// Upload sends five arguments in this order. themeName and csv go as given, and the
			// indexes as decimal strings; for example, titleIndex 0, addressIndex 2 and urlIndex
			// -1 give TitleField=0, AddressField=2 and UrlField=-1.
			SoapArgument themeName = new SoapArgument("ThemeName", this.themeName);
			this.arguments.add(themeName);
			SoapArgument titleField = new SoapArgument("TitleField", Integer.toString(this.titleIndex));
			this.arguments.add(titleField);
			SoapArgument addressField = new SoapArgument("AddressField", Integer.toString(this.addressIndex));
			this.arguments.add(addressField);
			SoapArgument urlField = new SoapArgument("UrlField", Integer.toString(this.urlIndex));
			this.arguments.add(urlField);
			SoapArgument csv = new SoapArgument("CSV", this.csv);
			this.arguments.add(csv);
			break;
		case List:
		default:
			break;
		}
		result = this.requestForGA(4);
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Sends the last bound request. A GAException is printed, not rethrown, and the response
		// is discarded.
		try {
			this.callThemeService();
		} catch (GAException e) {
			e.printStackTrace();
		}
	}

}
