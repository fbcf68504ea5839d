// Stand-in for Google Maps' UiSettings (see MapView): the stand-in map has no controls of its own, so it only
// keeps the setting.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
