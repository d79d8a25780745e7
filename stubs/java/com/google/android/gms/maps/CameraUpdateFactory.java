// Stand-in for the Google Maps Android API v2 (not served by any registry): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng target) {
		return new CameraUpdate(target, null);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom);
	}

	/** A null position (nothing was saved) leaves the camera where it is. */
	public static CameraUpdate newCameraPosition(CameraPosition position) {
		if (position == null)
			return new CameraUpdate(null, null);
		return new CameraUpdate(position.target, position.zoom);
	}
}
