/* Stand-in for androidx.fragment.app.FragmentTransaction (not served by any registry here): a batch
   of fragment changes that its manager runs on the main thread after commit. */
package androidx.fragment.app;

import java.util.ArrayList;

public class FragmentTransaction {
    public static final int TRANSIT_FRAGMENT_OPEN = 4097;

    final FragmentManager manager;
    final ArrayList<Fragment> added = new ArrayList<>();
    final ArrayList<Fragment> removed = new ArrayList<>();
    boolean toBackStack;
    int transition;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /** Removes the fragments in the container, then adds f there. */
    public FragmentTransaction replace(int containerId, Fragment f, String tag) {
        f.containerId = containerId;
        f.tag = tag;
        added.add(f);
        return this;
    }

    /** Adds f without a view container. */
    public FragmentTransaction add(Fragment f, String tag) {
        return replace(0, f, tag);
    }

    public FragmentTransaction setTransition(int transition) {
        this.transition = transition;
        return this;
    }

    /** Once run, popBackStackImmediate() reverses this transaction. */
    public FragmentTransaction addToBackStack(String name) {
        toBackStack = true;
        return this;
    }

    /** Runs the changes on the main thread after the current work. */
    public void commit() {
        manager.enqueue(this);
    }
}
