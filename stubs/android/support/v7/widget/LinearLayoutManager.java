/*
 * Stand-in for the support library's LinearLayoutManager (not served by any registry here).
 * Part of a small working list view written from this app's calls; no view recycling.
 * Items are always laid out as vertical rows.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Ignores orientation and reverseLayout, unlike the library.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }
}
