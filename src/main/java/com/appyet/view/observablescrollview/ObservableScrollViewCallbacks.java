package com.appyet.view.observablescrollview;

/** Receives the scroll changes and touch gestures of an ObservableRecyclerView. */
public interface ObservableScrollViewCallbacks {

    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
