/*
 * Downloads a bitmap on a background thread from the first URL passed to execute and shows it in
 * the ImageView given to the constructor.
 */
package com.miretix.jacarandafm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.miretix.jacarandafm.util.LogUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ExternalImageDownload extends AsyncTask<String, Void, Bitmap> {
    private final ArrayList<ImageView> mImage = new ArrayList<>();

    public ExternalImageDownload(ImageView image) {
        mImage.add(image);
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        // Only the first argument is read, so execute must be given at least one URL.
        String urlDisplay = url[0];
        Bitmap bitmap = null;
        // try-with-resources closes the stream whether decoding succeeds or throws.
        try (InputStream in = new URL(urlDisplay).openStream()) {
            // A failed download or decode returns null.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogUtil.e("ExternalImageDownload",e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (mImage.get(0)==null){
            return;
        }
        // A null result clears the view's current image.
        mImage.get(0).setImageBitmap(result);
    }
}
