/* Stand-in for Material BottomSheetBehavior (not served by any registry here): a sheet view's state, applied and reported. */
package com.google.android.material.bottomsheet;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BottomSheetBehavior<V extends View> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    private static final Map<View, BottomSheetBehavior<?>> ATTACHED = new WeakHashMap<>();

    private final List<BottomSheetCallback> callbacks = new ArrayList<>();
    private V view;
    private int fullHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int state = STATE_COLLAPSED;
    private int peekHeight;
    private boolean skipCollapsed;

    public abstract static class BottomSheetCallback {

        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        // This stub finds only views passed to attachTo. The library reads the behavior from the
        // view's CoordinatorLayout layout params.
        BottomSheetBehavior<?> behavior = ATTACHED.get(view);
        if (behavior == null) {
            throw new IllegalArgumentException("The view has no BottomSheetBehavior");
        }
        return (BottomSheetBehavior<V>) behavior;
    }

    // Binds this behavior to the view and applies the current state to it.
    public void attachTo(V view) {
        this.view = view;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            fullHeight = params.height;
        }
        ATTACHED.put(view, this);
        apply();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        if (state == STATE_COLLAPSED && skipCollapsed) {
            state = STATE_HIDDEN;
        }
        boolean changed = state != this.state;
        this.state = state;
        // The state is applied at once, with no SETTLING step or onSlide calls. The library
        // animates the sheet toward the state.
        apply();
        if (changed && view != null) {
            for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
                callback.onStateChanged(view, state);
            }
        }
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        apply();
    }

    public void setSkipCollapsed(boolean skipCollapsed) {
        this.skipCollapsed = skipCollapsed;
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        callbacks.add(callback);
    }

    public void removeBottomSheetCallback(BottomSheetCallback callback) {
        callbacks.remove(callback);
    }

    // EXPANDED shows the view at its own height, COLLAPSED at the peek height, HIDDEN hides it.
    private void apply() {
        if (view == null) {
            return;
        }
        view.setVisibility(state == STATE_HIDDEN ? View.GONE : View.VISIBLE);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && (state == STATE_EXPANDED || state == STATE_COLLAPSED)) {
            // The sheet is resized here, whereas the library moves it by offsetting it.
            params.height = state == STATE_EXPANDED ? fullHeight : peekHeight;
            view.setLayoutParams(params);
        }
    }
}
