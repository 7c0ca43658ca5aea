/*
 * Makes a RecyclerView drop its adapter when it leaves the window. After the normal detach work
 * runs, the adapter is swapped for null, so a detached view keeps no adapter until one is set
 * again.
 */
package com.ixlerel.dev364091.app614400;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that clears its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true tells RecyclerView to remove and recycle the current child views instead of
        // keeping them for a following adapter.
        swapAdapter(null, true);
    }
}
