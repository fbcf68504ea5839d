/*
 * Reports the result of posting a recording: a response on success, nothing on failure.
 */
package com.miretix.jacarandafm.record.callback;

import com.miretix.jacarandafm.record.model.PostRecordingResponse;

public interface PostRecordingCallback {

	void onSuccessful(PostRecordingResponse response);

	void onFailed();
}
