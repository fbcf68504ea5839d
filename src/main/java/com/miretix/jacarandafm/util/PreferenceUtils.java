/*
 * Stores and reads app settings and signed-in user details in the default SharedPreferences, with
 * one key constant per value. Each setter opens an editor, writes one key (three for the last
 * rated song) and saves it; most save with commit, while setAdUrl and clearTalkingPointEvent use
 * apply. Getters fall back to a default when a key is absent: false for flags, LoginType.NONE for
 * the login type, an empty string for the ad URL and null for the other strings. The talking point
 * event is kept as a JSON string that is rebuilt on read, and talkingPointExists builds on
 * getTalkingPointEvent to compare ids. All methods are static and share no state except the
 * preference file.
 */
package com.miretix.jacarandafm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.miretix.jacarandafm.LoginActivity;
import com.miretix.jacarandafm.likedislike.model.LastLikedDislikedSong;
import com.miretix.jacarandafm.record.event.TalkingPointEvent;

public class PreferenceUtils {

    /**
     * Tag passed to LogUtil by the talking point and ad unit methods.
     */
    private static final String TAG = "PreferenceUtils";
    /**
     * Each key string is the name stored in the preference file, so changing a value here leaves
     * anything saved under the old name unread.
     */
    private static final String SHARED_PREFERENCES_LAST_SONG_LIKED_DISLIKED_ARTIST = "SHARED_PREFERENCES_LAST_SONG_LIKED_DISLIKED_ARTIST";
    private static final String SHARED_PREFERENCES_LAST_SONG_LIKED_DISLIKED_SONG = "SHARED_PREFERENCES_LAST_SONG_LIKED_DISLIKED_SONG";
    /**
     * Boolean saved alongside the artist and song keys: true when the song was liked, false when
     * disliked.
     */
    private static final String SHARED_PREFERENCES_LAST_SONG_LIKED_OR_DISLIKED = "SHARED_PREFERENCES_LAST_SONG_LIKED_OR_DISLIKED";
    private static final String SHARED_PREFERENCES_MUTE_NOTIFICATIONS = "SHARED_PREFERENCES_MUTE_NOTIFICATIONS";
    private static final String SHARED_PREFERENCES_PLAY_OVER_WIFI_ONLY = "SHARED_PREFERENCES_PLAY_OVER_WIFI_ONLY";
    private static final String SHARED_PREFERENCES_COMPLETED_WIZARD = "SHARED_PREFERENCES_COMPLETED_WIZARD";
    private static final String SHARED_PREFERENCES_FACEBOOK_EMAIL = "SHARED_PREFERENCES_FACEBOOK_EMAIL";
    private static final String SHARED_PREFERENCES_GOOGLE_EMAIL = "SHARED_PREFERENCES_GOOGLE_EMAIL";
    /**
     * Holds an int LoginActivity.LoginType value; nothing here checks which values are valid.
     */
    private static final String SHARED_PREFERENCES_LOGIN_TYPE = "SHARED_PREFERENCES_LOGIN_TYPE";
    /**
     * Holds the JSON of a single TalkingPointEvent, so each save replaces the one before.
     */
    private static final String SHARED_PREFERENCES_TALKING_POINT = "SHARED_PREFERENCES_TALKING_POINT";
    private static final String SHARED_PREFERENCES_ACCEPTED_TALKING_POINT_T_AND_C = "SHARED_PREFERENCES_ACCEPTED_TALKING_POINT_T_AND_C";
    private static final String SHARED_PREFERENCES_GOOGLE_FIRST_NAME = "SHARED_PREFERENCES_GOOGLE_FIRST_NAME";
    private static final String SHARED_PREFERENCES_GOOGLE_LAST_NAME = "SHARED_PREFERENCES_GOOGLE_LAST_NAME";
    private static final String SHARED_PREFERENCES_GOOGLE_PROFILE_PIC_URL = "SHARED_PREFERENCES_GOOGLE_PROFILE_PIC_URL";
    private static final String SHARED_PREFERENCES_AD = "SHARED_PREFERENCES_AD";
    /**
     * Kept apart from SHARED_PREFERENCES_AD, which stores the ad URL under its own key.
     */
    private static final String SHARED_PREFERENCES_AD_UNIT_ID = "SHARED_PREFERENCES_AD_UNIT_ID";

