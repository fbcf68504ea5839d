// Stand-in for MoPub's MoPubRecyclerAdapter (an ad client whose ad service is not here). It wraps the app's
// adapter as MoPub does, but the ad stand-in serves no ad ("no fill"): each ad request is logged (tag MoPub) with
// the list it was for and answered with nothing, the list shows the app's rows alone, every position is the
// original one, and the wrapped adapter's changes are passed on as they come.
package com.mopub.nativeads;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public enum ContentChangeStrategy {
        KEEP_ADS_FIXED
    }

    private final RecyclerView.Adapter originalAdapter;
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            for (int i = 0; i < itemCount; i++) {
                notifyItemMoved(fromPosition + i, toPosition + i);
            }
        }
    };

    // The activity and positioning go unused; MoPub builds its ad placer from them.
    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter originalAdapter, MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
        this.originalAdapter = originalAdapter;
        originalAdapter.registerAdapterDataObserver(observer);
    }

    public void setContentChangeStrategy(ContentChangeStrategy strategy) {
        // No ad is ever placed, so there is no ad position to keep fixed.
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        // No ad is ever served, so there is nothing to render.
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
        Log.i("MoPub", "no fill for ad unit " + adUnitId + " in " + originalAdapter.getClass().getSimpleName());
    }

    public void refreshAds(String adUnitId) {
        Log.i("MoPub", "no fill for ad unit " + adUnitId + " in " + originalAdapter.getClass().getSimpleName());
    }

    public int getOriginalPosition(int position) {
        return position;
    }

    public void destroy() {
        originalAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public int getItemCount() {
        return originalAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return originalAdapter.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return originalAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        originalAdapter.onBindViewHolder(holder, position);
    }
}
