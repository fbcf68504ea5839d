// Stand-in for HMS Map Kit's UiSettings (not served): the stand-in map has no controls of its own, so it only
// keeps the setting.
package com.huawei.hms.maps;

public class UiSettings {

    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
