package app.feed.dialog;

/**
 * A screen that closes the main screen's panel when back is pressed with it open.
 */
public interface OnPanelClosedListener {
    void onPanelClosed();
}
