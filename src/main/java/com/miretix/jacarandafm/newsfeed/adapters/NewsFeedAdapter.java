package com.miretix.jacarandafm.newsfeed.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miretix.jacarandafm.OnLoadMoreListener;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.adapters.RecyclerViewArrayAdapter;
import com.miretix.jacarandafm.newsfeed.model.NewsPage;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.DateTimeUtils;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.UIUtil;
import com.squareup.picasso.Picasso;

import java.io.IOException;

/**
 * A RecyclerViewArrayAdapter for the News Feed. Creates a list of {@link NewsPage} items and display them
 * in the interface.
 */
public class NewsFeedAdapter extends RecyclerViewArrayAdapter<NewsPage, RecyclerView.ViewHolder> implements View.OnClickListener {

	private static final String TAG = "NewsFeedAdapter";

	/**
	 * A null entry in the item list marks the loading row and gets this type, whatever its
	 * position.
	 */
	private static final int VIEW_PROGRESS_BAR = 0;
	private static final int VIEW_ITEM = 1;
	/**
	 * Position 0 gets this type when its entry is not null, so the first story always uses the
	 * hero layout.
	 */
	private static final int VIEW_HERO_ITEM = 2;

	private final LayoutInflater mLayoutInflater;

	private Context mContext;
	private String mDeviceDensity;
	private OnItemClickListener mOnItemClickListener;
	private RecyclerView mRecyclerView;

	/**
	 * These two are refreshed on every scroll event and are only read inside the scroll listener.
	 */
	private int totalItemCount;
	private int lastVisibleItem;
	private int visibleThreshold = 2; // Load when 2 items are left.
	private OnLoadMoreListener onLoadMoreListener;
	/**
	 * Set once a load is started at the threshold and cleared only by setLoaded, so a single load is
	 * in flight at a time.
	 */
	private boolean loading;

	private CommonUtils commonUtils = new CommonUtils();

	/**
	 * Constructor for a {@link NewsFeedAdapter}.
	 *
	 * @param context             context
	 * @param onItemClickListener the onClickListener
	 */
	public NewsFeedAdapter(Context context, OnItemClickListener onItemClickListener) {
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mOnItemClickListener = onItemClickListener;
		this.mDeviceDensity = UIUtil.getDensityName(mContext);
	}

	/**
	 * Supplies the {@link RecyclerView} for this adapter so that we can setup the items
	 * and the listeners on them.
	 *
	 * @param recyclerView recyclerView
	 */
	public void setRecyclerView(RecyclerView recyclerView) {
		this.mRecyclerView = recyclerView;
		// Each call adds another scroll listener, so calling this more than once would fire
		// onLoadMore more than once per scroll.
		setupOnScrollListener();
	}

	/**
	 * Sets up a scroll listener to respond to scroll events within the list.
	 */
	private void setupOnScrollListener() {
		// With any other layout manager no listener is added and load-more never triggers.
		if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {

			final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)
					mRecyclerView.getLayoutManager();

			LogUtil.d(TAG, "Setting up the onScrollListener for the NewsFeed.");

			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);

