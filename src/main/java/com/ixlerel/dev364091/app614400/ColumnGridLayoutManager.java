package com.ixlerel.dev364091.app614400;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns minSpanCount when there is no view or no width yet. Otherwise it searches upward
     * from minSpanCount for the column count whose width is closest to the preferred width.
     */
    protected final int calculateSpanCount(int minSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }

        // check if the layout has already been laid out
        if (recyclerView.getWidth() == 0) {
            // register observer that will do an extra layout pass to adjust the span count
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            // just do an initial layout pass with the minimum span count value
            return minSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (ThemeUtils.hasAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            // Each column aims at the preferred grid width.
            final int preferredColumnWidth = ThemeUtils.getPreferredGridWidth(context);
            int diffPrev = Integer.MAX_VALUE;
            int column = minSpanCount;
            // The search tries at most nine column counts, from minSpanCount to minSpanCount + 8.
            final int maxSpanCount = minSpanCount + 9;
            int result = column;
            // Example: width 1080 and preferred 300 with min 2 give diffs 240, 60 and 30 for 2, 3
            // and 4 columns, then 84 for 5, which stops the loop at 4.
            for (int col = column; col < maxSpanCount; col++) {
                int diff = Math.abs((width / col) - preferredColumnWidth);
                if (diff < diffPrev) {
                    diffPrev = diff;
                    result = col;
                } else if (diff > diffPrev) {
                    // the results are getting worse - abort!
                    break;
                }
            }

            return result;
        }

        return minSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // save a weak reference to the recycler view
        recyclerViewRef = new WeakReference<>(view);
        // The stored spanCount is used as the minimum, and setSpanCount overwrites it with the
        // result.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // drop the reference when it is no longer needed
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A non-static inner class, so it uses the outer manager's spanCount and calculateSpanCount.
     * The recycler view is held strongly only until the first global layout.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // remove the observer as soon as it has been used
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
