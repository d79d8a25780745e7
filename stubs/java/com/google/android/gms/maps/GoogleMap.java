// Stand-in for the Google Maps Android API v2 (not served by any registry): a plain in-memory map that keeps its markers, camera, listeners and info-window adapter.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private boolean myLocationEnabled;
	/** The map fragment's view, where an open info window is shown. */
	private ViewGroup container;
	private Marker infoWindowMarker;
	private View infoWindowView;

	GoogleMap() {
	}

	void setContainer(ViewGroup container) {
		this.container = container;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/** Removes all markers (and closes the info window). */
	public void clear() {
		hideInfoWindow();
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
	}

	/** No animation: the camera is moved at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The markers currently on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/**
	 * Opens the info window of a marker: the view comes from the adapter (getInfoWindow, else
	 * getInfoContents, else a plain title/snippet text), is shown over the map's view, and a
	 * click on it calls the OnInfoWindowClickListener. Returns the view.
	 */
	public View showInfoWindow(Marker marker) {
		hideInfoWindow();
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null)
				view = infoWindowAdapter.getInfoContents(marker);
		}
		if (view == null && container != null) {
			TextView text = new TextView(container.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			view = text;
		}
		infoWindowMarker = marker;
		infoWindowView = view;
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickInfoWindow();
				}
			});
			if (container != null)
				container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		return view;
	}

	/** Clicks the open info window; false when none is open. */
	public boolean clickInfoWindow() {
		if (infoWindowMarker == null)
			return false;
		if (onInfoWindowClickListener != null)
			onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
		return true;
	}

	private void hideInfoWindow() {
		if (infoWindowView != null && infoWindowView.getParent() instanceof ViewGroup)
			((ViewGroup) infoWindowView.getParent()).removeView(infoWindowView);
		infoWindowMarker = null;
		infoWindowView = null;
	}
}
