package com.miretix.jacarandafm.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miretix.jacarandafm.util.LogUtil;

/**
 * Swipe-to-refresh layout whose "can the child scroll up" test is supplied by a listener, so any
 * child view can decide when the refresh gesture starts.
 */
public class GenericSwipeRefreshLayout extends SwipeRefreshLayout {

    private static final String TAG = GenericSwipeRefreshLayout.class.getSimpleName();
    private OnChildScrollUpListener mScrollListenerNeeded;

    public GenericSwipeRefreshLayout(Context context) {
        super(context);
    }

    /**
     * Constructor that is called when inflating SwipeRefreshLayout from XML.
     */
    public GenericSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null removes the listener, after which the child always counts as not scrollable.
     */
    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        mScrollListenerNeeded = listener;
    }

    /**
     * Delegates the scroll-up check to the registered listener; without one the child is treated as not scrollable.
     */
    @Override
    public boolean canChildScrollUp() {
        if(mScrollListenerNeeded==null) LogUtil.w(TAG, "listener is not defined!" );
        return mScrollListenerNeeded != null && mScrollListenerNeeded.canChildScrollUp();
    }

    public interface OnChildScrollUpListener {
        boolean canChildScrollUp();
    }
}
