/*
 * Deserializes Date fields for Gson, choosing between two lazily built static formats by whether
 * the text contains a "T". Text with a "T" is read as a millisecond timestamp at GMT+2 once its
 * fraction is trimmed to three digits. Any other text is read as "yyyy-MM-dd HH:mm:ss" in UTC.
 */
package com.miretix.jacarandafm.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MetaDataDateTypeAdapter implements JsonDeserializer<Date> {
    private static final String CREATED_AT_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String START_STOP_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static DateFormat createdAtDateTimeFormat;
    private static DateFormat startStopDateTimeFormat;

    /**
     * Builds the format on the first call and returns that same instance on every later call.
     */
    public static DateFormat getCreatedAtDateTimeFormat() {
        if (createdAtDateTimeFormat == null) {
            createdAtDateTimeFormat = new SimpleDateFormat(CREATED_AT_DATE_TIME_FORMAT, Locale.US);
            createdAtDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+2"));
        }

        return createdAtDateTimeFormat;
    }

    /**
     * Same lazy pattern as above, but this format reads its text as UTC.
     */
    public static DateFormat getStartStopDateTimeFormat(){
        if(startStopDateTimeFormat == null){
            startStopDateTimeFormat = new SimpleDateFormat(START_STOP_DATE_TIME_FORMAT, Locale.US);
            startStopDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return startStopDateTimeFormat;
    }

    @Override
    public synchronized Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            String jsonElementAsString = json.getAsString();

            // e.g. "2021-05-04T13:00:00.123456" takes this branch, while "2021-05-04 13:00:00"
            // falls through to the UTC format.
            if(jsonElementAsString.contains("T")){
                // the fraction is read as milliseconds: a longer one is cut to three digits
                return getCreatedAtDateTimeFormat().parse(jsonElementAsString.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            }

            return getStartStopDateTimeFormat().parse(jsonElementAsString);
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
