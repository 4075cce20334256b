/*
 * Loads tracking settings from a bundled properties asset and then lets a same-named file on the
 * detected storage mount replace or add keys. Each typed setting is a Lazy whose init() reads the
 * merged Properties through getString, getInt or getBool. The public getters just return those
 * values. The first getter call triggers the asset load through App.get(), so the application
 * object must already be available. A missing asset, an unreadable /proc/mounts or a non-numeric
 * integer setting surfaces as a RuntimeException from that getter.
 */
package com.ELTEVAN.tracking;

import android.annotation.TargetApi;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ELTEVAN.common.ConvertTools;
import com.ELTEVAN.common.IOTools;
import com.ELTEVAN.common.Lazy;
import com.ELTEVAN.tracking.services.DefaultTrackService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class Props {
	private static final String TAG = Props.class.getSimpleName();
	private static final String PROPERTY_FILENAME = "lbs.tracking.properties";
	
	/**
	 * Only the exact string "1" counts as true; a missing key yields "" and so false, and "true"
	 * or "yes" are also false.
	 */
	private static final Lazy<Boolean> sBootStart = new Lazy<Boolean>() {
		@Override
		protected Boolean init() {
			return getBool("BOOT_START");
		}
	};
	/**
	 * Integer settings fall back to the given default when the key is absent or empty, e.g. 10
	 * seconds here if CONNECT_RETRY_SEC is not set.
	 */
	private static final Lazy<Integer> sConnectRetrySec = new Lazy<Integer>() {
		@Override
		protected Integer init() {
			return getInt("CONNECT_RETRY_SEC", 10);
		}
	};
	private static final Lazy<Integer> sConnectRetrySecLong = new Lazy<Integer>() {
		@Override
		protected Integer init() {
			return getInt("CONNECT_RETRY_SEC_LONG", 5 * 60);
		}
	};
	private static final Lazy<Integer> sDbVacuumeIntervalHour = new Lazy<Integer>() {
		@Override
		protected Integer init() {
			return getInt("DB_VACUUM_INTERVAL_HOUR", 24);
		}
	};
	
	private static final Lazy<String> sTrackServiceName = new Lazy<String>() {
		@Override
		protected String init() {
			return getString("TRACK_SERVICE_NAME", DefaultTrackService.SERVICE_NAME);
		}
	};
	private static final Lazy<Integer> sTrackSendSize = new Lazy<Integer>() {
		@Override
		protected Integer init() {
			return getInt("TRACK_SEND_SIZE", 100);
		}
	};
	private static final Lazy<String> sTraceFile = new Lazy<String>() {
		@Override
		protected String init() {
			return getString("TRACE_FILE", "");
		}
	};
	private static final Lazy<String> sErrorLog = new Lazy<String>() {
		@Override
		protected String init() {
			return getString("ERROR_LOG", "");
		}
	};
	
	private static final Lazy<Integer> sDefaultHeartBeatSec = new Lazy<Integer>() {
		@Override
		protected Integer init() {
			return getInt("DEFAULT_HEART_BEAT_SEC", 60);
		}
	};
	
	
	private static final Lazy<Boolean> sDevelopMode = new Lazy<Boolean>() {
		@Override
		protected Boolean init() {
			return getBool("DEVELOP_MODE");
		}
	};
	
	/**
	 * The bundled asset is mandatory: an IOException while opening or reading it is rethrown as a
	 * RuntimeException. The external file is optional and only logs a warning.
	 */
	private static final Lazy<Properties> sProps = new Lazy<Properties>() {
		@Override
		protected Properties init() {
			Log.i(TAG, "property load");
			
			Properties props = new Properties();
			
			BufferedInputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream(
					App.get().getAssets().open(PROPERTY_FILENAME));
				props.load(inputStream);
			}
			catch (IOException e) {
				Log.e(TAG, "init: from assets", e);
				throw new RuntimeException(e);
			}
			finally {
				IOTools.close(inputStream);
			}
			
			// values in external storage override the bundled ones
			File file = new File(getMount_sd(), PROPERTY_FILENAME);
			// Loading into the same Properties replaces matching keys and adds new ones. Keys not
			// in the external file keep their bundled values, and a read failure partway leaves
			// whatever keys were loaded before it.
			if (file.exists()) {
				Log.i(TAG, "property overwrite from " + file);
				try {
					inputStream = new BufferedInputStream(new FileInputStream(file));
					props.load(inputStream);
				}
				catch (IOException e) {
					Log.w(TAG, "init: from extenal: filename=" + file, e);
				}
				finally {
					IOTools.close(inputStream);
				}
			}
			
			// Every merged key and value is logged at debug level once the load finishes.
			Enumeration<?> enum1 = props.propertyNames();
			while (enum1.hasMoreElements()) {
				String name = enum1.nextElement().toString();
				String value = props.getProperty(name);
				Log.d(TAG, name + "=" + value);
			}
			
			return props;
		}
	};
	
	
	////////////////////////////////////////////////////////////////////////
	// public
	////////////////////////////////////////////////////////////////////////
	
	//----- Boot -----------------------------------

	public static boolean isBootStart() { return sBootStart.get(); }
	
	public static int getConnectRetrySec() { return sConnectRetrySec.get(); }
	public static int getConnectRetrySecLong() { return sConnectRetrySecLong.get(); }
	public static int getDbVacuumeIntervalHour() { return sDbVacuumeIntervalHour.get(); }
	
	//----- Service -----------------------------------
	
	public static String getTrackServiceName() { return sTrackServiceName.get(); }
	public static int getTrackSendSize() { return sTrackSendSize.get(); }
	
	
	//----- Develop -----------------------------------
	
	public static String getTraceFile() { return sTraceFile.get(); }
	public static String getErrorLog() { return sErrorLog.get();}
	
	public static int getDefaultHeartBeatSec() { return sDefaultHeartBeatSec.get(); }
	
	
	public static boolean isDevelopMode() { return sDevelopMode.get(); }
	
	
	////////////////////////////////////////////////////////////////////////
	// private
	////////////////////////////////////////////////////////////////////////

	private Props() {}
	
	/**
	 * All typed readers go through here, so every read forces sProps to be loaded first.
	 */
	private static String getString(String name, String defaultValue) {
		return sProps.get().getProperty(name, defaultValue);
	}
	private static Boolean getBool(String name) {
		return "1".equals(getString(name, ""));
	}
	/**
	 * An absent or empty value returns the default. A value that ConvertTools cannot turn into an
	 * Integer throws, so CONNECT_RETRY_SEC=abc fails the getter rather than falling back to 10.
	 */
	private static Integer getInt(String name, int defaultValue) {
		String value = getString(name, null);
		if (TextUtils.isEmpty(value))
			return defaultValue;
		else {
			Integer num = ConvertTools.toIntegerOrNull(value);
			if (num == null) {
				Log.e(TAG, "getLong: Invalid value: name=" + name + ", value=" + value);
				throw new RuntimeException(name + "の値が不正です:" + value);
			}
			else
				return num;
		}
	}
	
	/**
	 * Chooses the directory searched for the override file. It scans /proc/mounts and returns the
	 * first collected mount path, falling back to the primary external storage path when nothing
	 * is collected.
	 */
	@TargetApi(9)
	private static String getMount_sd()
	{
		List<String> listMounts = new ArrayList<String>();
		
		String path_sdcard = Environment.getExternalStorageDirectory().getPath();
		
		//外部ストレージがマウントされているか
		String state = Environment.getExternalStorageState();
		boolean isMountedExternalStorage =
			(state.equals(Environment.MEDIA_MOUNTED) ||
			state.equals(Environment.MEDIA_MOUNTED_READ_ONLY));
		
		BufferedReader reader = null;
		
		try {
			HashSet<String> devicesSet = new HashSet<String>();
			
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			
			String line;
			
			Log.d(TAG, "/proc/mounts");
			
			while ((line = reader.readLine()) != null) {
				Log.d(TAG, line);
				
				// Only lines mentioning vfat or /mnt are considered. The first token is taken as
				// the device and the second as the mount point.
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					String device = tokens.nextToken();
					// A line with a single token gets an empty path, which then matches neither
					// the primary path nor a usable volume.
					String path = tokens.hasMoreTokens() ? tokens.nextToken() : "";
					
					// マウント済みの場合は無視
					if (devicesSet.contains(device))
						continue;
					
					// For example, a line "/dev/block/vold/179:1 /mnt/sdcard vfat rw 0 0" with a
					// primary path of /mnt/sdcard lands here and puts /mnt/sdcard first in the
					// list.
					if (path.equals(path_sdcard)) {
						// The path, not the device, goes into devicesSet, so the check after the
						// loop can tell that the primary path was already listed.
						devicesSet.add(path_sdcard);
						listMounts.add(path_sdcard);
						continue;
					}
					
					// vold-managed volumes, excluding secure/asec/obb, device-mapper and tmpfs mounts
					if (line.contains("/dev/block/vold") && !line.contains("/mnt/secure") && !line.contains("/mnt/asec")
						&& !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
						
						// Recording the device makes later lines for the same device skip via the
						// duplicate check above.
						devicesSet.add(device);
						listMounts.add(path);
					}
				}
			}

			// The primary path is appended last, only when it was not seen in /proc/mounts and its
			// state is mounted or mounted read-only.
			if (!devicesSet.contains(path_sdcard) && isMountedExternalStorage) {
				listMounts.add(path_sdcard);
			}
		} catch (FileNotFoundException e1) {
			// Failure to read /proc/mounts aborts the property load as a RuntimeException.
			throw new RuntimeException(e1);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		
		// The first entry wins, so list order decides which mount supplies the override file.
		if (listMounts.isEmpty())
			return path_sdcard;
		return listMounts.get(0);
	}
	
}
