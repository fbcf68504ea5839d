// Stand-in for play-services-base's Api: the token that names an API added to a GoogleApiClient stand-in.
package com.google.android.gms.common.api;

public final class Api<O> {
}
