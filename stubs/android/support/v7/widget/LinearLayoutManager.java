/* Stand-in for the support library's LinearLayoutManager: a vertical list over RecyclerView's ListView. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Dropped if called before setLayoutManager; the library applies it later.
        if (recyclerView != null) {
            recyclerView.listView.setSelection(position);
        }
    }

    /** Returns -1 when no row is completely visible. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        android.widget.ListView list = recyclerView.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= list.getHeight()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
