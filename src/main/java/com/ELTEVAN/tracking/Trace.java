/*
 * Appends timestamped trace lines to a file on a single background thread. start() must run first:
 * it creates the executor and opens the file in append mode. write() formats each line on the
 * caller's thread and queues the print and flush. stop() closes the writer and shuts down the
 * executor with shutdownNow(), so queued lines that have not started are discarded.
 */
package com.ELTEVAN.tracking;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 開発中のトレース用...(;´Д`)
 */
public class Trace {
	private static final String TAG = Trace.class.getSimpleName();
	private static ExecutorService sThread;
	private static PrintWriter sWriter;
	private static SimpleDateFormat sDateFormat;

	public static void start(String path) {
		if (TextUtils.isEmpty(path))
			return;
		
		sThread = Executors.newSingleThreadExecutor();
		try {
			// If the file cannot be opened, sWriter stays null and every later write returns
			// silently, although the executor has been created.
			sWriter = new PrintWriter(new FileOutputStream(path, true));
		} catch (FileNotFoundException e) {
			Log.w(TAG, "start:" + e.getMessage());
		}
		sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS") ;
	}
	public static void stop() {
		if (sWriter != null) {
			sWriter.close();
			sWriter = null;
		}
		
		if (sThread != null) {
			sThread.shutdownNow();
			sThread = null;
		}
	}
	
	public static void write(final String msg) {
		try {
			// The writer is read into a local so the queued task keeps the instance seen at call
			// time even if stop() clears the field.
			final PrintWriter writer = sWriter;
			if (writer == null)
				return;
			
			// Each line is a millisecond-precision timestamp, a tab, then the message.
			final String msg2 = sDateFormat.format(new Date()) + "\t" + msg;
			
			// written on the single background thread
			sThread.execute(new Runnable() {
				@Override
				public void run() {
					writer.println(msg2);
					writer.flush();
				}
			});
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
