/*
 * Creates and deletes files in the app's private files directory, logging failures instead of
 * throwing them.
 */
package com.miretix.jacarandafm.util;

import com.miretix.jacarandafm.StreamApplication;

import java.io.File;

public class FileUtil {

    private static final String TAG = "FileUtil";

    private static final boolean hasFileAccess = false;

    private static final String TEST_FILENAME = "canWriteImageToStorage.jpg";

    /**
     * code is the file name prefix, and the default ".tmp" suffix is used. createTempFile rejects
     * a prefix shorter than three characters, so a short code, like any other failure, returns
     * null.
     */
    public static String getFileForRecording(String code){
        String file = null;
        try {
            File tempFile = File.createTempFile(code, null, StreamApplication.getApplication().getApplicationContext().getFilesDir());
            file = tempFile.getAbsolutePath();
        }
        catch (Throwable t) {
            LogUtil.e(TAG, "There was a problem creating the temp file" );
        }

        return file;
    }

    /**
     * A null path throws inside the try and is only logged. A false result from delete, for
     * example for a missing file, is logged as a warning.
     */
    public static void deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            boolean result = file.delete();

            if(result) {
                LogUtil.i(TAG, String.format("File removed successfully: %s", filePath));
            } else {
                LogUtil.w(TAG, String.format("File could not be removed: %s", filePath));
            }
        }
        catch (Throwable t) {
            LogUtil.e(TAG, "There was a problem removing file" );
        }
    }
}
