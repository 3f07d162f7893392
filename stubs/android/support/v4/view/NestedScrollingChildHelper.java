package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Stand-in for the Android support library's NestedScrollingChildHelper: a view's nested scrolling
 * carried out through the framework ViewParent callbacks.
 */
public class NestedScrollingChildHelper {
    /** Whether nested scrolling is enabled for the view. */
    private boolean enabled;
    private final View view;
    /** The ancestor that accepted the current nested scroll, or null. */
    private ViewParent parent;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public boolean isNestedScrollingEnabled() {
        return enabled;
    }

    /** Setting the flag while it is on ends a nested scroll in progress. */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (this.enabled) {
            // Ends the scroll through this helper's own stopNestedScroll, whereas the support
            // library calls the view's stopNestedScroll, so an override of that method on the view
            // is skipped here.
            stopNestedScroll();
        }
        this.enabled = enabled;
    }

    /** Whether an ancestor has accepted the current nested scroll. */
    public boolean hasNestedScrollingParent() {
        return parent != null;
    }

    /**
     * Offers the scroll to each ancestor in turn, nearest first; the first that accepts becomes the
     * nested-scrolling parent. Returns whether one did (or already had).
     */
    public boolean startNestedScroll(int axes) {
        if (hasNestedScrollingParent()) {
            return true;
        }
        if (enabled) {
            View child = view;
            ViewParent p = view.getParent();
            while (p != null) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
                p = p.getParent();
            }
        }
        return false;
    }

    /** Stops the nested scroll: the parent is told and forgotten. */
    public void stopNestedScroll() {
        if (parent != null) {
            ViewParent p = parent;
            // The parent is forgotten before it is told, so hasNestedScrollingParent() is already
            // false inside onStopNestedScroll; the support library tells the parent first.
            parent = null;
            p.onStopNestedScroll(view);
        }
    }

    /**
     * Reports the view's own scroll to the parent. offsetInWindow, when given, receives how far the
     * view moved in its window while the parent handled it.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (enabled && parent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int[] start = locationInWindow(offsetInWindow);
                parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                offsetSince(start, offsetInWindow);
                return true;
            }
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * Offers a scroll to the parent before the view scrolls. consumed receives what the parent
     * took (x at 0, y at 1), offsetInWindow how far the view moved in its window. Returns whether
     * the parent took any of it.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (enabled && parent != null) {
            if (dx != 0 || dy != 0) {
                int[] start = locationInWindow(offsetInWindow);
                if (consumed == null) {
                    consumed = new int[2];
                }
                consumed[0] = 0;
                consumed[1] = 0;
                parent.onNestedPreScroll(view, dx, dy, consumed);
                offsetSince(start, offsetInWindow);
                return consumed[0] != 0 || consumed[1] != 0;
            }
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (enabled && parent != null) {
            return parent.onNestedFling(view, velocityX, velocityY, consumed);
        }
        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (enabled && parent != null) {
            return parent.onNestedPreFling(view, velocityX, velocityY);
        }
        return false;
    }

    /** The view's window location before a dispatch, or null when no offset is wanted. */
    private int[] locationInWindow(int[] offsetInWindow) {
        if (offsetInWindow == null) {
            return null;
        }
        int[] start = new int[2];
        view.getLocationInWindow(start);
        return start;
    }

    /** Writes the window movement since start into offsetInWindow. */
    private void offsetSince(int[] start, int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= start[0];
            offsetInWindow[1] -= start[1];
        }
    }
}
