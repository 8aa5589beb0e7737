package com.garretor.droidsounde.dsp;

/**
 * Stereo width: splits each frame into mid (L+R)/2 and side (L-R)/2 and scales the side by
 * 1 + width, so width 0 leaves the sound as it is and 1 doubles the side.
 */
public class MidSidePlugin {
    private float width = 0.0f;

    public MidSidePlugin() {
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /** Interleaved stereo only; size_of_block counts values across both channels. */
    public int processSamples(float[] samples, int size_of_block) {
        float sideGain = 1.0f + width;
        for (int i = 0; i + 1 < size_of_block; i += 2) {
            float mid = (samples[i] + samples[i + 1]) * 0.5f;
            float side = (samples[i] - samples[i + 1]) * 0.5f * sideGain;
            samples[i] = mid + side;
            samples[i + 1] = mid - side;
        }
        return size_of_block;
    }

    public int processSamples(short[] samples, int size_of_block) {
        float sideGain = 1.0f + width;
        for (int i = 0; i + 1 < size_of_block; i += 2) {
            float mid = (samples[i] + samples[i + 1]) * 0.5f;
            float side = (samples[i] - samples[i + 1]) * 0.5f * sideGain;
            samples[i] = (short) Math.max(-32768, Math.min(32767, Math.round(mid + side)));
            samples[i + 1] = (short) Math.max(-32768, Math.min(32767, Math.round(mid - side)));
        }
        return size_of_block;
    }
}
