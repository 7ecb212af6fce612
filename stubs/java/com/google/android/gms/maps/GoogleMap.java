/*
 * Stand-in for Google Maps' GoogleMap: a map renderer needs the Play services app, so this map is a
 * plain text view that shows the camera's position and its markers' positions.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    private final TextView view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera = new CameraUpdate(new LatLng(0, 0), 2);

    GoogleMap(TextView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getPosition());
        markers.add(marker);
        refresh();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        refresh();
    }

    /** Redraws the text of the map; markers call it when they move. */
    public void refresh() {
        StringBuilder text = new StringBuilder(String.format(Locale.US, "Map at %.6f, %.6f (zoom %.0f)",
                camera.target.latitude, camera.target.longitude, camera.zoom));
        for (Marker marker : markers) {
            text.append(String.format(Locale.US, "\nMarker: %.6f, %.6f",
                    marker.getPosition().latitude, marker.getPosition().longitude));
        }
        view.setText(text);
    }
}
