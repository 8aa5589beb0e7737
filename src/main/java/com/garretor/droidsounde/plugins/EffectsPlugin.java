/*
 * Wraps a native effects library behind four inner effect classes that work on interleaved short
 * or float sample blocks. The library is loaded once, when the outer class is initialised. The
 * inner classes are non-static, so each must be created through an EffectsPlugin instance, whose
 * instance native methods they call. MonoPlugin is pure Java and returns a new array, while the
 * volume, sharpen and echo classes pass the caller's array to native code. The echo class sends
 * its sample rate, delay and amplification to the native side only through init.
 */
package com.garretor.droidsounde.plugins;

public class EffectsPlugin {
    static {System.loadLibrary("effects_plugin");}

    public native int N_volume_processSamples(short[] samples, int size_of_block, float gain);
    public native int N_volume_processSamples(float[] samples, int size_of_block, float gain);

    public native int N_sharpen_processSamples(short[] samples, int size_of_block, int channels, float strength);
    public native int N_sharpen_processSamples(float[] samples, int size_of_block, int channels, float strength);
    public native int N_echo_init(int sample_rate, int delay, int amp);
    public native int N_echo_processSamples(short[] samples, int size_of_block);
    public native int N_echo_processSamples(float[] samples, int size_of_block);

    public class MonoPlugin {
        public MonoPlugin() {

        }

        /**
         * Averages each interleaved frame of numChannels samples and writes that mean to every
         * channel of the frame in a new array. Samples left over after the last full frame stay
         * zero. For stereo 100 and 201, the sum 301 divided by 2 gives 150 in both slots.
         */
        public short[] processSamples(short[] samples, int numChannels) {
            short[] out = new short[samples.length];
            short curSample;

            for(int i=0; i < samples.length - (numChannels - 1); i += numChannels) {
                // Calculate average
                int tmp = 0;
                for(int j=0; j < numChannels; j++) {
                    // Summing in an int lets several short samples add up past the short range
                    // without wrapping before the division.
                    tmp += samples[i + j];
                }

                // Integer division truncates toward zero, so a sum of -1 over two channels gives
                // 0.
                curSample = (short)(tmp/numChannels);

                // Set average for all channels (mono)
                for(int j=0; j < numChannels; j++) {
                    out[i + j] = curSample;
                }
            }

            return out;
        }

        /**
         * Same frame averaging for float samples, without truncation.
         */
        public float[] processSamples(float[] samples, int numChannels) {
            float[] out = new float[samples.length];
            float curSample;

            for(int i=0; i < samples.length - (numChannels - 1); i += numChannels) {
                // Calculate average
                float tmp = 0.0f;
                for(int j=0; j < numChannels; j++) {
                    tmp += samples[i + j];
                }

                curSample = tmp/numChannels;

                // Set average for all channels (mono)
                for(int j=0; j < numChannels; j++) {
                    out[i + j] = curSample;
                }
            }

            return out;
        }
    }

    public class VolumePlugin {
        private boolean isEnabled = true;
        /**
         * 10 to the power 0, so the default gain is unity (1.0).
         */
        private float gainFactor = (float) Math.pow(10.0, 0.0);

        public VolumePlugin() {

        }

        /**
         * Takes a linear factor directly, not decibels.
         */
        public void setVolume(float gain) {
            gainFactor = gain;
        }

        public void setVolumeDB(float db) {
            // Converts decibels to a linear amplitude factor: -6 dB gives about 0.501 and 0 dB
            // gives 1.0.
            gainFactor = (float) Math.pow(10.0, db / 20.0);
        }

        public double getVolumeFactor() {
            return gainFactor;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }

        public int processSamples(short[] samples, int size_of_block) {
            int processed_samples = 0;
            // skip processing when disabled
            if(!isEnabled) {
                return 0;
            }
            // Passes the current linear gain and reports the native method's return value as the
            // processed count.
            processed_samples = N_volume_processSamples(samples, size_of_block, gainFactor);
            return processed_samples;
        }
        public int processSamples(float[] samples, int size_of_block) {
            int processed_samples = 0;
            // skip processing when disabled
            if(!isEnabled) {
                return 0;
            }
            processed_samples = N_volume_processSamples(samples, size_of_block, gainFactor);
            return processed_samples;
        }
    }

    public class SharpenPlugin {
        private float sharpening_strength = 0.0f;

        public SharpenPlugin() {
        }

        public void setStrength(float strength) {
            if(strength > 0.0f) {
                // Maps a positive percentage to a factor above 1, so 50 becomes 1.5. Zero or
                // negative input stores 0.
                sharpening_strength = ((strength)/100.0f) + 1.0f;
            }
            else {
                sharpening_strength = 0.0f;
            }
        }

        public float getStrength() {
            return sharpening_strength;
        }

        public int processSamples(short[] samples, int size_of_block, int bytes_per_sample, float strength) {
            int processed_samples = 0;

            // Uses the strength argument, so the value from setStrength is only reported by
            // getStrength.
            processed_samples = N_sharpen_processSamples(samples, size_of_block, bytes_per_sample, strength);

            return processed_samples;
        }

        public int processSamples(float[] samples, int size_of_block, int bytes_per_sample, float strength) {
            int processed_samples = 0;
            processed_samples = N_sharpen_processSamples(samples, size_of_block, bytes_per_sample, strength);
            return processed_samples;
        }

    }

    public class EchoPlugin {
        private int sample_rate = 0;
        private int delay = 0;
        private int amp = 0;

        public EchoPlugin() {
        }

        /**
         * Changes only the field. The native side receives delay and amplification only through
         * init, which also overwrites this field.
         */
        public void setDelay(int del) {
            delay = del;
        }

        public void setAmp(int a) {
            amp = a;
        }

        public void init(int sample_rate, int delay, int amp) {
            this.sample_rate = sample_rate;
            this.delay = delay;
            this.amp = amp;

            // Call N_echo_init()
            N_echo_init(sample_rate, delay, amp);
        }

        public int processSamples(short[] samples, int size_of_block) {
            // Reports size_of_block as processed whatever the native call returns.
            N_echo_processSamples(samples, size_of_block);
            return size_of_block;
        }

        public int processSamples(float[] samples, int size_of_block) {
            N_echo_processSamples(samples, size_of_block);
            return size_of_block;
        }
    }
}
