/*
 * Holds one EQ band's settings and turns them into one Biquad per channel. Each call to addBiquad
 * adds one biquad under the next key, 0, 1 and so on. The frequency, gain and bandwidth setters
 * push the new values into every existing biquad and then rebuild config. To set up a new channel
 * count or sample rate, call resetBiquads and then addBiquad once per channel.
 */
package com.garretor.droidsounde.dsp;

import com.garretor.droidsounde.plugins.FilterPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One EQ band: its settings, its config string and one Biquad per channel. The map is sorted by
 * channel, and concurrent because the dialog adds biquads while the audio thread iterates.
 */
public class BiquadFilter {
    public String filterId;
    /** "typeOrdinal;freq;gain;bandwidth_q_s;isBandwidth_Slope;isCornerFreq;enabled", rebuilt on each change. */
    public String config;
    public int sampleRate;
    public int biquadCount;
    public boolean enabled;
    public double freq;
    public Map<Integer, Biquad> biquads = new ConcurrentSkipListMap<>();

    private final BiquadType type;
    private double gain, bandwidth_q_s;
    private final boolean isBandwidth_Slope, isCornerFreq;

    public BiquadFilter(FilterPlugin.BiquadParams params) {
        filterId = params.filterId;
        type = params.type;
        freq = params.freq;
        gain = params.gain;
        bandwidth_q_s = params.bandwidth_q_s;
        isBandwidth_Slope = params.isBandwidth_Slope;
        isCornerFreq = params.isCornerFreq;
        enabled = params.isEnabled;
        sampleRate = params.sampleRate;
        // Built here so config is filled in before the first change.
        updateConfig();
    }

    private void updateConfig() {
        config = type.ordinal() + ";" + freq + ";" + gain + ";" + bandwidth_q_s + ";"
                + isBandwidth_Slope + ";" + isCornerFreq + ";" + enabled;
    }

    public void resetBiquads() {
        biquads.clear();
        biquadCount = 0;
    }

    public void addBiquad(int sampleRate) {
        // Kept so that later updateBiquads calls use the rate of the newest biquad.
        this.sampleRate = sampleRate;
        // The post-increment gives keys 0, 1, 2; after resetBiquads they start again from 0.
        biquads.put(biquadCount++, new Biquad(type, freq, gain, bandwidth_q_s,
                isBandwidth_Slope, isCornerFreq, sampleRate));
    }

    public void updateBiquads() {
        for (Biquad biquad : biquads.values())
            biquad.update(type, freq, gain, bandwidth_q_s, isBandwidth_Slope, isCornerFreq, sampleRate);
    }

    public void updateFreq(double freq) {
        this.freq = freq;
        updateBiquads();
        updateConfig();
    }

    public void updateGain(double gain) {
        this.gain = gain;
        updateBiquads();
        updateConfig();
    }

    public void updateBandwidth_Q_S(double bandwidth_q_s) {
        this.bandwidth_q_s = bandwidth_q_s;
        updateBiquads();
        updateConfig();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Only the flag and config change; the biquads keep their coefficients.
        updateConfig();
    }
}
