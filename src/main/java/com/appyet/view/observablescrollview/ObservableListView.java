/*
 * Installs its own scroll listener around the one a caller sets, so the caller still receives
 * every event. It also hands a ScrollTracker an estimated scroll position and every touch event,
 * together with the callbacks object.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/** A ListView that reports its scroll and the direction of each drag; the caller's scroll listener still gets every call. */
public class ObservableListView extends ListView {
    private ObservableScrollViewCallbacks callbacks;
    private OnScrollListener originalListener;
    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context) {
        super(context);
        init();
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Set once through super because the overridden setOnScrollListener only stores the
        // caller's listener; this inner listener is the one the ListView actually calls.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (originalListener != null) {
                    originalListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The caller's listener runs first, before the tracker is updated.
                if (originalListener != null) {
                    originalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                View first = getChildCount() > 0 ? getChildAt(0) : null;
                if (first != null) {
                    // Treats every row as if it were 1000 px tall: first visible row 3 with its
                    // top at -40 gives 3 * 1000 + 40 = 3040. The value grows as the list scrolls
                    // down, and it is skipped while the list has no children.
                    tracker.scrolled(callbacks, firstVisibleItem * 1000 - first.getTop());
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stores the caller's listener for the wrapper to forward to; replacing the real
        // listener here would cut the tracker off from scroll events.
        originalListener = l;
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The tracker sees the event before the list handles it, and the list's own result is
        // returned unchanged.
        tracker.touch(callbacks, ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        tracker.touch(callbacks, ev);
        return super.onTouchEvent(ev);
    }
}