    /**
     * Reads false until setWizardCompleted has run; no method in this class clears the flag again.
     */
    public static boolean isWizardCompleted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SHARED_PREFERENCES_COMPLETED_WIZARD, false);
    }

    public static void setAdUrl(Context context, String adUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_AD, adUrl);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getAdUrl call straight after already sees the new URL.
        editor.apply();
    }

    public static String getAdUrl(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to an empty string rather than null when no URL has been saved.
        return prefs.getString(SHARED_PREFERENCES_AD, "");
    }

    public static void setWizardCompleted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREFERENCES_COMPLETED_WIZARD, true);
        // commit writes synchronously on the calling thread, and its boolean success result is
        // ignored here.
        editor.commit();
    }

    /**
     * Defaults to false when the user has never set this option.
     */
    public static boolean isOnlyPlayOverWifi(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SHARED_PREFERENCES_PLAY_OVER_WIFI_ONLY, false);
    }

    public static void setOnlyPlayOverWifi(Context context, boolean onlyPlayOverWifi) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREFERENCES_PLAY_OVER_WIFI_ONLY, onlyPlayOverWifi);
        editor.commit();
    }

    /**
     * Defaults to false when the user has never set this option.
     */
    public static boolean isMuteNotifications(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SHARED_PREFERENCES_MUTE_NOTIFICATIONS, false);
    }

    public static void setMuteNotifications(Context context, boolean muteNotifications) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREFERENCES_MUTE_NOTIFICATIONS, muteNotifications);
        editor.commit();
    }

    /**
     * All three values go through one editor and one commit, so they are saved together. Passing
     * null for artist or song removes that key, which makes getLastSongLikedDisliked return null.
     */
    public static void setLastSongLikedDisliked(Context context, String artist, String song, boolean liked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_LAST_SONG_LIKED_DISLIKED_ARTIST, artist);
        editor.putString(SHARED_PREFERENCES_LAST_SONG_LIKED_DISLIKED_SONG, song);
        editor.putBoolean(SHARED_PREFERENCES_LAST_SONG_LIKED_OR_DISLIKED, liked);
        editor.commit();
    }

    /**
     * Returns null for a null context, or when either string is missing or empty, because
     * TextUtils.isEmpty covers both cases. For example, artist "A" with song "" gives null. The
     * liked default of true applies only when both strings exist but the flag key is absent.
     */
    public static LastLikedDislikedSong getLastSongLikedDisliked(Context context) {
        if (context == null) return null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String artist = prefs.getString(SHARED_PREFERENCES_LAST_SONG_LIKED_DISLIKED_ARTIST, null);
        String song = prefs.getString(SHARED_PREFERENCES_LAST_SONG_LIKED_DISLIKED_SONG, null);
        boolean liked = prefs.getBoolean(SHARED_PREFERENCES_LAST_SONG_LIKED_OR_DISLIKED, true);

        if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(song))
            return new LastLikedDislikedSong(artist, song, liked);
        else
            return null;
    }

    /**
     * Returns null for a null context, and also when no address has been saved.
     */
    public static String getFacebookEmailAddress(Context context) {
        if (context == null) return null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) return null;

        return prefs.getString(SHARED_PREFERENCES_FACEBOOK_EMAIL, null);
    }

    public static void setFacebookEmailAddress(Context context, String emailAddress) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_FACEBOOK_EMAIL, emailAddress);
        editor.commit();
    }

    /**
     * Removes the key entirely, so later reads fall back to the null default.
     */
    public static void removeFacebookEmailAddress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PREFERENCES_FACEBOOK_EMAIL);
        editor.commit();
    }

    public static String getGoogleEmailAddress(Context context) {
        if (context == null)
            return null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null)
            return null;

        return prefs.getString(SHARED_PREFERENCES_GOOGLE_EMAIL, null);
    }

    public static void setGoogleEmailAddress(Context context, String emailAddress) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_GOOGLE_EMAIL, emailAddress);
        editor.commit();
    }

    public static void removeGoogleEmailAddress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PREFERENCES_GOOGLE_EMAIL);
        editor.commit();
    }

    /**
     * Yields LoginType.NONE in three cases: a null context, a null preferences object, or no login
     * type saved yet.
     */
    public static int getLoginType(Context context) {
        if (context == null)
            return LoginActivity.LoginType.NONE;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null)
            return LoginActivity.LoginType.NONE;

        return prefs.getInt(SHARED_PREFERENCES_LOGIN_TYPE, LoginActivity.LoginType.NONE);
    }

    /**
     * Stores the int as given, so callers must pass one of the LoginActivity.LoginType values.
     */
    public static void setLoginType(Context context, int loginType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SHARED_PREFERENCES_LOGIN_TYPE, loginType);
        editor.commit();
    }

    /**
     * Returns null for a null context or when no first name has been stored.
     */
    public static String getGoogleFirstName(Context context) {
        if (context == null)
            return null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null)
            return null;

        return prefs.getString(SHARED_PREFERENCES_GOOGLE_FIRST_NAME, null);
    }

    public static void setGoogleFirstName(Context context, String firstName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_GOOGLE_FIRST_NAME, firstName);
        editor.commit();
    }

    public static void removeGoogleFirstName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PREFERENCES_GOOGLE_FIRST_NAME);
        editor.commit();
    }

    /**
     * Returns null for a null context or when no last name has been stored.
     */
    public static String getGoogleLastName(Context context) {
        if (context == null)
            return null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null)
            return null;

        return prefs.getString(SHARED_PREFERENCES_GOOGLE_LAST_NAME, null);
    }

    public static void setGoogleLastName(Context context, String lastName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_GOOGLE_LAST_NAME, lastName);
        editor.commit();
    }

    public static void removeGoogleLastName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PREFERENCES_GOOGLE_LAST_NAME);
        editor.commit();
    }

    /**
     * Returns null for a null context or when no profile picture URL has been stored.
     */
    public static String getGoogleProfilePicUrl(Context context) {
        if (context == null)
            return null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null)
            return null;

        return prefs.getString(SHARED_PREFERENCES_GOOGLE_PROFILE_PIC_URL, null);
    }

    public static void setGoogleProfilePicUrl(Context context, String profilePicUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_GOOGLE_PROFILE_PIC_URL, profilePicUrl);
        editor.commit();
    }

    /**
     * Converts the event to JSON through TalkingPointEvent.serializeToJson and overwrites any
     * event saved before. The event is logged before it is stored.
     */
    public static void setTalkingPointEvent(Context context, TalkingPointEvent talkingPointEvent) {
        LogUtil.d(TAG, "Saving talking point event to shared preferences. %s", talkingPointEvent);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String talkingPointJson = TalkingPointEvent.serializeToJson(talkingPointEvent);
        editor.putString(SHARED_PREFERENCES_TALKING_POINT, talkingPointJson);
        editor.commit();
    }

    /**
     * Uses apply, so the call does not block, yet getTalkingPointEvent in the same process sees
     * the removal immediately.
     */
    public static void clearTalkingPointEvent(Context context) {
        LogUtil.d(TAG, "Clearing talking point event from shared preferences");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PREFERENCES_TALKING_POINT);
        editor.apply();
    }

    /**
     * Returns null when nothing is saved or the stored string is empty; otherwise it returns
     * whatever deserializeFromJson builds. The raw JSON is logged on each read.
     */
    public static TalkingPointEvent getTalkingPointEvent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String talkingPointJson = prefs.getString(SHARED_PREFERENCES_TALKING_POINT, null);
        LogUtil.d(TAG, "Retrieving talking point event from shared preferences. %s", talkingPointJson);
        return !TextUtils.isEmpty(talkingPointJson) ? TalkingPointEvent.deserializeFromJson(talkingPointJson) : null;
    }

    /**
     * Matches on id alone, so an event whose other fields differ still counts as existing. Returns
     * false when nothing is saved; thanks to short-circuit evaluation, the argument's id is read
     * only when a saved event exists.
     */
    public static boolean talkingPointExists(Context context, TalkingPointEvent talkingPointEvent) {
        TalkingPointEvent currentSavedTalkingPoint = getTalkingPointEvent(context);
        return currentSavedTalkingPoint != null && talkingPointEvent.id == currentSavedTalkingPoint.id;
    }

    /**
     * Reads false until setTalkingPointTermsAndConditionsAccepted has run; no method in this class
     * resets it.
     */
    public static boolean isTalkingPointTermsAndConditionsAccepted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SHARED_PREFERENCES_ACCEPTED_TALKING_POINT_T_AND_C, false);
    }

    public static void setTalkingPointTermsAndConditionsAccepted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREFERENCES_ACCEPTED_TALKING_POINT_T_AND_C, true);
        editor.commit();
    }

    /**
     * Unlike the other getters, any exception thrown while reading is logged and turned into a
     * null result instead of propagating.
     */
    public static String getAdUnitId(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREFERENCES_AD_UNIT_ID, null);
        } catch (Exception ex) {
            LogUtil.d(TAG, "Unable to get the ad unit id.");
            return null;
        }
    }

    public static void setAdUnitId(Context context, String adUnitId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_AD_UNIT_ID, adUnitId);
        editor.commit();
    }
}
