/*
 * Turns an extended or skip action into a named event for the listener, then finishes at once.
 */
package com.obleno.sdk.interactiveAds.action;

import android.content.Context;

import com.obleno.sdk.csapi.adinfo.vo.interactive.AdInfoAction;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.ActionType;
import com.obleno.sdk.interactiveAds.action.base.InteractiveAction;

/**
 * An action the player carries out: "extended" (play the ad's extension) or "skip".
 */
public final class EventAction extends InteractiveAction {
    public EventAction(AdInfoAction actionInfo) {
        super(actionInfo);
    }

    @Override
    public void start(Context context) {
        // Every type other than EXTENDED is reported as "skip". The listener must be set before
        // start, because it is used without a null check.
        listener.onActionEvent(actionInfo.type == ActionType.EXTENDED ? "extended" : "skip", actionInfo);
        listener.onActionFinished(this);
    }
}
