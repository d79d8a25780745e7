package com.velveria.mydespar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location the screens register for, as the application finds it and hands it on. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	private final MyDesparApplication app = (MyDesparApplication) RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	private void lastKnown(String provider, long minutesAgo, float accuracy) {
		Location fix = new Location(provider);
		fix.setTime(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutesAgo));
		fix.setAccuracy(accuracy);
		shadowOf(locations).setProviderEnabled(provider, true);
		shadowOf(locations).setLastKnownLocation(provider, fix);
	}

	/** The provider of the fix that a screen registering now is handed. */
	private String registeredFix() {
		List<Location> got = new ArrayList<Location>();
		app.mCurrentFoundLocation = null;
		app.registerForLocation((LocationListener) got::add);
		return got.get(0).getProvider();
	}

	/** A recent fix beats an older, more accurate one; when all are old, the newest is taken. */
	@Test
	public void registeringHandsOnTheBestRecentFixElseTheNewest() {
		lastKnown(LocationManager.GPS_PROVIDER, 1, 30);
		lastKnown(LocationManager.NETWORK_PROVIDER, 120, 5);
		assertEquals(LocationManager.GPS_PROVIDER, registeredFix());

		lastKnown(LocationManager.GPS_PROVIDER, 180, 5);
		lastKnown(LocationManager.NETWORK_PROVIDER, 120, 30);
		assertEquals(LocationManager.NETWORK_PROVIDER, registeredFix());
	}

	/** A screen leaving after another has registered does not take the fixes away from that one. */
	@Test
	public void onlyTheRegisteredScreenStopsTheFixes() {
		List<Location> first = new ArrayList<Location>();
		List<Location> second = new ArrayList<Location>();
		LocationListener a = first::add;
		LocationListener b = second::add;
		app.unregisterForLocation(a);
		app.registerForLocation(a);
		app.registerForLocation(b);
		app.unregisterForLocation(a);
		app.onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
		assertEquals(0, first.size());
		assertEquals(1, second.size());
	}
}
