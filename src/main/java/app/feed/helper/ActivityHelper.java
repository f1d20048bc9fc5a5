package app.feed.helper;

import android.app.Activity;

public class ActivityHelper {

    /**
     * Rebuilds the activity's action bar items, whose room changes with the screen's width.
     */
    public static void refresh(Activity activity) {
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }
}
