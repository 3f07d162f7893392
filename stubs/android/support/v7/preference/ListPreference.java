package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Stand-in for the Android support library's ListPreference: a list preference over the framework
 * Preference. android:entries are the labels,
 * android:entryValues the stored values; a click offers them in a single-choice dialog and the
 * chosen value is stored under the key. getEntry() is the label of the stored value.
 */
public class ListPreference extends Preference {
    /** Sorted by attribute id, as obtainStyledAttributes wants. */
    private static final int[] ATTRS = { android.R.attr.entries, android.R.attr.entryValues };

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(1);
        a.recycle();
    }

    /** The label of the stored value, or null when it is none of the entry values. */
    public CharSequence getEntry() {
        int index = indexOfValue(value);
        return index >= 0 ? entries[index] : null;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedString(value) : (String) defaultValue);
    }

    /** Offers the entries with the stored one checked; a choice the change listener accepts is stored. */
    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, indexOfValue(value), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String chosen = entryValues[which].toString();
                        if (callChangeListener(chosen)) {
                            setValue(chosen);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void setValue(String newValue) {
        // Persists and notifies even when the value is unchanged, whereas the library's
        // ListPreference notifies only on a change.
        value = newValue;
        persistString(newValue);
        notifyChanged();
    }

    private int indexOfValue(String v) {
        if (v != null && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (TextUtils.equals(entryValues[i], v)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
