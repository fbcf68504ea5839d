/*
 * Receives an action's named events, with or without custom variables, and the signal that the
 * action has finished.
 */
package com.obleno.sdk.interactiveAds.action.base;

import com.obleno.sdk.csapi.adinfo.vo.interactive.AdInfoAction;

import java.util.Map;

public interface ActionListener {
    void onActionFinished(InteractiveAction action);

    void onActionEvent(String actionName, AdInfoAction action);

    void onActionEvent(String actionName, AdInfoAction action, Map<String, String> customVariables);
}
