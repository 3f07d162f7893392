package com.mivorio.dev241278.app329489;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that offers each vertical drag to a nested-scrolling parent before and after scrolling
 * itself, so an enclosing layout can take part of the movement.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private NestedScrollingChildHelper scrollHelper;
    private int lastMotionY;
    /**
     * Filled in by the parent during dispatch; index 1 holds the vertical value. Both arrays are
     * reused across events.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total vertical shift the parent has consumed since this gesture's ACTION_DOWN; reset to zero
     * on each new down.
     */
    private int nestedYOffset;

    public NestedScrollWebView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        initHelper();
    }

    public NestedScrollWebView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        initHelper();
    }

    private void initHelper() {
        this.scrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float paramFloat1, float paramFloat2, boolean paramBoolean) {
        return this.scrollHelper.dispatchNestedFling(paramFloat1, paramFloat2, paramBoolean);
    }

    @Override
    public boolean dispatchNestedPreFling(float paramFloat1, float paramFloat2) {
        return this.scrollHelper.dispatchNestedPreFling(paramFloat1, paramFloat2);
    }

    @Override
    public boolean dispatchNestedPreScroll(int paramInt1, int paramInt2, int[] paramArrayOfInt1, int[] paramArrayOfInt2) {
        return this.scrollHelper.dispatchNestedPreScroll(paramInt1, paramInt2, paramArrayOfInt1, paramArrayOfInt2);
    }

    @Override
    public boolean dispatchNestedScroll(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int[] paramArrayOfInt) {
        return this.scrollHelper.dispatchNestedScroll(paramInt1, paramInt2, paramInt3, paramInt4, paramArrayOfInt);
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
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        // Copy that is shifted by the parent's consumption and handed to WebView, then recycled
        // after the switch; the caller's event is left as it came.
        MotionEvent event = MotionEvent.obtain(paramMotionEvent);
        boolean handled = false;

        int action = MotionEventCompat.getActionMasked(paramMotionEvent);
        if (action == MotionEvent.ACTION_DOWN) {
            this.nestedYOffset = 0;
        }
        // y is read before the offset below, so the drag delta is measured in unshifted
        // coordinates.
        int y = (int) paramMotionEvent.getY();
        event.offsetLocation(0.0f, this.nestedYOffset);

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. E.g. last 300, now 260 gives deltaY 40.
                int deltaY = this.lastMotionY - y;
                // The parent gets first claim on the delta. What it consumes is shifted off the
                // event so WebView does not scroll the same distance again.
                if (dispatchNestedPreScroll(0, deltaY, this.scrollOffset, this.scrollConsumed)) {
                    deltaY -= this.scrollOffset[1];
                    event.offsetLocation(0.0f, this.scrollConsumed[1]);
                    this.nestedYOffset += this.scrollConsumed[1];
                }
                int oldY = getScrollY();
                this.lastMotionY = (y - this.scrollConsumed[1]);
                // Clamped at 0 because the page cannot scroll above its top; the rest goes to the
                // parent. E.g. scrollY 10, deltaY -30 gives newScrollY 0, dyConsumed -10,
                // dyUnconsumed -20.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollConsumed)) {
                    this.lastMotionY -= this.scrollConsumed[1];
                    event.offsetLocation(0.0f, this.scrollConsumed[1]);
                    this.nestedYOffset += this.scrollConsumed[1];
                }
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_DOWN:
                this.lastMotionY = y;
                // 2 is the vertical scroll axis flag.
                startNestedScroll(2);
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            // A second pointer also ends nested scrolling. Actions not listed here are not passed
            // to WebView and return false.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                handled = super.onTouchEvent(event);
        }
        event.recycle();
        return handled;
    }


    @Override
    public void setNestedScrollingEnabled(boolean paramBoolean) {
        this.scrollHelper.setNestedScrollingEnabled(paramBoolean);
    }

    @Override
    public boolean startNestedScroll(int paramInt) {
        return this.scrollHelper.startNestedScroll(paramInt);
    }

    @Override
    public void stopNestedScroll() {
        this.scrollHelper.stopNestedScroll();
    }
}
