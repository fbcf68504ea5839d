/*
 * Receives the outcome of a like or dislike request: a parsed response, which may be null, or a
 * failure.
 */
package com.miretix.jacarandafm.likedislike.callback;

import com.miretix.jacarandafm.likedislike.model.LikeDislikeResponse;

public interface LikeDislikeResponseCallback {

    void onSuccessful(LikeDislikeResponse likeDislikeResponse);

    void onFailed();
}
