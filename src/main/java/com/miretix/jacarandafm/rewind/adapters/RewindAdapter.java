package com.miretix.jacarandafm.rewind.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miretix.jacarandafm.OnLoadMoreListener;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.adapters.RecyclerViewArrayAdapter;
import com.miretix.jacarandafm.rewind.model.RewindItem;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.DateTimeUtils;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Date;

@SuppressWarnings("unused")
public class RewindAdapter extends RecyclerViewArrayAdapter<RewindItem, RecyclerView.ViewHolder> implements View.OnClickListener
{
    private static final String TAG = "RewindAdapter";
    private static final int VIEW_ITEM = 1;
    private static final int VIEW_PROGRESS_BAR = 0;

    private boolean loading;
    private int visibleThreshold = 2;
    private int lastVisibleItem;
    private int totalItemCount;
    private RecyclerView mRecyclerView;
    private CommonUtils commonUtils = new CommonUtils();

    private OnLoadMoreListener onLoadMoreListener;
    private OnItemPlayStopClickListener mOnItemPlayStopClickListener;

    public RewindAdapter(OnItemPlayStopClickListener onItemPlayStopClickListener)
    {
        mOnItemPlayStopClickListener = onItemPlayStopClickListener;
    }

    /**
     * Called so that the recycler view can be set and so that the
     * onScroll listener can be added to the recycler view. The onScroll
     * listener adds a little threshold to the looking for more items in
     * the list so that as soon as item close to the end is viewed, the
     * more items should be loaded for the list.
     * @param recyclerView reference to the recycler view needs to be supplied
     */
    public void setRecyclerView(RecyclerView recyclerView)
    {
        mRecyclerView = recyclerView;

        setupOnScrollListener();
    }

    /**
     * This sets up the on scroll listener to the recycler view so that
     * more items in the list are loaded when the user gets towards
     * the end of the list.
     */
    private void setupOnScrollListener()
    {
        if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager)
        {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();

            LogUtil.d(TAG, "Setting up the onScrollListener for the Rewind Section.");

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Loading is triggered once the last visible position is within
                    // visibleThreshold of the end; with 10 items and a threshold of 2 it fires
                    // when position 8 becomes visible.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold))
                    {
                        try
                        {
                            // The network check can throw checked exceptions, which are only
                            // logged here.
                            if (onLoadMoreListener != null && commonUtils.isInternetAvailable())
                            {
                                onLoadMoreListener.onLoadMore();
                                // Set only when a load was started, so no further load fires
                                // until setLoaded is called.
                                loading = true;
                            }
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v instanceof ImageView)
        {
            ViewParent parent = v.getParent();

            // Traverse the view hierarchy until we get to
            // the Card View so that it can be animated.
            CardView cardView = getCardView(parent);

            if (cardView != null)
            {
                ProgressBar progressBar = cardView.findViewById(R.id.rewindPlaybackProgressBar);
                ImageView playPause = (ImageView)v;
                // NO_POSITION means the card is no longer laid out, so the click is ignored.
                int position = this.mRecyclerView.getChildLayoutPosition(cardView);

                if (position != RecyclerView.NO_POSITION)
                {
                    this.mOnItemPlayStopClickListener.onItemPlayStopClicked(position, playPause, progressBar);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, RewindItem item)
    {
        if (holder instanceof RewindItemViewHolder)
        {
            RewindItemViewHolder rewindHolder = (RewindItemViewHolder)holder;

            rewindHolder.title.setText(item.title);

            Context context = rewindHolder.image.getContext();

            // The author, image and footer are only filled when itunes data is present; otherwise
            // they are cleared, so a recycled holder keeps nothing from its previous item.
            if (item.itunes != null)
            {
                rewindHolder.author.setText(item.source.name);

                String imageUrl = item.itunes.image;
                Picasso.get()
                        .load(imageUrl == null ? Uri.EMPTY : Uri.parse(imageUrl))
                        .error(R.drawable.news_feed_card_image_placeholder)
                        .fit()
                        .placeholder(R.drawable.news_feed_card_image_placeholder)
                        .into(rewindHolder.image);

                String duration = item.itunes.duration;
                String minOrSecond;

                // A duration without a colon is plain seconds, so minutes is 0. For "0:45" minutes is
                // 0, so the text becomes "0:45 sec".
                int minutes = duration.indexOf(':') < 0 ? 0 : Integer.parseInt(duration.substring(0, duration.indexOf(':')));

                if (minutes == 0)
                {
                    minOrSecond = " sec";
                }
                else
                {
                    minOrSecond = " min";
                }

                duration += minOrSecond;

                // Build up the footer text view.
                DateTimeUtils.DateTimeSince dateTimeSince = DateTimeUtils.getDateTimeSince(new Date(item.pubDate), System.currentTimeMillis());
                // pubDate is passed to the Date constructor, so it is taken as epoch milliseconds.
                String timeUnitString = context.getString(DateTimeUtils.getTimeUnitStringId(dateTimeSince.timeUnit, dateTimeSince.timeLength));
                String footerText = String.format(context.getString(R.string.newsFeedPostedAgo), String.valueOf(dateTimeSince.timeLength), timeUnitString);
                footerText += " | " + duration;
                rewindHolder.footerText.setText(footerText);
            }
            else
            {
                rewindHolder.author.setText(null);
                Picasso.get().cancelRequest(rewindHolder.image);
                rewindHolder.image.setImageResource(R.drawable.news_feed_card_image_placeholder);
                rewindHolder.footerText.setText(null);
            }

            ViewParent parent = rewindHolder.playPause.getParent();
            // The card is found by walking up from the button, so it can be null if the button is
            // not yet inside a CardView.
            CardView cardView = getCardView(parent);

            // Here we check if the item is playing so that the correct play state image
            // can be set as well as change the colors.
            if (item.isItemPlaying())
            {
                rewindHolder.playPause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_pause_small));
                // Not animated while binding, so recycled rows do not flash a colour transition as
                // they scroll into view.
                changeColorsToPlayingState(rewindHolder.playPause.getContext(), cardView, false);
            }
            else
            {
                rewindHolder.playPause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_play_small));
                changeColorsToNonPlayingState(rewindHolder.playPause.getContext(), cardView, false);
            }

            rewindHolder.playPause.setOnClickListener(this);
        }
        else
        {
            ((ProgressViewHolder)holder).pbgRewindLoadMore.setIndeterminate(true);
        }
    }

