/*
 * Hosts the forum browse screen: it inflates a layout with a root frame, reads the module id from
 * its arguments, and once the activity exists adds a single ForumAccountFragment child into that
 * frame. The child is added from a posted runnable, and only when the child manager holds no
 * fragment under the same tag. On each resume it makes the menu visible and installs a gesture
 * listener for this fragment on MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.gesture.FragmentGestureListener;
import app.feed.common.Logger;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import net.i_Favorites.TVnews.R;

/**
 * Shows the forum browse list (ForumAccountFragment) as a child fragment in
 * R.id.forum_browse_root_frame, passing moduleId on as its "ARG_MODULE_ID" argument, the key it reads.
 */
public class ForumBrowseHostFragment extends Fragment {
    public long moduleId;

    public ApplicationContext appContext;

    public ForumBrowseHostFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {

            // A zero-delay post runs the child transaction on a later pass of the main looper,
            // after this callback returns; by then the fragment may be detached, hence the isAdded
            // check.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    if (!isAdded()) {
                        return;
                    }

                    // Looking the child up by tag first means a child restored by the child
                    // fragment manager is reused, not replaced by a second copy.
                    Fragment f = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    if (f == null) {
                        f = new ForumAccountFragment();
                        Bundle args = new Bundle();
                        args.putLong("ARG_MODULE_ID", moduleId);
                        f.setArguments(args);
                        f.setRetainInstance(true);

                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, f, "ForumBrowseFragment");
                        // Fragment "open" transition
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, in onCreateView, which runs before onActivityCreated posts its runnable, so
        // moduleId is set when the child's arguments are built; missing arguments throw here,
        // outside any try.
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            // The cast assumes the host is MainActivity; any failure is caught and logged, and the
            // screen then has no gesture listener.
            MainActivity activity = (MainActivity) getActivity();
            FragmentGestureListener gestListener = new FragmentGestureListener(activity, this);
            activity.setGestureListener(gestListener);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

}
