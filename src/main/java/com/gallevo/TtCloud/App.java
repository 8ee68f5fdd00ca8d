/*
 * Holds process-wide state as public static fields. This covers the active mount (WebDAV or local
 * device) and its current paths, the nodes being shown and the shown position, the transfer list,
 * the layout mode, and the CGI request URIs built on deviceHost. The constructor records itself in
 * the static instance. onCreate prepares the external cache directory and then chooses the local
 * root path, so devicePath and deviceRootPath hold their final values only after onCreate has run.
 * The static logging helpers write everything under one tag, and low memory empties the shared
 * bitmap cache.
 */
package com.gallevo.TtCloud;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.items.TransferItem;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.videolan.vlc.BitmapCache;

public class App extends Application {
	public static final boolean DEVELOPER_MODE = false;

	/**
	 * Returns the live instance. If none has been constructed yet, it builds one and runs onCreate
	 * by hand, so the cache directory and device path are set up before the instance is returned.
	 */
	public static App instance() {
		if (instance == null) {
			instance = new App();
			instance.onCreate();
		}
		return instance;
	}

	/**
	 * The framework constructs the Application, so this assignment makes the static accessors work
	 * without an explicit call to instance().
	 */
	public App() {
		instance = this;
	}

	/** Live instance of the app */
	private static App instance = null;

	private static final String TAG = "Webdav";
	private static final String CACHE_PATH = "/Android/data/com.gallevo.TtCloud/cache/";
	/** The device's address: system property ttcloud.host, read once; the device's own address by default. */
	public static final String deviceHost = System.getProperty("ttcloud.host", "10.10.10.254");
	public static final String SLEEP_INTENT = "org.videolan.vlc.SleepIntent";

	public static File cacheDirectory;

	/**
	 * Returns null until an App has been constructed, unlike instance(), which would create one.
	 */
	public static Context getAppContext() {
		return instance;
	}

	/**
	 * Guarded for the same reason: callers get null before construction instead of an exception.
	 */
	public static Resources getAppResources() {
		return instance == null ? null : instance.getResources();
	}

	public static Node currentShowFileType;
	/**
	 * Full screen means currentLayout equals FULLSCREEN_LAYOUT, and any other value counts as
	 * normal.
	 */
	public static boolean isFullScreen() {
		return currentLayout == FULLSCREEN_LAYOUT;
	}

	/**
	 * Mount identifiers stored in currentMount and passed to NodeManagerFactory.create to choose
	 * the manager.
	 */
	public static final int WEBDAV = 1;

	public static final int DEVICE = 2;

	public static String wifiAccount = "<WIFI_ACCOUNT>";

	public static String wifiPassword = "<WIFI_PASSWORD>";

	public static String wifiHost = "http://" + deviceHost;

	public static String wifiMultiMediaHost = "http://" + deviceHost + ":80";

	public static String wifiRootPath = "/webdav/";

	/**
	 * The current WebDAV folder starts at the root path and is then moved from there.
	 */
	public static String wifiPath = wifiRootPath;

	public static String deviceRootPath = "/sdcard/";

	/**
	 * Starts at /sdcard/ and is replaced by /storage/ when set_local_device_path finds that
	 * directory listable.
	 */
	public static String devicePath = deviceRootPath;

	public static int currentMount = DEVICE;

	public static ArrayList<Node> showNodes = new ArrayList<Node>();

	public static int currentShowPosition = 0;

	/**
	 * Iterators work on a snapshot, so one thread can add or remove transfers while another
	 * iterates without a concurrent-modification exception.
	 */
	public static CopyOnWriteArrayList<TransferItem> transferItems = new CopyOnWriteArrayList<TransferItem>();

	public static TransferItem stopTransferItem = null;

	public static final String uriForget = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_forget_connect";

	public static final String uriConnect = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_connect";

	public static final String uriGetDevStatus = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_get_dev_status";

	public static final String uriGetHddCapacity = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_get_hdd_capacity";

	/**
	 * URIs ending in "&" expect their command parameters to be appended by the caller; the others
	 * are complete requests.
	 */
	public static final String uriSetSsid = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_set_ssid&";

	public static final String uriSetAdminPasswd = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_set_admin_passwd&";

	public static final String uriSetTime = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_set_time&";

	public static final String uriGetMusicImage = "http://" + deviceHost + "/cgi-bin/WiFiEnum.cgi?TtCloud&cmd_get_music_image&";

	/**
	 * The three media-list queries go to port 2568, while the other commands use the default HTTP
	 * port.
	 */
	public static final String uriGetVideoList = "http://" + deviceHost + ":2568/cgi-bin/WiFiEnum.cgi?TtCloud&cmd_get_video_list";

	public static final String uriGetAudioList = "http://" + deviceHost + ":2568/cgi-bin/WiFiEnum.cgi?TtCloud&cmd_get_audio_list";

	public static final String uriGetPhotoList = "http://" + deviceHost + ":2568/cgi-bin/WiFiEnum.cgi?TtCloud&cmd_get_photo_list";

	public static final String uriGetNetInfo = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_get_net_info";

