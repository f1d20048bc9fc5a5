/* Stand-in for androidx.fragment.app.FragmentActivity (not served by any registry here): an activity
   that drives its FragmentManager through its own lifecycle and hands menus, configuration changes
   and back presses on to its fragments. */
package androidx.fragment.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class FragmentActivity extends Activity {
    final FragmentManager fragments = new FragmentManager(this, null);

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained fragments of the previous instance come back without onCreate.
        Object kept = getLastNonConfigurationInstance();
        // Only retained fragments are brought back here; savedInstanceState is not read for
        // fragments, unlike androidx, which rebuilds the other fragments from it.
        if (kept != null) {
            for (Fragment f : (List<Fragment>) kept) {
                f.manager = fragments;
                fragments.added.add(f);
            }
        }
        fragments.dispatch(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.dispatch(Fragment.VIEW);
        fragments.dispatch(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragments.dispatch(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragments.dispatch(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragments.dispatch(Fragment.VIEW);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.dispatch(Fragment.DETACHED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each fragment's state stays in its own saved field and is never written to outState,
        // unlike androidx, which puts fragment state into that bundle so it survives recreation of
        // the process.
        fragments.save();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        fragments.retaining = true;
        List<Fragment> kept = new ArrayList<>();
        for (Fragment f : fragments.added) {
            if (f.retain) {
                kept.add(f);
            }
        }
        return kept;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fragments.each(f -> {
            f.onConfigurationChanged(newConfig);
            return false;
        }, false, false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        fragments.each(f -> {
            f.onLowMemory();
            return false;
        }, false, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = super.onCreateOptionsMenu(menu);
        return fragments.each(f -> {
            f.onCreateOptionsMenu(menu, getMenuInflater());
            return true;
        }, true, false) | show;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean show = super.onPrepareOptionsMenu(menu);
        return fragments.each(f -> {
            f.onPrepareOptionsMenu(menu);
            return true;
        }, true, false) | show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item) || fragments.each(f -> f.onOptionsItemSelected(item), true, true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item) || fragments.each(f -> f.onContextItemSelected(item), false, true);
    }

    /** Pops the back stack; finishes only when it is empty. */
    @Override
    public void onBackPressed() {
        if (!fragments.popBackStackImmediate()) {
            finish();
        }
    }
}
