package com.miretix.jacarandafm.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.util.UIUtil;

/**
 * Shrinks a view while its button is pressed and grows it back on release. The touch is not consumed, so the
 * button's click listener still runs.
 */
public class PressAnimator implements View.OnTouchListener {
    private final View animatedView;

    public PressAnimator(View button, View animatedView) {
        this.animatedView = animatedView;
        // Replaces any touch listener the button already had.
        button.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                UIUtil.startShrinkAnimation(view.getContext(), animatedView);
                break;
            // Cancel grows the view back too, so a press that slides off or is taken by a parent
            // never leaves it shrunk.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animatedView.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.grow_from_shrink_small));
                break;
        }
        // Not consuming the touch lets the button still handle it and fire its click.
        return false;
    }
}
