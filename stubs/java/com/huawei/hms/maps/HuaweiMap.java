// Stand-in for HMS Map Kit's map (not served). A map renderer is not rebuilt here: the stand-in keeps what
// the app sets (camera, circles, layers) and has its MapView redraw when that changes.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.CircleOptions;

import java.util.ArrayList;
import java.util.List;

public class HuaweiMap {

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<CircleOptions> circles = new ArrayList<>();
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;

    HuaweiMap(MapView view) {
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
        // Sets the camera at once, unlike HMS, which animates the move.
        cameraPosition = update.position;
        view.invalidate();
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
        view.invalidate();
    }
}
