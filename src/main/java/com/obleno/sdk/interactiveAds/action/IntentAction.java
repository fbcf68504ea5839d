/*
 * Builds one intent from the action's parameters and launches it, then reports to the listener and
 * finishes, all before start returns.
 */
package com.obleno.sdk.interactiveAds.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obleno.sdk.csapi.adinfo.vo.interactive.AdInfoAction;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.ActionType;
import com.obleno.sdk.interactiveAds.action.base.InteractiveAction;

/**
 * Opens the ad's link ("url") or dials its number ("number"), then reports "opened".
 */
public final class IntentAction extends InteractiveAction {
    public IntentAction(AdInfoAction actionInfo) {
        super(actionInfo);
    }

    @Override
    public void start(Context context) {
        // A CALL action turns its "number" parameter into a tel: URI; every other type reads its
        // "url" parameter.
        Uri target = actionInfo.type == ActionType.CALL ? Uri.parse("tel:" + actionInfo.parameters.get("number")) : Uri.parse(actionInfo.parameters.get("url"));
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent intent = new Intent(actionInfo.type == ActionType.CALL ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, target);
        // NEW_TASK is needed when the context is not an Activity. If startActivity throws, nothing
        // is reported.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        listener.onActionEvent("opened", actionInfo);
        listener.onActionFinished(this);
    }
}
