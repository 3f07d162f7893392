package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the Android support library's AlertDialog: its Builder is the framework's
 * AlertDialog.Builder under the support name, returning the support type where the app chains on
 * into a support-typed variable.
 */
public class AlertDialog {

    /**
     * Setters other than these two return the framework Builder, and show gives a framework
     * dialog, unlike the library's Builder.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setMessage(CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }
    }
}
