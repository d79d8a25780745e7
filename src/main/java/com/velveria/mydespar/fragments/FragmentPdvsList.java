/*
 * Lists stores sorted by distance in a ViewPager with swipey tabs. onActivityCreated picks a
 * reference point from the arguments: a search LatLng, which marks the list as search results, or
 * an existing Location. If neither is present, it registers with the application for a location
 * fix and builds the pager only when onLocationChanged delivers one. Sorting runs on a shallow
 * clone of AppDbHelper's list, so the shared list keeps its order. initActivity needs the view to
 * exist and pdvList to be set, because the pager adapter receives the list.
 */
package com.velveria.mydespar.fragments;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.velveria.mydespar.MyDesparApplication;
import com.velveria.mydespar.R;
import com.velveria.mydespar.adapters.PdvListPagerAdapter;
import com.velveria.mydespar.adapters.PdvListTabsAdapter;
import com.velveria.mydespar.classes.AppDbHelper;
import com.velveria.mydespar.entity.Pdv;
import com.velveria.utils.Utils;

import java.util.ArrayList;

public class FragmentPdvsList extends SherlockFragment implements LocationListener {
	// extras
	public final static String KEY_LOCATION = "KEY_LOCATION";
	public final static String PDVS = "PDVS";
	public final static String REFERENCE_LATLNG = "REFERENCE_LATLNG";

	// vars
	private Location referenceLocation;
	private Utils.MvLatLng referenceLatLng;
	private ArrayList<Pdv> pdvList;
	/**
	 * True only on the REFERENCE_LATLNG path; it is passed to PdvListTabsAdapter.
	 */
	private Boolean isSearchResult = false;

	private FragmentPagerAdapter mPagerAdapter;
	private TabsAdapter mSwipeyTabsAdapter;
	
	private ViewPager mPager;
	private SwipeyTabsView mSwipeyTabs;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.v(getClass().getSimpleName(), "onCreateOptionsMenu");
		menu.removeItem(R.id.refresh_pdv);
		menu.removeItem(R.id.list_pdv);		
		menu.removeItem(R.string.menu_item_search_action_menu_text);		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(getClass().getSimpleName(), "onCreateView");
		View v = inflater.inflate(R.layout.activity_list_pdvs, container, false);
		setHasOptionsMenu(true);
		return v;
	}

	public void onResume() {
		super.onResume();
		// Ensure menu is displayed
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(getClass().getSimpleName(), "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().setTitle(R.string.negozi);
		getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.negozi));

		// The LatLng argument wins over the Location argument when both are present. If neither
		// exists and there is saved state, the pager is built with pdvList still null.
		Bundle b = getArguments();
		// Sort algo using the passed reference location
		referenceLatLng = (Utils.MvLatLng) b.getSerializable(REFERENCE_LATLNG);
		referenceLocation = (Location) b.getParcelable(KEY_LOCATION);

		// Check for referenceLocation
		if (referenceLatLng != null) {
			// data from search result
			isSearchResult = true;
			// defensive copy
			pdvList = (ArrayList<Pdv>) AppDbHelper.GetPdvList().clone();
			Pdv.sortNearby(referenceLatLng, pdvList);
			initActivity();
		} else if (referenceLocation != null) {
			// we have already calculated a location
			sortNearYouPdvList();
			initActivity();			
		} else if (savedInstanceState == null) {
			// register for on location Listener
			((MyDesparApplication) getActivity().getApplication()).registerForLocation(this);
		} else {
			// No reference location available
			initActivity();
		}
	}

	@Override
	public void onDestroy() {
		// a screen left before its first fix stops waiting for it
		((MyDesparApplication) getActivity().getApplication()).unregisterForLocation(this);
		super.onDestroy();
	}

	/**
	 * Null locations are ignored and the fragment keeps waiting. The first real fix unregisters
	 * the listener, so later updates do not rebuild the pager.
	 */
	public void onLocationChanged(Location location) {
		if (location != null) {
			Log.d(getClass().getSimpleName(), "Location changed: " + location.toString());
			((MyDesparApplication) getActivity().getApplication()).unregisterForLocation(this);
			referenceLocation = location;
			// Sort the nearby PDVs into pdvList
			sortNearYouPdvList();
			initActivity();
		}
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
	
	@SuppressWarnings("unchecked")
	private void sortNearYouPdvList() {
		// If the database list is null, pdvList keeps its previous value, which is null on first
		// load, and initActivity still runs.
		if (AppDbHelper.GetPdvList() != null) {
			Utils.MvLatLng latlng = new Utils.MvLatLng(referenceLocation.getLatitude(), referenceLocation.getLongitude());
			// defensive copy
			pdvList = (ArrayList<Pdv>) AppDbHelper.GetPdvList().clone();
			Pdv.sortNearby(latlng, pdvList);
		}
	}

	private void initActivity() {
		// Tab navigation vars
		initViewPager();
		
		mSwipeyTabs = (SwipeyTabsView) this.getView().findViewById(R.id.swipey_tabs);
		mSwipeyTabsAdapter = new PdvListTabsAdapter(this, isSearchResult);
		mSwipeyTabs.setAdapter(mSwipeyTabsAdapter);
		mSwipeyTabs.setViewPager(mPager);		
	}
	
	private void initViewPager() {

		mPager = (ViewPager) this.getView().findViewById(R.id.pager);

		// The pager gets two pages, handled by the child fragment manager because its pages are
		// fragments nested inside this fragment.
		mPagerAdapter = new PdvListPagerAdapter(this.getChildFragmentManager(), this, 2, pdvList);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);
		// Leaves a 20-pixel gap between pages.
		mPager.setPageMargin(20);		
	}

}
