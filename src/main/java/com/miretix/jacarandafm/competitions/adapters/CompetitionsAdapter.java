/*
 * Rows are typed by their item: a real CompetitionItem gets an image-and-title card whose click
 * handler is this adapter, and null gets the progress row. setRecyclerView must be called with a
 * recycler view that already uses a StaggeredGridLayoutManager. It installs the scroll check that
 * triggers loading, and it lets clicks be turned into positions. The loading flag is shared
 * between that check and the owner, who resets it when a page arrives.
 */
package com.miretix.jacarandafm.competitions.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.miretix.jacarandafm.OnLoadMoreListener;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.adapters.RecyclerViewArrayAdapter;
import com.miretix.jacarandafm.competitions.model.CompetitionItem;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.picasso.Picasso;

import java.io.IOException;

/**
 * Competitions on a staggered grid; a null item is the loading row at the end of the list. Scrolling near the
 * end asks the {@link OnLoadMoreListener} for more, once, until {@link #setLoaded()} or {@link #setLoading(boolean)}.
 */
public class CompetitionsAdapter extends RecyclerViewArrayAdapter<CompetitionItem, RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final String TAG = "CompetitionsAdapter";
    private static final int VIEW_PROGRESS_BAR = 0;
    private static final int VIEW_ITEM = 1;

    /**
     * Load more when the last visible position is within two of the item count; for example, with
     * 20 items, once position 18 is visible, 20 <= 18 + 2 holds.
     */
    private final int visibleThreshold = 2;
    private final OnItemClickListener onItemClickListener;
    private final CommonUtils commonUtils = new CommonUtils();
    private OnLoadMoreListener onLoadMoreListener;
    private RecyclerView recyclerView;
    /**
     * True from the moment onLoadMore is called until the owner calls setLoaded or
     * setLoading(false); while it is true, scrolling asks for nothing.
     */
    private boolean loading;

    public CompetitionsAdapter(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Sets the recycler view, whose layout manager must already be set, and listens to its scrolling.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The cast fails for any other layout manager type, and a null layout manager fails on the
        // first scroll.
        final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int lastVisibleItem = 0;
                // A staggered grid has one last visible position per column, so the largest is
                // taken; passing null lets the layout manager allocate the array.
                for (int position : layoutManager.findLastVisibleItemPositions(null)) {
                    lastVisibleItem = Math.max(lastVisibleItem, position);
                }

                if (!loading && layoutManager.getItemCount() <= lastVisibleItem + visibleThreshold) {
                    try {
                        // only get more items as long as there's an internet connection
                        if (onLoadMoreListener != null && commonUtils.isInternetAvailable()) {
                            onLoadMoreListener.onLoadMore();
                            // Set after the request is handed off, so repeated scroll events
                            // during the same load do not call onLoadMore again.
                            loading = true;
                        }
                    } catch (InterruptedException | IOException e) {
                        // The error is only logged and loading stays false, so the next scroll
                        // event checks the connection again.
                        LogUtil.e(TAG, "Could not check the internet connection.", e);
                    }
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setLoaded() {
        loading = false;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public int getItemViewType(int position) {
        // This type drives onCreateViewHolder, so an item row and the progress row never share a
        // holder.
        return getItem(position) != null ? VIEW_ITEM : VIEW_PROGRESS_BAR;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_ITEM) {
            View view = inflater.inflate(R.layout.view_competition_item, parent, false);
            // One listener, this adapter, serves every item row; the row is found later from the
            // clicked view.
            view.setOnClickListener(this);
            return new CompetitionItemViewHolder(view);
        }
        return new ProgressViewHolder(inflater.inflate(R.layout.view_news_feed_load_more_progress, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, CompetitionItem item) {
        if (holder instanceof CompetitionItemViewHolder) {
            CompetitionItemViewHolder itemHolder = (CompetitionItemViewHolder) holder;
            itemHolder.title.setText(item.title);
            Picasso.get()
                    .load(item.image == null ? Uri.EMPTY : Uri.parse(item.image))
                    .error(R.drawable.news_feed_card_image_placeholder)
                    .placeholder(R.drawable.news_feed_card_image_placeholder)
                    .into(itemHolder.image);
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (recyclerView != null) {
            // The layout position, not the adapter position, is passed on; NO_POSITION means the
            // view is not part of the current layout, and such clicks are dropped, as are all
            // clicks before setRecyclerView.
            int position = recyclerView.getChildLayoutPosition(view);
            if (position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(position);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    static class CompetitionItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        CompetitionItemViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.imgCompetitionItem);
            title = view.findViewById(R.id.txtCompetitionItemTitle);
        }
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        ProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.pgbNewsFeedLoadMore);
        }
    }
}
