package com.velveria.mydespar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velveria.mydespar.activities.ActivityMain;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the tests share: the backend stand-in, the app's start, and waiting for its tasks. */
public class TestSupport {

	/** Starts ActivityMain as the launcher does, with the backend up, and lets Home settle. */
	public static ActivityMain startMain() {
		backend.Backend.start();
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		settle();
		return activity;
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
