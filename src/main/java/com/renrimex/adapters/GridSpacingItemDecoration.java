package com.renrimex.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

/**
 * A simple {@link RecyclerView.ItemDecoration} subclass to support setting the spacing between
 * items displayed in a grid.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private int headerNum;
    private ArrayList<Integer> itemRealPositions;
    private ArrayList<Object> mData;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int headerNum, ArrayList<Integer> itemRealPositions, ArrayList<Object> mData) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.headerNum = headerNum;
        this.itemRealPositions = itemRealPositions;
        this.mData = mData;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Header rows are subtracted, so itemRealPositions is indexed by data position; a header
        // view, or a child being removed (no adapter position), gets no offsets.
        int adapterPosition = parent.getChildAdapterPosition(view) - headerNum;
        if (adapterPosition < 0) {
            return;
        }
        // A non-negative value is the item's grid position, counted without ads; a negative value
        // marks a full-width row such as an ad.
        int realPosition = itemRealPositions.get(adapterPosition);

        // item position
        if (realPosition >= 0) {
            int column = realPosition % spanCount;

            if (includeEdge) {
                // Each cell gets a share of the edge spacing, e.g. spacing 46 and 3 columns:
                // column 0 gets left 46 and right 15, column 1 gets left 31 and right 30.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (realPosition < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (realPosition >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        } else {
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            // Only native ad rows get top spacing; other full-width rows get none.
            outRect.top = (mData != null && mData.get(adapterPosition) != null && mData.get(adapterPosition) instanceof AdapterWithNative.NativeAdItem) ? spacing : 0;
            outRect.bottom = 0;
        }
    }
}
