// Stand-in for HMS Map Kit's CameraUpdate (not served): a move of the stand-in map's camera.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

public class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
