/*
 * Stand-in for the support library's RecyclerView (not served by any registry here).
 * A small working list view written from this app's calls; no view recycling.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ScrollView rather than ViewGroup, unlike the library's RecyclerView, and creates and
 * binds a holder for every item at once, recycling none.
 */
public class RecyclerView extends ScrollView {

    private final LinearLayout content;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private LayoutManager layoutManager;
    private Adapter<?> adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        rebuild();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    /**
     * Ignored here; the library's RecyclerView takes this only as a layout hint.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addItemDecoration(ItemDecoration decor) {
        decorations.add(decor);
        if (!holders.isEmpty()) {
            rebuild();
        }
    }

    public int getChildAdapterPosition(View child) {
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).itemView == child) {
                return i;
            }
        }
        return -1;
    }

    /** Creates and binds every row again. */
    @SuppressWarnings("unchecked")
    void rebuild() {
        content.removeAllViews();
        holders.clear();
        if (adapter == null || layoutManager == null) {
            return;
        }
        Adapter<ViewHolder> a = (Adapter<ViewHolder>) adapter;
        int count = a.getItemCount();
        for (int position = 0; position < count; position++) {
            int viewType = a.getItemViewType(position);
            ViewHolder holder = a.onCreateViewHolder(this, viewType);
            holder.itemViewType = viewType;
            holders.add(holder);
            a.onBindViewHolder(holder, position);
        }

        GridLayoutManager grid = layoutManager instanceof GridLayoutManager
                ? (GridLayoutManager) layoutManager : null;
        LinearLayout row = null;
        int used = 0;
        for (int position = 0; position < count; position++) {
            // Each item view sits inside a FrameLayout cell, so its parent is that cell, not this
            // view as in the library.
            FrameLayout cell = makeCell(holders.get(position).itemView);
            if (grid == null) {
                content.addView(cell, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                continue;
            }
            int spanCount = grid.spanCount;
            // A span above spanCount is cut to spanCount here; the library's GridLayoutManager
            // throws for it.
            int span = Math.max(1, Math.min(spanCount, grid.spanSizeOf(position)));
            if (row == null || used + span > spanCount) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setWeightSum(spanCount);
                content.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                used = 0;
            }
            row.addView(cell, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, span));
            used += span;
        }
    }

    /** Wraps an item view in a cell whose padding holds the decorations' offsets. */
    private FrameLayout makeCell(View itemView) {
        Rect total = new Rect();
        Rect out = new Rect();
        for (ItemDecoration decor : decorations) {
            out.setEmpty();
            decor.getItemOffsets(out, itemView, this, state);
            total.left += out.left;
            total.top += out.top;
            total.right += out.right;
            total.bottom += out.bottom;
        }
        FrameLayout cell = new FrameLayout(getContext());
        // Decoration offsets become cell padding, computed only when the rows are rebuilt.
        cell.setPadding(total.left, total.top, total.right, total.bottom);
        if (itemView.getLayoutParams() == null) {
            cell.addView(itemView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            cell.addView(itemView);
        }
        return cell;
    }

    @SuppressWarnings("unchecked")
    void rebind(int position) {
        if (adapter != null && position >= 0 && position < holders.size()) {
            ((Adapter<ViewHolder>) adapter).onBindViewHolder(holders.get(position), position);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebuilds every row and creates a new holder for each item; the library rebinds
                // views instead.
                recyclerView.rebuild();
            }
        }

        public final void notifyItemChanged(int position) {
            if (recyclerView != null) {
                recyclerView.rebind(position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return itemViewType;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }

    public abstract static class LayoutManager {
    }
}
