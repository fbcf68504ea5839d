// Stand-in for play-services-cast-framework's SessionProvider: the app only names the type (it adds no providers).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
