/* Stand-in for androidx.appcompat.widget.SearchView (not served by any registry here): the platform
   SearchView, with its listener types of its own bridged to the platform's. */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike androidx's SearchView, which extends LinearLayoutCompat rather than the platform
 * SearchView, this stub extends android.widget.SearchView, so casting it to the platform class
 * succeeds.
 */
public class SearchView extends android.widget.SearchView {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnCloseListener {
        boolean onClose();
    }

    public interface OnSuggestionListener {
        boolean onSuggestionSelect(int position);

        boolean onSuggestionClick(int position);

        boolean onSuggestionCleared();
    }

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        super.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.onQueryTextChange(newText);
            }
        });
    }

    public void setOnCloseListener(OnCloseListener listener) {
        super.setOnCloseListener(listener::onClose);
    }

    public void setOnSuggestionListener(OnSuggestionListener listener) {
        super.setOnSuggestionListener(new android.widget.SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return listener.onSuggestionSelect(position);
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return listener.onSuggestionClick(position);
            }
        });
    }
}
