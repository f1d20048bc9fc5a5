/* Stand-in for cardslib's card with a list (not served by any registry here): a header and rows that subclasses supply, each row with its click listener. */
package i.a.a.a.f;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import java.util.List;

public abstract class a_2 extends i.a.a.a.e.a_2 {

    private i.a.a.a.e.d_2 header;
    private List<d_2> rows;

    public a_2(Context context) {
        super(context);
    }

    public void L() {
        header = N();
        rows = O();
        M();
    }

    public i.a.a.a.e.d_2 getHeader() {
        return header;
    }

    public List<d_2> getRows() {
        return rows;
    }

    public abstract List<d_2> O();

    public abstract int E();

    public abstract i.a.a.a.e.d_2 N();

    public abstract View V(int position, d_2 row, View convertView, ViewGroup parent);

    public void M() {
    }

    public interface d_2 {
        e getClickListener();
    }

    public static class b_2 implements d_2 {

        private e listener;

        public b_2(i.a.a.a.e.a_2 card) {
        }

        public void b(e listener) {
            this.listener = listener;
        }

        @Override
        public e getClickListener() {
            return listener;
        }
    }

    public interface e {
        void a(LinearListView parent, View view, int position, d_2 row);
    }
}
