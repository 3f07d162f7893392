/*
 * A WebView that takes part in nested scrolling as a child, so a scrolling parent can take part of
 * each vertical drag. Each NestedScrollingChild method hands off to one
 * NestedScrollingChildHelper. onTouchEvent drives the protocol: ACTION_DOWN starts a vertical
 * nested scroll, each ACTION_MOVE offers the delta to the parent before and after WebView's own
 * share, and up, cancel or a pointer change stops it. While the parent moves the view in its
 * window, the shift is summed in nestedYOffset and applied to a copy of each event, so WebView
 * sees steady coordinates.
 */
package com.mivorio.dev241278.app329489;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private NestedScrollingChildHelper scrollHelper;
    private int lastMotionY;
    /**
     * Reused out-arrays for the helper's dispatch calls; only index 1, the y value, is read.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    /**
     * Total vertical shift of the view in its window since this gesture's ACTION_DOWN; reset to zero
     * on each new down.
     */
    private int nestedYOffset;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelper();
    }

    private void initHelper() {
        // The helper must exist before the next line, because setNestedScrollingEnabled is
        // overridden to call it.
        this.scrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.scrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.scrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Copy that is shifted as the parent moves the view and handed to WebView, then recycled
        // after the switch; the caller's event is left as it came.
        MotionEvent event = MotionEvent.obtain(ev);
        boolean handled = false;

        // The masked action strips the pointer index, so the ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP cases below match whichever finger caused them.
        int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            // The reset must come before the offset is applied on the next lines, or a new gesture
            // would be shifted by the last gesture's total.
            this.nestedYOffset = 0;
        }
        int y = (int) ev.getY();
        event.offsetLocation(0.0f, this.nestedYOffset);

        // Any action not listed here is never passed to WebView, and the method returns false.
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                int deltaY = this.lastMotionY - y;
                // The parent gets first claim on the delta. What it consumes comes off the delta
                // and the event moves with the view, so WebView does not scroll the same distance
                // again.
                if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    deltaY -= this.scrollConsumed[1];
                    event.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.nestedYOffset += this.scrollOffset[1];
                }
                int oldY = getScrollY();
                // Taking the window shift off y keeps lastMotionY in the coordinates used before
                // the view moved, so the next delta is not inflated by the view sliding under the
                // finger.
                this.lastMotionY = (y - this.scrollOffset[1]);
                // The new scroll position is clamped at 0, and what would pass the top is offered
                // to the parent. E.g. scrollY 5 with deltaY -12 gives newScrollY 0, dyConsumed -5
                // and dyUnconsumed -7.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
                    this.lastMotionY -= this.scrollOffset[1];
                    event.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.nestedYOffset += this.scrollOffset[1];
                }
                // WebView scrolls itself from the shifted copy; the deltas worked out above go
                // only to the parent.
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_DOWN:
                this.lastMotionY = y;
                // This finds a parent that accepts vertical nested scrolling; the dispatch calls
                // during ACTION_MOVE only reach a parent found here.
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A second finger going down or up also ends the nested scroll, not just the end
                // or cancel of the gesture.
                stopNestedScroll();
                handled = super.onTouchEvent(event);
        }
        // The copy from MotionEvent.obtain is released on every path, the unhandled actions
        // included.
        event.recycle();
        return handled;
    }


    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.scrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.scrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.scrollHelper.stopNestedScroll();
    }
}
