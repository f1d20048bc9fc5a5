/* Stand-in for androidx SwipeRefreshLayout (not served by any registry here): a pull down from the top refreshes. */
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar bar;
    private final LayoutParams barParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    private final int touchSlop;
    private final float triggerDistance;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean pulling;
    private float startY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing && bar.getParent() == null) {
            addView(bar, barParams);
        }
        bar.setVisibility(refreshing ? VISIBLE : GONE);
    }

    // The bar is tinted with the first colour.
    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length > 0) {
            bar.setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(colorResIds[0])));
        }
    }

    // The bar rests at end pixels from the top.
    public void setProgressViewOffset(boolean scale, int start, int end) {
        // Only end is used here, and scale and start are ignored. The library also uses start as
        // the spinner's starting position, and scale to make the spinner grow rather than be
        // clipped.
        barParams.topMargin = end;
        bar.setLayoutParams(barParams);
    }

    public boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != bar) {
                return child.canScrollVertically(-1);
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                pulling = isEnabled() && !refreshing && !canChildScrollUp();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Takes the gesture over once it moves down past the touch slop.
                return pulling && ev.getY() - startY > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // Unlike the library, no spinner follows the finger during the pull. The bar
                // appears only when a release past the trigger distance starts a refresh.
                if (pulling && ev.getY() - startY > triggerDistance) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                return true;
            default:
                return pulling;
        }
    }
}
