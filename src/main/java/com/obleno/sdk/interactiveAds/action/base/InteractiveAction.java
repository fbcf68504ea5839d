package com.obleno.sdk.interactiveAds.action.base;

import android.content.Context;

import com.obleno.sdk.csapi.adinfo.vo.interactive.AdInfoAction;

/**
 * Carries out one action of an interactive ad and tells its listener of its events and its end.
 */
public abstract class InteractiveAction {
    protected final AdInfoAction actionInfo;
    /**
     * Must be set before start, because the actions call it without a null check.
     */
    protected ActionListener listener;

    protected InteractiveAction(AdInfoAction actionInfo) {
        this.actionInfo = actionInfo;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public AdInfoAction getActionInfo() {
        return actionInfo;
    }

    /**
     * The context is used to start activities; the shown actions finish within this call.
     */
    public abstract void start(Context context);
}
