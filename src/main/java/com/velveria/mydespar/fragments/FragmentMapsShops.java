/*
 * Shows the shops held as Pdv records as markers on a Google Map inside an ActionBarSherlock
 * screen, with search and navigation to list and detail screens. onCreateView checks readiness and
 * restores flags, onActivityCreated attaches the map fragment, and onResume starts an async load
 * of Pdv rows from AppDbHelper. fetchedPdvArray seeds the database from bundled JSON when the list
 * is empty, then startLoadMaps draws markers and, when online, FetchPdvTask downloads fresh data
 * that updatePdvToDbAsync stores before the markers are redrawn. The isDestroyed flag stops late
 * async callbacks from touching a destroyed fragment, and the saved Bundle keeps the flags and
 * camera position across recreation.
 */
package com.velveria.mydespar.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velveria.mydespar.MyDesparApplication;
import com.velveria.mydespar.R;
import com.velveria.mydespar.activities.AbstractMapActivity;
import com.velveria.mydespar.activities.ActivityMain;
import com.velveria.mydespar.classes.AppDbHelper;
import com.velveria.mydespar.classes.FetchPdvTask;
import com.velveria.mydespar.classes.PopupAdapter;
import com.velveria.mydespar.entity.Pdv;
import com.velveria.mydespar.utils.Constants;
import com.velveria.utils.Connection;
import com.velveria.utils.FileIO;
import com.velveria.utils.Utils;
import com.velveria.widget.MenuItemSearchAction;
import com.velveria.widget.SearchPerformListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the callback target for the database helper, the download task, file IO, the search
 * widget, map clicks and the Android location service, so each async step calls back into one of
 * the methods below.
 */
