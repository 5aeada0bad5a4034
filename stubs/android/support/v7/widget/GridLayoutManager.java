/*
 * Stand-in for the support library's GridLayoutManager (not served by any registry here).
 * Part of a small working list view written from this app's calls; no view recycling.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    final int spanCount;
    private SpanSizeLookup spanSizeLookup;

    public GridLayoutManager(Context context, int spanCount) {
        super(context, VERTICAL, false);
        // Clamped to 1; GridLayoutManager throws below 1.
        this.spanCount = Math.max(1, spanCount);
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    int spanSizeOf(int position) {
        return spanSizeLookup == null ? 1 : spanSizeLookup.getSpanSize(position);
    }

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
