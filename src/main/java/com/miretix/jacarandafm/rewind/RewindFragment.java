/*
 * Shows a paged list of rewind recordings with native ads mixed in, and plays a tapped recording
 * in its own MediaPlayer while stopping the bound live-stream service. Network pages come back
 * through RewindRequest callbacks, are moved onto the UI thread, and are bound, replaced or
 * appended in RewindAdapter depending on the RefreshType. Playback state is shared through several
 * fields: the player, the tapped item and its position, and the row's image and progress bar. The
 * item-click listener, the MediaPlayer listeners, destroyMediaPlayer and the progress runnable all
 * read and change these fields. Every MediaPlayer is released when the fragment pauses, and the
 * service binding made in onCreateView is undone in onDestroy.
 */
package com.miretix.jacarandafm.rewind;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miretix.jacarandafm.CustomStreamPlayerService;
import com.miretix.jacarandafm.OnLoadMoreListener;
import com.miretix.jacarandafm.PlayFragment;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.config.model.Config;
import com.miretix.jacarandafm.custom.view.CustomLinearLayoutManager;
import com.miretix.jacarandafm.rewind.adapters.RewindAdapter;
import com.miretix.jacarandafm.rewind.callback.RewindResponseCallback;
import com.miretix.jacarandafm.rewind.model.RewindItem;
import com.miretix.jacarandafm.rewind.model.RewindResponse;
import com.miretix.jacarandafm.services.CommonService;
import com.miretix.jacarandafm.ui.GenericSwipeRefreshLayout;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.NarratiiveUtils;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.miretix.jacarandafm.util.UIUtil;
import com.miretix.jacarandafm.util.callback.FadeInAnimationCompletedCallback;
import com.miretix.jacarandafm.util.callback.FadeOutAnimationCompletedCallback;
import com.renravio.stream.Song;
import com.renravio.stream.StreamPlayerServiceListener;
import com.renravio.stream.StreamPlayerServiceMonitor;
import com.renravio.stream.StreamState;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Playback covers one recording at a time: preparing a new item or tapping a different row
 * releases the previous player before anything else happens.
 */
public class RewindFragment extends Fragment {
    private static final String TAG = "RewindFragment";

