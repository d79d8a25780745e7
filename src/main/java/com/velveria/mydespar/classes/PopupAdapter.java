/*
 * Gives Google Maps a custom info window for each marker, built from the popup_maps_view layout
 * and filled with the marker's title and snippet.
 */
package com.velveria.mydespar.classes;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.velveria.mydespar.R;

public class PopupAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater=null;
 
    public PopupAdapter(LayoutInflater inflater) {
        this.inflater=inflater;
    }
 
    @Override
    public View getInfoWindow(Marker marker) {
        // A new view is inflated for every marker, with no parent, so the root layout params in
        // the layout file are not applied.
        View popup=inflater.inflate(R.layout.popup_maps_view, null);
        TextView tv=(TextView)popup.findViewById(R.id.maps_balloon_title);
        tv.setText(marker.getTitle());
        tv=(TextView)popup.findViewById(R.id.maps_balloon_snippet);
        tv.setText(marker.getSnippet());
        return(popup);
    }
 
    @Override
    public View getInfoContents(Marker marker) {
        // Because getInfoWindow always returns a complete view, Maps uses it as the whole window,
        // and this method's null result is never needed.
        return(null);
    }
}