					totalItemCount = linearLayoutManager.getItemCount();
					lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
					// With 10 items and the last visible at position 8, 10 <= 8 + 2, so loading
					// starts once two rows are left.
					if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
						try {
							// only get more items as long as there's an internet connection
							if (onLoadMoreListener != null && commonUtils.isInternetAvailable()) {
								onLoadMoreListener.onLoadMore();
								// Set only when a load was started, so loading stays blocked
								// until setLoaded is called.
								loading = true;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	@Override
	public int getItemViewType(int position) {
		// will either return a NewsPage or a null value, so we can tell which
		// type of view to load.
		return getItems().get(position) != null ? position != 0 ? VIEW_ITEM : VIEW_HERO_ITEM : VIEW_PROGRESS_BAR;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder recyclerViewHolder;
		if (viewType == VIEW_ITEM) {
			View view = mLayoutInflater.inflate(R.layout.view_news_feed_entry, parent, false);
			// The adapter is the shared click handler; onClick works out the position from the
			// view.
			view.setOnClickListener(this);
			recyclerViewHolder = new NewsPageViewHolder(view);
		} else if (viewType == VIEW_HERO_ITEM) {
			View view = mLayoutInflater.inflate(R.layout.view_news_feed_hero_entry, parent, false);
			view.setOnClickListener(this);
			recyclerViewHolder = new NewsPageHeroEntryViewHolder(view);
		} else {
			// The progress row never gets the click listener, so tapping it reports nothing.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_news_feed_load_more_progress, parent, false);
			recyclerViewHolder = new ProgressViewHolder(view);
		}

		return recyclerViewHolder;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, NewsPage item) {
		// Dynamically load the different holders
		if (holder instanceof NewsPageViewHolder) {
			// This throws if the page has no images object, because getImageUrlByDensity reads its
			// fields directly.
			String imgUrl = item.getImageUrlByDensity(mDeviceDensity);

			final NewsPageViewHolder newsPageViewHolder = (NewsPageViewHolder) holder;

			Picasso.get()
					.load(imgUrl == null ? Uri.EMPTY : Uri.parse(imgUrl))
					.error(R.drawable.news_feed_card_image_placeholder)
					.fit()
					.placeholder(R.drawable.news_feed_card_image_placeholder)
					.into(newsPageViewHolder.imgNewsPage);

			newsPageViewHolder.txtNewsPageTitle.setText(item.title);

			// The elapsed time is measured against the current clock at bind time, so the text is
			// only refreshed when the row is rebound.
			DateTimeUtils.DateTimeSince dateTimeSince = DateTimeUtils.getDateTimeSince(item.published, System.currentTimeMillis());
			String timeUnit = mContext.getString(DateTimeUtils.getTimeUnitStringId(dateTimeSince.timeUnit, dateTimeSince.timeLength));
			String postedAgo = String.format(mContext.getString(R.string.newsFeedPostedAgo), String.valueOf(dateTimeSince.timeLength), timeUnit);

			newsPageViewHolder.txtNewsPagePostedAgo.setText(postedAgo);
		} else if (holder instanceof NewsPageHeroEntryViewHolder) {
			String imgUrl = item.getHeroImage();
			NewsPageHeroEntryViewHolder heroViewHolder = (NewsPageHeroEntryViewHolder) holder;

			Picasso.get()
					.load(imgUrl == null ? Uri.EMPTY : Uri.parse(imgUrl))
					.error(R.drawable.news_feed_card_image_placeholder)
					.placeholder(R.drawable.news_feed_card_image_placeholder)
					.into(heroViewHolder.newsPageHeroEntryImage);

			heroViewHolder.newsPageHeroEntryTitle.setText(item.title);
		} else {
			((ProgressViewHolder) holder).pbgNewsFeedLoadMore.setIndeterminate(true);
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored until setRecyclerView has been called.
		if (mOnItemClickListener != null && mRecyclerView != null) {
			int position = mRecyclerView.getChildLayoutPosition(view);
			if (position != RecyclerView.NO_POSITION) {
				mOnItemClickListener.onItemClicked(position);
			}
		}
	}

	/**
	 * Call this after a load-more finishes so the next scroll near the end can trigger another
	 * load.
	 */
	public void setLoaded() {
		loading = false;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	/**
	 * An OnItemClickListener for the item when it is clicked in the interface.
	 */
	public interface OnItemClickListener {
		/**
		 * The position is the adapter position; index 0 is the hero item.
		 */
		void onItemClicked(int position);
	}

	/**
	 * The view holder for the hero item view.
	 */
	public static class NewsPageHeroEntryViewHolder extends RecyclerView.ViewHolder {
		ImageView newsPageHeroEntryImage;
		TextView newsPageHeroEntryTitle;

		public NewsPageHeroEntryViewHolder(View view) {
			super(view);

			newsPageHeroEntryImage = view.findViewById(R.id.newsFeedHeroEntryImage);
			newsPageHeroEntryTitle = view.findViewById(R.id.newsFeedHeroEntryTitle);
		}
	}

	/**
	 * The view holder for a single news page item.
	 */
	public static class NewsPageViewHolder extends RecyclerView.ViewHolder {
		TextView txtNewsPageTitle;
		TextView txtNewsPagePostedAgo;
		ImageView imgNewsPage;

		public NewsPageViewHolder(View view) {
			super(view);
			txtNewsPageTitle = view.findViewById(R.id.txtNewsPageTitle);
			txtNewsPagePostedAgo = view.findViewById(R.id.txtNewsPagePostedAgo);
			imgNewsPage = view.findViewById(R.id.imgNewsPage);
		}
	}

	/**
	 * Progress Animation
	 */
	public static class ProgressViewHolder extends RecyclerView.ViewHolder {
		public ProgressBar pbgNewsFeedLoadMore;


		public ProgressViewHolder(View view) {
			super(view);
			pbgNewsFeedLoadMore = view.findViewById(R.id.pgbNewsFeedLoadMore);
		}
	}
}