    /**
     * Switches a card to the selected colours; when animated, the background fades from the normal
     * to the selected colour over one second.
     */
    public void changeColorsToPlayingState(Context context, CardView cardView, boolean isAnimated)
    {
        if (cardView != null)
        {
            if (isAnimated)
            {
                ColorDrawable[] colorDrawables = new ColorDrawable[2];
                colorDrawables[0] = new ColorDrawable(ContextCompat.getColor(context, R.color.rewindCardBackground));
                colorDrawables[1] = new ColorDrawable(ContextCompat.getColor(context, R.color.rewindSelectedCardBackground));

                TransitionDrawable transitionDrawable = new TransitionDrawable(colorDrawables);
                cardView.setBackground(transitionDrawable);
                transitionDrawable.startTransition(1000);
            }
            else
            {
                cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.rewindSelectedCardBackground));
            }

            TextView footerText = cardView.findViewById(R.id.rewindFooterText);
            TextView authorText = cardView.findViewById(R.id.rewindItemAuthor);
            TextView titleText = cardView.findViewById(R.id.rewindItemTitle);
            ProgressBar playbackProgressBar = cardView.findViewById(R.id.rewindPlaybackProgressBar);

            footerText.setTextColor(ContextCompat.getColor(context, R.color.rewindSelectedCardAuthorTextColor));
            authorText.setTextColor(ContextCompat.getColor(context, R.color.rewindSelectedCardAuthorTextColor));
            titleText.setTextColor(ContextCompat.getColor(context, R.color.rewindSelectedCardItemTextColor));
            playbackProgressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progress_bar_selected_background));

            // Selected text views scroll their text.
            titleText.setSelected(true);
            authorText.setSelected(true);
        }
    }

    /**
     * Reverse of changeColorsToPlayingState: the fade goes from the selected to the normal colour.
     */
    public void changeColorsToNonPlayingState(Context context, CardView cardView, boolean isAnimated)
    {
        if (cardView != null)
        {

            if (isAnimated)
            {
                ColorDrawable[] colorDrawables = new ColorDrawable[2];
                colorDrawables[0] = new ColorDrawable(ContextCompat.getColor(context, R.color.rewindSelectedCardBackground));
                colorDrawables[1] = new ColorDrawable(ContextCompat.getColor(context, R.color.rewindCardBackground));

                TransitionDrawable transitionDrawable = new TransitionDrawable(colorDrawables);
                cardView.setBackground(transitionDrawable);
                transitionDrawable.startTransition(1000);
            }
            else
            {
                cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.rewindCardBackground));
            }

            TextView footerText = cardView.findViewById(R.id.rewindFooterText);
            TextView authorText = cardView.findViewById(R.id.rewindItemAuthor);
            TextView titleText = cardView.findViewById(R.id.rewindItemTitle);
            ProgressBar playbackProgressBar = cardView.findViewById(R.id.rewindPlaybackProgressBar);

            footerText.setTextColor(ContextCompat.getColor(context, R.color.rewindCardAuthorTextColor));
            authorText.setTextColor(ContextCompat.getColor(context, R.color.rewindCardAuthorTextColor));
            titleText.setTextColor(ContextCompat.getColor(context, R.color.rewindCardItemTextColor));
            playbackProgressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.custom_progress_bar_default_background));

            // Deselected text views stop scrolling their text.
            titleText.setSelected(false);
            authorText.setSelected(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder = null;
        View view;

        // Any view type other than VIEW_ITEM gets the load-more progress row.
        if (viewType == VIEW_ITEM)
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_rewind_item, parent, false);
            holder = new RewindItemViewHolder(view);
        }
        else
        {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_rewind_load_more_progress, parent, false);
            holder = new ProgressViewHolder(view);
        }

        return holder;
    }

    /**
     * This method is over-ridden to determine which view
     * should be displayed at the supplied position in
     * the adapter.
     * @param position the position for which the view type needs to be determined.
     * @return an integer value of the view type - progress bar or a list item.
     */
    @Override
    public int getItemViewType(int position)
    {
        // A null entry in the list stands for the load-more progress row, so adding null at the
        // end shows the spinner.
        return getItems().get(position) != null ? VIEW_ITEM : VIEW_PROGRESS_BAR;
    }

    /**
     * Finds the parent CardView associated with this
     * position of the supplied view.
     * @param parent the parent view from which the
     * view hierarchy is traversed recursively until
     * CardView is reached.
     * @return the parent CardView.
     */
    public CardView getCardView(ViewParent parent)
    {
        if (parent == null)
        {
            return null;
        }

        if (parent instanceof CardView)
        {
            return (CardView)parent;
        }

        return getCardView(parent.getParent());
    }

    /**
     * Must be called after a load completes, otherwise the scroll listener never requests more
     * items again.
     */
    public void setLoaded()
    {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
    {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public interface OnItemPlayStopClickListener
    {
        void onItemPlayStopClicked(int position, ImageView playPauseView, ProgressBar progressBar);
    }

    public class RewindItemViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView image, playPause;
        public TextView title, author, footerText;
        public ProgressBar progressBar;

        public RewindItemViewHolder(View view)
        {
            super(view);

            this.image = view.findViewById(R.id.rewindImage);
            this.title = view.findViewById(R.id.rewindItemTitle);
            this.author = view.findViewById(R.id.rewindItemAuthor);
            this.footerText = view.findViewById(R.id.rewindFooterText);
            this.playPause = view.findViewById(R.id.rewindPlayPauseButton);
            this.progressBar = view.findViewById(R.id.rewindPlaybackProgressBar);

            // Ensures that the title and author text views scroll properly
            this.title.setSelected(true);
            this.author.setSelected(true);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder
    {
        public ProgressBar pbgRewindLoadMore;

        public ProgressViewHolder(View view)
        {
            super(view);
            pbgRewindLoadMore = view.findViewById(R.id.pgbRewindLoadMore);
        }
    }
}
