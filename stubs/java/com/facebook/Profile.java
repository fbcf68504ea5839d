// Stand-in for the Facebook SDK's Profile (sign-in stand-in): the profile of the signed-in account; a change
// of the current profile is told to every tracking ProfileTracker.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public final class Profile {

    static final List<ProfileTracker> trackers = new ArrayList<>();
    private static Profile current;

    private final String firstName;
    private final String lastName;

    public Profile(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        if (profile == current) {
            return;
        }
        Profile old = current;
        current = profile;
        for (ProfileTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }
}
