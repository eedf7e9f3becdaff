/*
 * Keeps the touch and scroll state between calls so the callbacks see firstScroll true only for
 * the first offset after a down event, and dragging true from down until up or cancel. The
 * direction kept in state is reset to STOP on each down and handed to onUpOrCancelMotionEvent when
 * the touch ends. A null callbacks object makes both methods return without touching the state.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Turns scroll offsets and touch events into the callbacks of ObservableScrollViewCallbacks. */
class ScrollTracker {
    private int prevScrollY;
    private boolean firstScroll;
    private boolean dragging;
    private ScrollState state = ScrollState.STOP;

    void scrolled(ObservableScrollViewCallbacks callbacks, int y) {
        if (callbacks == null) {
            return;
        }
        // UP means the offset grew. Equal offsets keep the last direction, so 100 then 100 after a
        // rise stays UP.
        if (y > prevScrollY) {
            state = ScrollState.UP;
        } else if (y < prevScrollY) {
            state = ScrollState.DOWN;
        }
        callbacks.onScrollChanged(y, firstScroll, dragging);
        firstScroll = false;
        prevScrollY = y;
    }

    void touch(ObservableScrollViewCallbacks callbacks, MotionEvent ev) {
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The dragging guard keeps a repeated down from resetting the direction in the
                // middle of a gesture.
                if (!dragging) {
                    dragging = true;
                    firstScroll = true;
                    state = ScrollState.STOP;
                    callbacks.onDownMotionEvent();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    callbacks.onUpOrCancelMotionEvent(state);
                }
                break;
            default:
                break;
        }
    }
}
