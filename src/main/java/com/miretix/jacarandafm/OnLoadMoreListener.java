/*
 * Declares a single no-argument callback, onLoadMore, for implementers to supply.
 */
package com.miretix.jacarandafm;

public interface OnLoadMoreListener {

    void onLoadMore();
}
