package com.garretor.droidsounde.dsp;

/**
 * Haas side widener: adds the mid signal, delayed by a few milliseconds and scaled by mix, to the
 * side. L+R stays unchanged, so the result is mono compatible. A delay or mix of 0 leaves the
 * sound as it is.
 */
public class HaasSideWidenerPlugin {
    private final int sampleRate;
    private float delay = 0.0f;
    private float mix = 0.0f;
    private float[] line = new float[0];
    private int pos;

    public HaasSideWidenerPlugin(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Delay in milliseconds. */
    public void setDelay(float delay) {
        this.delay = delay;
    }

    public void setMix(float mix) {
        this.mix = mix;
    }

    /** Returns the delayed mid for this frame and stores the new one. */
    private float delayMid(float mid) {
        float delayed = line[pos];
        line[pos] = mid;
        pos = (pos + 1) % line.length;
        return delayed;
    }

    /** Sizes the delay line on the audio thread; a new delay starts from silence. */
    private boolean prepare() {
        int frames = Math.round(delay * sampleRate / 1000.0f);
        if (frames <= 0 || mix == 0.0f)
            return false;
        if (line.length != frames) {
            line = new float[frames];
            pos = 0;
        }
        return true;
    }

    /** Interleaved stereo only; size_of_block counts values across both channels. */
    public int processSamples(float[] samples, int size_of_block) {
        if (!prepare())
            return size_of_block;
        for (int i = 0; i + 1 < size_of_block; i += 2) {
            float mid = (samples[i] + samples[i + 1]) * 0.5f;
            float side = (samples[i] - samples[i + 1]) * 0.5f + mix * delayMid(mid);
            samples[i] = mid + side;
            samples[i + 1] = mid - side;
        }
        return size_of_block;
    }

    public int processSamples(short[] samples, int size_of_block) {
        if (!prepare())
            return size_of_block;
        for (int i = 0; i + 1 < size_of_block; i += 2) {
            float mid = (samples[i] + samples[i + 1]) * 0.5f;
            float side = (samples[i] - samples[i + 1]) * 0.5f + mix * delayMid(mid);
            samples[i] = (short) Math.max(-32768, Math.min(32767, Math.round(mid + side)));
            samples[i + 1] = (short) Math.max(-32768, Math.min(32767, Math.round(mid - side)));
        }
        return size_of_block;
    }
}