    /**
     * Set only once the binder connects, so it is null until then; the click listener checks for
     * null before stopping the live stream.
     */
    private CustomStreamPlayerService streamPlayerService;
    private boolean serviceBound = false;

    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment, and every
     * progress tick runs on that looper.
     */
    private Handler playBackProgressHandler = new Handler();
    /**
     * Progress ticks stop on their own: once destroyMediaPlayer nulls mediaPlayer, or when there
     * is no progress bar, the runnable stops reposting itself.
     */
    private Runnable playbackTimerRunnable = new Runnable() {
        public void run() {
            // getCurrentPosition is in milliseconds, which matches the max that startProgressBar
            // sets from getDuration.
            if ((mediaPlayer != null) && (CommonService.player != null)) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                if (currentlyPlayingItemProgressBar != null) {
                    currentlyPlayingItemProgressBar.setProgress(currentPosition);

                    // With a 250 ms delay the bar moves about four times a second, so a 60000 ms
                    // recording takes about 240 ticks.
                    playBackProgressHandler.postDelayed(this, 250);
                }
            }
        }
    };
    /**
     * Holds the binder cast in onServiceConnected; doUnbind needs it to remove the listener, so it
     * has to be non-null whenever serviceBound is true.
     */
    private StreamPlayerServiceMonitor serviceMonitor = null;
    /**
     * onServiceTermination is the only callback that acts; every other service event is received
     * and ignored.
     */
    private StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {
        @Override
        public void onVolumeChanged(int newVolume) {
        }

        @Override
        public void onStreamPlayerStateChanged(StreamState streamState) {
        }

        @Override
        public void onSongChanged(Song song, boolean successForegroundStart) {
        }

        @Override
        public void onPlayerException(Throwable throwable) {
        }

        // Closes the host activity when the stream service shuts down.
        @Override
        public void onServiceTermination() {
            getActivity().finish();
        }

        @Override
        public void onMute() {
        }

        @Override
        public void onUnMute() {
        }

        @Override
        public void onStreamPlayerServiceAnomaly(final Throwable exception) {
        }
    };
    /**
     * The binder is cast to StreamPlayerServiceMonitor, and that object supplies both the service
     * instance and the listener registration.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMonitor = (StreamPlayerServiceMonitor) service;
            // serviceBound becomes true before the listener is registered, so doUnbind called from
            // this point on will remove the listener.
            serviceBound = true;
            streamPlayerService = (CustomStreamPlayerService) serviceMonitor.getService(getActivity());
            LogUtil.v(TAG, "Binding RewindFragment to StreamPlayerService");
            serviceMonitor.registerListener(streamPlayerServiceListener);
            LogUtil.v(TAG, "RewindFragment's StreamPlayerServiceListener has been added");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect serviceBound is false, so a later doUnbind does not call
            // removeListener or unbindService.
            serviceBound = false;
            serviceMonitor = null;
            LogUtil.v(TAG, "RewindFragment Unbound from StreamPlayerService");
        }
    };

    /**
     * It is synchronized and serviceBound is cleared first, so a second call does nothing; the
     * listener is removed before the connection is released.
     */
    protected synchronized void doUnbind() {
        if (serviceBound) {
            serviceBound = false;
            serviceMonitor.removeListener(streamPlayerServiceListener);
            getActivity().unbindService(serviceConnection);
        }
    }

    /**
     * Initial is the first load behind the overlay and also loads ads. LoadLatest is a
     * pull-to-refresh that replaces the list and refreshes ads. LoadOlder is pagination that
     * appends to the list.
     */
    private enum RefreshType {
        Initial,
        LoadLatest,
        LoadOlder
    }

    private GenericSwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private CustomLinearLayoutManager mCustomLinearLayoutManager;
    private RewindAdapter mRewindAdapter;
    private MoPubRecyclerAdapter mAdapter;
    private View mOverlayLoading;
    private RelativeLayout lytRewindNoItems;
    private MediaPlayer mediaPlayer;
    /**
     * Adapter position of the item the player belongs to, with ads excluded. It defaults to 0, so
     * the first tap on row 0 does not trigger the reset for a changed item.
     */
    private int currentPlayingPosition;
    private RewindItem currentPlayingItem;
    /**
     * Taken from each successful response. A value of 0 makes the next LoadOlder request cancel
     * itself.
     */
    private int nextPageToRetrieve;
    /**
     * True until loadAd or refreshAd actually issues a request, and set back to true when no ad
     * unit id can be found.
     */
    private boolean adsNotYetRetrieved;
    /**
     * Follows the rotating buffering animation through its listener; it is only used to log an
     * error when an item is tapped.
     */
    private boolean isLoadingAnimationInProgress;
    /**
     * These hold the views of the row last given to play or resume, and callbacks from the async
     * player use them long after the click.
     */
    private ImageView currentlyPlayingItemImageView;
    private ProgressBar currentlyPlayingItemProgressBar;

    /**
     * Releases the ad wrapper, stops any buffering rotation and drops the service binding. The
     * MediaPlayer was already released in onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAdapter != null) {
            mAdapter.destroy();
        }

        if (currentlyPlayingItemImageView != null) {
            currentlyPlayingItemImageView.clearAnimation();
        }

        doUnbind();
    }

    /**
     * Inflates the list, wires pagination and the retry button, and starts the first fetch only
     * when there is no saved state, so a restored fragment does not request page 0 again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_rewind, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        mRecyclerView = view.findViewById(R.id.rvRewindItems);
        mRecyclerView.setHasFixedSize(true);
        // With a view cache of 0, scrolled-off rows go straight to the recycled pool, and
        // LoadLatest clears that pool before it replaces items.
        mRecyclerView.setItemViewCacheSize(0);

        mRewindAdapter = new RewindAdapter(new OnRewindItemClicked());
        mRewindAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null item acts as the loading footer. Each path in initiateRefresh for
                // LoadOlder removes the last item, and that is how the footer is taken away.
                mRewindAdapter.addItem(null);

                LogUtil.d(TAG, String.format(Locale.ENGLISH, "Loading more Rewind items for page [%d]", 0));

                // For example, if the last response gave nextPage 3, page 3 is requested; if it
                // gave 0, the request is cancelled and the footer removed.
                initiateRefresh(nextPageToRetrieve, RefreshType.LoadOlder);
            }
        });

        mOverlayLoading = view.findViewById(R.id.lytRewindOverlayLoading);
        lytRewindNoItems = view.findViewById(R.id.lytRewindNoItems);

        // Reset for each new view, so ads are treated as not loaded until the Initial load
        // completes.
        adsNotYetRetrieved = true;

        final Button btnTryAgain = view.findViewById(R.id.btnRewindTryAgain);

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reverses the empty state (list shown, no-items layout hidden) and runs the
                // same Initial path as the first load.
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                lytRewindNoItems.setVisibility(View.GONE);
                showLoadingOverlay();
                initiateRefresh(0, RefreshType.Initial);
            }
        });

        if (savedInstanceState == null) {
            showLoadingOverlay();
            initiateRefresh(0, RefreshType.Initial);
        }

        LogUtil.d(TAG, "Binding to StreamPlayerService from onCreateView");
        Intent startServiceIntent = new Intent(getActivity(), CustomStreamPlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; onServiceConnected
        // fills in the service fields asynchronously.
        getActivity().bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        return view;
    }

    /**
     * Sets the layout manager, then wraps RewindAdapter in the MoPub adapter. From here on the
     * RecyclerView's positions include ad slots, so click positions have to be mapped back with
     * getOriginalPosition.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCustomLinearLayoutManager = new CustomLinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mCustomLinearLayoutManager);

        // The inner adapter gets the RecyclerView directly, presumably so it can watch scrolling
        // for pagination and look up card views.
        mRewindAdapter.setRecyclerView(mRecyclerView);

        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        //Wrap the Rewind Adapter
        mAdapter = new MoPubRecyclerAdapter(getActivity(), mRewindAdapter, adPositioning);
        mAdapter.setContentChangeStrategy(MoPubRecyclerAdapter.ContentChangeStrategy.KEEP_ADS_FIXED);

        // These ids have to exist in view_ad; the renderer fills title, privacy icon, icon image
        // and call-to-action text from the ad.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.view_ad)
                .titleId(R.id.txtAdTitle)
                .privacyInformationIconImageId(R.id.imgAdPrivacyImage)
                .iconImageId(R.id.imgAdMainImage)
                .callToActionId(R.id.txtCallToAction)
                .build();

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        mAdapter.registerAdRenderer(adRenderer);
        mRecyclerView.setAdapter(mAdapter);

        // Returning true blocks the pull gesture. When the list has no children the pull is
        // blocked entirely, and otherwise refresh starts only when the first laid-out child's top
        // is at or below the top edge.
        mSwipeRefreshLayout.setOnChildScrollUpListener(new GenericSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                return mRecyclerView.getChildAt(0) == null ||
                        mRecyclerView.getChildAt(0).getTop() < 0;
            }
        });

        // A pull asks for page 0 as LoadLatest; the spinner is turned off in onComplete.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogUtil.v(TAG, "onRefresh called from SwipeRefreshLayout");

                initiateRefresh(0, RefreshType.LoadLatest);
            }
        });
    }

    /**
     * Releases any playing recording as the fragment leaves the foreground and sets PlayFragment's
     * flag before calling super.
     */
    @Override
    public void onPause() {
        if (mediaPlayer != null) {
            destroyMediaPlayer();
        }

        PlayFragment.playStreamAutomaticallyOnReturn = true;

        super.onPause();
    }

    /**
     * fadeToPlayImage and fadeToPauseImage switch icons the same way: a 200 ms fade out, then the
     * drawable is swapped and the view fades back in.
     */
    private void fadeToPlayImage(final ImageView imageView) {
        if (imageView != null) {
            UIUtil.fadeViewOut(imageView, 200, new FadeOutAnimationCompletedCallback() {
                @Override
                public void onCompleted() {
                    imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.play_play_small));
                    UIUtil.fadeViewIn(imageView);
                }
            });
        }
    }

    private void fadeToPauseImage(final ImageView imageView) {
        if (imageView != null) {
            UIUtil.fadeViewOut(imageView, 200, new FadeOutAnimationCompletedCallback() {
                @Override
                public void onCompleted() {
                    imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.play_pause_small));
                    UIUtil.fadeViewIn(imageView);
                }
            });
        }
    }

    /**
     * Uses the live config when it has been retrieved. Otherwise it falls back to the id cached in
     * preferences, and returns null, marking ads as not retrieved, when neither is available.
     */
    @Nullable
    private String getAdUnitId() {
        final Config config = StreamApplication.getConfig();
        String adUnitId = null;

        if (!config.isConfigRetrieved()) {
            if (getActivity() != null) {
                adUnitId = PreferenceUtils.getAdUnitId(getActivity());
            }

            // This null also covers a detached fragment, because then the preference lookup is
            // skipped.
            if (adUnitId == null) {
                LogUtil.d(TAG, "Config has not yet been retrieved and no cached ad unit id was found.. Cannot load ads.");
                adsNotYetRetrieved = true;
                return null;
            }

            LogUtil.d(TAG, "Config not retrieved, using ad unit id from shared preferences");
        } else {
            adUnitId = config.getAdUnitId();

            LogUtil.d(TAG, "Using the ad unit retrieved from the config.");
        }

        return adUnitId;
    }

    /**
     * Requests the first batch of native ads for the wrapper adapter; it is called only after the
     * Initial load finishes, so the list is already populated.
     */
    private void loadAd() {
        final String adUnitId = getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        // Requests title, icon image, body text and call-to-action text, which together cover the
        // views bound in the ViewBinder.
        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
        RequestParameters requestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();

        if (mAdapter != null) {
            // The null case returned earlier; this check also rejects an empty string, such as an
            // empty value from the config.
            if (TextUtils.isEmpty(adUnitId)) {
                LogUtil.d(TAG, "Ad unit id is null or empty. Will not load ad.");
                return;
            }

            LogUtil.d(TAG, "About to perform the request to load an ad.");
            mAdapter.loadAds(adUnitId, requestParameters);

            // The flag is cleared only when a request was really made; a null adapter leaves it
            // unchanged.
            adsNotYetRetrieved = false;
        }
    }

    /**
     * Same ad unit lookup as loadAd, but it refreshes ads already placed. LoadLatest calls it
     * after replacing the items.
     */
    private void refreshAd() {
        final String adUnitId = getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        if (mAdapter != null) {
            if (TextUtils.isEmpty(adUnitId)) {
                LogUtil.d(TAG, "Ad unit id is null or empty. Will not refresh ad.");
                return;
            }

            LogUtil.d(TAG, "About to perform the request to refresh the ad");
            mAdapter.refreshAds(adUnitId);

            adsNotYetRetrieved = false;
        }
    }

    /**
     * Runs one page fetch. pageNumber 0 means the newest page, and refreshType decides how the
     * result is merged into the adapter and which loading indicators are reset afterwards.
     */
    private void initiateRefresh(int pageNumber, final RefreshType refreshType) {
        LogUtil.i(TAG, "initiating a data refresh");

        //Don't request older items at page zero.
        if ((refreshType == RefreshType.LoadOlder) && (pageNumber == 0)) {
            LogUtil.i(TAG, "No more items left - cancelling request");
            // Page 0 here means the server reported no next page, so only the null footer added by
            // onLoadMore is removed.
            mRewindAdapter.removeItem(mRewindAdapter.getItemCount() - 1);
            return;
        }

        // Pull-to-refresh already shows its spinner; setting it again keeps it visible when the
        // call comes from elsewhere.
        if (refreshType == RefreshType.LoadLatest) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        // The activity is captured before the async request, so the result is dropped if the
        // activity is finishing by then.
        final Activity activity = getActivity();
        // Page 0 sends an empty query string and page 2 sends "page=2".
        String pageQueryParam = "";
        if (pageNumber > 0) {
            pageQueryParam = "page=" + pageNumber;
        }

        final RewindRequest rewindRequest = new RewindRequest();
        // The callbacks change views only inside runOnUiThread blocks, and the adapter's item
        // count is read there as well.
        rewindRequest.performRequestAsync(pageQueryParam, new RewindResponseCallback() {
            @Override
            public void onSuccessful(final RewindResponse rewindResponse) {
                LogUtil.d(TAG, "Rewind items retrieved: %s", rewindResponse);

                // If the activity is gone or finishing, nothing is posted, including onComplete,
                // so loading indicators are left as they are.
                if ((activity != null) && (!activity.isFinishing())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (rewindResponse != null) {
                                // Saved before the merge so that the next onLoadMore asks for the
                                // page the server gave.
                                nextPageToRetrieve = rewindResponse.getNextPage();

                                if (refreshType == RefreshType.LoadOlder) {
                                    //Remove any list footers (progress bars) that may have been added prior
                                    mRewindAdapter.removeItem(mRewindAdapter.getItemCount() - 1);
                                    mRewindAdapter.setLoaded();
                                }

                                // The count is checked after any footer has been removed. An empty
                                // adapter always goes to bindData, even for LoadLatest, and then
                                // refreshAd is not called.
                                if (mRewindAdapter.getItemCount() > 0) {
                                    if (refreshType == RefreshType.LoadLatest) {
                                        //Release the MediaPlayer before the items are replaced
                                        destroyMediaPlayer();
                                        //Clear the recycled view pool so the list fills up again, without any existing rendered views
                                        mRecyclerView.getRecycledViewPool().clear();
                                        // For LoadLatest the current player is released and the
                                        // recycled views are cleared first, so no old row keeps
                                        // playback state when new items arrive.
                                        mRewindAdapter.clearItems();
                                        mRewindAdapter.addItems(rewindResponse.items);

                                        // Only a replacement refreshes ads. Appending older pages
                                        // keeps the ads already placed.
                                        refreshAd();
                                    } else {
                                        //Append items to the adapter (pagination-driven load)
                                        mRewindAdapter.addItems(rewindResponse.items);
                                    }
                                } else {
                                    //This must be the first ever set of items to display, set all of them
                                    mRewindAdapter.bindData(rewindResponse.items);
                                }
                            } else {
                                // A null response only turns into the empty state when nothing is
                                // shown yet; an existing list stays on screen.
                                LogUtil.d(TAG, "No Rewind items were retrieved. itemCount=[%d]", mRewindAdapter.getItemCount());
                                if (mRewindAdapter.getItemCount() == 0) {
                                    mSwipeRefreshLayout.setVisibility(View.GONE);
                                    lytRewindNoItems.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });

                    // Posted after the merge runnable, so it runs after it on the UI thread.
                    onComplete();
                }
            }

            @Override
            public void onFailed() {
                // Failure is treated like an empty response. A LoadOlder failure also removes its
                // footer and calls setLoaded, so pagination can fire again.
                LogUtil.d(TAG, "No Rewind items were retrieved. itemCount=[%d]", mRewindAdapter.getItemCount());
                if ((activity != null) && (!activity.isFinishing())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mRewindAdapter.getItemCount() == 0) {
                                mSwipeRefreshLayout.setVisibility(View.GONE);
                                lytRewindNoItems.setVisibility(View.VISIBLE);
                            }

                            if (refreshType == RefreshType.LoadOlder) {
                                //Remove any list footers (progress bars) that may have been added prior
                                mRewindAdapter.removeItem(mRewindAdapter.getItemCount() - 1);
                                mRewindAdapter.setLoaded();
                            }
                        }
                    });

                    onComplete();
                }
            }

            // Reads getActivity again instead of the captured reference, because the fragment may
            // have detached during the request.
            private void onComplete() {
                Activity activity = getActivity();
                if ((activity != null) && (!activity.isFinishing())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The overlay and the first ad load belong only to the Initial path,
                            // so a retry also loads ads again.
                            if (refreshType == RefreshType.Initial) {
                                //Hide loading progress bar
                                hideLoadingOverlay();
                                loadAd();
                            }

                            // LoadOlder never starts the swipe spinner, so it leaves it alone.
                            if (refreshType != RefreshType.LoadOlder) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        });
    }

    private void showLoadingOverlay() {
        UIUtil.fadeViewIn(mOverlayLoading);
    }

    private void hideLoadingOverlay() {
        UIUtil.fadeViewOut(mOverlayLoading);
    }

    /**
     * Replaces any existing player with a new one for the item. It shows a buffering spinner while
     * preparing, and the async listeners move the item through loading, playing, idle or error.
     */
    private void prepareMediaPlayer(@NonNull final RewindItem item) {
        //Stop and reset, ready to play a new sound file
        destroyMediaPlayer();

        // The player comes from CommonService; the playback and pause paths later check
        // CommonService.player before they use this field.
        mediaPlayer = CommonService.customPlayer();

        try {
            String fileUrl = item.enclosure.url;
            // For example, "episode.mp3?token=1" becomes "episode.mp3", while a URL without '?' is
            // left unchanged.
            int questionMarkIndex = fileUrl.indexOf('?');
            //Strip the query string, if there is one
            if (questionMarkIndex >= 0) {
                fileUrl = fileUrl.substring(0, questionMarkIndex);
            }

            LogUtil.d(TAG, "Preparing media player for url: %s", fileUrl);

            // Can throw IOException; the catch below then only logs, and the item stays in its
            // earlier state.
            mediaPlayer.setDataSource(getActivity(),
                    Uri.parse(fileUrl));

            // Marks the item as loading before buffering starts, so the adapter can draw it that
            // way while prepareAsync runs.
            item.setItemLoading();

            //Start the Loading animation
            UIUtil.fadeViewOut(currentlyPlayingItemImageView, 200, new FadeOutAnimationCompletedCallback() {
                @Override
                public void onCompleted() {
                    if (currentlyPlayingItemImageView != null) {
                        currentlyPlayingItemImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.play_buffering_small));

                        UIUtil.fadeViewIn(currentlyPlayingItemImageView, new FadeInAnimationCompletedCallback() {
                            @Override
                            public void onCompleted() {
                                // Turns the buffering icon around its own centre (pivot 0.5, 0.5)
                                // once every 2000 ms at constant speed, until clearAnimation is
                                // called.
                                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                rotate.setInterpolator(new LinearInterpolator());
                                rotate.setRepeatCount(Animation.INFINITE);
                                rotate.setDuration(2000);

                                currentlyPlayingItemImageView.startAnimation(rotate);

                                // The listener is attached after startAnimation; its start
                                // callback still fires when the animation first runs.
                                rotate.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        isLoadingAnimationInProgress = true;
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        isLoadingAnimationInProgress = false;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            }
                        });
                    }
                }
            });

            //Only start the recording when the item has finished buffering and is ready to play
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    LogUtil.d(TAG, "MediaPlayer prepare has completed.");

                    // Reached only after prepareAsync succeeds. The item is marked playing before
                    // the spinner is stopped and the pause icon is shown.
                    item.setItemPlaying();

                    if (currentlyPlayingItemImageView != null) {
                        //Stop the Loading animation
                        currentlyPlayingItemImageView.clearAnimation();
                        //Set the image to Pause
                        fadeToPauseImage(currentlyPlayingItemImageView);
                    }

                    // true animates the card colour change, which is only done for a first start;
                    // resuming from pause passes false.
                    startPlaying(true);
                }
            });

            // Resets the item and icon, then releases this player, because a player in the error
            // state cannot be prepared again.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    item.setItemIdle();

                    LogUtil.e(TAG, "mediaplayer ERROR: what = " + what + ", extra = " + extra);

                    if (currentlyPlayingItemImageView != null) {
                        //Stop the Loading animation
                        currentlyPlayingItemImageView.clearAnimation();
                        //Set the image to Play
                        fadeToPlayImage(currentlyPlayingItemImageView);
                    }

                    // The failed player is released, so the next tap prepares the item again.
                    mp.release();
                    // With the field null, the next tap on the same item goes to the prepare
                    // branch and loads the recording again.
                    mediaPlayer = null;

                    //Returning true marks the error as handled
                    return true;
                }
            });

            //Start buffering asynchronously, prior to the PrepareListener being called above
            mediaPlayer.prepareAsync();

            // The player is kept after completion. Tapping the same row again finds it not playing
            // and calls start, and on a completed MediaPlayer start plays again from the
            // beginning.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    item.setItemIdle();

                    fadeToPlayImage(currentlyPlayingItemImageView);

                    clearProgressBar(currentlyPlayingItemProgressBar);

                    // The card is found through the parent of the play image, so this relies on
                    // currentlyPlayingItemImageView still being set for this row.
                    CardView cardView = mRewindAdapter.getCardView(currentlyPlayingItemImageView.getParent());
                    mRewindAdapter.changeColorsToNonPlayingState(getContext(), cardView, true);

                    LogUtil.d(TAG, "Recording playback has completed.");
                }
            });
        } catch (IOException e) {
            // Only setDataSource can throw here. The loading animation and listeners are set up
            // after it, so none of them are started.
            LogUtil.e(TAG, "Failed to initialize the MediaPlayer", e);
        }
    }

    /**
     * Public because it is also called from the LoadLatest merge. It resets the icon, stops and
     * releases the player, and nulls the field, and that null is what stops the progress runnable.
     */
    public void destroyMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                fadeToPlayImage(currentlyPlayingItemImageView);

                LogUtil.d(TAG, "Releasing media player.");

                // stop is called only while the player is playing; calling it in some states, such
                // as preparing, raises an exception.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                // Any exception from these calls is swallowed, and then the field is not set to
                // null.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception exception) {
            //Don't care..
        }
    }

    /**
     * Starts the current player and switches the row to its playing look. If start is called while
     * the player is still preparing, for example on a second tap during buffering, the
     * IllegalStateException is caught and only logged.
     */
    private void startPlaying(boolean animateColors) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();

                fadeToPauseImage(currentlyPlayingItemImageView);
                startProgressBar(currentlyPlayingItemProgressBar);

                // Like onCompletion, this finds the card through the image's parent, so
                // currentlyPlayingItemImageView must be set before the call.
                CardView cardView = mRewindAdapter.getCardView(currentlyPlayingItemImageView.getParent());
                mRewindAdapter.changeColorsToPlayingState(getContext(), cardView, animateColors);
            }
        } catch (IllegalStateException illegalStateException) {
            LogUtil.e(TAG, "Error when trying to start playing the media file.", illegalStateException);
        }
    }

    private void startProgressBar(final ProgressBar progressBar) {
        if (progressBar != null) {
            // Duration is in milliseconds, so progress values from getCurrentPosition fit this max
            // directly.
            progressBar.setMax(mediaPlayer.getDuration());
            // A 0 delay makes the first tick run on the next pass of the looper; after that the
            // runnable posts itself every 250 ms.
            playBackProgressHandler.postDelayed(playbackTimerRunnable, 0);
        }
    }

    /**
     * stopProgressBar pauses ticking and leaves the bar where it is; clearProgressBar also sets it
     * back to 0.
     */
    private void stopProgressBar() {
        playBackProgressHandler.removeCallbacks(playbackTimerRunnable);
    }

    private void clearProgressBar(final ProgressBar progressBar) {
        if (progressBar != null) {
            playBackProgressHandler.removeCallbacks(playbackTimerRunnable);
            progressBar.setProgress(0);
        }
    }

    /**
     * Logs a view event on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // requireNonNull throws if the fragment has no context at this point.
        NarratiiveUtils.logEvent(Objects.requireNonNull(getContext()), "RewindFragment");
    }

    /**
     * Handles play/stop taps from rows: the live stream is stopped first, then the tap is resolved
     * to a content item and passed to the playback state machine.
     */
    private class OnRewindItemClicked implements RewindAdapter.OnItemPlayStopClickListener {
        @Override
        public void onItemPlayStopClicked(int position, ImageView imageView, ProgressBar progressBar) {
            // Live stream and rewind playback do not run together; a tap stops the stream whenever
            // the service reports it is playing.
            if (streamPlayerService != null && streamPlayerService.isPlaying()) {
                streamPlayerService.streamStop();
            }

            // Converts the clicked position, which counts ad slots, to the position in
            // RewindAdapter. For example, with one ad above it, row 4 maps to item 3.
            position = mAdapter.getOriginalPosition(position);

            RewindItem item = mRewindAdapter.getItem(position);
            // A null item, such as the pagination footer, is ignored.
            if (item != null) {
                playPauseItem(item, position, imageView, progressBar);
            }
        }

        /**
         * Changing to a new item resets the old row and releases its player. After that, an
         * existing player is toggled between pause and resume, and without one the item is
         * prepared from the start.
         */
        private void playPauseItem(@NonNull final RewindItem item, int position, ImageView imageView, ProgressBar progressBar) {
            LogUtil.d(TAG, "OnItemPlayStopClicked for view in position: " + position);

            // Items without an enclosure have no audio, so they return before the analytics event
            // is sent.
            if (item.enclosure == null)
                return;

            // The event is sent on every tap with audio, whether it plays, pauses or resumes.
            HashMap<String, String> analyticsAttributes = new HashMap<>();
            analyticsAttributes.put("title", item.title);
            AnalyticsUtil.localyticsEvent("DidPlayRewindItem", analyticsAttributes);

            // Only a log line; the tap is still processed.
            if (isLoadingAnimationInProgress) {
                LogUtil.e(TAG, "**Loading Animation failed to stop**");
            }
            //If there is a new recording to play, stop the old one immediately
            if (position != currentPlayingPosition) {
                // Example: item 1 is playing and item 3 is tapped. Item 1 goes idle, its bar is
                // reset, its card colours go back, and the player is released, so the code below
                // prepares item 3.
                if (currentPlayingItem != null) {
                    currentPlayingItem.setItemIdle();
                }

                if (currentlyPlayingItemProgressBar != null) {
                    clearProgressBar(currentlyPlayingItemProgressBar);
                }

                if (currentlyPlayingItemImageView != null) {
                    CardView oldCardView = mRewindAdapter.getCardView(currentlyPlayingItemImageView.getParent());
                    mRewindAdapter.changeColorsToNonPlayingState(RewindFragment.this.getContext(), oldCardView, true);
                }

                // This leaves mediaPlayer null, so the code below always takes the prepare branch
                // for the newly tapped item.
                destroyMediaPlayer();
            }

            // A non-null player at this point belongs to the same position, so the tap toggles it
            // instead of loading again.
            if ((mediaPlayer != null) && (CommonService.player != null)) {
                //Requested "Pause"
                if (mediaPlayer.isPlaying()) {
                    // Pausing keeps the bar's current progress and does not rebind the row views.
                    mediaPlayer.pause();

                    stopProgressBar();

                    fadeToPlayImage(currentlyPlayingItemImageView);

                    item.setItemPaused();
                } else {
                    // A resume rebinds the row views to the ones from this tap, which may be new
                    // view objects after recycling.
                    currentPlayingItem = item;

                    currentlyPlayingItemImageView = imageView;
                    currentlyPlayingItemProgressBar = progressBar;

                    //Otherwise, requested "resume"
                    item.setItemPlaying();
                    startPlaying(false);
                }
            } else {
                // The position is recorded before preparing, so a second tap on this row is
                // treated as a toggle of the same item.
                currentPlayingPosition = position;
                currentPlayingItem = item;

                currentlyPlayingItemImageView = imageView;
                currentlyPlayingItemProgressBar = progressBar;

                prepareMediaPlayer(item);
            }
        }
    }
}
