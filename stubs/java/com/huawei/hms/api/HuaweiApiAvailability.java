// Stand-in for Huawei Mobile Services' availability check (HMS is not served): the system property stub.hms
// says whether the device has HMS ("true": it has; absent: it has not).
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {

    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return Boolean.parseBoolean(System.getProperty("stub.hms", "false")) ? SUCCESS : SERVICE_MISSING;
    }
}
