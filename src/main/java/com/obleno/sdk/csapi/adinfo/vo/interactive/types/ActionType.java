package com.obleno.sdk.csapi.adinfo.vo.interactive.types;

/**
 * What an interactive ad does: open a link, dial a number, play its extension, or skip itself.
 */
public enum ActionType {
    /**
     * ActionFactory builds IntentAction for OPEN_URL and CALL, and EventAction for EXTENDED and
     * SKIP.
     */
    OPEN_URL, CALL, EXTENDED, SKIP
}
