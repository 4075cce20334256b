/*
 * Holds a font alias and the path of an existing file, checking each value in its setter and
 * reporting bad input through the shared GAExceptionManager with an error code and the argument
 * name.
 */
package caldavo.devcomponent.ga_android.utility.jni.info;

import java.io.File;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;

/**
 * <p>Alias and file path of a font.</p>
 */
public class FontInfo {
	private String alias = null;
	private String path = null;
	
	/**
	 * Alias is set before path, so an alias error is reported ahead of any path error.
	 */
	public FontInfo(String alias, String path) throws GAException{
		setAlias(alias);
		setPath(path);
	}
	
	/**
	 * Alias Setter
	 * @param alias Alias
	 */
	public void setAlias(String alias) throws GAException {
		// trim() makes whitespace-only aliases count as empty, but a valid alias is stored
		// untrimmed.
		if(alias != null && alias.trim().length() > 0) {
			this.alias = alias;
		}
		else{
			int errorCode = 1400700;
			// Frame 0 of a new Throwable's trace is this method, so the report points at setAlias.
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			throwGAException(stackTrace, "alias", errorCode);
		}
	}
	
	/**
	 * Alias Getter
	 * @return Alias
	 */
	public String getAlias() {
		return this.alias;
	}

	/**
	 * Path Setter
	 * @param path Path of an existing file
	 */
	public void setPath(String path) throws GAException {
		// Zero means no error; null gives 1400701 and a missing file 1400502, leaving the stored
		// path unchanged.
		int errorCode = 0;
		if (path != null) {
			File file = new File(path);
			if(file.exists()) {
				this.path = path;
			}
			else {
				errorCode = 1400502;
			}
		}
		else {
			errorCode = 1400701;
		}
		
		if(errorCode > 0) {
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			throwGAException(stackTrace, "path", errorCode);
		}
	}
	
	/**
	 * Path Getter
	 * @return Path
	 */
	public String getPath() {
		return this.path;
	}
	
	private void throwGAException(StackTraceElement stackTrace, String arg, int errorCode) throws GAException {
		GAExceptionManager manager = GAExceptionManager.getInstance();
		manager.throwGAException(stackTrace, new String[]{arg}, errorCode);
	}
}
