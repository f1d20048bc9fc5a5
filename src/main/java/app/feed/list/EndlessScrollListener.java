package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled to within a few items of its end. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int page;
    private int countAtLoad;
    private boolean loading;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void reset() {
        page = 0;
        countAtLoad = 0;
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        // A pending load ends when the list has grown.
        if (loading) {
            if (count <= countAtLoad) {
                return;
            }
            loading = false;
        }
        int last = layoutManager.findLastVisibleItemPosition();
        if (last >= 0 && last + VISIBLE_THRESHOLD >= count) {
            loading = true;
            countAtLoad = count;
            onLoadMore(++page);
        }
    }
}
