/*
 * Holds an equaliser chain of biquad filters plus a pre-amplifier, and applies them in place to
 * interleaved float audio. The constructor rebuilds the chain from the saved "Biquad.Configs"
 * preference, passing each filter string through activateBiquads into addFilter. Filters built
 * that way get no per-channel biquads until updateSampleRate supplies the stream's rate and
 * channel count. process skips any filter whose biquad count differs from the channel count.
 * Because filters is a CopyOnWriteArrayList, the loops in process, getFilter and removeFilter walk
 * a snapshot and do not throw if the list changes meanwhile.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.dsp.Biquad;
import com.garretor.droidsounde.dsp.BiquadFilter;
import com.garretor.droidsounde.dsp.BiquadType;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilterPlugin {
    /**
     * Scales every sample by a linear gain derived from a decibel setting.
     */
    public class PreAmp {
        private double dbGain;
        private float gain;

        public PreAmp(double dbGain) {
            setGain(dbGain);
        }

        public double getDbGain() { return dbGain; }

        public void setGain(double dbGain) {
            this.dbGain = dbGain;
            // 0 dB is stored as gain 0, which process treats as "leave untouched". That has the
            // same effect as unity gain.
            if (dbGain == 0) {
                gain = 0;
                return;
            }
            // Converts decibels to linear amplitude. For example, 6 dB gives 10^0.3 ≈ 1.995 and -6
            // dB gives about 0.501.
            gain = (float)Math.pow(10d, dbGain/20d);
        }

        public void process(float[] outData, int length, int channels) {
            if (gain == 0 || length <= 0 || outData == null)
                return;

            // Samples are interleaved, so channel j sits at j, j+channels, and so on. length
            // counts samples across all channels.
            for(int j = 0; j < channels; j++) {
                for(int i = 0; i < length; i += channels)
                    outData[i + j] *= gain;
            }
        }
    }
    public static class BiquadParams {
        public int channels;
        public int sampleRate;
        public double gain, bandwidth_q_s;
        public Double freq;
        public boolean isBandwidth_Slope, isCornerFreq, isEnabled;

        public BiquadType type;
        public String filterId;

        public BiquadParams(String filterId, BiquadType typeVal, double freq, double gain,
                            double bandwidth_q_s, boolean isCornerFreq, boolean isBandwidthSlope,
                            int sampleRate, boolean isEnabled, int channels) {

            this.type = typeVal;
            this.isBandwidth_Slope = isBandwidthSlope;
            this.isCornerFreq = isCornerFreq;
            this.isEnabled = isEnabled;

            this.freq = freq;
            this.gain = gain;
            this.bandwidth_q_s = bandwidth_q_s;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.filterId = filterId;
        }
    }
    private String presetName;
    private boolean pluginEnabled;
    private PreAmp preAmp = new PreAmp(0);

    public CopyOnWriteArrayList<BiquadFilter> filters = new CopyOnWriteArrayList<>();
    public PreAmp getPreAmp() { return preAmp; }
    public String getPresetName() { return presetName; }
    public void setPresetName(String name) { presetName = name; }

    public void setEnabled(boolean enabled) { pluginEnabled = enabled; }



    public void activateBiquads(String uid, String biquad) {
        // The expected format is "type;freq;gain;q;bandwidthSlope;cornerFreq;enabled", where type
        // is an ordinal index into BiquadType.
        String biquadItems[] = biquad.split(";");

        BiquadType index = BiquadType.values()[Integer.parseInt(biquadItems[0])];
        // Commas are replaced with dots so that values saved in comma-decimal locales still parse.
        double freq = Double.parseDouble(biquadItems[1].replace(",", "."));
        double gain = Double.parseDouble(biquadItems[2].replace(",","."));
        double bandwidth_q_slope = Double.parseDouble(biquadItems[3].replace(",", "."));
        boolean isBandwidthSlope = Boolean.parseBoolean(biquadItems[4]);
        boolean isCornerFreq = Boolean.parseBoolean(biquadItems[5]);
        boolean isEnabled = Boolean.parseBoolean(biquadItems[6]);

        // Sample rate and channel count are passed as 0, so addFilter creates no biquads for these
        // filters yet.
        addFilter(new BiquadParams(uid, index, freq, gain, bandwidth_q_slope,
                isCornerFreq, isBandwidthSlope, 0, isEnabled, 0));
    }

    public FilterPlugin() {
        String Biquads = Utils.getString("Biquad.Configs", "");
        if (!Biquads.isBlank()) {
            // The layout is "DSEQ", one separator character, then name#filter#...#preamp dB, and
            // substring(5) drops the prefix and the separator. Example:
            // "DSEQ#Rock#0;1000;3;0,7;false;false;true#2,5" gives preset "Rock", one filter and a
            // preamp of 2.5 dB.
            if (Biquads.startsWith("DSEQ")) {
                Biquads = Biquads.substring(5);
                String DSEQSplit[] = Biquads.split("#");
                LinkedList<String> list = new LinkedList<>(Arrays.asList(DSEQSplit));

                this.presetName = list.removeFirst();
                this.preAmp.setGain(Double.parseDouble(list.removeLast().replace(",", ".")));

                // Every restored filter gets a fresh random UUID as its id.
                for (var s : list)
                    activateBiquads(UUID.randomUUID().toString(), s);
            }
        }

        this.setEnabled(Utils.getBoolean("Biquads.Enabled", true));
    }
    public void removeFilter(String uuid) {
        // Only the first filter with a matching id is removed.
        for (var filter : filters)
            if (filter.filterId.equals(uuid)) {
                filters.remove(filter);
                return;
            }
    }


    public void reset() {
        filters.clear();
        presetName = "";
        preAmp.setGain(0);
    }

    public BiquadFilter getFilter(String uuid) {
        for (var filter : filters)
            if (filter.filterId.equals(uuid)) {
                return filter;
            }
        return null;
    }
    public void updateSampleRate(int sampleRate, int channelCount) {
        for (var filter : filters) {
            filter.sampleRate = sampleRate;

            // A biquad count that does not match the channel count triggers resetBiquads. Then
            // each loop iteration adds a biquad while biquadCount is below channelCount, and
            // otherwise calls updateBiquads.
            if (filter.biquadCount != channelCount)
                filter.resetBiquads();

            for (int i = 0; i < channelCount; i++) {
                if (filter.biquadCount < channelCount)
                    filter.addBiquad(sampleRate);
                else
                    filter.updateBiquads();
            }
        }
    }
    public void addFilter(BiquadParams params) {

        BiquadFilter filter = new BiquadFilter(params);

        filters.add(filter);

        // Biquads are created only when both the sample rate and the channel count are given.
        if(params.sampleRate != 0 && params.channels > 0)
            for(int i = 0; i < params.channels; i++)
                filter.addBiquad(params.sampleRate);


    }
    public void process(float[] buffer, int length, int channels) {
        if (!pluginEnabled)
            return;
        // The preamp runs before the filters, and it runs even when the filter list is empty.
        preAmp.process(buffer, length, channels);
        for (var filter : filters) {
            if (!filter.enabled)
                continue;
            // Filters at or above 49% of the sample rate are skipped. At 44100 Hz, that means any
            // freq of 21609 Hz or more.
            if (filter.sampleRate * 0.49 <= filter.freq)
                continue;
            if (filter.biquads.size() != channels) {
                Log.d("FilterPlugin", "BiQuads size is different than channel count");
                continue;
            }

            int channelIndex = 0;
            // Biquads are matched to channels in the iteration order of values(). Each biquad
            // processes only its own channel's samples.
            for(Biquad biquad : filter.biquads.values()) {
                for (int sampleIndex = 0; sampleIndex < length; sampleIndex += channels) {
                    buffer[sampleIndex + channelIndex ] = (float)biquad.process(buffer[sampleIndex + channelIndex]);
                }
                channelIndex++;
                // Denormal cleanup runs once per channel, after that channel's whole block has
                // been processed.
                biquad.removeDenormals();
            }
        }
    }
}
