/*
 * Helpers for Robolectric tests: start() serves the folder named by the ttcloud.device.folder
 * property at App.deviceHost, phoneStorage() redirects the app's local storage to a fresh
 * temporary folder, and waitUntil() polls while draining the main looper so posted callbacks run.
 */
package com.gallevo.TtCloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallevo.TtCloud.device.DeviceStandIn;

import java.io.File;
import java.util.function.BooleanSupplier;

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
		// System.nanoTime in the name keeps folders from earlier calls apart, so each one starts
		// empty.
		File root = new File(System.getProperty("java.io.tmpdir"), "ttcloud-phone-" + name + "-" + System.nanoTime());
		root.mkdirs();
		App.deviceRootPath = root.getPath() + "/";
		App.devicePath = App.deviceRootPath;
		return root;
	}

	/** Idles the main looper until done holds, for up to 10 s, and asserts it then. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms make the 10 s limit; idling after each sleep delivers what
		// background threads posted.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
