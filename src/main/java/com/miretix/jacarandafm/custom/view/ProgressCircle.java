package com.miretix.jacarandafm.custom.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.core.content.ContextCompat;

import com.miretix.jacarandafm.R;

/**
 * This class is a custom view that acts as the circle around the play button.
 * It has various sttributes so that it's defined with a cusstom play button icon, progress color etc...
 */
public class ProgressCircle extends View {
    // Fraction (0 to 1) of how much the circle is filled in
    // If it's 0 for example, nothing is drawn with the progressPaint
    // and the whole circle is drawn with the incompletePaint
    private float mSweepAngle = 0;
    /**
     * Reused for both arcs on every draw so that onDraw allocates no new rectangle.
     */
    private final RectF mOval = new RectF();
    /**
     * Holds the progress animator. It is null when no playback progress is running, and pause,
     * resume and stop all check for that.
     */
    private ValueAnimator anim = null;
    private float strokeWidth = 30;
    private Paint progressPaint = new Paint();
    private Paint incompletePaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint iconFillPaint = new Paint();

    private Bitmap icon;

    private boolean isAnimationInProgress = false;
    private boolean isPlaying = false;
    private boolean isLoading = false;
    private boolean isPaused = false;
    /**
     * Milliseconds into the progress animator. It is saved on pause so that resume can seek back
     * to the same point.
     */
    private long mCurrentPlayTime;
    private long duration;
    // A negative value means the icon alpha has not been set yet
    private int iconFillAlpha = -1;

