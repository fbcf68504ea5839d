/*
 * Picks the action class by type: links and calls become an IntentAction, extended and skip become
 * an EventAction.
 */
package com.obleno.sdk.interactiveAds.action.base;

import com.obleno.sdk.csapi.adinfo.vo.interactive.AdInfoAction;
import com.obleno.sdk.interactiveAds.action.EventAction;
import com.obleno.sdk.interactiveAds.action.IntentAction;

public final class ActionFactory {
    private ActionFactory() {
    }

    public static InteractiveAction create(AdInfoAction action) {
        switch (action.type) {
            case OPEN_URL:
            case CALL:
                return new IntentAction(action);
            case EXTENDED:
            case SKIP:
                return new EventAction(action);
            // Any other type gives null, so callers must check the result.
            default:
                return null;
        }
    }
}
