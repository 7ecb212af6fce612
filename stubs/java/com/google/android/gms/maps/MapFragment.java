/* Stand-in for Google Maps' MapFragment: hosts the plain stand-in map view (see GoogleMap). */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Unlike Google Maps, this needs onCreateView first and makes a new map each call.
 */
public class MapFragment extends Fragment {

    private TextView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new TextView(inflater.getContext());
        mapView.setPadding(24, 24, 24, 24);
        return mapView;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(new GoogleMap(mapView));
            }
        });
    }
}
