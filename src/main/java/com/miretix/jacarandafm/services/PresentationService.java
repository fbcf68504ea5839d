/*
 * Drives a Cast remote display with two tabs: a listen view showing the current song or show, and
 * a news view with a grid of stories and a detail pane. The service creates one DetailPresentation
 * per display, and its onCreate binds the layout's views into the service's fields. The public
 * update methods then write into those fields, so several of them rely on that presentation having
 * been created first. Background artwork is loaded by Picasso into the target field and swapped in
 * with a fade. The playBackgroundImageView tag remembers the last requested URL so that repeat
 * requests are skipped.
 */
package com.miretix.jacarandafm.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.CastPresentation;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.asynctasks.GetImageAsyncTask;
import com.miretix.jacarandafm.custom.view.BackgroundImageView;
import com.miretix.jacarandafm.newsfeed.model.NewsPageTv;
import com.miretix.jacarandafm.util.TimeUtil;
import com.miretix.jacarandafm.util.UIUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class PresentationService extends CastRemoteDisplayLocalService {

    /**
     * Holds the live presentation, or null once it is dismissed; the update methods that test it
     * do nothing while it is null.
     */
    DetailPresentation castPresentation;
    /**
     * The view fields from here on are filled in DetailPresentation.onCreate and are not cleared
     * on dismissal, so they keep pointing into the last created presentation.
     */
    private GridLayout newsGridLayout;
    private TextView newsTab, listenTab, labelNewsText, currentArtistText, currentShowText, newsTitleTextView, newsSubTitleTextView, newsBodyTextView, newsAuthor, newsAuthorTime;
    private View newsView, mOverlayLoading;
    private BackgroundImageView playBackgroundImageView;
    private ImageView currentSong, playPauseButton, newsImageView, backgroundImageView;
    private ScrollView scrollView;
    /**
     * Holds the latest list passed to updateLandingNews; populateNews reads it, so it must be set
     * before any grid refresh.
     */
    private List<NewsPageTv> newsPages;
    private LinearLayout linearLayoutBody;

    /**
     * The presentation shown on the Cast display; its onCreate binds the layout's views into the
     * outer service's fields and fills the listen view from the song or show that is currently
     * known.
     */
    public class DetailPresentation extends CastPresentation {

        public DetailPresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.home_presentation_details);
            newsView = findViewById(R.id.play_holder);
            newsTab = findViewById(R.id.news_heading);
            listenTab = findViewById(R.id.listen_live_heading);
            playPauseButton = findViewById(R.id.play_pause_imagevie4);
            currentArtistText = findViewById(R.id.current_artist_text_view);
            currentShowText = findViewById(R.id.current_show_text_view);
            currentSong = findViewById(R.id.current_song_image_view);

            // NEWS
            newsView = findViewById(R.id.news_holder);
            labelNewsText = findViewById(R.id.label_text);
            newsGridLayout = findViewById(R.id.browse_grid_view);
            backgroundImageView = findViewById(R.id.background_imageview);
            playBackgroundImageView = findViewById(R.id.play_background_image_view);
            newsImageView = findViewById(R.id.news_image);
            newsTitleTextView = findViewById(R.id.news_title);
            newsSubTitleTextView = findViewById(R.id.news_sub_title);
            scrollView = findViewById(R.id.news_scroll_view);
            newsBodyTextView = findViewById(R.id.news_body1);
            newsAuthor = findViewById(R.id.news_author);
            newsAuthorTime = findViewById(R.id.news_author_time);
            linearLayoutBody = findViewById(R.id.display);

            labelNewsText.setText("Latest");

            mOverlayLoading = findViewById(R.id.lytNewsFeedOverlayLoading);
            // Three columns, which populateNews reapplies on a full refresh.
            newsGridLayout.setColumnCount(3);

            // Song details need both the displayed song and the displayed show; with only a
            // current show, its name, summary and image are used, and with neither the listen view
            // keeps the layout's defaults. castPresentation is already assigned when show() runs
            // this, so the null check in updateSongViews passes.
            if (StreamApplication.displayedSongInfo != null && StreamApplication.displayedShowInfo != null) {
                updateSongViews(StreamApplication.displayedSongInfo.albumArtLarge, StreamApplication.displayedSongInfo.artist + " - " + StreamApplication.displayedSongInfo.title,
                        StreamApplication.displayedShowInfo.getShowName());

                // This runs after updateSongViews has started its background request, so it
                // replaces the tag that request set, and later background requests compare their
                // URL against this value.
                playBackgroundImageView.setTag(StreamApplication.displayedSongInfo.albumArtLarge);
            } else if (StreamApplication.getCurrentShowInfo() != null) {
                updateShowViews(StreamApplication.getCurrentShowInfo().getShowName(), StreamApplication.getCurrentShowInfo().getShowSummary(),
                        StreamApplication.getCurrentShowInfo().getShowImageUrl());

                playBackgroundImageView.setTag(StreamApplication.getCurrentShowInfo().getShowImageUrl());
            }

            // Starts on the listen tab, which also requests the background; the extra request
            // below returns early when the tag already equals the chosen URL.
            updateCurrentView(false);
            updateBackgroundAsync();
        }

        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        public void onDisplayChanged() {
            super.onDisplayChanged();
        }


    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDismissPresentation() {
        dismissPresentation();
    }

    /**
     * Any earlier presentation is dismissed first, so only one is shown at a time; if the display
     * is no longer valid, show() throws and the new presentation is dismissed and cleared.
     */
    @Override
    public void onCreatePresentation(Display display) {
        dismissPresentation();

        // Assigned before show() so that onCreate, which show() triggers, already sees a non-null
        // castPresentation.
        castPresentation = new DetailPresentation(this, display);
        try {
            castPresentation.show();
        } catch (WindowManager.InvalidDisplayException ex) {
            dismissPresentation();
        }
    }

    /**
     * Does nothing when no presentation exists, so it can be called repeatedly; clearing the field
     * makes the null-checking update methods skip their work.
     */
    private void dismissPresentation() {
        if (castPresentation != null) {
            castPresentation.dismiss();
            castPresentation = null;
        }
    }

    //Update current show DETAILS ON CHROMECAST
    public void updateShowViews(String showName, String showSummary, String showImageUrl) {
        // Unlike updateSongViews this has no castPresentation check, so the views must already be
        // bound by onCreate; Glide shows default_background if the show image fails to load.
        currentShowText.setText(showName);
        // The show name is drawn larger and the summary smaller (10) than the artist line in song
        // mode (12).
        currentShowText.setTextSize(14);
        currentArtistText.setTextSize(10);
        currentArtistText.setText(showSummary);
        Glide.with(currentSong.getContext())
                .load(showImageUrl)
                .asBitmap()
                .centerCrop()
                .error(R.drawable.default_background)
                .into(currentSong);
        updateBackgroundAsync();
    }

    // Update Song Details on Chromecast
    public void updateSongViews(String albumArtUrl, String artistAndTitle, String showName) {

        // Without a presentation the whole update is ignored.
        if (castPresentation != null) {
            // Looks the three views up again from the current presentation instead of relying on
            // the cached fields.
            currentArtistText = castPresentation.findViewById(R.id.current_artist_text_view);
            currentShowText = castPresentation.findViewById(R.id.current_show_text_view);
            currentSong = castPresentation.findViewById(R.id.current_song_image_view);

            currentShowText.setText(showName);
            currentArtistText.setTextSize(12);
            currentArtistText.setText(artistAndTitle);
            Picasso.get().load(albumArtUrl).into(currentSong);
            updateBackgroundAsync();
        }
    }

    //update Play Button
    public void updatePlayIcon(int res) {
        // Ignored until onCreate has bound the button.
        if (playPauseButton != null) {
            // The buffering icon starts a spin; any other icon first clears that spin so the
            // button stops rotating.
            if (res != R.drawable.play_buffering) {
                playPauseButton.clearAnimation();
                playPauseButton.setAnimation(null);

                playPauseButton.setImageResource(res);
            } else {
                playPauseButton.setImageResource(res);
                animateButton();
            }
        }
    }

    /**
     * Stores the list and rebuilds the grid with every entry, not with the six-item cap used while
     * a story is open.
     */
    public void updateLandingNews(List<NewsPageTv> newsPages) {
        this.newsPages = newsPages;
        populateNews(false);
    }


    //Prepare News for Chromecast
    public void updateCurrentView(boolean isNews) {
        // Both branches need a presentation; without one there is nothing to update.
        if (isNews) {
            // Shows the loading overlay, which populateNews(false) hides once the grid is rebuilt.
            if (castPresentation != null) {
                showLoadingOverlay();
                // The active tab is drawn at size 12 and full opacity, the inactive one at size 8
                // and 0.7 alpha.
                newsTab.setTextSize(12);
                newsTab.setAlpha(1);
                listenTab.setTextSize(8);
                listenTab.setAlpha(0.7f);
                castPresentation.findViewById(R.id.news_holder).setVisibility(View.VISIBLE);
                castPresentation.findViewById(R.id.play_holder).setVisibility(View.GONE);
            }
        } else if (castPresentation != null) {
            // Closes any open story detail before switching back to the listen view.
            castPresentation.findViewById(R.id.news_details_layout).setVisibility(View.GONE);
            listenTab.setTextSize(12);
            listenTab.setAlpha(1);
            newsTab.setAlpha(0.7f);
            newsTab.setTextSize(8);
            castPresentation.findViewById(R.id.news_holder).setVisibility(View.GONE);
            castPresentation.findViewById(R.id.play_holder).setVisibility(View.VISIBLE);
            updateBackgroundAsync();
        }
    }

    /**
     * Smoothly scrolls the news detail pane to the given vertical offset, keeping x at 0.
     */
    public void updateScroll(int scrollY) {
        scrollView.smoothScrollTo(0, scrollY);
    }


    /**
     * Shows the chosen story in the detail pane and refills the grid from the stored newsPages
     * list.
     */
    public void updateSelectedNews(NewsPageTv tv, List<NewsPageTv> allNews) {
        updateUI(tv);
        populateNews(true);
    }

    private void populateNews(boolean populateAll) {
        // The full refresh reads indexes 0 to 5, or fewer when newsPages holds fewer entries.
        if (populateAll) {
            newsGridLayout.removeAllViews();
            newsGridLayout.setColumnCount(3);

            for (int i = 0; i < 6; i++) {
                // Stops early once the grid reports two or more rows, or when the items run out;
                // with three columns that holds six items at most.
                if (newsGridLayout.getRowCount() >= 2 && populateAll || i >= newsPages.size()) {
                    return;
                }
                // Inflated with no parent, so addView gives each tile the grid's default layout
                // params.
                LinearLayout mViewGroup = (LinearLayout) castPresentation.getLayoutInflater().inflate(R.layout.grid_presentation_item, null, false);
                ImageView newsGridImage = mViewGroup.findViewById(R.id.grid_image_view);
                TextView newsGridText = mViewGroup.findViewById(R.id.grid_text_view);
                TextView newsGirdText2 = mViewGroup.findViewById(R.id.grid_text_view2);
                // Reads as the formatted publish time, then " by ", then the author; a null author
                // prints as "null".
                newsGirdText2.setText(TimeUtil.getTime(newsPages.get(i).published) + " by " + newsPages.get(i).author);
                newsGridText.setText(newsPages.get(i).title);
                // error(null) sets no fallback drawable when a grid image fails to load.
                Glide.with(this)
                        .load(newsPages.get(i).images.largeUrl)
                        .centerCrop()
                        .error(null)
                        .into(newsGridImage);

                newsGridLayout.addView(mViewGroup);
                // Dims the page background to 30% once any story is placed; it is repeated for
                // each item with the same value.
                backgroundImageView.setAlpha(0.3f);
            }
        } else if (castPresentation != null) {
            castPresentation.findViewById(R.id.news_details_layout).setVisibility(View.GONE);
            labelNewsText.setText("Latest");
            castPresentation.findViewById(R.id.news_heading2).setVisibility(View.VISIBLE);
            castPresentation.findViewById(R.id.label_text2).setVisibility(View.VISIBLE);

            newsGridLayout.removeAllViews();
            // There is no cap here, so each entry adds one tile; with three columns, seven stories
            // make three rows.
            for (NewsPageTv news : newsPages) {

                LinearLayout mViewGroup = (LinearLayout) castPresentation.getLayoutInflater().inflate(R.layout.grid_presentation_item, null, false);
                ImageView newsGridImage = mViewGroup.findViewById(R.id.grid_image_view);
                TextView newsGridText = mViewGroup.findViewById(R.id.grid_text_view);
                TextView newsGirdText2 = mViewGroup.findViewById(R.id.grid_text_view2);
                newsGirdText2.setText(TimeUtil.getTime(news.published) + " by " + news.author);
                Glide.with(this)
                        .load(news.images.largeUrl)
                        .centerCrop()
                        .error(null)
                        .into(newsGridImage);
                newsGridText.setText(news.title);
                newsGridLayout.addView(mViewGroup);
                backgroundImageView.setAlpha(0.3f);
            }
            // Ends the loading state that updateCurrentView(true) started.
            hideLoadingOverlay();
        }
    }

    /**
     * Expects castPresentation to exist, because its views are looked up without a check. The
     * story's HTML body is turned into spans, and each link gets an extra span that recolours it
     * with link_color and turns off underlining.
     */
    private void updateUI(NewsPageTv news) {
        slideUp(castPresentation.findViewById(R.id.news_details_layout));
        labelNewsText.setVisibility(View.VISIBLE);
        labelNewsText.setText("See more news");

        castPresentation.findViewById(R.id.label_text2).setVisibility(View.GONE);
        castPresentation.findViewById(R.id.news_details_layout).setVisibility(View.VISIBLE);
        castPresentation.findViewById(R.id.news_heading2).setVisibility(View.GONE);
        castPresentation.findViewById(R.id.news_heading2).setVisibility(View.GONE);
        newsImageView.setVisibility(View.VISIBLE);

        Picasso.get().load(news.images.largeUrl).into(newsImageView);
        newsAuthorTime.setText(TimeUtil.getTime(news.published));
        newsAuthor.setText(" by " + news.author);
        newsTitleTextView.setText(news.title);
        newsSubTitleTextView.setText(news.summary);
        // The cast relies on the object that fromHtml returns being Spannable, which is what makes
        // the setSpan calls below possible.
        Spannable s = (Spannable) Html.fromHtml(news.htmlBody);
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // Added over the same range as each link rather than replacing it, so the URLSpan
            // itself stays in place.
            s.setSpan(new UnderlineSpan() {

                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setColor(getResources().getColor(R.color.link_color));
                    // remove this to keep underline or set to true.
                    tp.setUnderlineText(false);
                }
            }, s.getSpanStart(span), s.getSpanEnd(span), 0);
        }

        newsAuthorTime.setAlpha(0.7f);
        newsAuthor.setAlpha(0.7f);
        newsSubTitleTextView.setAlpha(0.7f);
        newsBodyTextView.setAlpha(0.7f);
        newsBodyTextView.setText(s);
        populateNews(true);
    }

    /**
     * Fades the view in and returns the detail pane's scroll position to the top.
     */
    public void slideUp(View view) {
        UIUtil.fadeViewIn(view);
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                view.getHeight(),  // fromYDelta
                0);                // toYDelta

        animate.setDuration(200);
        animate.setFillAfter(true);
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Spins the button endlessly about its centre at a constant rate, one turn every 2000 ms,
     * counter-clockwise because the angle runs from 360 down to 0; updatePlayIcon clears it.
     */
    private void animateButton() {
        RotateAnimation rotate = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(2000);
        playPauseButton.startAnimation(rotate);
    }

    /**
     * Kept in a field because Picasso holds a Target only weakly. A null bitmap falls back to the
     * bundled default, and any other bitmap is faded in with the current tag as its description;
     * failed loads leave the previous background in place.
     */
    public Target target = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (bitmap == null) {
                defaultBackgroundImage();
            } else {
                ImageViewAnimatedChange(playBackgroundImageView.getContext(), playBackgroundImageView, bitmap, playBackgroundImageView.getTag().toString());
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }
    };

    /**
     * Chooses the current song's artist art, or the show image when no song is known, and loads it
     * only when it differs from the tag.
     */
    private void updateBackgroundAsync() {
        GetImageAsyncTask.ImageOrigin imageOrigin = StreamApplication.getCurrentSongInfo() == null ? GetImageAsyncTask.ImageOrigin.Show : GetImageAsyncTask.ImageOrigin.NowPlaying;

        // When neither a song nor a show is known, the background is left unchanged.
        if (StreamApplication.getCurrentSongInfo() != null || StreamApplication.getCurrentShowInfo() != null) {
            String imageUrl;
            if (imageOrigin == GetImageAsyncTask.ImageOrigin.Show)
                imageUrl = StreamApplication.getCurrentShowInfo().getShowImageUrl();
            else {
                imageUrl = StreamApplication.getCurrentSongInfo().artistArtUrl;
            }

            // For example, a song whose artistArtUrl is empty gets the default background even
            // when the current show has an image, because a known song always selects the
            // NowPlaying branch.
            if (TextUtils.isEmpty(imageUrl)) {
                defaultBackgroundImage();
            } else {
                // The first URL is stored and loaded; after that, a matching tag skips the load,
                // while a new URL is stored in the tag and loaded.
                if (this.playBackgroundImageView.getTag() == null) {
                    this.playBackgroundImageView.setTag(imageUrl);
                } else {
                    // Same image already shown
                    if (this.playBackgroundImageView.getTag().equals(imageUrl)) {
                        return;
                    }
                    this.playBackgroundImageView.setTag(imageUrl);
                }

                Picasso.get().load(imageUrl).into(target);
            }

        }
    }

    /**
     * Needs castPresentation to be non-null, since getContext is called on it directly. The tag is
     * left unchanged, so a later request for that same URL is still skipped.
     */
    private void defaultBackgroundImage() {

        Context context = castPresentation.getContext();
        if (context != null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_backgraound);
            ImageViewAnimatedChange(context, playBackgroundImageView, bitmap, "default");
        }
    }


    /**
     * Fades the view out, sets the new bitmap when the fade-out ends, then fades it back in; with
     * a null context nothing happens. The bitmap is applied both through the plain setter and
     * through BackgroundImageView's overload with resources and description.
     */
    public static void ImageViewAnimatedChange(final Context c, final BackgroundImageView v, final Bitmap new_image, final String desc) {
        if (c != null) {
            final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
            final Animation anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
            anim_out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setImageBitmap(new_image);
                    v.setImageBitmap(new_image, c.getResources(), desc);
                    v.startAnimation(anim_in);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            v.startAnimation(anim_out);
        }
    }

    private void showLoadingOverlay() {
        UIUtil.fadeViewIn(mOverlayLoading);
    }

    private void hideLoadingOverlay() {
        UIUtil.fadeViewOut(mOverlayLoading);
    }
}
