package com.miretix.jacarandafm.record.event;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;
import com.miretix.jacarandafm.record.handler.TalkingPointEndingEventHandler;

/**
 * Gson model for the end of a talking point; the same fields travel as intent extras built by
 * TalkingPointEndingEventHandler.
 */
public class TalkingPointEndingEvent {

	@SerializedName("id")
	public int id;

	@SerializedName("name")
	public String topic;

	@SerializedName("topic_expired")
	public boolean topicExpired;

	public TalkingPointEndingEvent() {
	}

	/**
	 * Reconstruct a TalkingPointEndingEvent object from an intent that has had a TalkingPointEndingEvent attached.
	 *
	 * @param intent The intent. Must not be null and must have the required intent extras.
	 */
	public TalkingPointEndingEvent(Intent intent) {
		// A missing id reads as -1 and a missing expiry flag reads as expired, so an incomplete
		// intent is treated as a finished topic.
		id = intent.getIntExtra(TalkingPointEndingEventHandler.UPDATE_TALKING_POINT_INTENT_KEY_ID, -1);
		topic = intent.getStringExtra(TalkingPointEndingEventHandler.UPDATE_TALKING_POINT_INTENT_KEY_TOPIC);
		topicExpired = intent.getBooleanExtra(TalkingPointEndingEventHandler.UPDATE_TALKING_POINT_INTENT_KEY_TOPIC_EXPIRED, true);
	}

	@Override
	public String toString() {
		return String.format("TalkingPointEvent {id=[%s] topic=[%s] topic_expired=[%s] }", id, topic, topicExpired);
	}
}
