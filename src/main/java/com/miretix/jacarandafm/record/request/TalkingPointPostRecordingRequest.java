package com.miretix.jacarandafm.record.request;

import android.text.TextUtils;

import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.record.callback.PostRecordingCallback;
import com.miretix.jacarandafm.record.model.PostRecordingResponse;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.okhttp.HttpUrl;

/**
 * The request object for the Talking Point Posting Recording api call.
 */
public class TalkingPointPostRecordingRequest extends TalkingPointRequest
{
    public static final String TAG = "TalkingPointPostRecordingRequest";
    public static final String HTTP_RECORD_PATH_SEGMENT = "record";

    /**
     * Performs an asynchronous request for a post recording request from the talking point web api.
     * @param topicId the id of the topic.
     * @param channelId the id of the channel that the user is currently on.
     * @param filePath the path to the recording file.
     * @param callback the callback when request completes.
     */
    public void performRequestAsync(int topicId, int channelId, String filePath, final PostRecordingCallback callback)
    {
        // Segments are appended after the base segments added by the TalkingPointRequest
        // constructor, so calling this twice on one instance would append them a second time.
        addPathSegments(topicId, channelId, filePath);
        final HttpUrl httpUrl = buildUrl();

        // This request is sent as a POST; the topic, channel and file path travel only in the url
        // path.
        AsyncHttp.executeAsyncPost(httpUrl, new AsyncRequestCompletedCallback()
        {
            @Override
            public void onSuccessful(int httpStatusCode, String response)
            {
                LogUtil.d(TAG, "TalkingPointPostRecordingRequest completed. code=[%d] url=[%s] json=[%s]", httpStatusCode, httpUrl, response);

                // An empty body counts as success and reaches the caller as a null response, so
                // onSuccessful callers must handle null.
                if (TextUtils.isEmpty(response))
                {
                    LogUtil.d(TAG, "Json is null for the TalkingPointPostRecordingRequest response. Invoking onSuccessful callback with null object.");
                    callback.onSuccessful(null);

                    return;
                }

                // Json that is present but fails to parse is reported as a failure rather than a
                // null success.
                PostRecordingResponse postRecordingResponse = PostRecordingResponse.deserializeFromJson(response);

                if (postRecordingResponse != null)
                {
                    callback.onSuccessful(postRecordingResponse);
                }
                else
                {
                    callback.onFailed();
                }
            }

            @Override
            public void onFailed()
            {
                callback.onFailed();
            }

            @Override
            public void onFailed(int httpStatusCode, String response)
            {
                // The error body is not passed on; callers only learn that the request failed.
                LogUtil.d(TAG, "TalkingPointPostRecordingRequest returned an http code of %d.", httpStatusCode);
                callback.onFailed();
            }
        });
    }

    /**
     * Adds the path segments that are required for this request to work -
     * an example can be found below.
     * record/topicId/channelId/fileName
     * @param fileName the path of the audio file that needs to be posted to the talking point web api.
     */
    private void addPathSegments(int topicId, int channelId, String fileName)
    {
        // Order matters: the resulting path is
        // jac/talking_point/record/topicId/channelId/fileName.
        addPathSegment(HTTP_RECORD_PATH_SEGMENT);
        addPathSegment(topicId);
        addPathSegment(channelId);
        // The whole file path is added as one segment, so any slashes in it are encoded into that
        // segment rather than splitting it.
        addPathSegment(fileName);
    }
}
