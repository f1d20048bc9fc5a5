/* Stand-in for androidx GridLayoutManager (not served by any registry here): spans, visible positions and scrolling. */
package androidx.recyclerview.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private final int spanCount;
    private SpanSizeLookup spanSizeLookup;
    // Position to bring to the top once laid out, or -1.
    private int pendingPosition = -1;

    public GridLayoutManager(Context context, int spanCount) {
        // A span count below 1 becomes 1 here, where androidx throws IllegalArgumentException.
        this.spanCount = Math.max(1, spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    public int findFirstVisibleItemPosition() {
        return findVisible(true, false);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(false, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findVisible(true, true);
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null && !recyclerView.isLayoutRequested()) {
            onLaidOut();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        // Keeps only a position, not the pixel offset that androidx also saves.
        state.putInt("position", pendingPosition >= 0 ? pendingPosition : findFirstVisibleItemPosition());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            scrollToPosition(((Bundle) state).getInt("position", -1));
        }
    }

    @Override
    int spanCount() {
        return spanCount;
    }

    @Override
    int spanSize(int position) {
        return spanSizeLookup == null ? 1 : spanSizeLookup.getSpanSize(position);
    }

    @Override
    void onLaidOut() {
        if (pendingPosition < 0 || recyclerView == null || recyclerView.holders.isEmpty()) {
            return;
        }
        int position = pendingPosition;
        pendingPosition = -1;
        if (position < recyclerView.holders.size()) {
            View row = (View) recyclerView.holders.get(position).itemView.getParent();
            // Always puts the item's row at the top, even when already in view, unlike androidx,
            // which scrolls only as far as needed.
            recyclerView.scrollTo(0, ((View) row.getParent()).getTop() + row.getTop());
        }
    }

    // Scans the item views against the scrolled window; -1 when none qualifies.
    private int findVisible(boolean first, boolean completely) {
        if (recyclerView == null) {
            return -1;
        }
        int windowTop = recyclerView.getScrollY();
        int windowBottom = windowTop + recyclerView.getHeight();
        int found = -1;
        for (int i = 0; i < recyclerView.holders.size(); i++) {
            View item = recyclerView.holders.get(i).itemView;
            View row = (View) item.getParent();
            int top = ((View) row.getParent()).getTop() + row.getTop() + item.getTop();
            int bottom = top + item.getHeight();
            boolean visible = completely
                    ? top >= windowTop && bottom <= windowBottom && bottom > top
                    : bottom > windowTop && top < windowBottom;
            if (visible) {
                found = i;
                if (first) {
                    break;
                }
            }
        }
        return found;
    }

    public abstract static class SpanSizeLookup {

        public abstract int getSpanSize(int position);
    }
}
