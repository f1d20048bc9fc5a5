/*
 * Keeps one helper per RecyclerView, stored as the view's tag. The helper sets click and
 * long-click handlers on each item view as it attaches and clears them when it detaches. The
 * handlers read the listener fields only when a click happens, so listeners can be set or replaced
 * after addTo. Each handler reports the item's adapter position.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.i_Favorites.TVnews.R;

/** Reports clicks and long clicks on a RecyclerView's item views with their adapter positions. */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing itself under this tag lets addTo return the existing helper, so the view never
        // gets a second attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClicked(recyclerView, positionOf(v), v);
                    }
                });
                // Gives false when no long-click listener is set, so the long press is not
                // consumed.
                view.setOnLongClickListener(v -> onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClicked(recyclerView, positionOf(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Handlers are set again on the next attach, so a detached view is left without
                // them.
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
            }
        });
    }

    // Returns the one instance bound to the view, creating it on first use.
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    private int positionOf(View view) {
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
        // The listener gets -1 when the view has no holder; getAdapterPosition can also give
        // RecyclerView.NO_POSITION (-1) while an update is pending.
        return holder == null ? -1 : holder.getAdapterPosition();
    }
}
