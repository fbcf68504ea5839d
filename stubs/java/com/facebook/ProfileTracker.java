// Stand-in for the Facebook SDK's ProfileTracker (sign-in stand-in): hears changes of the current Profile
// while tracking.
package com.facebook;

/**
 * Not tracking until startTracking; the SDK's constructor starts it.
 */
public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!Profile.trackers.contains(this)) {
            Profile.trackers.add(this);
        }
    }

    public void stopTracking() {
        Profile.trackers.remove(this);
    }
}
