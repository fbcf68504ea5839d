/*
 * Pairs the show on air now with the one that follows and converts the pair to and from JSON. Both
 * directions build Gson with DateTypeAdapter in the show time format, so dates are written and
 * read in one format.
 */
package com.miretix.jacarandafm.radioshow.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.util.LogUtil;

import java.util.Date;

public class ShowEventContainer {
    private static String TAG = "ShowEventContainer";

    /**
     * ShowEventHandler needs start and end on both entries and drops the whole container if any of
     * the four is null.
     */
    @SerializedName("now")
    public ShowEvent now;

    @SerializedName("next")
    public ShowEvent next;

    /**
     * Returns null instead of throwing when parsing fails; the error and the input are logged.
     */
    public static ShowEventContainer deserializeFromJson(String showEventContainerJson){
        try{
            final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.SHOW_TIME_FORMAT)).create();
            return gson.fromJson(showEventContainerJson, ShowEventContainer.class);
        } catch (Exception e) {
            LogUtil.e(TAG,"Error when trying to parse the json. json=[%s]",e, showEventContainerJson);
            return null;
        }
    }

    /**
     * Returns null on failure after logging the object, so callers must check before storing the
     * string.
     */
    public static String serializeToJson(ShowEventContainer showEventContainer){
        try{
            final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.SHOW_TIME_FORMAT)).create();
            return gson.toJson(showEventContainer);
        } catch (Exception e) {
            LogUtil.e(TAG,"Error when trying to serialize the object. showEventContainer=[%s]",e, showEventContainer);
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format("ShowEventContainer { now=[%s] next=[%s] }", now, next);
    }
}
