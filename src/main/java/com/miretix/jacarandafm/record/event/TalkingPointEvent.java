/*
 * Holds one talking point and converts it to and from JSON with Gson, and to and from Intent
 * extras. The JSON uses the @SerializedName keys, so name fills topic and stop_time fills endTime,
 * with dates handled by DateTypeAdapter in its talking-point format. The Intent form uses the key
 * constants on TalkingPointEventHandler. configureIntentWithTalkingPointData writes the same seven
 * keys that the Intent constructor reads, so an event survives the round trip.
 */
package com.miretix.jacarandafm.record.event;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.record.handler.TalkingPointEventHandler;
import com.miretix.jacarandafm.util.LogUtil;

import java.util.Date;

public class TalkingPointEvent {

	private static String TAG = "TalkingPointEvent";

	@SerializedName("id")
	public int id;

	@SerializedName("name")
	public String topic;

	@SerializedName("button_text")
	public String buttonText;

	@SerializedName("start_time")
	public Date startTime;

	@SerializedName("stop_time")
	public Date endTime;

	@SerializedName("hasResponded")
	public boolean hasResponded;

	@SerializedName("hasDismissed")
	public boolean hasDismissed;

	public TalkingPointEvent() {
	}

	/**
	 * Reconstruct a TalkingPointEvent object from an intent that has had a TalkingPointEvent attached.
	 *
	 * @param intent The intent. Must not be null and must have the required intent extras.
	 */
	public TalkingPointEvent(Intent intent) {
		// Missing extras fall back to defaults: id -1, topic and buttonText null, and both flags
		// false. The handler's own broadcast writes no flag extras, so events rebuilt from it
		// always have both flags false.
		id = intent.getIntExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_ID, -1);
		topic = intent.getStringExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_TOPIC);
		buttonText = intent.getStringExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_BUTTON_TEXT);
		// A missing time becomes new Date(-1), one millisecond before the epoch, rather than null.
		startTime = new Date(intent.getLongExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_START_TIME, -1));
		endTime = new Date(intent.getLongExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_END_TIME, -1));
		hasResponded = intent.getBooleanExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_HAS_RESPONDED, false);
		hasDismissed = intent.getBooleanExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_HAS_DISMISSED, false);
	}

	/**
	 * startTime and endTime must be non-null, since getTime() is called on each; both dates travel
	 * as epoch milliseconds.
	 */
	public static void configureIntentWithTalkingPointData(Intent intent, TalkingPointEvent talkingPointEvent) {
		intent.putExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_ID, talkingPointEvent.id);
		intent.putExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_TOPIC, talkingPointEvent.topic);
		intent.putExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_BUTTON_TEXT, talkingPointEvent.buttonText);
		intent.putExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_START_TIME, talkingPointEvent.startTime.getTime());
		intent.putExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_END_TIME, talkingPointEvent.endTime.getTime());
		intent.putExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_HAS_RESPONDED, talkingPointEvent.hasResponded);
		intent.putExtra(TalkingPointEventHandler.TALKING_POINT_INTENT_KEY_HAS_DISMISSED, talkingPointEvent.hasDismissed);
	}

	@Override
	public String toString() {
		return String.format("TalkingPointEvent { id=[%s] topic=[%s] buttonText=[%s] startTime=[%s] endTime=[%s] hasResponded=[%s] hasDismissed=[%s] }", id, topic, buttonText, startTime, endTime, hasResponded, hasDismissed);
	}

	/**
	 * Returns null instead of throwing when Gson fails on the JSON, so callers must check for
	 * null.
	 */
	public static TalkingPointEvent deserializeFromJson(String talkingPointJson) {
		TalkingPointEvent talkingPointEvent;
		try {
			Gson gson = new GsonBuilder()
					.registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.TALKING_POINT_DATE_FORMAT)).create();
			talkingPointEvent = gson.fromJson(talkingPointJson, TalkingPointEvent.class);
		} catch (Exception e) {
			// Both the exception and the raw JSON are logged before falling back to null.
			LogUtil.e(TAG, "Error when trying to parse the json. json=[%s]", e, talkingPointJson);
			talkingPointEvent = null;
		}
		return talkingPointEvent;
	}

	/**
	 * Uses the same date adapter as deserializeFromJson, so its output can be read back by it;
	 * returns null if serialization throws.
	 */
	public static String serializeToJson(TalkingPointEvent talkingPointEvent) {
		String talkingPointJson;
		try {
			Gson gson = new GsonBuilder()
					.registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.TALKING_POINT_DATE_FORMAT)).create();
			talkingPointJson = gson.toJson(talkingPointEvent);
		} catch (Exception e) {
			LogUtil.e(TAG, "Error when trying to serialize the object. talkingPointEvent=[%s]", e, talkingPointEvent);
			talkingPointJson = null;
		}
		return talkingPointJson;
	}
}
