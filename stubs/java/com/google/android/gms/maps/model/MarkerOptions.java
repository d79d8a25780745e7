// Stand-in for the Google Maps Android API v2 (not served by any registry): the settings a marker is added with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	// read by the Marker made from these settings
	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** The plain map draws nothing, so anchors are accepted and ignored. */
	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions infoWindowAnchor(float u, float v) {
		return this;
	}
}
