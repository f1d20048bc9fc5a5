/*
 * Passes a RecyclerView's scroll changes and the start and end of each touch gesture to one
 * listener. On ACTION_DOWN, dispatchTouchEvent records the offset and sets the flags before the
 * event reaches the list, so the scroll changes that follow can report a drag and its first step.
 * On up or cancel it compares offsets to choose the direction.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scrolling and the direction of each touch gesture to its callbacks. */
public class ObservableRecyclerView extends RecyclerView {

    private ObservableScrollViewCallbacks callbacks;
    /**
     * Offset at the last ACTION_DOWN: a touch down at 100 and release at 250 gives UP, and a
     * release at 100 gives STOP.
     */
    private int downScrollY;
    private boolean dragging;
    /**
     * True from a touch down until the first scroll change after it.
     */
    private boolean firstScroll;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            callbacks.onScrollChanged(t, firstScroll, dragging);
        }
        // Cleared after the callback, so only a gesture's first scroll change reports true.
        firstScroll = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downScrollY = getScrollY();
                dragging = true;
                firstScroll = true;
                if (callbacks != null) {
                    callbacks.onDownMotionEvent();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (callbacks != null) {
                    int scrollY = getScrollY();
                    // Content moved up when the scroll offset grew since the touch went down.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                }
                break;
            default:
                break;
        }
        // Every event still reaches the list, because the tracking above never consumes one.
        return super.dispatchTouchEvent(ev);
    }
}
