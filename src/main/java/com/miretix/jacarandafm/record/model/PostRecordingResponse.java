package com.miretix.jacarandafm.record.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.miretix.jacarandafm.util.LogUtil;

/**
 * The model for the response that is sent when posting a
 * new recording to the talking point api.
 */
@SuppressWarnings("ALL")
public class PostRecordingResponse
{
    private static String TAG = "PostRecordingResponse";

    @SerializedName(value = "file_name")
    public String fileName;

    @SerializedName(value = "user_id")
    public String userId;

    @SerializedName(value = "topic")
    public int topic;

    /**
     * Deserializes the specified json into the PostRecordingResponse.
     * @param json the json to be parsed into the PostRecordingResponse.
     * @return the deserialized json as a PostRecordingResponse object.
     */
    public static PostRecordingResponse deserializeFromJson(String json)
    {
        // Any parse failure is swallowed here and turned into a null return, so callers must treat
        // null as "could not parse", not as an empty response.
        try
        {
            Gson gson = new GsonBuilder().create();
            // Gson fills the fields by their SerializedName keys; a key missing from the json
            // leaves a String field null and topic at 0.
            return gson.fromJson(json, PostRecordingResponse.class);
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "Error when trying to parse the json. json=[%s]", e, json);
            return null;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("PostRecordingResponse ");
        strBuilder.append("{");
        strBuilder.append("fileName=[" + fileName + "] ");
        strBuilder.append("userId=[" + userId + "] ");
        strBuilder.append("topic=[" + topic + "] ");
        strBuilder.append("}");

        return strBuilder.toString();
    }
}
