package com.miretix.jacarandafm.custom.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical list layout of the rewind list.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {
    /**
     * Gives a vertical, non-reversed layout, as LinearLayoutManager(Context) sets it.
     */
    public CustomLinearLayoutManager(Context context) {
        super(context);
    }
}
