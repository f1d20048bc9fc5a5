package com.appyet.view.observablescrollview;

/** Direction of a finished touch gesture on a scrolling view. */
public enum ScrollState {
    STOP,
    UP,
    DOWN
}
