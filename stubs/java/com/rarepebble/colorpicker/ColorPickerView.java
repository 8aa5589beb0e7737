/*
 * Stand-in for com.rarepebble.colorpicker.ColorPickerView, written for this project from what its
 * callers use (setCurrentColor, setColor, getColor and the (Context, AttributeSet) constructor for
 * layout inflation); no registry serves the library. Four SeekBars choose alpha, red, green and
 * blue (0..255 each); a swatch shows the current colour beside the new one, with its hex value.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Builds the swatch row, hex label and four bars in the constructor; any bar change, and setColor,
 * rebuilds the ARGB value by shifting each bar's 0–255 progress left by 24, 16, 8 or 0 bits (alpha
 * 128 and red 255 give 0x80FF0000), then repaints the new swatch and its #AARRGGBB text.
 */
public class ColorPickerView extends LinearLayout {
    private static final String[] LABELS = {"A", "R", "G", "B"};
    private static final int[] SHIFTS = {24, 16, 8, 0};

    private final SeekBar[] bars = new SeekBar[4];
    private final View currentSwatch;
    private final View newSwatch;
    private final TextView hex;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);

        LinearLayout swatches = new LinearLayout(context);
        currentSwatch = new View(context);
        newSwatch = new View(context);
        swatches.addView(currentSwatch, new LayoutParams(0, dp(48), 1f));
        swatches.addView(newSwatch, new LayoutParams(0, dp(48), 1f));
        addView(swatches, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        hex = new TextView(context);
        hex.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(hex, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showNewColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < bars.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(context);
            label.setText(LABELS[i]);
            row.addView(label, new LayoutParams(dp(24), LayoutParams.WRAP_CONTENT));
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setOnSeekBarChangeListener(listener);
            row.addView(bars[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        showNewColor();
    }

    /** The colour being replaced, shown in the left swatch. */
    public void setCurrentColor(int color) {
        currentSwatch.setBackgroundColor(color);
    }

    public void setColor(int color) {
        for (int i = 0; i < bars.length; i++) {
            bars[i].setProgress((color >>> SHIFTS[i]) & 0xFF);
        }
        showNewColor();
    }

    /** The chosen colour as ARGB. */
    public int getColor() {
        int color = 0;
        for (int i = 0; i < bars.length; i++) {
            color |= bars[i].getProgress() << SHIFTS[i];
        }
        return color;
    }

    private void showNewColor() {
        int color = getColor();
        newSwatch.setBackgroundColor(color);
        hex.setText(String.format(Locale.US, "#%08X", color));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
