package com.miretix.jacarandafm.radioshow;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.radioshow.event.ShowEvent;
import com.miretix.jacarandafm.radioshow.event.ShowEventContainer;
import com.miretix.jacarandafm.radioshow.model.CurrentShowInfo;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.UIUtil;

import java.util.Calendar;

/**
 * Picks whichever of the "now" or "next" show covers the current time of day, stores it as the
 * current show info and broadcasts it to the UI.
 */
public class ShowEventHandler {
    private static final String TAG = "ShowEventHandler";

    public static final String ACTION_UPDATE_SHOW = "com.renravio.stream.ui.ACTION_UPDATE_SHOW";
    public static final String UPDATE_SHOW_INTENT_KEY_SHOW_NAME = "com.renravio.stream.ui.UPDATE_SHOW_INTENT_KEY_SHOW_NAME";
    public static final String UPDATE_SHOW_INTENT_KEY_SHOW_ART_URL = "com.renravio.stream.ui.UPDATE_SHOW_INTENT_KEY_SHOW_ART_URL";
    public static final String UPDATE_SHOW_INTENT_KEY_SHOW_SUMMARY = "com.renravio.stream.ui.UPDATE_SHOW_INTENT_KEY_SHOW_SUMMARY";

    private String screenDensity;

    public ShowEventHandler(){
        // Density is read once per handler, so one art size is used for the handler's lifetime.
        screenDensity = UIUtil.getDensityName(StreamApplication.getApplication());
    }

