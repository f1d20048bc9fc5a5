/* Stand-in for cardslib's CardWithList, a card with a list (not served by any registry here): a header and rows that subclasses supply, each row with its click listener. */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import java.util.List;

public abstract class CardWithList extends Card {

    private CardHeader header;
    private List<ListObject> rows;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        header = initCardHeader();
        rows = initChildren();
        initCard();
    }

    public CardHeader getHeader() {
        return header;
    }

    public List<ListObject> getRows() {
        return rows;
    }

    public abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract CardHeader initCardHeader();

    /**
     * This stub never inflates getChildLayoutId or calls setupChildView. The library uses both to
     * build each row's view.
     */
    public abstract View setupChildView(int position, ListObject row, View convertView, ViewGroup parent);

    public void initCard() {
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public static class DefaultListObject implements ListObject {

        private OnItemClickListener listener;

        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject row);
    }
}
