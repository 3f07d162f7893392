package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the Android support library's AlertDialog (in the obfuscated form the app calls it:
 * c, its builder c.a, the builder's parameters in field a): a framework AlertDialog.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The values a builder collects; the app writes some of them directly. */
    public static class Params {
        /** The context the dialog is made for. */
        public Context a;
        /** Title. */
        public CharSequence f;
        public CharSequence message;
        public View view;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        /** Negative button text. */
        public CharSequence k;
        /** Negative button listener. */
        public DialogInterface.OnClickListener l;
        public DialogInterface.OnCancelListener cancelListener;
    }

    /** Builder: collects the parameters in a and makes the dialog with a(). */
    public static class a {
        public final Params a = new Params();

        public a(Context context) {
            a.a = context;
        }

        /** The message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** The positive button, with the framework's OK text. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveText = a.a.getText(android.R.string.ok);
            a.positiveListener = listener;
            return this;
        }

        /** The content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog from the parameters; show() shows it. */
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
            if (a.positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.positiveText, a.positiveListener);
            }
            if (a.k != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.k, a.l);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
