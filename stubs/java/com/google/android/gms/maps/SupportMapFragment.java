// Stand-in for the Google Maps Android API v2 (not served by any registry): a fragment whose view is a plain FrameLayout holding an in-memory GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		map.setContainer(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		map.setContainer(null);
		super.onDestroyView();
	}

	/** The map once the fragment's view exists, null before. */
	public GoogleMap getMap() {
		return getView() != null ? map : null;
	}
}
