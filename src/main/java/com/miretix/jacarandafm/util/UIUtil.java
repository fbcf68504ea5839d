package com.miretix.jacarandafm.util;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.util.callback.FadeInAnimationCompletedCallback;
import com.miretix.jacarandafm.util.callback.FadeOutAnimationCompletedCallback;

/**
 * Utility class which holds UI methods.
 */
public class UIUtil {

    private static final String TAG = "UIUtil";

    /**
     * Retrieves the device display density category (hdpi, mdpi, xhdpi, etc.).
     *
     * @param context App or activity context.
     * @return The device display density category (hdpi, mdpi, xhdpi, etc.).
     */
    public static String getDensityName(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        // Thresholds are checked from highest to lowest, so each density falls into the first
        // bucket it reaches; for example 2.625 gives "xhdpi".
        if (density >= 3.5) {
            return "xxxhdpi";
        } else if (density >= 3.0) {
            return "xxhdpi";
        } else if (density >= 2.0) {
            return "xhdpi";
        } else if (density >= 1.5) {
            return "hdpi";
        } else if (density >= 1.0) {
            return "mdpi";
        } else {
            return "ldpi";
        }
    }

    /**
     * Get the height (in dp) of the screen/device.
     *
     * @param context App or activity context.
     * @return Height of screen/device (in dp).
     */
    public static int getDeviceHeight(Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Dividing pixels by density gives dp, truncated toward zero; for example 1920 px at
        // density 3.0 gives 640.
        return (int) (displayMetrics.heightPixels / (displayMetrics.density));
    }

    /**
     * Get the width (in dp) of the screen/device.
     *
     * @param context App or activity context.
     * @return Width of screen/device (in dp).
     */
    public static int getDeviceWidth(Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        return (int) (displayMetrics.widthPixels / (displayMetrics.density));
    }

    /**
     * Sets a given drawable as a view background.
     *
     * @param view       View to set the background on
     * @param drawableId Id of the drawable to be set as the background
     * @param context    Context from which to get the drawable from
     */
    public static void setResourceAsBackground(View view, int drawableId, Context context) {
        view.setBackground(context.getResources().getDrawable(drawableId));
    }

    /**
     * Converts the inputted value in DIP to pixel.
     *
     * @param dip The value in DIP to be converted to pixel.
     * @return Pixel value from the DIP value.
     */
    public static int dipToPixel(int dip) {
        Resources r = StreamApplication.getApplication().getResources();
        // Uses the application's resources, not an activity's, and truncates; for example 5 dip at
        // density 1.5 gives 7 px, not 8.
        int pixels = (int) (dip * r.getDisplayMetrics().density);
        return pixels;
    }

    /**
     * Plays a small shrink animation on a view.
     *
     * @param context Context used to load the animation.
     * @param view    View that plays the animation.
     */
    public static void startShrinkAnimation(Context context, final View view) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.shrink_small);
        view.startAnimation(animation);
    }

    /**
     * Plays a small shrink animation on a view, ending with the same starting dimensions.
     *
     * @param context Context used to load the animations.
     * @param view    View that plays the animations.
     */
    public static void startShrinkGrowBackAnimation(final Context context, final View view) {
        final Animation shrinkAnimation = AnimationUtils.loadAnimation(context, R.anim.shrink_small);
        view.startAnimation(shrinkAnimation);
        // The listener is attached after startAnimation, which still works because the end
        // callback fires on a later frame.
        shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The grow animation replaces the shrink on the view, so it must start from the
                // shrunk size for the view to end at its original dimensions.
                Animation growAnimation = AnimationUtils.loadAnimation(context, R.anim.grow_from_shrink_small);
                view.startAnimation(growAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Plays a small shrink animation on a view, then a grow animation to a bigger
     * dimension than the start dimensions, followed by a shrink animation.
     *
     * @param context Context used to load the animations.
     * @param view    View that plays the animations.
     */
    public static void startShrinkGrowAnimation(final Context context, final View view) {
        final Animation shrinkAnimation = AnimationUtils.loadAnimation(context, R.anim.shrink_small);
        view.startAnimation(shrinkAnimation);
        shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation growAnimation = AnimationUtils.loadAnimation(context, R.anim.grow_from_shrink_medium);
                view.startAnimation(growAnimation);
                growAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The third stage brings the view back from the enlarged medium size; this
                        // listener is nested so the stages run strictly in order.
                        Animation shrinkAnimation = AnimationUtils.loadAnimation(context, R.anim.shrink_from_grow_medium);
                        view.startAnimation(shrinkAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Fades in a view with a default animation.
     *
     * @param view The view to be faded in
     */
    public static void fadeViewIn(final View view) {
        fadeViewIn(view, null);
    }

    /**
     * Fades in a view with a default animation with a callback when the animation is completed.
     *
     * @param view     The view to be faded in
     * @param callback Callback when the animation is completed.
     */
    public static void fadeViewIn(final View view, final FadeInAnimationCompletedCallback callback) {
        // A view that is already visible is left untouched, and in that case the callback is never
        // invoked.
        if (view.getVisibility() != View.VISIBLE) {
            ViewPropertyAnimator animator = view.animate();
            if (animator != null) {
                // This listener stays set on the view's shared property animator, so it also
                // receives the end of later animations started through view.animate().
                animator.setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Visibility is forced again at the end in case something hid the view
                        // while the fade was running.
                        if (view.getVisibility() != View.VISIBLE) {
                            LogUtil.d(TAG, "For some reason the view is not visible after fade in. Setting it to visible.");
                            view.setVisibility(View.VISIBLE);
                        }

                        if (callback != null) {
                            callback.onCompleted();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                // Alpha is set to zero before the view becomes visible so that no frame shows it
                // fully opaque before the animation starts.
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
                animator.alpha(1f);
            } else {
                view.setAlpha(1f);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fades out a view with a default animation.
     *
     * @param view The view to be faded out
     */
    public static void fadeViewOut(final View view) {
        fadeViewOut(view, 500);
    }

    /**
     * Fades out a view with a duration.
     *
     * @param view         The view to be faded out
     * @param duration     The duration of the animation in millis
     */
    public static void fadeViewOut(final View view, int duration) {
        fadeViewOut(view, duration, null);
    }

    /**
     * Fades out a view with a duration and callback for when the animation is complete.
     *
     * @param view         The view to be faded out
     * @param duration     The duration of the animation in millis
     * @param callback     Callback for when the animation is complete.
     */
    public static void fadeViewOut(final View view, int duration, final FadeOutAnimationCompletedCallback callback) {
        // A null view still completes the callback at once, so callers waiting on completion are
        // not left hanging.
        if (view == null) {
            if (callback != null)
                callback.onCompleted();
            return;
        }

        // Unlike the fade-in, this runs whether or not the view is currently visible.
        Animation fadeOut = new AlphaAnimation(1, 0);//fades from fully opaque to transparent
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(duration);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // AlphaAnimation does not change the view's real alpha, so the view is hidden
                // here; without this it would reappear when the animation ends. INVISIBLE keeps
                // its layout space.
                view.setVisibility(View.INVISIBLE);
                if (callback != null) {
                    callback.onCompleted();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(fadeOut);
    }

    /**
     * For views that are unimportant for the accessibility features.
     *
     * @param view View to be excluded from accessibility.
     */
    public static void setAccessibilityIgnore(View view) {
        view.setClickable(false);
        view.setFocusable(false);
        // An empty description plus importance NO keeps screen readers from announcing the view;
        // making it neither clickable nor focusable keeps it out of focus traversal.
        view.setContentDescription("");
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

}
