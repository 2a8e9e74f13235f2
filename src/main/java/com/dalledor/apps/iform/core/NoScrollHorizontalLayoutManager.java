/*
 * Lays out RecyclerView items in one left-to-right row like LinearLayoutManager, but reports that
 * the row can never scroll horizontally.
 */
package com.dalledor.apps.iform.core;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Custom Horizontal layout manager
 */

public class NoScrollHorizontalLayoutManager extends LinearLayoutManager {

    public NoScrollHorizontalLayoutManager (Context context) {
        super(context, HORIZONTAL, false);
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }
}
