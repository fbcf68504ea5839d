package com.miretix.jacarandafm.record.request;

import com.miretix.jacarandafm.http.HttpRestApiCall;

/**
 * The talking point request object from which all other requests for
 * the talking point functionality inherit.
 */
public abstract class TalkingPointRequest extends HttpRestApiCall
{
    private static final String HTTP_HOST = "mobile-api.radiostation.example";
    private static final String HTTP_SOURCE_PATH_SEGMENT = "jac";
    public static final String HTTP_TALKING_POINT_PATH_SEGMENT = "talking_point";

    /**
     * Instantiates a new instance of TalkingPointRequest.
     */
    public TalkingPointRequest()
    {
        // The base segments are added here, so every subclass url starts with jac/talking_point
        // before its own segments.
        super(HttpScheme.Https, HTTP_HOST);
        addBasePathSegments();
    }

    /**
     * Adds the base path segments that are required for the url path to work.
     */
    private void addBasePathSegments()
    {
        addPathSegment(HTTP_SOURCE_PATH_SEGMENT);
        addPathSegment(HTTP_TALKING_POINT_PATH_SEGMENT);
    }
}
