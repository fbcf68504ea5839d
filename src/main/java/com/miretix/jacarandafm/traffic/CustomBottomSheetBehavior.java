/*
 * Limits where the bottom sheet may take over a touch gesture, based on whether it is expanded or
 * collapsed; all other states keep the standard behaviour. The Context/AttributeSet constructor
 * lets the behaviour be set from a layout.
 */
package com.miretix.jacarandafm.traffic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public CustomBottomSheetBehavior()
    {
        super();
    }

    public CustomBottomSheetBehavior(Context context,
                                     AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent,
                                         V child, MotionEvent ev) {
        float touchX = ev.getX();
        float touchY = ev.getY();

        // Thresholds are raw pixels, not scaled by density. When expanded, only touches above y
        // 300 and right of x 600 can be taken. When collapsed, any touch right of x 600 can.
        // Returning false leaves the touch with the child views.
        if(this.getState() == STATE_EXPANDED) {
            if (touchY < 300 &&
                    touchX > 600){
                return super.onInterceptTouchEvent(parent, child, ev);
            } else {
                return false;
            }
        } else if(this.getState() == STATE_COLLAPSED) {
            if (touchX > 600){
                return super.onInterceptTouchEvent(parent, child, ev);
            } else {
                return false;
            }
        }

        return super.onInterceptTouchEvent(parent, child, ev);
    }
}
