/*
 * Stand-in for com.rarepebble.colorpicker.ColorPreference, written for this project from what its
 * callers use; no registry serves the library. The colour is stored as an int ARGB under the
 * preference's key, its default comes from android:defaultValue ("#AARRGGBB" or an integer), and
 * the summary shows it as #AARRGGBB. SettingsFragment.onDisplayPreferenceDialog calls showDialog,
 * which opens a ColorPickerView; OK stores the chosen colour.
 */
package com.rarepebble.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Locale;

public class ColorPreference extends DialogPreference {
    /** Null until a colour is stored or given as default. */
    private Integer color;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        TypedValue value = a.peekValue(index);
        if (value != null && value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            return value.data;
        }
        String text = a.getString(index);
        if (text == null) {
            return null;
        }
        return text.startsWith("#") ? Color.parseColor(text) : Long.decode(text).intValue();
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // androidx passes the default only when nothing is stored yet, and null when a value is.
        if (defaultValue != null) {
            setColor((Integer) defaultValue);
        } else {
            showColor(getPersistedInt(Color.BLACK));
        }
    }

    /**
     * Opens the picker. The request code is part of the callers' signature; the dialog hands its
     * result straight back to this preference.
     */
    public void showDialog(PreferenceFragmentCompat fragment, int requestCode) {
        Context context = fragment.requireContext();
        final ColorPickerView picker = new ColorPickerView(context, null);
        int current = color != null ? color : Color.BLACK;
        picker.setCurrentColor(current);
        picker.setColor(current);
        new AlertDialog.Builder(context)
                .setTitle(getDialogTitle())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    int chosen = picker.getColor();
                    if (callChangeListener(chosen)) {
                        setColor(chosen);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void setColor(int newColor) {
        persistInt(newColor);
        showColor(newColor);
    }

    private void showColor(int newColor) {
        color = newColor;
        setSummary(String.format(Locale.US, "#%08X", newColor));
    }
}
