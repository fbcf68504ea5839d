/*
 * Gives RecordingFragment the path its recorder writes audio to.
 */
package com.miretix.jacarandafm.record;

public interface TempFileActivity {
    String getTempFilePath();
}
