/* Stand-in for androidx RecyclerView (not served by any registry here): a ScrollView binding every item into rows by span. */
package androidx.recyclerview.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends ScrollView, unlike the androidx class, which extends ViewGroup, so scrolling here moves
 * a pixel offset over a list whose items are all bound.
 */
public class RecyclerView extends ScrollView {

    private final LinearLayout content;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnChildAttachStateChangeListener> attachListeners = new ArrayList<>();
    // Holders of the placed item views, by adapter position.
    final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private RecycledViewPool pool = new RecycledViewPool();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Every item is bound and measured anyway.
    }

    public void setAdapter(Adapter adapter) {
        recycleItems();
        if (adapter != this.adapter) {
            // As the real pool, which drops its views when the adapter changes.
            pool.clear();
        }
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        layoutItems();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
        layoutItems();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setRecycledViewPool(RecycledViewPool pool) {
        this.pool = pool;
    }

    public void scrollToPosition(int position) {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void clearOnScrollListeners() {
        scrollListeners.clear();
    }

    // No caller adds item decorations, so there are none to count or remove.
    public int getItemDecorationCount() {
        return 0;
    }

    public void removeItemDecorationAt(int index) {
        throw new IndexOutOfBoundsException(index + " is an invalid index for size 0");
    }

    // A listener added after the items are placed hears of them at once, as at a later layout pass.
    public void addOnChildAttachStateChangeListener(OnChildAttachStateChangeListener listener) {
        attachListeners.add(listener);
        for (ViewHolder holder : holders) {
            listener.onChildViewAttachedToWindow(holder.itemView);
        }
    }

    /**
     * A view that is not a placed item view gives null in this stub, unlike androidx, which throws
     * IllegalArgumentException for a view that is not its direct child.
     */
    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only onScrolled is ever called; onScrollStateChanged never fires here, while androidx
        // reports idle, dragging and settling states.
        for (OnScrollListener listener : scrollListeners) {
            listener.onScrolled(this, l - oldl, t - oldt);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager != null) {
            layoutManager.onLaidOut();
        }
    }

    // Binds every position; a row holds spanCount weight, and an item that does not fit starts a new row.
    void layoutItems() {
        recycleItems();
        if (adapter == null || layoutManager == null) {
            return;
        }
        int spanCount = layoutManager.spanCount();
        LinearLayout row = null;
        int used = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = pool.take(adapter, type);
            if (holder == null) {
                holder = adapter.onCreateViewHolder(this, type);
            }
            holder.type = type;
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            int span = Math.max(1, Math.min(spanCount, layoutManager.spanSize(i)));
            if (row == null || used + span > spanCount) {
                row = new LinearLayout(getContext());
                row.setWeightSum(spanCount);
                content.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                used = 0;
            }
            // Keeps the item's own height and margins.
            ViewGroup.LayoutParams own = holder.itemView.getLayoutParams();
            LinearLayout.LayoutParams params = own instanceof MarginLayoutParams margins ? new LinearLayout.LayoutParams(margins)
                    : new LinearLayout.LayoutParams(0, own != null ? own.height : LayoutParams.WRAP_CONTENT);
            params.width = 0;
            params.weight = span;
            row.addView(holder.itemView, params);
            used += span;
            holders.add(holder);
            for (OnChildAttachStateChangeListener listener : attachListeners) {
                listener.onChildViewAttachedToWindow(holder.itemView);
            }
        }
    }

    // Rebinds one position in place, or lays out anew when its view type changed.
    void itemChanged(int position) {
        if (position < 0 || position >= holders.size()) {
            return;
        }
        ViewHolder holder = holders.get(position);
        if (adapter.getItemViewType(position) == holder.type) {
            adapter.onBindViewHolder(holder, position);
        } else {
            layoutItems();
        }
    }

    // Removes the item views and hands their holders to the pool under the adapter that bound them.
    private void recycleItems() {
        for (ViewHolder holder : holders) {
            ((ViewGroup) holder.itemView.getParent()).removeView(holder.itemView);
            for (OnChildAttachStateChangeListener listener : attachListeners) {
                listener.onChildViewDetachedFromWindow(holder.itemView);
            }
            holder.position = -1;
            pool.put(adapter, holder);
        }
        holders.clear();
        content.removeAllViews();
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void setHasStableIds(boolean hasStableIds) {
            // Every change rebinds by position, so item ids are never used.
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.layoutItems();
            }
        }

        public final void notifyItemChanged(int position) {
            if (recyclerView != null) {
                recyclerView.itemChanged(position);
            }
        }

        /**
         * The payload is ignored and the item is fully rebound, unlike androidx, which hands
         * payloads to onBindViewHolder(holder, position, payloads).
         */
        public final void notifyItemChanged(int position, Object payload) {
            notifyItemChanged(position);
        }

        public final void notifyItemRemoved(int position) {
            // Rebinds every item with no item animation, where androidx updates only the affected
            // positions; the insert below does the same.
            notifyDataSetChanged();
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder {
        public final View itemView;
        int position = -1;
        int type;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final int getItemViewType() {
            return type;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public abstract Parcelable onSaveInstanceState();

        public abstract void onRestoreInstanceState(Parcelable state);

        public abstract void scrollToPosition(int position);

        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }

        abstract int spanCount();

        abstract int spanSize(int position);

        // Called after each layout pass of the RecyclerView.
        abstract void onLaidOut();
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }

    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);
        void onChildViewDetachedFromWindow(View view);
    }

    // Spare holders per adapter and view type: one adapter's views are never handed to another.
    public static class RecycledViewPool {
        private final Map<List<Object>, ArrayDeque<ViewHolder>> spare = new HashMap<>();

        ViewHolder take(Adapter adapter, int type) {
            ArrayDeque<ViewHolder> queue = spare.get(List.of(adapter, type));
            return queue == null ? null : queue.poll();
        }

        void put(Adapter adapter, ViewHolder holder) {
            spare.computeIfAbsent(List.of(adapter, holder.type), key -> new ArrayDeque<>()).push(holder);
        }

        public void clear() {
            spare.clear();
        }
    }
}
