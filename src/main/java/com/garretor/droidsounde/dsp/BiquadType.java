package com.garretor.droidsounde.dsp;

/**
 * Filter shapes of one EQ band. The order is the filter dialog's spinner order, and saved presets
 * store the ordinal, so it must not change.
 */
public enum BiquadType {
    LOW_PASS, HIGH_PASS, BAND_PASS, NOTCH, ALL_PASS, PEAKING, LOW_SHELF, HIGH_SHELF
}
