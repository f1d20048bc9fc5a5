package com.appyet.view;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The app's bottom sheet behavior, attached to MainActivity's bottom sheet frame. */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {

    public BottomSheetBehaviorEx() {
    }
}
