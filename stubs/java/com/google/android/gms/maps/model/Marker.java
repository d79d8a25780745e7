// Stand-in for the Google Maps Android API v2 (not served by any registry): a marker on the in-memory map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	/** Made by GoogleMap.addMarker. */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	/** Opens this marker's info window, built through the map's InfoWindowAdapter. */
	public void showInfoWindow() {
		map.showInfoWindow(this);
	}
}
