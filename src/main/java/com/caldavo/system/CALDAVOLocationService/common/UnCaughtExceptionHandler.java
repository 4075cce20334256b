/*
 * Logs uncaught throwables through LOG.FatalErrorLog, then passes them to the default handler that
 * was set when this object was constructed. It must be constructed before it is installed as the
 * default, or it would capture itself.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.os.Environment;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.File;
import java.io.FileNotFoundException;

public class UnCaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = UnCaughtExceptionHandler.class.getSimpleName();

	private Thread.UncaughtExceptionHandler mDefaultUEH;

	//対象ファイル
	public static File BUG_REPORT_FILE;
	static {
		// Computed once, at class load, under the external storage root.
		final String filename = Environment.getExternalStorageDirectory().getPath() + File.separator + "bug.txt";
		BUG_REPORT_FILE = new File(filename);
	}

	public UnCaughtExceptionHandler() {
		mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		try {
			saveState(ex);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}


		// Passing the throwable on lets the platform's normal crash handling run after logging.
		mDefaultUEH.uncaughtException(thread, ex);

	}

	private void saveState(Throwable exception) throws FileNotFoundException {
		StackTraceElement[] elements = exception.getStackTrace();
		StringBuilder sb=  new StringBuilder();
		for( StackTraceElement elem : elements ) {
			sb.setLength(0);

			sb.append( elem.getClassName() );
			sb.append( "#" );
			sb.append( elem.getMethodName() );
			sb.append( ":" );
			sb.append( elem.getLineNumber() );
		}
		// Errorなど Exception 以外はラップしてログ出力する
		Exception logged = (exception instanceof Exception) ? (Exception)exception : new Exception(exception);
		LOG.FatalErrorLog(TAG, "", logged);
	}


}
