package com.obleno.sdk.csapi.adinfo.vo.interactive.types;

/**
 * The gesture an interactive ad waits for.
 */
public enum InteractionType {
    /**
     * DetectorFactory builds a detector only for SHAKE; other gestures get null.
     */
    SHAKE, SPEECH, DIALOG
}
