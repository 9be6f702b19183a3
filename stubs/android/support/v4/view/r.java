/* Stand-in for the support library's ViewCompat under its shrunk name: c(view) redraws on the next frame. */
package android.support.v4.view;

import android.view.View;

public class r {
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
