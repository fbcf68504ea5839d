/*
 * Shows a paged news feed in a RecyclerView whose adapter is wrapped by a MoPub adapter that mixes
 * native ads into the list. onCreateView builds the news adapter and, on first creation, starts an
 * initial request. onViewCreated wraps that adapter and wires the pull gesture to fetch newer
 * pages, while load-more at the end of the list fetches older ones. Every request goes through
 * initiateRefresh, whose callbacks update the adapter on the UI thread and then run onComplete.
 * Ads are requested once, tracked by adsNotYetRetrieved, either after the initial load or when the
 * host reports focus; a holder layout can also show a NewsTvFragment.
 */
package com.miretix.jacarandafm.newsfeed;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miretix.jacarandafm.AdFragment;
import com.miretix.jacarandafm.NewsTvFragment;
import com.miretix.jacarandafm.OnLoadMoreListener;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.config.model.Config;
import com.miretix.jacarandafm.newsfeed.adapters.NewsFeedAdapter;
import com.miretix.jacarandafm.newsfeed.callback.NewsFeedResponseCallback;
import com.miretix.jacarandafm.newsfeed.model.NewsFeedResponse;
import com.miretix.jacarandafm.newsfeed.model.NewsPage;
import com.miretix.jacarandafm.ui.GenericSwipeRefreshLayout;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.NarratiiveUtils;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.miretix.jacarandafm.util.UIUtil;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class NewsFeedFragment extends Fragment implements AdFragment {

    private static final String TAG = "NewsFeedFragment";

    /*
     * These keep track of what the user is currently doing so that we can properly display the different states.
     */
    public enum RefreshType {Initial, LoadLatest, LoadOlder}

    private GenericSwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private NewsFeedAdapter mNewsFeedAdapter;
    /**
     * Full-screen loading indicator. It is faded in before initial requests and faded out by
     * onComplete once an Initial request finishes.
     */
    private View mOverlayLoading;
    /**
     * Shown in place of the swipe layout when a request returns no pages or fails while the
     * adapter is empty; the try-again button reverses this.
     */
    private RelativeLayout lytNewsFeedNoStories;
    /**
     * Created in onViewCreated, so it is null before then; loadAd, refreshAd, onDestroy and the
     * click listener all check for null.
     */
    private MoPubRecyclerAdapter mMoPubRecyclerAdapter;
    /**
     * Stays true until loadAds or refreshAds has actually been called. getAdUnitId sets it back to
     * true when no ad unit id is available, so isFocused can try again later.
     */
    private boolean adsNotYetRetrieved;
    private LinearLayout tvControllerLayout;
    public NewsTvFragment newsTvFragment;


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMoPubRecyclerAdapter != null) {
            // The ad adapter exists only if onViewCreated ran, hence the null check before
            // releasing it.
            mMoPubRecyclerAdapter.destroy();
        }
    }

    /**
     * Creates a new NewsTvFragment on each call and replaces whatever is in the tv_holder layout,
     * using the activity's android.app FragmentManager. It needs both the view (for
     * tvControllerLayout) and an attached activity, so call it only after onCreateView while the
     * fragment is attached.
     */
    public void commitTvFragment(){
        newsTvFragment = new NewsTvFragment();

        //display the TV holder layout
        tvControllerLayout.setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = this.getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        fragmentTransaction.replace(R.id.tv_holder, newsTvFragment);
        fragmentTransaction.commit();
    }

    /**
     * Runs no fragment transaction; the null check lets it run before the view exists.
     */
    public void removeTvFragment(){
        /*
            drop the TV fragment and hide its holder
         */
        newsTvFragment = null;
        if(tvControllerLayout != null) {
            tvControllerLayout.setVisibility(View.GONE);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_feed, container, false);

        tvControllerLayout= rootView.findViewById(R.id.tv_holder);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
        mRecyclerView = rootView.findViewById(R.id.rvNewsPages);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout on updates.
        mRecyclerView.setHasFixedSize(true);
        mOverlayLoading = rootView.findViewById(R.id.lytNewsFeedOverlayLoading);
        lytNewsFeedNoStories = rootView.findViewById(R.id.lytNewsFeedNoStories);
        // Reset on every view creation so ads are requested again for the new view hierarchy.
        adsNotYetRetrieved = true;

        final RefreshType refreshType = RefreshType.Initial;
        mNewsFeedAdapter = new NewsFeedAdapter(getContext(), new OnNewsFeedItemClicked());
        mNewsFeedAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The last loaded page's id bounds the request for older pages; for example, a
                // last page with id 87 leads to before_id=87.
                NewsPage dto = mNewsFeedAdapter.getItem(mNewsFeedAdapter.getItemCount() - 1);
                if (dto != null) {
                    // A null item is added as a loading row; the LoadOlder callbacks remove it
                    // again on success and on failure.
                    mNewsFeedAdapter.addItem(null);
                            /*
                             * Get older news pages.
                             */
                    LogUtil.d(TAG, String.format(Locale.ENGLISH, "Loading more news stories for after the id=[%d]", dto.id));
                    initiateRefresh(dto.id, RefreshType.LoadOlder);
                }
            }
        });

        mRecyclerView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
            }
        });

        Button btnTryAgain = rootView.findViewById(R.id.btnNewsFeedTryAgain);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Undoes the empty state left by a failed or empty response, then repeats the
                // first load from scratch with no record id.
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                lytNewsFeedNoStories.setVisibility(View.GONE);
                showLoadingOverlay();
                initiateRefresh(-1, RefreshType.Initial);
            }
        });

        // When the fragment is recreated from saved state, no request is made here.
        if (savedInstanceState == null) {
            /*
             * First launch => initiate first batch of records to display
             */
            showLoadingOverlay();
            initiateRefresh(-1, refreshType);
        }

        return rootView;
    }
    /**
     * Called through AdFragment. Ads are requested only while adsNotYetRetrieved is true, so
     * repeated focus does not reload them.
     */
    @Override
    public void isFocused() {
        if (adsNotYetRetrieved) {
            LogUtil.d(TAG, "Ads have not yet been retrieved. Starting retrieval now if possible.");
            loadAd();
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has created mNewsFeedAdapter, so the adapter is set by this
        // point.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mNewsFeedAdapter.setRecyclerView(mRecyclerView);

        final MoPubNativeAdPositioning.MoPubServerPositioning moPubServerPositioning
                = MoPubNativeAdPositioning.serverPositioning();
        // The MoPub adapter wraps the news adapter and takes ad positions from the server;
        // requireNonNull throws if the fragment has no activity.
        mMoPubRecyclerAdapter = new MoPubRecyclerAdapter(Objects.requireNonNull(getActivity()), mNewsFeedAdapter, moPubServerPositioning);
        mMoPubRecyclerAdapter.setContentChangeStrategy(MoPubRecyclerAdapter.ContentChangeStrategy.KEEP_ADS_FIXED);

        // Create the ViewBinder for the ad template
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.view_ad)
                .titleId(R.id.txtAdTitle)
                .privacyInformationIconImageId(R.id.imgAdPrivacyImage)
                .iconImageId(R.id.imgAdMainImage)
                .callToActionId(R.id.txtCallToAction)
                .build();

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        mMoPubRecyclerAdapter.registerAdRenderer(adRenderer);
        // The RecyclerView gets the wrapping ad adapter, so the positions it reports include ad
        // rows; the click listener converts them back with getOriginalPosition.
        mRecyclerView.setAdapter(mMoPubRecyclerAdapter);

        mSwipeRefreshLayout.setOnChildScrollUpListener(new GenericSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                // Returns true when no child is laid out, or when the first child's top sits above
                // the list's top edge, for example a top of -30 after a partial scroll.
                return mRecyclerView.getChildAt(0) == null || mRecyclerView.getChildAt(0).getTop() < 0;
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                /*
                 * When the pull down refresh gesture is run, load newer news pages than what are already there.
                 */
                LogUtil.v(TAG, "onRefresh called from SwipeRefreshLayout");
                final RefreshType refreshType = RefreshType.LoadLatest;

                // Nothing is requested when the first item is null. Otherwise its id becomes
                // after_id, so a first page with id 512 asks for pages after 512.
                NewsPage firstRecord = mNewsFeedAdapter.getItem(0);
                if (firstRecord != null) {
                    int afterRecordId = -1;
                    if (mNewsFeedAdapter.getItemCount() > 0) {
                        afterRecordId = firstRecord.id;
                    }

                    /*
                     * Get the newer news pages.
                     */
                    initiateRefresh(afterRecordId, refreshType);
                }
            }
        });
    }


    /**
     * Prefers the ad unit id from a retrieved config. Before the config arrives, it falls back to
     * the id cached in shared preferences. It returns null when there is no cached id or no
     * activity, and sets adsNotYetRetrieved so ads are tried again later. The value may still be
     * empty, which callers check separately.
     */
    private String getAdUnitId() {

        Config config = StreamApplication.getConfig();
        if (!config.isConfigRetrieved()) {
            /*
             * The config was not retrieved, meaning that there is no ad unit id available. We will
             * try here to get the ad unit id that we may have stored in the shared preferences from
             * the time we LAST retrieved the config.
             */

            FragmentActivity activity = getActivity();
            String adUnitId = null;
            if (activity != null) {
                adUnitId = PreferenceUtils.getAdUnitId(activity);
            }

            if (adUnitId == null) {
                LogUtil.d(TAG, "Config has not yet been retrieved and no cached ad unit id was found.. Cannot load ads.");
                adsNotYetRetrieved = true;
                return null;
            } else {
                LogUtil.d(TAG, "Config not retrieved, using ad unit id from shared preferences");
                return adUnitId;
            }

        } else {
            /*
             * The config was retrieved, therefore we will use the up-to-date ad unit id.
             */
            LogUtil.d(TAG, "Using the ad unit retrieved from the config.");
            return config.getAdUnitId();
        }
    }

    private void loadAd() {

        // A null id means no ad unit is known yet; getAdUnitId has already left adsNotYetRetrieved
        // set to true.
        String adUnitId = getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        // Requests the title, icon, text and call-to-action assets for each native ad.
        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

        RequestParameters requestParameters = new RequestParameters.Builder()
                .desiredAssets(desiredAssets)
                .build();

        // The ad adapter exists only after onViewCreated. Until then nothing is loaded and the
        // flag stays true, so isFocused can retry.
        if (mMoPubRecyclerAdapter != null) {
            if (TextUtils.isEmpty(adUnitId)) {
                LogUtil.d(TAG, "Ad unit id is null or empty. Will not load ad.");
            } else {
                LogUtil.d(TAG, "About to perform the request to load an ad.");
                mMoPubRecyclerAdapter.loadAds(adUnitId, requestParameters);
                adsNotYetRetrieved = false;
            }
        }
    }

    /**
     * Uses the same id lookup as loadAd but asks the existing ad adapter to refresh its ads; it is
     * called after newer pages are added to the start of the list.
     */
    private void refreshAd() {
        String adUnitId = getAdUnitId();
        if (adUnitId == null) {
            return;
        }

        if (mMoPubRecyclerAdapter != null) {
            if (TextUtils.isEmpty(adUnitId)) {
                LogUtil.d(TAG, "Ad unit id is null or empty. Will not refresh ad.");
            } else {
                LogUtil.d(TAG, "About to perform the request to refresh the ad");
                mMoPubRecyclerAdapter.refreshAds(adUnitId);
                adsNotYetRetrieved = false;
            }
        }
    }

    /**
     * Builds the query for the request type and fetches pages asynchronously. Initial gives
     * limit=20. LoadOlder with record id 87 gives limit=10&before_id=87. LoadLatest with id 512
     * gives &after_id=512, and with -1 it leaves the query null.
     */
    public void initiateRefresh(int recordId, final RefreshType refreshType) {
        LogUtil.i(TAG, "initiating a data refresh");

        /*
         * If the user requested to view the latest records then we show a spinning wheel.
         */
        if (refreshType == RefreshType.LoadLatest) {
            // Only LoadLatest shows the swipe spinner here; onComplete clears it for every type
            // except LoadOlder.
            mSwipeRefreshLayout.setRefreshing(true);
        }
        // Captured when the request starts. Each callback checks that it is non-null and not
        // finishing before posting UI work, and does nothing otherwise.
        final Activity activity = getActivity();

        String queryParams = null;
        switch (refreshType) {
            case LoadOlder:
                queryParams = "limit=10";
                break;
            case Initial:
                queryParams = "limit=20";
                break;
            default:
                break;
        }

        if (recordId != -1) {
            if (refreshType == RefreshType.LoadLatest) {
                queryParams = "&after_id=" + recordId;
            } else if (refreshType == RefreshType.LoadOlder) {
                queryParams += "&before_id=" + recordId;
            }
        }

        final NewsFeedRequest newsFeedRequest = new NewsFeedRequest();
        newsFeedRequest.performRequestAsync(queryParams, new NewsFeedResponseCallback() {

            @Override
            public void onSuccessful(final NewsFeedResponse newsFeedResponse) {
                if (activity != null) {
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // A null response counts as no pages, and the empty layout is
                                // shown only if the adapter holds nothing.
                                if (newsFeedResponse != null) {

                                    if (refreshType == RefreshType.LoadOlder) {
                                        // Removes the trailing null loading row added by
                                        // onLoadMore and calls setLoaded before the new pages are
                                        // appended.
                                        mNewsFeedAdapter.removeItem(mNewsFeedAdapter.getItemCount() - 1);
                                        mNewsFeedAdapter.setLoaded();
                                    }

                                    LogUtil.d(TAG, "News feed retrieved: %s", newsFeedResponse);

                                    // If items are already present, newer pages go to the start
                                    // and the ads are refreshed, while all other types are
                                    // appended. An empty adapter gets the pages bound as its first
                                    // data set.
                                    if (mNewsFeedAdapter.getItemCount() > 0) {
                                        if (refreshType == RefreshType.LoadLatest) {
                                            mNewsFeedAdapter.addItemsToStart(newsFeedResponse.pages);
                                            refreshAd();
                                        } else {
                                            mNewsFeedAdapter.addItems(newsFeedResponse.pages);
                                        }
                                    } else {
                                        mNewsFeedAdapter.bindData(newsFeedResponse.pages);
                                    }
                                } else {
                                    LogUtil.d(TAG, "No news feed pages were retrieved. itemCount=[%d]", mNewsFeedAdapter.getItemCount());
                                    if (mNewsFeedAdapter.getItemCount() == 0) {
                                        mSwipeRefreshLayout.setVisibility(View.GONE);
                                        lytNewsFeedNoStories.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                        // onComplete posts its own UI work after the runnable above, so the
                        // overlay and spinner change after the adapter update.
                        onComplete();
                    }
                }
            }

            @Override
            public void onFailed() {
                if (activity != null) {
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                LogUtil.d(TAG, "No news feed pages were retrieved. itemCount=[%d]", mNewsFeedAdapter.getItemCount());
                                // On failure the empty layout is shown only when nothing has been
                                // loaded, so pages already on screen stay visible.
                                if (mNewsFeedAdapter.getItemCount() == 0) {
                                    mSwipeRefreshLayout.setVisibility(View.GONE);
                                    lytNewsFeedNoStories.setVisibility(View.VISIBLE);
                                }

                                // The loading row from onLoadMore is removed on failure as well,
                                // and setLoaded is called as in the success path.
                                if (refreshType == RefreshType.LoadOlder) {
                                    mNewsFeedAdapter.removeItem(mNewsFeedAdapter.getItemCount() - 1);
                                    mNewsFeedAdapter.setLoaded();
                                }
                            }
                        });
                        onComplete();
                    }
                }
            }

            // Reads the activity again instead of using the one captured when the request started.
            // After an Initial request it hides the overlay and loads ads. It stops the swipe
            // spinner for every type except LoadOlder, which never started it.
            private void onComplete() {
                /*
                 * Do any UI state related updates upon completion of the news feed request.
                 */

                Activity activity = getActivity();
                if (activity != null) {
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (refreshType == RefreshType.Initial) {
                                    hideLoadingOverlay();
                                    loadAd();
                                }

                                if (refreshType != RefreshType.LoadOlder) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        });
                    }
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

    @Override
    public void onResume() {
        super.onResume();
        // requireNonNull throws if the fragment has no context when resumed.
        NarratiiveUtils.logEvent(Objects.requireNonNull(getContext()),"NewsFeedFragment");
    }

    /**
     * Turns a tap on a list position into opening the matching news page in NewsFeedWebActivity.
     */
    private class OnNewsFeedItemClicked implements NewsFeedAdapter.OnItemClickListener {

        @Override
        public void onItemClicked(int position) {

            LogUtil.d(TAG, "News Page was clicked: position=[%d]", position);

            if (mMoPubRecyclerAdapter != null && mNewsFeedAdapter != null) {
                // Positions from the RecyclerView count ad rows, so they are mapped back to the
                // news adapter's index before the page is looked up.
                int originalPosition = mMoPubRecyclerAdapter.getOriginalPosition(position);
                NewsPage dto = mNewsFeedAdapter.getItem(originalPosition);

                LogUtil.d(TAG, "News Page was clicked: position=[%d] originalPosition=[%d] %s ", position, originalPosition, dto);

                // A position whose item is null opens nothing.
                if (dto != null) {
                    openNewsPage(dto);
                }
            }
        }

        private void openNewsPage(NewsPage page) {

            // Skipped when the fragment is detached, since the intent needs the activity as its
            // context.
            if (getActivity() != null) {

                LogUtil.d(TAG, "News Page was clicked: %s", page);

                //log user gestures on Localytics
                HashMap<String, String> attributes = new HashMap<String, String>();
                // Sends the page title with the DidOpenNewsArticle analytics event.
                attributes.put("title", page.title);
                AnalyticsUtil.localyticsEvent("DidOpenNewsArticle", attributes);

                // Create an explicit intent for an Activity in this android project
                Intent intent = new Intent(getActivity(), NewsFeedWebActivity.class);
                // Passes the URL and title to NewsFeedWebActivity under these extra keys.
                intent.putExtra("com.renravio.newsfeed.NEWS_FEED_INTENT_KEY_NEWS_URL", page.url);
                intent.putExtra("com.renravio.newsfeed.NEWS_FEED_INTENT_KEY_NEWS_TITLE", page.title);

                startActivity(intent);
            }
        }
    }
}
