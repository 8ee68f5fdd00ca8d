package com.gallevo.TtCloud;

import com.gallevo.TtCloud.device.DeviceStandIn;

import java.io.File;

/** Test support: the drive's stand-in on the address App reads, and a phone storage folder. */
public final class Drive {

	private Drive() {
	}

	/** The stand-in's folder: a copy of stubs/device/sample made when it starts. */
	public static File folder() {
		return new File(System.getProperty("ttcloud.device.folder"));
	}

	/** Starts the stand-in once for the whole test JVM. */
	public static void start() {
		DeviceStandIn.start(App.deviceHost, folder());
	}

	/** Points the app's phone storage at a new empty folder, as App.set_local_device_path would. */
	public static File phoneStorage(String name) {
		File root = new File(System.getProperty("java.io.tmpdir"), "ttcloud-phone-" + name + "-" + System.nanoTime());
		root.mkdirs();
		App.deviceRootPath = root.getPath() + "/";
		App.devicePath = App.deviceRootPath;
		return root;
	}
}
