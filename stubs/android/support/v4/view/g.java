/*
 * Stand-in for the support library's MenuItemCompat under its shrunk name: b(item) puts an
 * indeterminate progress spinner as the item's action view, a(item) removes it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static MenuItem b(MenuItem item) {
        return item.setActionView(com.ralteza.schlagerantenne.R.layout.action_progress);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
