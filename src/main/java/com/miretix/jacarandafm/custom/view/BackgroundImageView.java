/*
 * Wraps a Ken Burns image view so that a background image is replaced only when its string key
 * changes. Both setters compare the key with the view tag and skip the update when they match.
 * Otherwise they store the key as the tag before setting the drawable, so the tag names the image
 * last applied through these setters.
 */
package com.miretix.jacarandafm.custom.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.miretix.jacarandafm.util.LogUtil;

/**
 * Custom ImageView that is used as a background image.
 */
public class BackgroundImageView extends KenBurnsView {

    private static final String TAG = "BackgroundImageView";

    public BackgroundImageView(Context context) {
        super(context);
    }

    public BackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("unused")
    public void setImageDrawable(Drawable drawable, String tag) {
        // A view with no tag always takes the new image. A null key never matches an existing tag,
        // so it replaces the image and clears the tag.
        if(getTag() != null && getTag().toString().equals(tag)) {
            LogUtil.d(TAG, "BackgroundImageView already has a drawable with the tag=[%s]. Will not set again.", tag);
            return;
        }

        setTag(tag);

        super.setImageDrawable(drawable);
    }

    public void setImageBitmap(Bitmap bitmap, Resources resources, String tag) {
        if(getTag() != null && getTag().toString().equals(tag)) {
            LogUtil.d(TAG, "BackgroundImageView already has a bitmap with the tag=[%s]. Will not set again.", tag);
            return;
        }

        setTag(tag);

        // The bitmap is wrapped with the given resources, so the drawable takes their display
        // density. It then goes through the same keyed check as a plain drawable.
        super.setImageDrawable(new BitmapDrawable(resources, bitmap));
    }
}
