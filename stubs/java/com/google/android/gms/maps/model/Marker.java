// Stand-in for the Google Maps Android API v2 (not served by any registry): a marker on the in-memory map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final MarkerOptions options;

	/** Made by GoogleMap.addMarker. */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	/** Opens this marker's info window, built through the map's InfoWindowAdapter. */
	public void showInfoWindow() {
		map.showInfoWindow(this);
	}
}
