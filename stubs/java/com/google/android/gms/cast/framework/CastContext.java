// Stand-in for play-services-cast-framework's CastContext: the app only declares a field of this type.
package com.google.android.gms.cast.framework;

public class CastContext {
}
