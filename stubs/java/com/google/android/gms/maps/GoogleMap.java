// Stand-in for Google Maps' GoogleMap (its renderer is in the Play services app, which the host does not have):
// it keeps what the app sets (camera, circles, layers) and has its MapView redraw when that changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<CircleOptions> circles = new ArrayList<>();
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once with no animation, and MapView draws nothing from it.
        cameraPosition = update.position;
        view.invalidate();
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
        view.invalidate();
    }
}
