/*
 * Converts Date values to and from JSON strings for Gson with one SimpleDateFormat, whose pattern
 * is fixed at construction and whose time zone the constructor picks from that pattern. Before
 * parsing, deserializing rewrites a trailing Z as an explicit zero offset and trims long
 * fractions; parse errors surface as JsonParseException. Both directions are synchronized because
 * they share the one mutable format object.
 */
package com.miretix.jacarandafm.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * With this type adapter we can specify a custom date format for Gson.
 */
public class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    public static final String TALKING_POINT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String REWIND_FORMAT = "";
    public static final String NEWS_FEED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ";
    public static final String COMPETITIONS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ";
    public static final String CAS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ";
    public static final String SHOW_TIME_FORMAT = "HH:mm:ss";
    public static final String LIKE_DISLIKE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DEFAULT_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ";

    private final DateFormat dateFormat;



    public DateTypeAdapter(String dateFormatString) {
        dateFormat = new SimpleDateFormat(dateFormatString, Locale.US);

        // The switch compares string values, so any constant equal to NEWS_FEED_FORMAT, such as
        // CAS_DATE_FORMAT or DEFAULT_DATE, also gets UTC.
        switch (dateFormatString){
            case TALKING_POINT_DATE_FORMAT:
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                break;
            case NEWS_FEED_FORMAT:
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                break;
            default:
                // Any other pattern is read and written as GMT+2; for a zone-less pattern such as
                // SHOW_TIME_FORMAT, "12:30:00" parses as 12:30 at GMT+2 on 1 January 1970, since
                // missing date fields default to the epoch.
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                break;
        }
    }

    @Override
    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(dateFormat.format(date));
    }

    @Override
    public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        try {
            String jsonElementAsString = jsonElement.getAsString();

            // Either case of the Z suffix becomes an explicit zero offset, e.g.
            // "2020-03-01T08:00:00Z" turns into "2020-03-01T08:00:00+00:00".
            if(jsonElementAsString.endsWith("z") || jsonElementAsString.endsWith("Z")){
                jsonElementAsString = jsonElementAsString.substring(0, jsonElementAsString.length() - 1) + "+00:00";
            }
            // SimpleDateFormat reads every fraction digit as milliseconds, so a six-digit fraction
            // (microseconds) is cut to its first three digits, e.g. ".123456" to ".123".
            jsonElementAsString = jsonElementAsString.replaceFirst("(\\.\\d{3})\\d+", "$1");

            return dateFormat.parse(jsonElementAsString);
        } catch (ParseException e) {
            // Only a ParseException is wrapped, so an unparseable date reaches Gson's caller as a
            // JsonParseException.
            throw new JsonParseException(e);
        }
    }
}
