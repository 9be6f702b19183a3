/* Stand-in for the support library's AlertController; only its parameter holder is used. */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertController {
    /** The builder's parameters: a is the context, f the title (the shrunk names callers use). */
    public static class a {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnCancelListener cancelListener;

        a(Context context) {
            this.a = context;
        }
    }
}
