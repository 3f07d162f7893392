package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Android support library's LinearLayoutManager: the scroll position calls the
 * app makes, handed on to the RecyclerView (a framework ListView) it is set on.
 */
public class LinearLayoutManager {
    /** The list this manager is set on; RecyclerView.setLayoutManager sets it. */
    RecyclerView list;

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row at position into view at the top of the list. */
    public void scrollToPosition(int position) {
        if (list != null) {
            // Always puts the row at the top, whereas the library's manager scrolls only as far as
            // needed to make the row visible.
            list.setSelection(position);
        }
    }

    /**
     * The adapter position of the first row that lies wholly inside the list's padded area, or -1
     * when there is none (no list, no rows, or every row cut off).
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null) {
            return -1;
        }
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
