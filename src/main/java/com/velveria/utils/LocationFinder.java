/*
 * Wraps LocationManager to deliver positions to one caller-supplied LocationListener.
 * getLastBestKnownLocation first reports the best cached fix across all providers. If that fix is
 * too old or too coarse, it requests live updates through an internal one-shot listener, which
 * forwards the first non-null fix and then unregisters itself. setLocationListener must be called
 * before the request methods, because they register or forward to that listener. cancel removes
 * both listeners.
 */
package com.velveria.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class LocationFinder {
	private Criteria mCriteria;
	private LocationListener mListener;
	private LocationManager mLocationManager;
	private Context mContext;

	private final LocationListener firstUpdate = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (mListener != null && location != null) {
				mListener.onLocationChanged(location);
				mLocationManager.removeUpdates(firstUpdate);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};

	public LocationFinder(final Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCriteria = new Criteria();
		mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		mContext = context;
	}

	public static Location geoPointToLocation(LatLng position) {
		Location location = new Location("DUMMY");
		location.setLatitude(position.latitude);
		location.setLongitude(position.longitude);
		return location;
	}

	public static LatLng locationToGeoPoint(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	public void cancel() {
		mLocationManager.removeUpdates(firstUpdate);
		mLocationManager.removeUpdates(mListener);
	}

	public void cancelFirstUpdate() {
		mLocationManager.removeUpdates(firstUpdate);
	}

	public Location getLastBestKnownLocation(int minAccuracy, long maxAge) {
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestAge = Long.MAX_VALUE;

		List<String> matchingProviders = mLocationManager.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = mLocationManager.getLastKnownLocation(provider);

			if (location != null) {
				float accuracy = location.getAccuracy();
				long age = System.currentTimeMillis() - location.getTime();

				// A fix younger than maxAge wins if it is more accurate. A stale fix is taken only
				// while no fresh one has been found, and among those the newest wins. E.g. with
				// maxAge 600000, a fix of age 60000 and accuracy 50 is picked, then a fix of age
				// 30000 and accuracy 20 replaces it.
				if ((age < maxAge) && (accuracy < bestAccuracy)) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestAge = age;
				} else if ((age > maxAge) && (bestAccuracy == Float.MAX_VALUE)
						&& (age < bestAge)) {
					bestResult = location;
					bestAge = age;
				}
			}
		}

		if (mListener != null && bestResult != null) {
			// a location may carry no extras bundle yet
			Bundle extras = bestResult.getExtras();
			if (extras == null) {
				extras = new Bundle();
				// NO_REQUEST marks a cached fix so the listener can tell it apart from a freshly
				// requested one.
				extras.putBoolean("NO_REQUEST", true);
				bestResult.setExtras(extras);
			} else {
				extras.putBoolean("NO_REQUEST", true);
			}
			mListener.onLocationChanged(bestResult);
		}

		// bestAge stays Long.MAX_VALUE when no cached fix exists, and bestAccuracy stays
		// Float.MAX_VALUE after a stale pick, so both cases trigger a live request; a fresh fix
		// with accuracy 50 and minAccuracy 100 does not.
		if (mListener != null && (bestAge > maxAge || bestAccuracy > minAccuracy)) {
			String provider = mLocationManager.getBestProvider(mCriteria, true);
			if (provider != null)
				mLocationManager.requestLocationUpdates(provider, 0, 0, firstUpdate,
														mContext.getMainLooper());
		}

		return bestResult;
	}

	public void requestActiveUpdates(long minTime, long minDistance, Criteria criteria) {
		String provider = mLocationManager.getBestProvider(criteria, true);
		if (provider != null)
			mLocationManager.requestLocationUpdates(provider, minTime, minDistance, mListener,
													mContext.getMainLooper());
	}

	public void requestPassiveUpdates() {
		// Passive updates receive fixes that other requests produce, spaced at least 200 ms and
		// 200 m apart.
		mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 200, 200,
												mListener, mContext.getMainLooper());
	}

	public void requestSingleUpdate(Criteria criteria) {
		String provider = mLocationManager.getBestProvider(criteria, true);
		// Without a Looper argument, callbacks go to the calling thread's Looper, so this must be
		// called from a thread that has one.
		if (provider != null)
			mLocationManager.requestLocationUpdates(provider, 0, 0, firstUpdate);
	}

	public void setLocationListener(LocationListener listener) {
		mListener = listener;
	}
}
