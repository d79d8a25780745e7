package com.velveria.mydespar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.velveria.mydespar.activities.ActivityMain;
import com.velveria.mydespar.classes.AppDbHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the backend stand-in, the app's start, and waiting for its tasks. */
public class TestSupport {

	/**
	 * Starts ActivityMain as the launcher does, in a new process, with the backend up, and lets
	 * Home settle. Robolectric keeps one class loader across tests, so the statics that a new
	 * process starts without are cleared here.
	 */
	public static ActivityMain startMain() {
		return launch().get();
	}

	/** The same, giving the controller that recreates the activity. */
	public static ActivityController<ActivityMain> launch() {
		backend.Backend.start();
		ReflectionHelpers.setStaticField(AppDbHelper.class, "singleton", null);
		ReflectionHelpers.setStaticField(AppDbHelper.class, "pdvList", null);
		ReflectionHelpers.setStaticField(AppDbHelper.class, "provinceCount", 0);
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		settle();
		return controller;
	}

	/** Google Play services and Maps installed on the device, as the shops map needs. */
	public static void installMaps() {
		for (String name : new String[] { "com.google.android.gms", "com.google.android.apps.maps" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	public static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Runs what the main thread has due, including the app's delayed fragment commits. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Lets background tasks and the main thread run until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting");
	}
}
