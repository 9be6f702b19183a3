/*
 * Stand-in for the support library's AlertDialog under its shrunk name c, with its Builder c.a:
 * b(message), a(listener) positive button (OK), b(listener) negative button (Cancel),
 * a(cancelListener), a(view), a() creates the dialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        public final AlertController.a a;

        public a(Context context) {
            a = new AlertController.a(context);
        }

        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            a.negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negativeListener);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
