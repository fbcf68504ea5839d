/*
 * Downloads a bitmap off the main thread and keeps, for each image origin, a static cache of the
 * most recent URL with its decoded image. Each origin has its own lock, so a now-playing download
 * and a show download can run at once. Two tasks for the same origin run one after the other, and
 * the second finds the first's image if the URL matches. An entry holds two bitmaps so the lock
 * screen and background targets get separate objects.
 */
package com.miretix.jacarandafm.asynctasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.miretix.jacarandafm.util.LogUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Downloading images is slow and this can block the GUI and degrade the user experience. This async task will download
 * the image in the background and cache it per origin.
 */
public class GetImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
    private final static String TAG = "GetImageAsyncTask";
    /**
     * One entry per origin, holding only the latest URL; a new URL replaces it.
     */
    private static Map<ImageOrigin, CachedImaged> imageCache = new HashMap<>(2);
    private static Map<ImageOrigin, ReentrantLock> lock = new HashMap<>(2);
    private String imageUrl;
    private ImageOrigin imageOrigin;
    private ImageTarget imageTarget;

    static {
        LogUtil.d(TAG, "Initializing the GetImageAsyncTask." );
        // Both maps get an entry for each of the two ImageOrigin values, so lock.get never returns
        // null in doInBackground.
        imageCache.put(ImageOrigin.NowPlaying, null);
        imageCache.put(ImageOrigin.Show, null);
        lock.put(ImageOrigin.NowPlaying, new ReentrantLock());
        lock.put(ImageOrigin.Show, new ReentrantLock());
    }

    public GetImageAsyncTask(ImageOrigin imageOrigin, String imageUrl, ImageTarget imageTarget) {
        this.imageOrigin = imageOrigin;
        this.imageUrl = imageUrl;
        this.imageTarget = imageTarget;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            // Locking before the inner try means the finally only unlocks a lock this thread
            // holds.
            lock.get(imageOrigin).lock();
            try {
                CachedImaged cachedImage = imageCache.get(imageOrigin);

                // A hit needs the exact same URL string; null covers both first use and a failed
                // earlier download.
                if (cachedImage == null || !cachedImage.url.equals(imageUrl)) {
                    // The image was not found in the cache
                    imageCache.put(imageOrigin, null);
                    // The old entry was dropped just above, so a failed download leaves the origin
                    // uncached: with A cached, a failed request for B makes a later request for A
                    // download again.
                    LogUtil.i(TAG, "Image doesn't exist in cache initiating image download with url=[%s] origin=[%s] target=[%s]", imageUrl, imageOrigin, imageTarget);

                    long start = System.currentTimeMillis();

                    URL url = new URL(imageUrl);
                    URLConnection connection = url.openConnection();
                    InputStream inputStream = connection.getInputStream();
                    // decodeStream yields null for data it cannot decode; the copy below then
                    // throws, and the catch makes the task return null.
                    Bitmap lockScreenImage = BitmapFactory.decodeStream(inputStream);

                    long duration = System.currentTimeMillis() - start;
                    LogUtil.i(TAG, "Image download completed. url=[%s] origin=[%s] target=[%s] duration=[" + duration + "ms]", imageUrl, imageOrigin, imageTarget);

                    // Cache the image
                    Bitmap backgroundImage = lockScreenImage.copy(lockScreenImage.getConfig(), false);
                    // The background bitmap, copied just above with isMutable false, is an
                    // immutable second object.
                    cachedImage = new CachedImaged(imageUrl, lockScreenImage, backgroundImage);
                    imageCache.put(imageOrigin, cachedImage);

                } else {
                    LogUtil.i(TAG, "Image retrieved from cache using url=[%s] origin=[%s] target=[%s]", imageUrl, imageOrigin, imageTarget);
                }

                return imageTarget == ImageTarget.Background ? cachedImage.backgroundImage : cachedImage.lockScreenImage;

            } finally {
                lock.get(imageOrigin).unlock();
            }
        } catch (Throwable e) {
            // Any Throwable, from the URL, the network, decoding or copying, ends here and the
            // task returns null.
            LogUtil.e(TAG, String.format("Could not retrieve image with url=[%s] origin=[%s] target=[%s]", imageUrl, imageOrigin, imageTarget), e);
        }
        return null;
    }

    public enum ImageOrigin {
        NowPlaying,
        Show
    }

    public enum ImageTarget {
        LockScreen,
        Background
    }

    private static class CachedImaged {
        public Bitmap lockScreenImage;
        public Bitmap backgroundImage;
        public String url;

        public CachedImaged(String url, Bitmap lockScreenImage, Bitmap backgroundImage) {
            this.url = url;
            this.lockScreenImage = lockScreenImage;
            this.backgroundImage = backgroundImage;
        }
    }
}
