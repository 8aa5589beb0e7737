package com.garretor.droidsounde.utils;

public class AudioUtils {

    /**
     * Output holds two floats per input sample, e.g. 16384 becomes 0.5 on both channels.
     */
    public static float[] convertMonoShortToStereoFloat(short[] audioDataMono, int monoSampleCount) {
        // Each mono sample is duplicated into two channels (left and right), so double the number of samples for stereo
        float[] floatAudioData = new float[monoSampleCount * 2];

        for (int i = 0, j = 0; i < monoSampleCount; i++, j += 2) {
            // Duplicate the mono sample to both left and right channels
            float sample = audioDataMono[i] / 32768.0f; // Normalize to range [-1.0, 1.0]

            // Left channel
            floatAudioData[j] = sample;
            // Right channel
            floatAudioData[j + 1] = sample;
        }

        return floatAudioData; // Return the float audio data
    }

    /**
     * nr_samples counts interleaved values across all channels and must be a multiple of channel,
     * or the last frame indexes past nr_samples.
     */
    public static void convertShortToFloat(float[] dest, short[] src, int nr_samples, int channel) {
        for (int c = 0; c < channel; c++) {
            for (int i = 0; i < nr_samples; i += channel) {
                dest[i + c] = (float) src[i + c] / 32768.0f; // Normalize to range [-1.0, 1.0]
            }
        }
    }

    public static void convertFloatToInt32(int[] dest, float[] src, int nr_samples, int channel) {
        for (int c = 0; c < channel; c++) {
            for (int i = 0; i < nr_samples; i += channel) {
                // 1.0 gives 2^31, which Java's float-to-int cast clamps to 2147483647; -1.0 gives
                // exactly -2^31.
                dest[i + c] = (int) (src[i + c] * 2147483648.0f); // Scale to range [-2^31, 2^31-1]
            }
        }
    }

    public static void convertShortToInt32(int[] dest, short[] src, int nr_samples, int channel) {
        for (int c = 0; c < channel; c++) {
            for (int i = 0; i < nr_samples; i += channel) {
                // Puts the 16-bit sample in the upper half with its sign kept, e.g. 1 becomes
                // 65536 and -1 becomes -65536.
                dest[i + c] = (int) src[i + c] << 16;
            }
        }
    }

    public static void convertShortToInt24(int[] dest, short[] src, int nr_samples, int channel) {
        for (int c = 0; c < channel; c++) {
            for (int i = 0; i < nr_samples; i += channel) {
                // Scales by 256 into 24-bit range but keeps the 32-bit sign extension, e.g. -1
                // becomes -256.
                dest[i + c] = (int) src[i + c] * (1 << 8);
            }
        }
    }

    public static void convertFloatToInt24(int[] dest, float[] src, int nr_samples, int channel) {
        for (int c = 0; c < channel; c++) {
            for (int i = 0; i < nr_samples; i += channel) {
                // The mask leaves negatives as unsigned 24-bit values, e.g. -1.0 gives 0x800001.
                dest[i + c] = (int) (src[i + c] * 8388607.0f) & 0xFFFFFF; // Scale to 24-bit range
            }
        }
    }

    // Function to expand dynamic range by applying a gain
    public static void expandDynamicRange(float[] buffer, float gain) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] *= gain;
            // Clipping to prevent values from exceeding the [-1.0, 1.0] range
            buffer[i] = Math.max(Math.min(buffer[i], 1.0f), -1.0f);
        }
    }

    // Function to apply a simple echo effect
    public static void applyEcho(float[] buffer, int samplesCount, int delay, float decay) {
        for (int i = delay; i < samplesCount; i++) {
            buffer[i] += buffer[i - delay] * decay;
        }
    }

}
