package com.obleno.sdk;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Media files an interactive ad can extend to, the one selected, and the stream URL to go back
 * to once the ad is skipped or its extension has played.
 */
public final class InteractiveAdData {
    private final List<URL> mediaFiles = new ArrayList<>();
    /**
     * -1 while no extended media file is selected.
     */
    public int selectedMediaFileIndex = -1;
    private URL reconnectStreamURL;

    public InteractiveAdData(List<URL> mediaFiles) {
        // Copied, so later changes to the caller's list do not reach this ad.
        this.mediaFiles.addAll(mediaFiles);
    }

    /**
     * This is the internal list itself, so changes made through it are seen here.
     */
    public List<URL> getMediaFilesURLsToPlay() {
        return mediaFiles;
    }

    public int getSelectedIndexMediaFileURLToPlay() {
        return selectedMediaFileIndex;
    }

    public URL getSelectedMediaFileURLToPlay() {
        // Any index outside the list, -1 included, gives null.
        return selectedMediaFileIndex >= 0 && selectedMediaFileIndex < mediaFiles.size() ? mediaFiles.get(selectedMediaFileIndex) : null;
    }

    public URL getReconnectStreamURL() {
        return reconnectStreamURL;
    }

    public void setReconnectStreamURL(URL url) {
        reconnectStreamURL = url;
    }
}
