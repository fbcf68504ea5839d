// Stand-in for the Google Analytics Tracker type (play-services-analytics-impl is not served); the app only
// declares a field of this type, and records screens through the FirebaseAnalytics stand-in.
package com.google.android.gms.analytics;

public class Tracker {
}
