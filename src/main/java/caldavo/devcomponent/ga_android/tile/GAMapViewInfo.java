/*
 * Holds a map URL, a root name and a directory type. The setters reject bad values through
 * GAExceptionManager, passing the parameter name and an error code.
 */
package caldavo.devcomponent.ga_android.tile;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

public class GAMapViewInfo {
	String url = null;
	String rootName = null;
	/**
	 * Defaults to PFM when the package-private constructor is used.
	 */
	GeoAccessEnum.DirectoryType type = GeoAccessEnum.DirectoryType.PFM;

	GAMapViewInfo() {}

	public GAMapViewInfo(String url, String rootName, GeoAccessEnum.DirectoryType type) throws GAException {
		this();
		this.setUrl(url);
		this.setRootName(rootName);
		this.setDirectoryType(type);
	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * Null, empty or whitespace-only input throws with code 1400700 and leaves url unchanged.
	 */
	public void setUrl(String url) throws GAException {
		if (url == null || url.trim().length() <= 0){
			StackTraceElement stack = (new Throwable()).getStackTrace()[0];
			this.throwGAException(stack, "url", 1400700);
		} else {
			this.url = url;
		}
	}

	public String getRootName() {
		return this.rootName;
	}

	public void setRootName(String name) throws GAException {
		// Captured before validation; frame [0] is this setter, which becomes the reported
		// location.
		StackTraceElement stack = (new Throwable()).getStackTrace()[0];
		int errorCode = 0;
		// Blank names give code 1400700, and "MAP" in any case gives 1400706; rootName is assigned
		// only when neither applies.
		if (name == null || name.trim().length() <= 0){
			errorCode = 1400700;
		}
		else if (name.toUpperCase().equals("MAP")) {
			errorCode = 1400706;
		} else {
			this.rootName = name;
		}
		if (errorCode > 0) {
			this.throwGAException(stack, "rootName", errorCode);
		}
	}

	public GeoAccessEnum.DirectoryType getDirectoryType() {
		return this.type;
	}

	public void setDirectoryType(GeoAccessEnum.DirectoryType type) {
		this.type = type;
	}

	private void throwGAException(StackTraceElement stack, String param, int errorCode) throws GAException {
		String[] params = {param};
		GAExceptionManager.getInstance().throwGAException(stack, params, errorCode);
	}

	/**
	 * Goes through the validating constructor; if that throws, the exception is printed and null
	 * is returned.
	 */
	GAMapViewInfo copy() {
		GAMapViewInfo info = null;
		try {
			info = new GAMapViewInfo(this.url, this.rootName, this.type);
		} catch (GAException e) {
			e.printStackTrace();
		}
		return info;
	}
}
