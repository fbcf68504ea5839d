/*
 * Shows competitions in a two-column staggered grid. The first page loads behind a full-screen
 * overlay, pull-to-refresh reloads the newest page, and a load-more hook appends later pages.
 * Every fetch goes through initiateRefresh, and its RefreshType decides how the result is handled.
 * Initial (also used by the try-again button) fills an empty list, LoadLatest replaces the list,
 * and LoadOlder appends after removing the null placeholder row that the load-more listener added.
 * nextPageToRetrieve links the steps: each non-null successful response sets it, the load-more
 * listener passes it back in, and a value of 0 stops paging. Tapping an item opens
 * CompetitionsWebActivity with that item's url and title.
 */
package com.miretix.jacarandafm.competitions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miretix.jacarandafm.OnLoadMoreListener;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.competitions.adapters.CompetitionsAdapter;
import com.miretix.jacarandafm.competitions.callback.CompetitionsResponseCallback;
import com.miretix.jacarandafm.competitions.model.CompetitionItem;
import com.miretix.jacarandafm.competitions.model.CompetitionsResponse;
import com.miretix.jacarandafm.custom.view.GridSpacingItemDecoration;
import com.miretix.jacarandafm.ui.GenericSwipeRefreshLayout;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.NarratiiveUtils;
import com.miretix.jacarandafm.util.UIUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class CompetitionsFragment extends Fragment {

    private static final String TAG = "CompetitionsFragment";

    private RecyclerView mRecyclerView;
    private GenericSwipeRefreshLayout mSwipeRefreshLayout;
    private CompetitionsAdapter mCompetitionsAdapter;
    private View mOverlayLoading;

    /**
     * Starts at 0, so a load-more that fires before any successful response is cancelled at once
     * by initiateRefresh. The same happens after the server reports 0 as its next page.
     */
    private int nextPageToRetrieve = 0;
    private RelativeLayout lytCompetitionsNoItems;

    private boolean isFromWeb = false;

    public CompetitionsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_competitions, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        mRecyclerView = view.findViewById(R.id.rvCompetitionItems);

        mCompetitionsAdapter = new CompetitionsAdapter(new OnCompetitionItemClicked());
        mCompetitionsAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry is added as a footer placeholder row. Every LoadOlder outcome in
                // initiateRefresh (cancel, success and failure) removes the last item, so this
                // placeholder must still be last when the result arrives.
                mCompetitionsAdapter.addItem(null);
                LogUtil.d(TAG, String.format(Locale.ENGLISH, "Loading more Competitions items for page [%d]", 0));
                initiateRefresh(nextPageToRetrieve, RefreshType.LoadOlder);
            }
        });

        mOverlayLoading = view.findViewById(R.id.lytCompetitionsOverlayLoading);
        lytCompetitionsNoItems = view.findViewById(R.id.lytCompetitionsNoStories);
        Button btnTryAgain = view.findViewById(R.id.btnCompetitionsTryAgain);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Brings back the list that was hidden when the first load produced nothing, then
                // reruns the initial load with its overlay.
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                lytCompetitionsNoItems.setVisibility(View.GONE);
                showLoadingOverlay();
                initiateRefresh(0, RefreshType.Initial);
            }
        });

        // A fetch starts only on a fresh creation. When restored from saved state, the adapter
        // built above has no items until a refresh is triggered.
        if (savedInstanceState == null) {
            showLoadingOverlay();
            initiateRefresh(0, RefreshType.Initial);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // requireNonNull throws if the fragment has no context when it resumes.
        NarratiiveUtils.logEvent(Objects.requireNonNull(getContext()), TAG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StaggeredGridLayoutManager gridLayoutManager =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // The adapter already exists here because onCreateView runs before onViewCreated. It is
        // attached to the list before being given the list through setRecyclerView.
        mRecyclerView.setLayoutManager(gridLayoutManager);

        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 50, true));
        mRecyclerView.setAdapter(mCompetitionsAdapter);
        mCompetitionsAdapter.setRecyclerView(mRecyclerView);

        mSwipeRefreshLayout.setOnChildScrollUpListener(new GenericSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                // Reports that the list can scroll up when no child is laid out yet, or when the
                // first child's top sits above the list's top edge. It reports false only when a
                // first child exists at or below the top.
                return mRecyclerView.getChildAt(0) == null || mRecyclerView.getChildAt(0).getTop() < 0;
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                LogUtil.v(TAG, "onRefresh called from SwipeRefreshLayout");
                // Pull-to-refresh always asks for the first page. LoadLatest then makes the
                // success path replace the current items instead of appending to them.
                initiateRefresh(0, RefreshType.LoadLatest);
            }
        });
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it logs an analytics event with the
     * title and passes the url and title under the extra keys that CompetitionsWebActivity reads
     * back in onCreate.
     */
    private void openCompetitionItem(CompetitionItem item) {
        if (getActivity() != null) {
            LogUtil.d(TAG, "Competition item was clicked: %s", item);
            HashMap<String, String> params = new HashMap<>();
            params.put("title", item.title);
            AnalyticsUtil.localyticsEvent("DidOpenCompetitionArticle", params);
            Intent webIntent = new Intent(getActivity(), CompetitionsWebActivity.class);
            webIntent.putExtra(CompetitionsWebActivity.COMPETITION_WEB_INTENT_EXTRA_KEY_COMPETITION_URL, item.url);
            webIntent.putExtra(CompetitionsWebActivity.COMPETITION_INTENT_EXTRA_KEY_COMPETITION_TITLE, item.title);
            startActivity(webIntent);
        }
    }

    private void initiateRefresh(final int pageIndex, final RefreshType refreshType) {
        LogUtil.i(TAG, "initiating a data refresh");

        // A LoadOlder call with page 0 means there is no next page. The placeholder added by
        // onLoadMore is removed and no request is made.
        if (refreshType == RefreshType.LoadOlder && pageIndex == 0) {
            LogUtil.i(TAG, "No more items left - cancelling request");
            mCompetitionsAdapter.removeItem(mCompetitionsAdapter.getItemCount() - 1);
            return;
        }

        // Only LoadLatest turns the spinner on here, because the swipe gesture starts it itself
        // and Initial uses the full-screen overlay instead. onComplete turns it off for every type
        // except LoadOlder.
        if (refreshType == RefreshType.LoadLatest) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        // The activity is captured when the call is made. Both callbacks drop the result if it is
        // null or finishing by the time the response arrives.
        final Activity activity = getActivity();
        // Page 0 sends no query. Page 3, for example, gives "page=3", which CompetitionsRequest
        // appends to the url after a "?".
        String pageQuery = pageIndex > 0 ? "page=" + pageIndex : "";

        // Get the URL to contact from the string.xml file.
        String url = getString(R.string.base_competitions_url);
        String username = getString(R.string.username);
        String password = getString(R.string.password);
        // Credentials are joined as "username:password" and passed to the request as a single
        // authentication string.
        String authentication = username.concat(":"+password);

        CompetitionsRequest request = new CompetitionsRequest();
        request.performRequestAsync(url, authentication, pageQuery, new CompetitionsResponseCallback() {
            @Override
            public void onSuccessful(final CompetitionsResponse competitionsResponse) {
                LogUtil.d(TAG, "Competitions items retrieved: %s", competitionsResponse);

                // Returning here also skips onComplete, so the overlay and spinner are left as
                // they are.
                if (activity == null || activity.isFinishing()) return;

                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (competitionsResponse != null) {
                            // Stored before the items are merged, so the next load-more asks for
                            // the page the server reported.
                            nextPageToRetrieve = competitionsResponse.getNextPage();

                            if (refreshType == RefreshType.LoadOlder) {
                                // The placeholder is removed before the new items are added so it
                                // does not end up in the middle of the list. setLoaded is called
                                // only after that.
                                mCompetitionsAdapter.removeItem(mCompetitionsAdapter.getItemCount() - 1);
                                mCompetitionsAdapter.setLoaded();
                            }

                            // With items already listed, LoadLatest clears the recycled view pool
                            // and the items, then adds the new page, while other types append. An
                            // empty adapter receives its first batch through bindData.
                            if (mCompetitionsAdapter.getItemCount() > 0) {
                                if (refreshType == RefreshType.LoadLatest) {
                                    // Reset the onLoadMore state only for "LoadLatest"
                                    // and reset existing items
                                    mCompetitionsAdapter.setLoading(false);
                                    mRecyclerView.getRecycledViewPool().clear();
                                    mCompetitionsAdapter.clearItems();
                                    mCompetitionsAdapter.addItems(competitionsResponse.items);
                                } else {
                                    mCompetitionsAdapter.addItems(competitionsResponse.items);
                                }
                            } else {
                                mCompetitionsAdapter.bindData(competitionsResponse.items);
                            }
                        } else {
                            // Without a response, the no-items layout replaces the list only when
                            // nothing is listed yet. Items that are already shown stay visible.
                            LogUtil.d(TAG, "No Competitions items were retrieved. itemCount=[%d]", mCompetitionsAdapter.getItemCount());
                            // Perhaps no items (or an error occured)
                            if (mCompetitionsAdapter.getItemCount() == 0) {
                                mSwipeRefreshLayout.setVisibility(View.GONE);
                                lytCompetitionsNoItems.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                // onComplete posts its own runnable after the update above, so the overlay and
                // spinner change only after the items have been applied.
                onComplete();
            }

            @Override
            public void onFailed() {
                LogUtil.d(TAG, "No Competitions items were retrieved. itemCount=[%d]", mCompetitionsAdapter.getItemCount());

                if (activity == null || activity.isFinishing()) return;

                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A failure with items already listed, such as a failed pull-to-refresh or
                        // load-more, keeps them on screen. Only an empty list switches to the
                        // no-items layout with the try-again button.
                        if (mCompetitionsAdapter.getItemCount() == 0) {
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            lytCompetitionsNoItems.setVisibility(View.VISIBLE);
                        }

                        // On a failed load-more, the placeholder row is removed and setLoaded is
                        // called, just as on success.
                        if (refreshType == RefreshType.LoadOlder) {
                            mCompetitionsAdapter.removeItem(mCompetitionsAdapter.getItemCount() - 1);
                            mCompetitionsAdapter.setLoaded();
                        }
                    }
                });
                onComplete();
            }

            // Looks up the activity again because the fragment may have detached while the request
            // was running. The overlay is hidden only for Initial, which matches the two places
            // that showed it before an Initial refresh.
            private void onComplete() {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) return;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (refreshType == RefreshType.Initial) {
                            hideLoadingOverlay();
                        }

                        if (refreshType != RefreshType.LoadOlder) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });
    }


    // Show full-screen loading indicator.
    private void showLoadingOverlay() {
        UIUtil.fadeViewIn(mOverlayLoading);
    }

    // hide full-screen loading indicator.
    private void hideLoadingOverlay() {
        UIUtil.fadeViewOut(mOverlayLoading);
    }

    /**
     * Tells initiateRefresh and its callbacks which page to ask for, whether to replace or append
     * items, and which loading indicator to reset.
     */
    private enum RefreshType {
        Initial,
        LoadLatest,
        LoadOlder
    }

    private class OnCompetitionItemClicked implements CompetitionsAdapter.OnItemClickListener {

        @Override
        public void onItemClicked(int position) {
            LogUtil.d(TAG, "CompetitionItem was clicked: position=[%d]", position);
            // The adapter is built in onCreateView, so this guard only matters for a click before
            // the view exists.
            if (mCompetitionsAdapter == null) return;

            // get the competition item at the current position.
            final CompetitionItem competitionItem = mCompetitionsAdapter.getItem(position);
            // The load-more placeholder is stored as a null entry, so a null item here opens
            // nothing.
            if (competitionItem != null) {
                openCompetitionItem(competitionItem);
            }
        }
    }
}
