/* Stand-in for androidx.fragment.app.Fragment (not served by any registry here): a part of a screen
   whose FragmentManager runs its lifecycle and puts its view into a container view. */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int DETACHED = 0;
    static final int CREATED = 1;
    static final int VIEW = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int state = DETACHED;
    boolean created;
    boolean added;
    boolean retain;
    boolean hasMenu;
    boolean menuVisible = true;
    int containerId;
    String tag;
    FragmentActivity activity;
    FragmentManager manager;
    FragmentManager child;
    Fragment parent;
    ViewGroup container;
    View view;
    Bundle arguments;
    Bundle saved;

    public final FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public final Resources getResources() {
        // Before attach or after detach, getContext() gives null here and this throws
        // NullPointerException, unlike androidx, which throws IllegalStateException saying the
        // fragment is not attached to a context.
        return getContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public View getView() {
        return view;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public void setRetainInstance(boolean retain) {
        this.retain = retain;
    }

    public final boolean isAdded() {
        return activity != null && added;
    }

    public final boolean isVisible() {
        // This stub has no hidden state, so unlike androidx, a fragment is never counted invisible
        // for being hidden.
        return isAdded() && view != null && view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE;
    }

    public final Fragment getParentFragment() {
        return parent;
    }

    public final FragmentManager getChildFragmentManager() {
        if (child == null) {
            child = new FragmentManager(null, this);
        }
        return child;
    }

    public final FragmentManager getFragmentManager() {
        return manager;
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        if (this.hasMenu != hasMenu) {
            this.hasMenu = hasMenu;
            if (isAdded()) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    public void setMenuVisibility(boolean menuVisible) {
        if (this.menuVisible != menuVisible) {
            this.menuVisible = menuVisible;
            if (hasMenu && isAdded()) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    /** Moves up one step into state s; the manager calls it. */
    void up(int s) {
        if (s == CREATED) {
            activity = manager.activity();
            parent = manager.parent;
            onAttach((Context) activity);
            if (!created) {
                created = true;
                onCreate(saved);
            }
        } else if (s == VIEW) {
            if (containerId != 0) {
                View root = parent == null ? activity.getWindow().getDecorView() : parent.view;
                container = root == null ? null : root.findViewById(containerId);
                if (container == null) {
                    throw new IllegalArgumentException("No view found for id " + containerId + " for " + this);
                }
            }
            view = onCreateView(LayoutInflater.from(activity), container, saved);
            if (view != null) {
                onViewCreated(view, saved);
                if (container != null) {
                    container.addView(view);
                }
            }
            onActivityCreated(saved);
            onViewStateRestored(saved);
        } else if (s == STARTED) {
            onStart();
        } else {
            onResume();
        }
        if (s >= VIEW) {
            saved = null;
        }
        state = s;
        if (child != null) {
            child.dispatch(s);
        }
    }

    /** Moves down one step out of state s; the manager calls it. */
    void down(int s) {
        if (child != null) {
            child.dispatch(s - 1);
        }
        if (s == RESUMED) {
            onPause();
        } else if (s == STARTED) {
            onStop();
        } else if (s == VIEW) {
            if (view != null && container != null) {
                container.removeView(view);
            }
            onDestroyView();
            view = null;
            container = null;
        } else {
            if (!manager.keeps(this)) {
                created = false;
                child = null;
                onDestroy();
            }
            onDetach();
            activity = null;
        }
        state = s - 1;
    }

    public void onAttach(Context context) {
        onAttach((Activity) activity);
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onLowMemory() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Not a framework callback: the host activity hands its new intent on to the current fragment. */
    public void onNewIntent(Intent intent) {
    }
}
