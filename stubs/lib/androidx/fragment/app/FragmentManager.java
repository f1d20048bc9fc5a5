/* Stand-in for androidx.fragment.app.FragmentManager (not served by any registry here): holds the
   fragments of an activity or of a parent fragment, runs committed transactions and the back stack,
   and moves each fragment to its host's lifecycle state. */
package androidx.fragment.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.function.Predicate;

public class FragmentManager {
    final FragmentActivity host;
    final Fragment parent;
    final ArrayList<Fragment> added = new ArrayList<>();
    final ArrayList<FragmentTransaction> pending = new ArrayList<>();
    final ArrayList<FragmentTransaction> backStack = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    int state;
    boolean retaining;

    FragmentManager(FragmentActivity host, Fragment parent) {
        this.host = host;
        this.parent = parent;
        if (parent != null) {
            state = parent.state;
        }
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** Finds an added fragment by its tag. */
    public Fragment findFragmentByTag(String tag) {
        for (Fragment f : added) {
            if (tag != null && tag.equals(f.tag)) {
                return f;
            }
        }
        return null;
    }

    /** Pops the back stack now: reverses the last transaction put on it; false when it is empty. */
    public boolean popBackStackImmediate() {
        execPending();
        if (backStack.isEmpty()) {
            return false;
        }
        FragmentTransaction t = backStack.remove(backStack.size() - 1);
        for (int i = t.added.size() - 1; i >= 0; i--) {
            remove(t.added.get(i), Fragment.DETACHED);
        }
        for (Fragment f : t.removed) {
            add(f);
        }
        return true;
    }

    FragmentActivity activity() {
        return parent == null ? host : parent.activity;
    }

    void enqueue(FragmentTransaction t) {
        pending.add(t);
        handler.post(this::execPending);
    }

    void execPending() {
        while (!pending.isEmpty()) {
            FragmentTransaction t = pending.remove(0);
            for (Fragment f : t.added) {
                for (Fragment old : new ArrayList<>(added)) {
                    if (f.containerId != 0 && old.containerId == f.containerId && old != f) {
                        t.removed.add(old);
                        // A fragment kept on the back stack only loses its view.
                        remove(old, t.toBackStack ? Fragment.CREATED : Fragment.DETACHED);
                    }
                }
                add(f);
            }
            if (t.toBackStack) {
                backStack.add(t);
            }
        }
    }

    void add(Fragment f) {
        f.manager = this;
        f.added = true;
        added.add(f);
        moveTo(f, state);
        invalidateMenu(f);
    }

    void remove(Fragment f, int to) {
        added.remove(f);
        f.added = false;
        invalidateMenu(f);
        moveTo(f, to);
    }

    private void invalidateMenu(Fragment f) {
        if (f.hasMenu && f.activity != null) {
            f.activity.invalidateOptionsMenu();
        }
    }

    void moveTo(Fragment f, int target) {
        while (f.state < target) {
            f.up(f.state + 1);
        }
        while (f.state > target) {
            f.down(f.state);
        }
    }

    /** Moves every added fragment to the host's new state s. */
    void dispatch(int s) {
        state = s;
        execPending();
        for (Fragment f : new ArrayList<>(added)) {
            if (f.added) {
                moveTo(f, s);
            }
        }
        if (s == Fragment.DETACHED) {
            for (FragmentTransaction t : backStack) {
                for (Fragment f : t.removed) {
                    moveTo(f, s);
                }
            }
            added.removeIf(f -> !f.created);
        }
    }

    /** Whether f keeps its instance through the host's recreation (retained, and so is its parent). */
    boolean keeps(Fragment f) {
        return f.retain && f.added && (parent == null ? retaining : parent.manager.keeps(parent));
    }

    /** Saves the state of the added fragments and their children. */
    void save() {
        for (Fragment f : added) {
            f.saved = new Bundle();
            f.onSaveInstanceState(f.saved);
            if (f.child != null) {
                f.child.save();
            }
        }
    }

    /**
     * Calls p on the added fragments and their children, in order; with menu, only on those that show
     * an options menu. Returns whether p returned true for any; with first, stops at that one.
     */
    boolean each(Predicate<Fragment> p, boolean menu, boolean first) {
        boolean any = false;
        for (Fragment f : new ArrayList<>(added)) {
            if (f.state < Fragment.CREATED || menu && !f.menuVisible) {
                continue;
            }
            if ((!menu || f.hasMenu) && p.test(f)) {
                if (first) {
                    return true;
                }
                any = true;
            }
            if (f.child != null && f.child.each(p, menu, first)) {
                if (first) {
                    return true;
                }
                any = true;
            }
        }
        return any;
    }
}
