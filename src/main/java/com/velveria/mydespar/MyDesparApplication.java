/*
 * Keeps app-wide state for one process. onCreate picks and creates the cache directory, records
 * the screen density, and starts copying the PDV data file from assets if it is not already
 * stored. It also creates a LocationFinder that reports back to this object. Location callbacks
 * are cached here and forwarded to a single weakly held listener that screens swap with
 * registerForLocation and unregisterForLocation. The static JSON helper checks the server's Error
 * flag and records the server's TS timestamp.
 */
package com.velveria.mydespar;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.model.LatLng;
import com.velveria.mydespar.utils.Constants;
import com.velveria.utils.CopyAssetToFile;
import com.velveria.utils.LocationFinder;
import com.velveria.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDesparApplication extends Application
                implements android.location.LocationListener,
                CopyAssetToFile.OnCopyAssetToFileCompleted {
	
	/**
	 * Static, so every caller in the process shares this one client.
	 */
	public static HttpClient HttpClient = new DefaultHttpClient();
	
	/**
	 * Holds densityDpi; stays 0 until onCreate has run.
	 */
	private static int screenDensity;
	
	/**
	 * Stays null until a response with a non-empty TS field is parsed.
	 */
	private static Date serverTimeStamp;
	
	// menu sections and their entries, in display order
	public static final Map<String,MenuEntry[]> MenuEntries;
	
	/**
	 * Stays false while the asset copy runs; set true once the file exists or the copy reports
	 * completion.
	 */
	private Boolean isPdvDataCopyReady = false;
	
	// An Object to hold elements of the spinner menu
	public static class MenuEntry {
		
		public MenuEntry(String id, String text, String iconName) {
			Id = id;
			Text = text;
			IconName = iconName;
		}
		
		public String Id;
		public String Text;
		public String IconName;
		
		@Override
		public String toString() {
			// List adapters display the entry's label because toString returns it.
			return Text;
		}
	}
	
	static {
		// LinkedHashMap keeps the sections in insertion order.
		Map<String, MenuEntry[]> aMap = new LinkedHashMap<String, MenuEntry[]>();
		aMap.put("My Despar", new MenuEntry[] {
							new MenuEntry("home", "Home", "ico_menu_home"),
							new MenuEntry("negozi", "Negozi e Volantini", "ico_menu_negozi")
						});
		aMap.put("Carte Fedelt\u00e0", new MenuEntry[] {
				new MenuEntry("saldo", "Il tuo saldo punti", "ico_menu_fidelity"),
				new MenuEntry("catalogo", "Catalogo Regali", "ico_menu_catalogo")
			});
		aMap.put("Contatti", new MenuEntry[] {
				new MenuEntry("sito", "Sito web", "ico_menu_web"),
				new MenuEntry("contattaci", "Contattaci", "ico_menu_contatti"),
				new MenuEntry("facebook", "Facebook", "ico_menu_fb")
			});
		// Wrapping the map stops callers from adding or removing sections through MenuEntries.
		MenuEntries = Collections.unmodifiableMap(aMap);
	}

	public static int GetScreenDensity() {

		//Get screen density
		return screenDensity;
	}

	public String myRegId;

	private CopyAssetToFile copyAssetToFile;

	public Boolean IsPdvDataCopyReady() {
		
		return isPdvDataCopyReady;
	}
	
	public boolean isLargeScreen() {
		return getResources().getBoolean(R.bool.isTablet);
	}
	public boolean isXLargeScreen() {
		return isLargeScreen();
	}

	@Override
	public void onCreate() {
		try {
			// Loads the AsyncTask class on the thread running onCreate, before any task is
			// started. If it throws, everything after it, including super.onCreate, is skipped.
			Class.forName("android.os.AsyncTask");
			super.onCreate();
			
			// prefer the external cache dir, fall back to the internal one
			if (getExternalCacheDir()!=null)
				Constants.SDCARD_PATH=getExternalCacheDir().getPath()+"/mydespar/";
			else
				Constants.SDCARD_PATH=getCacheDir().getPath()+"/mydespar/";
	
			File sdCardCachePath=new File(Constants.SDCARD_PATH);
			// The directory must exist before anything writes under SDCARD_PATH; mkdirs also
			// creates missing parents.
			sdCardCachePath.mkdirs();
	
			BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
			
			Log.d("MyDespar App", "Application OnCreate");
			
			screenDensity=getResources().getDisplayMetrics().densityDpi;
	
			// Must run after super.onCreate, because it reads getFilesDir and may start an async
			// copy.
			checkPdvDataCopyExists();
	
			// initializing the location finder etc.
			mLocationFinder = new LocationFinder (this);
			
			// The finder reports to this object, so its results reach the registered screen only
			// through the forwarding callbacks below.
			mLocationFinder.setLocationListener(this);
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void checkPdvDataCopyExists() {
		File localFile = new File(getFilesDir(),Constants.PDV_DATA_FILE);
		// On first run the file is missing, so the copy runs and the ready flag waits for
		// onCopyAssetToFileCompleted. On later runs the file is found and the flag is set at once.
		boolean exists = localFile.isFile();
		if (!exists) {
			copyAssetToFile = new CopyAssetToFile (this, Constants.PDV_DATA_FILE, "", this);
			Utils.executeAsyncTask(copyAssetToFile);
		}
			    else
				isPdvDataCopyReady=true;
	}
	
	public CopyAssetToFile.OnCopyAssetToFileCompleted OnCopyAssetToFileCompletedListener;
	@Override
	public void onCopyAssetToFileCompleted() {
		// The flag is set before the optional listener is told, so a listener that queries
		// IsPdvDataCopyReady sees true.
		isPdvDataCopyReady=true;
		
		// PDV data ready
		if (OnCopyAssetToFileCompletedListener!=null) {
			OnCopyAssetToFileCompletedListener.onCopyAssetToFileCompleted();
		}
	}
	
	// Location services ////////////////////////////////////////////////////
	
	public LocationManager LocationManager;
	
	public LocationFinder mLocationFinder;
	
	private final AtomicReference<WeakReference<LocationListener>> mCurrentListenerReference = new AtomicReference<WeakReference<LocationListener>>(null);
	
	public Location mCurrentFoundLocation;
	
	public LatLng CurrentLocation;
	
	@Override
	public void onLocationChanged(Location location) {
		LocationListener listener = mCurrentListenerReference.get().get();
		
		// Caches the fix so a screen that registers later gets it at once from
		// registerForLocation.
		mCurrentFoundLocation = location;
		
		// A weak reference lets a listener be garbage-collected without unregistering; after that,
		// get returns null and the update is only cached.
		if (listener != null) {
			
			listener.onLocationChanged(location);
		}
			
	}

	@Override
	public void onProviderDisabled(String provider) {
		LocationListener listener = mCurrentListenerReference.get().get();
		
		if (listener != null) {
			
			listener.onProviderDisabled(provider);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		LocationListener listener = mCurrentListenerReference.get().get();
		
		if (listener != null) {
			
			listener.onProviderEnabled(provider);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		LocationListener listener = mCurrentListenerReference.get().get();
		
		if (listener != null) {
			
			listener.onStatusChanged(provider, status, extras);
		}
	}
	
	public AppOnLocationChangedListener AppLocationChangedListener;
	
	public interface AppOnLocationChangedListener
	{
		public void OnLocationChanged(Location location);
	}
	
	/**
	 * Registers the listener for location updates; it gets the current location at once if known
	 * @param listener
	 */
	public void registerForLocation(LocationListener listener) {

		// Only one listener is held at a time; registering replaces the previous one.
		mCurrentListenerReference.set(new WeakReference<LocationListener>(listener));
		// With nothing cached, it asks the finder for a last known fix within
		// LOCATION_MAX_DISTANCE and LOCATION_MAX_AGE. Otherwise the cached fix is delivered to the
		// listener synchronously.
		if (mCurrentFoundLocation==null) {
		// look up the last best known location
		mLocationFinder.getLastBestKnownLocation(Constants.LOCATION_MAX_DISTANCE, Constants.LOCATION_MAX_AGE);
		}
		else {
			listener.onLocationChanged(mCurrentFoundLocation);
		}
	}
	
	public void requestActiveLocationUpdates() {
		mLocationFinder.requestActiveUpdates(Constants.LOCATION_TIME_UPDATES, Constants.LOCATION_DISTANCE, Constants.LOCATION_PROVIDER_CRITERIA);
	}

	public void requestPassiveLocationUpdates() {
		mLocationFinder.requestPassiveUpdates();
	}
	
	public void requestSingleLocationUpdate() {
		mLocationFinder.requestSingleUpdate(Constants.LOCATION_PROVIDER_CRITERIA);
	}
	
	/**
	 * Interrupt the location finding process and allow the gc to kick in
	 * @param listener
	 */
	public void unregisterForLocation(LocationListener listener) 
	{
		WeakReference<LocationListener> listenerRef = mCurrentListenerReference.get();
		// Acts only if the caller is the current listener. compareAndSet fails if another register
		// swapped the reference in between, so a newer listener's search is not cancelled.
		if ((listener != null && listenerRef != null && listenerRef.get() == listener) && 
				mCurrentListenerReference.compareAndSet(listenerRef, new WeakReference<LocationListener>(null))) {
			mLocationFinder.cancel();
		}
	}
	
	// Data handling Utils /////////////////////////////////////////////////

	public static JSONObject parseNSDataAsJson(final Context ctxt, String NS_json, Exception e) throws JSONException {
	    JSONObject jObj = null;
	    try {
			jObj = new JSONObject(NS_json);
		} catch (JSONException e1) {
			Log.e("JSON Parser", "Error parsing data " + e1.toString());
			// Reassigns only the local parameter; it tells the check below that parsing failed. A
			// non-null e passed in by the caller also counts as a failure.
			e = e1;
		}

	    if (jObj!=null && e==null) {
    		// An absent Error field defaults to "0", which counts as success.
    		String isError=jObj.optString("Error", "0");
    		if (isError.equals("1")) {
    			// the server reported an error
    			
    	        Handler handler1 = new Handler(ctxt.getMainLooper());
    	        // getString throws JSONException if Message is absent, and that exception reaches
    	        // the caller.
    	        jObj.getString("Message");
    	        // Posting through a main-looper Handler runs the Runnable on the UI thread
    	        // whatever thread parsed the response.
    	        handler1.post(new Runnable() {
    	            public void run() { 
    	            }
    	        });
    	        
    	        return null;
    		}
    		
    		else {
    			// everything okay, update the server timestamp if present
    			String ts_string=jObj.optString("TS");
    			// optString returns an empty string when TS is absent, so the timestamp is only
    			// replaced when the server sends one.
    			if (!ts_string.isEmpty()) {
    				updateServerTimeStampWithString(jObj.getString("TS"));
    			}
    			
    		}
	    }
	    else {
	    	// JSONException occurred, or some other error, show a 
	    	// generic alert to the user
	        Handler handler1 = new Handler(ctxt.getMainLooper());
	        handler1.post(new Runnable() {
	            public void run() { 
	            	// The alert is shown on the UI thread; the caller gets null straight away,
	            	// before the alert appears.
	            	Utils.alertGenericError(ctxt);
	            }
	        });
	        
	        return null;
	    }
		return jObj;
	}
	
	public static Date getLatestServerTimeStamp() {
		return serverTimeStamp;
	}
	
	public static void updateServerTimeStampWithString(String ddMMyyyyHHmmssString) {
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.ITALY);
		try {
			// The expected string is fourteen digits: two for day, two for month, four for year,
			// then two each for hour, minute and second. On ParseException the previous timestamp
			// is kept.
			serverTimeStamp=formatter.parse(ddMMyyyyHHmmssString);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
	}

	
}
