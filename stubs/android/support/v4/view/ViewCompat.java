/* Stand-in for the support library's ViewCompat: postInvalidateOnAnimation(view) redraws on the next frame. */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
