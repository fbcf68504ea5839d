// Stand-in for play-services-cast-framework's CastContext: created once from the options provider that the app's
// manifest names (as the framework does), it holds the session manager.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

public class CastContext {

    private static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();

    public static CastContext getSharedInstance(Context context) {
        if (instance == null) {
            try {
                String provider = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                ((OptionsProvider) Class.forName(provider).newInstance()).getCastOptions(context.getApplicationContext());
                // The options the provider returns are dropped in this stub, while the real
                // CastContext applies them.
                instance = new CastContext();
            } catch (Exception e) {
                throw new IllegalStateException("The manifest names no OptionsProvider that can be created", e);
            }
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
