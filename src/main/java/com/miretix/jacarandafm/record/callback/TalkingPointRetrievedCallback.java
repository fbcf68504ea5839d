/*
 * Reports how fetching a talking point ended: with an event, as failed, or as aborted.
 */
package com.miretix.jacarandafm.record.callback;

import com.miretix.jacarandafm.record.event.TalkingPointEvent;

public interface TalkingPointRetrievedCallback {

	void onSuccessful(TalkingPointEvent talkingPointEvent);

	void onFailed();

	void onAborted();
}