    /**
     * A null container, any null start or end date, or a time outside both shows leaves the
     * current show info unchanged and sends no broadcast.
     */
    public void process(ShowEventContainer showEventContainer){
        if (showEventContainer == null) {
            LogUtil.w(TAG, "Null ShowEventContainer received. Unable to process.");
            return;
        }

        // Only the dates are checked; a null now, next or images object throws a
        // NullPointerException here or in the art lookup.
        if (showEventContainer.now.start == null || showEventContainer.now.end == null || showEventContainer.next.start == null || showEventContainer.next.end == null) {
            LogUtil.w(TAG, "ShowEventContainer contains null dates. Will not process this event. %s", showEventContainer);
            return;
        }

        // Determine which show needs to be updated "now" or "next"
        final Calendar now = Calendar.getInstance();
        final Calendar currentTime = Calendar.getInstance();
        // Dates are parsed from "HH:mm:ss" and so fall on 1 Jan 1970; the current time is moved to
        // that day so the comparison uses only the time of day. Milliseconds are kept from now, so
        // a show ending exactly at the current second can still count as running.
        currentTime.set(1970, Calendar.JANUARY, 1, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        // The time compared with the end of "now"; it moves a day on with that end when it is
        // earlier in the day than the show's start.
        final Calendar nowShowTime = (Calendar) currentTime.clone();

        // If the end time of the show happens before the start time, then add a day to the end time. The show likely runs over midnight
        if (showEventContainer.now.end.before(showEventContainer.now.start)){
            LogUtil.d(TAG, "ShowEvent end time needs to be adjusted. end time [%s]", showEventContainer.now.end);
            Calendar end = Calendar.getInstance();
            end.setTime(showEventContainer.now.end);
            end.add(Calendar.DAY_OF_MONTH, 1);
            // This mutates the caller's container. Example: now runs 22:00 to 01:00; end becomes
            // 01:00 on 2 Jan, so 23:30 counts as before the end.
            showEventContainer.now.end = end.getTime();
            // Earlier in the day than the start, the current time falls on the end's day: 00:30
            // becomes 00:30 on 2 Jan, before the end, and 04:00 (the show over) is after it.
            if (nowShowTime.getTime().before(showEventContainer.now.start)) {
                nowShowTime.add(Calendar.DAY_OF_MONTH, 1);
            }

            LogUtil.d(TAG,"Adjusted ShowEvent end time [%s]", showEventContainer.now.end);
        }

        LogUtil.d(TAG,"Current time that will be compared to the show time. currentTime=[%s]", currentTime.getTime());

        ShowEvent showEventToUse;
        LogUtil.d(TAG, "Show event times: currentTime=[%s] showStartTime=[%s] showEndTime=[%s]", currentTime.getTime(), showEventContainer.now.start, showEventContainer.now.end);
        LogUtil.d(TAG, "currentTimeMs=[%s] nowStartTimeMs=[%s] nowEndTimeMs=[%s] nextStartTimeMs=[%s] nextEndTimeMs=[%s]",
                currentTime.getTimeInMillis(), showEventContainer.now.start.getTime(), showEventContainer.now.end.getTime(), showEventContainer.next.start.getTime(), showEventContainer.next.end.getTime());

        // Only the end of "now" is checked, so any time earlier in the day than the end also
        // selects "now", unless "now" runs over midnight and has ended. The "next" show's end is
        // never rolled over midnight, so a "next" show crossing midnight never matches.
        if (nowShowTime.getTime().before(showEventContainer.now.end)){
            showEventToUse = showEventContainer.now;
            LogUtil.d(TAG, "Using the 'now' ShowEvent=[%s]", showEventToUse);
        } else if (currentTime.getTime().after(showEventContainer.next.start) && currentTime.getTime().before(showEventContainer.next.end)){
            showEventToUse = showEventContainer.next;
            LogUtil.d(TAG, "Using the 'next' ShowEvent=[%s]", showEventToUse);
        } else {
            LogUtil.w(TAG, "Will not process the ShowEvent. The next and now events don't fall in the right time frame. currentTime=[%s] nowShowEvent=[%s] nextShowEvent=[%s]", currentTime.getTime(), showEventContainer.now, showEventContainer.next);
            return;
        }

        LogUtil.d(TAG, "About to process show event. %s", showEventToUse);
        final String showArtUrl = getShowArtUrlForScreenDensity(showEventToUse);

        LogUtil.d(TAG, "Writing show info to the current show info.");
        CurrentShowInfo currentShowInfo = new CurrentShowInfo(showEventToUse.title, showArtUrl, showEventToUse.getSummary());
        // Stored before broadcasting so a receiver reading the stored show info sees the new show.
        StreamApplication.setCurrentShowInfo(currentShowInfo);

        sendUpdateShowBroadcast(showEventToUse, showArtUrl);
    }

    /**
     * hdpi has no case and falls back to mdpi; xxxhdpi reuses xxhdpi because no larger image
     * exists. Returns null if the chosen size is absent.
     */
    private String getShowArtUrlForScreenDensity(ShowEvent showEvent){
        String url;
        switch (screenDensity){
            case "ldpi":
                url = showEvent.images.android.ldpi;
                break;
            case "mdpi":
                url = showEvent.images.android.mdpi;
                break;
            case "xhdpi":
                url = showEvent.images.android.xhdpi;
                break;
            case "xxhdpi":
            case "xxxhdpi":
                url = showEvent.images.android.xxhdpi;
                break;
            default:
                url = showEvent.images.android.mdpi;
                break;
        }
        return url;
    }

    private void sendUpdateShowBroadcast(ShowEvent showEvent, String showArtUrl){
        LogUtil.d(TAG, "Building intent to update the ui with the show information. action=[%s] showEvent=[%s] showArtUrl=[%s]", ACTION_UPDATE_SHOW, showEvent, showArtUrl);
        // Receivers read the three extras by the key constants above; the art URL and summary may
        // be null.
        Intent intent = new Intent(ACTION_UPDATE_SHOW);
        intent.putExtra(UPDATE_SHOW_INTENT_KEY_SHOW_NAME, showEvent.title);
        intent.putExtra(UPDATE_SHOW_INTENT_KEY_SHOW_ART_URL, showArtUrl);
        intent.putExtra(UPDATE_SHOW_INTENT_KEY_SHOW_SUMMARY, showEvent.getSummary());

        LogUtil.d(TAG, "Sending intent.");
        // Local broadcast, so only receivers inside this app get the update.
        LocalBroadcastManager.getInstance(StreamApplication.getApplication()).sendBroadcast(intent);
    }

}