    /**
     * Reads the ProgressCircle styleable: fill colour, icon, incomplete colour, progress colour and
     * stroke width, each with a default when the attribute is absent.
     */
    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ProgressCircle,
                0, 0);

        int progressColor;
        int incompleteColor;
        int fillColor;
        int iconResId;

        try {
            iconResId = a.getResourceId(R.styleable.ProgressCircle_centerIcon, R.drawable.play_play_small);
            strokeWidth = a.getDimension(R.styleable.ProgressCircle_ringWidth, 30);
            progressColor = a.getColor(R.styleable.ProgressCircle_progressColor, ContextCompat.getColor(getContext(), R.color.rewindPlayBorderFill));
            incompleteColor = a.getColor(R.styleable.ProgressCircle_incompleteColor, ContextCompat.getColor(getContext(), R.color.rewindPlayBorder));
            fillColor = a.getColor(R.styleable.ProgressCircle_fillColor, ContextCompat.getColor(getContext(), R.color.justTuneInButtonColour));
        } finally {
            // The TypedArray must be recycled even if reading an attribute throws, so the recycle
            // sits in finally.
            a.recycle();
        }

        // Initialize the Paint objects with the correct widths and colours
        // Set the color of this view, paintViews work like a paintbrush. This is the object that defines how the canvas will be drawn.
        progressPaint.setColor(progressColor);
        // Defines how thick the 'brush' is going to be
        progressPaint.setStrokeWidth(strokeWidth);
        // When painting, how will the colour be applied.
        progressPaint.setStyle(Paint.Style.STROKE);
        // Define how the view should be drawn by adding an extra flag.
        // In this case the flag is to make use of anti aliasing, when the shape is drawn, the edges are not jagged.
        progressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        incompletePaint.setColor(incompleteColor);
        incompletePaint.setStrokeWidth(strokeWidth);
        incompletePaint.setStyle(Paint.Style.STROKE);
        incompletePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        iconFillPaint.setStyle(Paint.Style.FILL);
        iconFillPaint.setAntiAlias(true);

        icon = BitmapFactory.decodeResource(getContext().getResources(), iconResId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // While the circle is partly filled, each arc is shifted and shortened by 4 degrees to
        // leave a visible gap between the two colours. At 0 or full progress there is no join, so
        // no gap is drawn.
        int gapCompensation = mSweepAngle != 1 && mSweepAngle != 0 ? 4 : 0;

        // Inset the oval by half the stroke width so that the stroke stays within the view
        mOval.set(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getWidth() - strokeWidth / 2);
        // Draw the completed arc clockwise starting from the top of the circle.
        canvas.drawArc(mOval, (-90 + ((gapCompensation))), ((mSweepAngle * 360) - gapCompensation), false, progressPaint);

        // Both arcs share one oval. The incomplete arc starts where the progress arc ends, so with
        // a sweep of 0.25 it starts at 0 degrees (from -90 + 90) and covers 270 degrees, less the
        // gap.
        mOval.set(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getWidth() - strokeWidth / 2);
        canvas.drawArc(mOval, ((360 * mSweepAngle) - 90 + ((gapCompensation))), (360 - (360 * mSweepAngle) - gapCompensation), false, incompletePaint);

        // Will draw a circle starting from the center point according to the width and height of the view
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() / 2 - strokeWidth), fillPaint);

        // The icon is null after stopLoadingAnimation, and then only the rings and the fill are
        // drawn.
        if(this.icon != null) {
            // Until a fade has run, the paint keeps its default alpha. Once a fade has set the
            // alpha, it is reused on every later draw.
            if(iconFillAlpha >= 0)
                iconFillPaint.setAlpha(iconFillAlpha);

            canvas.drawBitmap(this.icon, (getWidth() / 2 - icon.getWidth() / 2), (getHeight() / 2 - icon.getHeight() / 2), iconFillPaint);
        }
    }

    /**
     * Passes the width spec for both dimensions so the view is always square. onDraw depends on
     * this, because it builds the oval from getWidth() alone.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * This method will start a fade out animation for the current stationicon followed by a fade in animation
     * for the new icon. Once the fade out animation has been completed, it wil then commence the fade in
     * animation for the new icon.
     * @param drawableResourceReference - the drawable resource id of the new icon
     */
    public void startIconFadeOutFadeInAnimation(final int drawableResourceReference) {
        // -1 is no icon: the current one stays, with no fade.
        if (drawableResourceReference == -1) {
            return;
        }
        // Fades the current icon from 255 to 0 over 200 ms. The new icon is only decoded once this
        // fade ends.
        ValueAnimator anim = ValueAnimator.ofInt(0xFF, 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                iconFillAlpha = (int)valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {
                // On start mark that the animation is in progress.
                isAnimationInProgress = true;
            }
            @Override public void onAnimationEnd(Animator animator) {
                // Once the fade out is complete, commence the fade in.
                ProgressCircle.this.startIconFadeInAnimation(drawableResourceReference);

            }
            // A cancelled fade-out still reaches onAnimationEnd, so the fade-in still runs.
            @Override public void onAnimationCancel(Animator animator) { }
            @Override public void onAnimationRepeat(Animator animator) { }
        });
        anim.setDuration(200);
        // Make the animation smoother and consistent right from the start to the end
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    /**
     * -1 is treated as no icon, and the current bitmap is left unchanged.
     */
    public void setIcon(int drawableResourceReference) {
        if(drawableResourceReference != -1) {
            this.icon = BitmapFactory.decodeResource(getResources(), drawableResourceReference);
            this.invalidate();
        }
    }

    /**
     * Swaps in the new icon at alpha 0 and fades it up to 255 over 200 ms. A value of -1 does
     * nothing, including no change to the animation flag.
     */
    public void startIconFadeInAnimation(final int drawableResourceReference) {
        if(drawableResourceReference != -1) {
            icon = BitmapFactory.decodeResource(getResources(), drawableResourceReference);

            ValueAnimator anim = ValueAnimator.ofInt(0x00, 0xFF);

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Get the value that has changed and set it as the icon alpha
                    iconFillAlpha = (int) valueAnimator.getAnimatedValue();
                    // This is used to redraw the to the canvas
                    invalidate();
                }
            });
            anim.setDuration(200);
            // Make the animation smoother and consistent right from the start to the end
            anim.setInterpolator(new LinearInterpolator());
            anim.start();

            // The listener is attached after start(), so onAnimationStart may already have fired
            // and not reach it. onAnimationEnd and onAnimationCancel still clear the flag.
            anim.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animator) {
                    // On start mark that the animation is in progress.
                    isAnimationInProgress = true;
                }
                @Override public void onAnimationEnd(Animator animator) {
                    isAnimationInProgress = false;
                }
                @Override public void onAnimationCancel(Animator animator) {
                    isAnimationInProgress = false;
                }
                @Override public void onAnimationRepeat(Animator animator) { }
            });
        }
    }

    /**
     * This will update the UI to show that the player is currently in a loading state
     */
    public void startLoadingAnimation() {
        // Resets progress before showing the buffering icon, so the rings show fully incomplete
        // while loading.
        mSweepAngle = 0;
        mCurrentPlayTime = 0;

        this.invalidate();

        // Update the isLoading flag to flag that the widget is busy loading
        this.isLoading = true;
        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.play_buffering_small);
        this.invalidate();

        // Then commence the rotation and loop until the loading animation is stopped.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE); //Repeat animation indefinitely
        rotateAnimation.setDuration(2000); //Duration per clockwise rotation in milliseconds

        // The listener is set after startAnimation, but the start callback only fires once drawing
        // begins.
        this.startAnimation(rotateAnimation);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationStart(Animation animation) { isAnimationInProgress = true; }
            @Override public void onAnimationEnd(Animation animation) { isAnimationInProgress = false; }
        });
    }

    /**
     * This is used to reset the view to its default state once the stream is ready to be played.
     */
    public void stopLoadingAnimation() {
        // Clears the icon, so nothing is drawn in the centre until a new icon is set.
        this.isLoading = false;
        this.isAnimationInProgress = false;
        this.icon = null;

        // Update the invalidated image to clear the old one
        this.invalidate();
        // Stop animating the buffering icon.
        this.clearAnimation();
        // Clear any previously commenced animations
        this.setAnimation(null);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Fades the play icon in and clears progress. isPlaying is also cleared by
     * stopPlayingAnimation, but only when an animator exists.
     */
    public void resetState() {
        this.isPlaying = false;
        this.startIconFadeInAnimation(R.drawable.play_play_small);
        this.stopPlayingAnimation();
    }

    public void startPlayingAnimation(int duration) {
        this.startPlayingAnimation(duration, 0);
    }

    /**
     * Any running animator is cancelled and progress reset first. The new animator therefore
     * always starts from a sweep of 0, and previousPlayTime, in milliseconds, seeks into it.
     */
    public void startPlayingAnimation(final long duration, long previousPlayTime) {
        this.isPaused = false;
        this.stopPlayingAnimation();

        this.duration = duration;
        this.anim = ValueAnimator.ofFloat(this.mSweepAngle, 1);
        this.anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The current play time helps to determine where the animation is in terms of progress
                mCurrentPlayTime = valueAnimator.getCurrentPlayTime();
                // Get the value that has changed and set it to the current sweep
                mSweepAngle = (float) valueAnimator.getAnimatedValue();
                // This is used to redraw the to the canvas
                invalidate();
            }
        });
        this.anim.setDuration(this.duration);
        // Make the animation smoother and consistent right from the start to the end
        this.anim.setInterpolator(new LinearInterpolator());
        this.anim.start();
        // Seeking must come after start() so that it positions the running animation and not one
        // that start() would reset.
        this.anim.setCurrentPlayTime(previousPlayTime);

        this.isPlaying = true;
    }

    /**
     * Does nothing when no animator exists, so flags and progress are left untouched in that case.
     */
    public void stopPlayingAnimation() {
        if (this.anim != null) {
            this.anim.cancel();
            this.anim = null;

            this.mSweepAngle = 0;
            this.mCurrentPlayTime = 0;
            this.invalidate();

            this.isPlaying = false;
        }
    }

    /**
     * Keeps the animator, unlike stopPlayingAnimation, so resumePlayingAnimation can restart it.
     * The sweep stays where it was drawn.
     */
    public void pausePlayingAnimation() {
        if(this.anim != null) {
            this.mCurrentPlayTime = this.anim.getCurrentPlayTime();

            this.anim.cancel();

            this.isPaused = true;
            this.isPlaying = false;
        }
    }

    public void resumePlayingAnimation() {
        if(this.anim != null) {
            long startPlayTime = this.mCurrentPlayTime;

            // start() restarts from 0, so the saved time is read first and then seeked back to.
            this.anim.start();
            this.anim.setCurrentPlayTime(startPlayTime);

            this.isPlaying = true;
            this.isPaused = false;
        }
    }


    public long getCurrentPlayTime() {
        return this.mCurrentPlayTime;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setSweepAngle(float mSweepAngle) {
        this.mSweepAngle = mSweepAngle;
        this.invalidate();
    }

    public float getSweepAngle() {
        return mSweepAngle;
    }

    public boolean isAnimationInProgress() {
        return isAnimationInProgress;
    }

    public void setAnimationInProgress(boolean animationInProgress) {
        isAnimationInProgress = animationInProgress;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    public boolean isLoading() {
        return isLoading;
    }
}
