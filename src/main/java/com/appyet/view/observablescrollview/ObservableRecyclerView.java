/*
 * Passes the total vertical scroll offset after each scroll, and every touch event, to a
 * ScrollTracker along with the callbacks set on the view.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scroll and the direction of each drag. */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private final ScrollTracker tracker = new ScrollTracker();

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
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Sends the absolute offset the layout reports instead of the dy delta, so the tracker
        // receives a position rather than a step.
        tracker.scrolled(callbacks, computeVerticalScrollOffset());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touch events reach the tracker before the RecyclerView acts on them, and the super
        // result is returned unchanged.
        tracker.touch(callbacks, ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        tracker.touch(callbacks, ev);
        return super.onTouchEvent(ev);
    }
}
