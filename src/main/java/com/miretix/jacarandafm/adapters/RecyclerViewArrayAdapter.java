/*
 * Base RecyclerView adapter that holds a list of items and maps each bound position to its item
 * for the subclass's onBindViewHolder(holder, item). The list is the one last passed to bindData,
 * kept by reference, so the mutators below also change the caller's list. Until bindData is called
 * every mutator does nothing and the count is zero.
 */
package com.miretix.jacarandafm.adapters;

import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Generic adapter based on the ArrayAdapter for use in RecyclerViews.
 * @param <T> Type of object in the list.
 */
public abstract class RecyclerViewArrayAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private List<T> items;

    public List<T> getItems() {
        return items;
    }

    public void bindData(List<T> data) {
        items = data;
        // new Handler() binds to the calling thread's Looper, so bindData must run on a Looper
        // thread; the refresh runs on a later pass of that loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public final T getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    public void addItems(List<T> list) {
        if (items != null) {
            // Skips any item already present by equals, repeats within the list included: with
            // items [a, b] and list [b, c, c], only c is added, once.
            for (T t : list) {
                if (!items.contains(t)) {
                    addItem(t);
                }
            }
        }
    }

    public void addItemsToStart(final List<T> itemsToAdd) {
        if (items != null) {
            // Unlike addItems, this inserts at the front without a duplicate check.
            items.addAll(0, itemsToAdd);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyItemRangeInserted(0, itemsToAdd.size());
                }
            });
        }
    }

    public void addItem(T object) {
        if (items != null) {
            items.add(object);
            notifyItemInserted(items.size() - 1);
        }
    }

    public void removeItem(final int location) {
        if (items != null) {
            items.remove(location);
            notifyItemRemoved(location);
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public void clearItems() {
        // The size is read before clearing so the removal notice can report how many rows went.
        final int size = getItemCount();
        if (size > 0 && items != null) {
            items.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, getItem(position));
    }

    public abstract void onBindViewHolder(VH holder, T item);
}