	public static final String uriGetIpAddress = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_get_ip_address";

	public static final String uriGetSiteSurvey = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_get_site_survey";

	public static final String uriLoadDefault = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_load_default";

	public static final String uriSystemReboot = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_system_reboot";

	public static final String uriSecurityForPhone = "http://" + deviceHost + "/security_for_phone.html";

	public static final String uriCheckDevModel = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_get_device_status";

	public static final String uriGetThumbnail = "http://" + deviceHost + "/cgi-bin/WiFiEnum.cgi?TtCloud&cmd_get_thumbnail&";

	public static final String uriFirmwareUpdate = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_firmware_upgrade&";

	public static final String uriGetFirmwareList = "http://" + deviceHost + "/cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_get_firmware_list";

	public static String PhoneModel = Build.MODEL;

	/**
	 * Logs the message and the exception text, then one error-level line per stack frame.
	 */
	public static void printStackTrace(Exception e) {
		Log.e(TAG, e.getMessage() + ":" + e.toString());
		StackTraceElement[] stacks = e.getStackTrace();
		for (StackTraceElement s : stacks) {
			Log.e(TAG, s.toString());
		}
	}

	/**
	 * Same frame-by-frame dump, but at the caller's Log priority and without the separate message
	 * line.
	 */
	public static void printStackTrace(Exception e, int priority) {
		Log.println(priority, TAG, e.toString());
		StackTraceElement[] stacks = e.getStackTrace();
		for (StackTraceElement s : stacks) {
			Log.println(priority, TAG, s.toString());
		}
	}

	public static void printStackTrace(String msg, Exception e) {
		Log.e(TAG, msg);
		Log.e(TAG, e.toString());
		StackTraceElement[] stacks = e.getStackTrace();
		for (StackTraceElement s : stacks) {
			Log.e(TAG, s.toString());
		}
	}

	/**
	 * Each frame is written twice, once at error level and once at the given priority.
	 */
	public static void printStackTrace(String msg, Exception e, int priority) {
		Log.println(priority, TAG, msg);
		Log.println(priority, TAG, e.toString());
		StackTraceElement[] stacks = e.getStackTrace();
		for (StackTraceElement s : stacks) {
			Log.e(TAG, s.toString());
			Log.println(priority, TAG, s.toString());
		}
	}

	public static void d(String s) {
		Log.d(TAG, s);
	}

	public static void e(String s) {
		Log.e(TAG, s);
	}

	public static void i(String s) {
		Log.i(TAG, s);
	}

	public static void v(String s) {
		Log.v(TAG, s);
	}

	public static void w(String s) {
		Log.w(TAG, s);
	}

	/**
	 * Logs at debug only the frames whose text contains "sampledev", giving a short call path
	 * without framework frames.
	 */
	public static void Trace() {
		Exception tr = new Exception();
		StackTraceElement[] stacks = tr.getStackTrace();
		for (StackTraceElement s : stacks) {
			if (s.toString().contains("sampledev")) {
				Log.d(TAG, s.toString());
			}
		}
	}

	/**
	 * Creates an unthrown Exception just to capture the current call stack, then logs every frame
	 * at debug.
	 */
	public static void TraceAll() {
		Exception tr = new Exception();
		StackTraceElement[] stacks = tr.getStackTrace();
		for (StackTraceElement s : stacks) {
			Log.d(TAG, s.toString());
		}
	}

	public SharedPreferences getSettings() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	/**
	 * Stores the value as given, with no check that it is WEBDAV or DEVICE.
	 */
	public static void switchMount(int mount) {
		currentMount = mount;
	}

	public static final int NORMAL_LAYOUT = 0;

	public static final int FULLSCREEN_LAYOUT = 1;

	public static int currentLayout = NORMAL_LAYOUT;

	@Override
	public void onCreate() {
		// The cache directory lives under external storage at CACHE_PATH and is created with any
		// missing parents before first use.
		cacheDirectory = new File(Environment.getExternalStorageDirectory(), CACHE_PATH);
		if (!cacheDirectory.exists()) {
			cacheDirectory.mkdirs();
		}
		// Runs after the cache directory exists, so init_val can rely on it.
		init_val();
	}

	public void init_val() {
		set_local_device_path();
	}

	/**
	 * listFiles returns null when /storage/ is missing or cannot be listed. In that case both
	 * paths stay at /sdcard/; otherwise both the root and the current path become /storage/.
	 */
	public static void set_local_device_path() {
		String path = "/storage/";
		File pathObj = new File(path);
		File fileList[] = pathObj.listFiles();
		if (fileList != null) {
			deviceRootPath = path;
			devicePath = path;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w(TAG, "System is running low on memory");
		// Dropping every cached bitmap frees memory at the cost of reloading images later.
		BitmapCache.getInstance().clear();
	}

	/**
	 * Matches when the fixed model name appears anywhere in Build.MODEL, so longer model strings
	 * that contain it also qualify.
	 */
	public static boolean isTP81200QC() {
		boolean ret = false;
		if(PhoneModel.indexOf("TP8-1200QC") >= 0)
			ret = true;
		return ret;
	}
}