public class FragmentMapsShops extends AbstractMapActivity implements ActionBar.OnNavigationListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMyLocationChangeListener, LocationListener,
        FetchPdvTask.OnFetchPdvTaskCompleted, FileIO.OnTaskCompleted, SearchPerformListener,
        AppDbHelper.PdvArrayFetchedListener, AppDbHelper.DbFilledWithBundledPdvListener,
        AppDbHelper.UpdatePdvToDbListener {
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreateView and startLoadMaps.
     */
    private static final String PDV_FETCHED_STATE = "PDV_FETCHED_STATE";
    private static final String MAP_LOADED_STATE = "MAP_LOADED_STATE";
    private static final String MAP_LOCATION = "MAP_LOCATION";
    /**
     * Result of the inherited readyToGo() check; when false, onCreateView skips all setup and
     * startView never starts loading data.
     */
    private boolean readyToGo = false;
    /**
     * Receives geocoding results posted for performSearch and turns them into navigation or an
     * error toast.
     */
    private GeocodingHandler geocodingHandler = new GeocodingHandler(this);
    private SupportMapFragment mapFragment;
    private MenuItemSearchAction menuItemSearchAction;
    /**
     * Kept because startLoadMaps runs later from async callbacks and must still know whether this
     * is a fresh start or a restore, and read the saved camera position.
     */
    private Bundle savedInstanceState;
    DialogInterface.OnClickListener dialogListener;

    private MyDesparApplication application;
    private GoogleMap mMap;
    /**
     * Rebuilt on every marker redraw so that an info window click can find the Pdv behind the
     * clicked Marker.
     */
    private HashMap<Marker, Pdv> pdvMarkerMap;
    private Boolean MapsInitialized = false;
    /**
     * Set true only after a download returns JSON; while false, each completed database load
     * starts another download when online.
     */
    private Boolean PdvFetchedFromInternet = false;
    /**
     * True only on a fresh creation; cleared by startLoadMaps so the location prompt appears at
     * most once per creation.
     */
    private Boolean IsFirstCreation = true;
    private FetchPdvTask loadPdv;
    private Location mLocation;
    /**
     * Set in onDestroy and cleared in onResume; async callbacks check it before touching the
     * activity.
     */
    private boolean isDestroyed = false;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(getClass().getSimpleName(), "onCreateOptionsMenu");
        // The loop runs down to index 1, so the first menu item is never removed here before this
        // screen's items are inflated.
        for (int i = menu.size() - 1; i >= 1; i--) {
            menu.removeItem(menu.getItem(i).getItemId());
        }
        inflater.inflate(R.menu.options_map, menu);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlockActivity().getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.negozi) + "</font>"));
        // The search action calls back into performSearch on this fragment.
        menuItemSearchAction = new MenuItemSearchAction(getSherlockActivity(), menu, this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(getClass().getSimpleName(), "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // The map fragment must exist before onResume asks it for a GoogleMap.
        createMap();
        Log.d(getClass().getSimpleName(), "onActivityCreated END");
    }

    @Override
    public void onResume() {
        Log.d(getClass().getSimpleName(), "onResume");
        isDestroyed = false;
        super.onResume();
        // getMap can return null while the map is not ready; startLoadMaps tries again later.
        if (mMap == null) {
            mMap = mapFragment.getMap();
        }
        startView();
    }

    private void createMap() {
        Log.d(getClass().getSimpleName(), "createMap");
        // The map is a child fragment, so it is looked up in the child manager and reused if it
        // survived recreation.
        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.shops_map);
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.shops_map, mapFragment).commit();
                // commit() is asynchronous; executing pending transactions attaches the map
                // fragment now so the getMap calls that follow can find it.
                fm.executePendingTransactions();
            }
        }
    }

    private void startView() {
        if (readyToGo) {
//          Carica i dati dal database e se è rete disponibile scarica i nuovi dati dalla rete        
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
            // The result arrives in fetchedPdvArray; the spinner shown here is hidden once markers
            // are drawn.
            AppDbHelper.getInstance(getActivity()).fetchPdvArrayAsync(false, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(), "onCreateView");
        View v = inflater.inflate(R.layout.activity_maps_shops, container, false);
        readyToGo = readyToGo();
        if (readyToGo) {
            setHasOptionsMenu(true);
            this.application = (MyDesparApplication) getSherlockActivity().getApplication();
            application.LocationManager = (LocationManager)
                    getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
            this.savedInstanceState = savedInstanceState;
            // A fresh start registers for location updates and warns when offline; a restore keeps
            // the saved flags so a finished download is not repeated.
            if (savedInstanceState == null) {
                getMyDesparApplication().registerForLocation(this);
                if (!Connection.isOnline(getActivity())) {
                    askUserToActivateConnection();
                }
            } else {
                IsFirstCreation = false;
                PdvFetchedFromInternet = savedInstanceState.getBoolean(PDV_FETCHED_STATE);
                MapsInitialized = savedInstanceState.getBoolean(MAP_LOADED_STATE);
            }
        }
        return v;
    }

    private void askUserToActivateConnection() {
        // The dialog only informs; its single button just closes it.
        dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        new AlertDialog.Builder(getActivity()).setPositiveButton("Ok", dialogListener)
                .setMessage("Attivare la connettività internet per ricevere dati aggiornati.")
                .show();
    }

    @Override
    public void fetchedPdvArray() {
        Log.d(getClass().getSimpleName(), "fetchedPdvArray");
        if (isDestroyed)
            return;
//      Se la lista non è vuota mostro all'utente
        if (AppDbHelper.GetPdvList().size() == 0) {
            AppDbHelper.getInstance(getActivity()).fillDbWithBundledPdvJsonAsync(this);
        } else {
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            startLoadMaps();
            // Downloads at most once per fragment life unless refresh is chosen, because the flag
            // is restored from the saved state.
            if (Connection.isOnline(getSherlockActivity()) && !PdvFetchedFromInternet)
                fetchPdvFromInternet();
        }
    }

    /**
     * Same steps as the non-empty branch of fetchedPdvArray, and like it guarded by isDestroyed
     * because seeding runs asynchronously.
     */
    @Override
    public void dbFilledWithBundledPdv() {
        if (!isDestroyed) {
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            startLoadMaps();
            if (Connection.isOnline(getActivity()) && !PdvFetchedFromInternet)
                fetchPdvFromInternet();
        }
    }

    private MyDesparApplication getMyDesparApplication() {
        return (MyDesparApplication) getSherlockActivity().getApplication();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle data;
        Fragment fragment;
        switch (item.getItemId()) {
            // Home is not handled here; returning false leaves the event unconsumed.
            case android.R.id.home:
                return false;
            case R.id.refresh_pdv:
                fetchPdvFromInternet();
                return false;
            case R.id.list_pdv:
                data = new Bundle();
				// The last known location may still be null if no fix has arrived.
				data.putParcelable(FragmentPdvsList.KEY_LOCATION, mLocation);
            	fragment = new FragmentPdvsList();
				fragment.setArguments(data);
                ((ActivityMain) getSherlockActivity()).navigateTo(fragment, "FragmentPdvsList", false);
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void fetchPdvFromInternet() {
        if (Connection.isOnline(getActivity())) {
            // Cleared before starting so a failed download leaves the flag false and the next
            // database load tries again.
            PdvFetchedFromInternet = false;
            loadPdv = new FetchPdvTask(getActivity(), this);
            Utils.executeAsyncTask(loadPdv);
        } else {
            askUserToActivateConnection();
        }
    }

    @Override
    public void onSaveCompleted() {
    }

    @Override
    public void OnFetchPdvTaskCompleted(JSONObject json) {
        // Called when the download ends; null JSON means it failed, and only a non-null result is
        // written to the database, which then calls pdvToDbUpdated.
        Log.d("OnFetchPdvTaskCompleted", "OnFetchPdvTaskCompleted");
        if (!isDestroyed) {
            if (json != null) {
                PdvFetchedFromInternet = true;
                getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
                AppDbHelper.getInstance(getActivity()).updatePdvToDbAsync(this, json);
            } else {
                Log.e(getClass().getSimpleName(), "Errore durante il fetch dei pdv json da internet");
                Toast.makeText(getActivity(), R.string.error_fetch_pdv, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Redraws the map from the updated database; this is the second time startLoadMaps runs after
     * a successful download.
     */
    @Override
    public void pdvToDbUpdated() {
        if (!isDestroyed) {
            Log.d("pdvToDbUpdated", "pdvToDbUpdated");
            startLoadMaps();
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Runs after each data load, so it may run several times; the camera, adapter and markers are
     * set up again each time.
     */
    private void startLoadMaps() {
        Log.d(getClass().getSimpleName(), "startLoadMaps");
        MapsInitialized = true;
        mMap = mapFragment.getMap();
        // createMap only makes sure a map fragment is attached; mMap is not read again here, so
        // when it is null the setup below waits for a later call.
        if (mMap == null) {
            createMap();
        }
        if (mMap != null) {
            // Prompts only on the first load of a fresh creation, and only when the location
            // settings check fails.
            if (IsFirstCreation && !Connection.isLocationAllowed(getActivity())) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining leaves the map at the default place and zoom 7 unless
                                // a location fix arrived in the meantime.
                                if (mLocation == null) {
                                    CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(Constants.DEFAULT_LOCATION_LAT, Constants.DEFAULT_LOCATION_LNG));
                                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(Constants.DEFAULT_LOCATION_ZOOM);
                                    mMap.moveCamera(center);
                                    mMap.animateCamera(zoom);
                                }
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system location settings screen so the user can turn
                                // on a provider.
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                break;
                        }
                        dialog.dismiss();
                    }
                };
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton("Ok", dialogListener)
                        .setMessage("Vuoi abilitare la localizzazione del tuo device mobile tramite gps?")
                        .setNegativeButton("No grazie", dialogListener)
                        .show();
            }
            IsFirstCreation = false;
            //        Imposta visuale iniziale
            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(Constants.DEFAULT_LOCATION_LAT, Constants.DEFAULT_LOCATION_LNG));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(Constants.DEFAULT_LOCATION_ZOOM);
            // Fresh start, or a restore with no camera saved: default place at zoom 7, or the current
            // fix at zoom 11 if one is known; a restore returns the camera to where it was saved.
            if (savedInstanceState == null || !savedInstanceState.containsKey(MAP_LOCATION)) {
                if (mLocation != null) {
                    center = CameraUpdateFactory.newLatLng(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                    zoom = CameraUpdateFactory.zoomTo(11);
                }
                mMap.moveCamera(center);
                mMap.animateCamera(zoom);
            } else {
                CameraPosition camPos = savedInstanceState.getParcelable(MAP_LOCATION);
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
            }

            mMap.setInfoWindowAdapter(new PopupAdapter(getSherlockActivity()
                    .getLayoutInflater()));
            mMap.setOnInfoWindowClickListener(this);
            // Drawn after the info window adapter and click listener are set, so every marker uses
            // them.
            putMarkersOnMap();
            mMap.setMyLocationEnabled(true);
            mMap.setOnMyLocationChangeListener(this);
        }
    }

    private void putMarkersOnMap() {
        // A new map each time, because mMap.clear() below removes the old markers and their Marker
        // keys would never match a click again.
        pdvMarkerMap = new HashMap<Marker, Pdv>();
        if (mMap != null) {
            mMap.clear();
            if (AppDbHelper.GetPdvList() != null)
                for (Pdv pdv : AppDbHelper.GetPdvList()) {
                    Marker marker = addMarker(mMap, pdv.LatLng.Lat, pdv.LatLng.Lng, pdv.Citta, pdv.Indirizzo, R.drawable.pin);
                    pdvMarkerMap.put(marker, pdv);
                }
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The lookup works only for markers from the latest putMarkersOnMap call.
        Pdv pdv = pdvMarkerMap.get(marker);
        Bundle data = new Bundle();
        data.putSerializable(FragmentPdvDetail.PDV_EXTRA, pdv);
        Fragment fragment = new FragmentPdvDetail();
        fragment.setArguments(data);
        ((ActivityMain) getSherlockActivity()).navigateTo(fragment, "PdvDetail", false);
    }

    /**
     * Uses the city as title and the address as snippet; anchor (.25, 1) puts the bottom edge, a
     * quarter of the way across the pin image, on the point, and the info window opens above the
     * top edge at 40% of its width.
     */
    private Marker addMarker(GoogleMap map, double lat, double lon, String title, String snippet, int iconResID) {
        return map.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).title(title)
                .snippet(snippet).infoWindowAnchor(.4f, 0)
                .icon(BitmapDescriptorFactory.fromResource(iconResID)).anchor(.25f, 1));
    }

    
    /**
     * Receives updates from the registration made in onCreateView; every fix is stored for the
     * list screens and recentres the map at zoom 10 once the map exists.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            Log.d("LOCATION_CHANGED", "Location changed: " + latLng.toString());
            mLocation = location;
        /*
         * Latitude: latitude Longitude: longitude Zoom: zoomlevel (google`s maps zoom level)
         */
            if (mMap == null) {
                return;
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 10);
            mMap.animateCamera(cameraUpdate);
        } else {
            Log.e("LOCATION_CHANGED", "No location");
        }
    }

    
    @Override
    public void onMyLocationChange(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    
    @Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return false;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		
	}

	
	@Override
	public void onActionModeFinished(ActionMode mode) {
		
	}

    /**
     * The geocoded place comes from the search field's text, not the query argument; the spinner
     * stays on until GeocodingHandler handles the result.
     */
    @Override
    public void performSearch(final String query) {
        String pdvName = menuItemSearchAction.getText().toString();
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
        if (!Utils.doGeocoding(getActivity(), geocodingHandler, pdvName)) {
            Toast.makeText(getActivity(), "Impossibile effettuare la ricerca in questo momento.", Toast.LENGTH_LONG).show();
        }   

    }

    /**
     * Static nested handler holding a plain reference to the fragment; messages that arrive after
     * the fragment is destroyed are dropped, the others always hide the spinner first.
     */
    private static class GeocodingHandler extends Handler {
        private FragmentMapsShops activityMapsShops;

        public GeocodingHandler(FragmentMapsShops activityMapsShops) {
            this.activityMapsShops = activityMapsShops;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityMapsShops.isDestroyed)
                return;
            activityMapsShops.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

            // what 0 carries a Utils.MvLatLng in obj; what -1 carries an error whose text is
            // shown; any other code only hides the spinner.
            switch (msg.what) {
                case 0:
                    Utils.MvLatLng latLng = (Utils.MvLatLng) msg.obj;
                    activityMapsShops.startActivityPdvsAfterSearch(latLng);
                    break;
                case -1:
                    Toast.makeText(activityMapsShops.getActivity(), "Impossibile effettuare la ricerca in questo momento: " + msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
    
    /**
     * Opens the list screen with both the user's last location and the searched point.
     */
    public void startActivityPdvsAfterSearch(Utils.MvLatLng referenceLatLng) {
        
        Bundle data = new Bundle();
		data.putParcelable(FragmentPdvsList.KEY_LOCATION, mLocation);
        data.putSerializable(FragmentPdvsList.REFERENCE_LATLNG, referenceLatLng);
        Fragment fragment = new FragmentPdvsList();
		fragment.setArguments(data);
		((ActivityMain) getSherlockActivity()).navigateTo(fragment, "FragmentPdvsList", false);
    }

    @Override
    public void onReadCompleted(String fileContent) {
        
    }

    /**
     * The camera position is saved only when a map exists, so a restore without a map has no
     * MAP_LOCATION entry.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(MAP_LOADED_STATE, MapsInitialized);
        savedInstanceState.putBoolean(PDV_FETCHED_STATE, PdvFetchedFromInternet);
        if (mMap != null) {
            CameraPosition camPos = mMap.getCameraPosition();
            savedInstanceState.putParcelable(MAP_LOCATION, camPos);
        }
    }

    @Override
    public void onPause() {
        Log.d("FragmentsMapsShops", "FragmentsMapsShops ONPAUSE");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d("FragmentsMapsShops", "FragmentsMapsShops onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d("FragmentsMapsShops", "FragmentsMapsShops onDestroyView");
        super.onDestroyView();
    }

    /**
     * Flags the fragment before teardown so pending seeding, download and update callbacks return
     * without touching the activity.
     */
    @Override
    public void onDestroy() {
        Log.d("FragmentsMapsShops", "FragmentsMapsShops onDestroy");
        isDestroyed = true;
        super.onDestroy();
    }
}
