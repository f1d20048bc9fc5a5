/* Stand-in for Material Snackbar (not served by any registry here): a timed bar with a text and an action. */
package com.google.android.material.snackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class Snackbar {

    private final FrameLayout parent;
    private final LinearLayout bar;
    private final Button action;
    private final int duration;
    private final Runnable hide = this::dismiss;

    private Snackbar(FrameLayout parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        bar = new LinearLayout(parent.getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF323232);
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        bar.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(parent.getContext());
        message.setText(text);
        message.setTextColor(Color.WHITE);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = new Button(parent.getContext());
        action.setVisibility(View.GONE);
        bar.addView(action);
    }

    // The bar goes into view itself when it is a FrameLayout, else into its nearest FrameLayout
    // ancestor; a ScrollView, which holds one child only, is passed over.
    public static Snackbar make(View view, CharSequence text, int durationMs) {
        View target = view;
        // This stub takes the nearest FrameLayout. The library prefers a CoordinatorLayout and
        // otherwise climbs to the window's content view.
        while (target != null && (!(target instanceof FrameLayout) || target instanceof ScrollView)) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) {
            throw new IllegalArgumentException("No FrameLayout holds the given view");
        }
        return new Snackbar((FrameLayout) target, text, durationMs);
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        action.setText(resId);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public View getView() {
        return bar;
    }

    public void show() {
        if (bar.getParent() == null) {
            parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // The duration is read as milliseconds only. The library's LENGTH_ constants are zero
            // or negative, so here they would hide the bar right away.
            parent.postDelayed(hide, duration);
        }
    }

    public void dismiss() {
        parent.removeCallbacks(hide);
        parent.removeView(bar);
    }
}
