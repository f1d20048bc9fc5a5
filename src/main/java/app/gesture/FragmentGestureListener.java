/*
 * Turns a mostly horizontal fling into the activity's back action while the fragment is visible,
 * and leaves all other gestures unhandled.
 */
package app.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * Gestures on the main screen while the given fragment shows: a horizontal fling goes back.
 */
public class FragmentGestureListener extends GestureDetector.SimpleOnGestureListener {
    public MainActivity activity;
    public Fragment fragment;

    public FragmentGestureListener(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling counts only when its horizontal speed is more than twice its vertical speed, for
        // example 1000 against 400 px/s; its direction does not matter.
        if (fragment.isVisible() && Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
            activity.onBackPressed();
            return true;
        }
        return false;
    }
}
