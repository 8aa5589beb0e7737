/*
 * Plays PCM float audio through the first USB output device found, plus static helpers that
 * choose, apply and clear a per-device mixer preference on API 34 and up. A caller constructs it
 * with a rate, encoding and channel mask, then calls init. init finds the device, asks for a
 * matching mixer, builds a streaming AudioTrack routed to that device and starts playback.
 * Interleaved stereo floats are then fed to write, and stop tears everything down. init builds a
 * float track whatever encoding was stored.
 */
package com.garretor.droidsounde.service;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioMixerAttributes;
import android.media.AudioTrack;
import android.os.Build;

import java.util.List;

public class USBAudioTrack {

    private AudioTrack audioTrack;
    private int sampleRate;
    private int encoding;
    private int channelMask;

    private AudioDeviceInfo usbDevice;
    private AudioFormat format;

    /**
     * attr, format and usbDevice are filled only after init has built the track, so their getters
     * return null before that.
     */
    private AudioAttributes attr;

    private AudioDeviceInfo usbOut;

    private AudioManager audioManager;

    public USBAudioTrack(int sampleRate, int encoding, int channelMask, Context context) {

        this.sampleRate = sampleRate;
        this.encoding = encoding;
        this.channelMask = channelMask;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    }

    public AudioAttributes getAudioAttributes() {
        return attr;
    }

    public AudioFormat getAudioFormat() {
        return format;
    }

    public AudioDeviceInfo getAudioDeviceInfo() {
        return usbDevice;
    }

    /**
     * Must run before write, which returns 0 while no track exists; throws IllegalStateException
     * before building anything when no USB output is present.
     */
    public void init() {


        usbOut = findUsbOutput(audioManager);

        if (usbOut == null) {
            throw new IllegalStateException("No USB audio output device found");
        }

        // On API 34+ asks for a float mixer at the wanted rate and mask before the track is built.
        if (Build.VERSION.SDK_INT >= 34) {
            trySetPreferredMixerFloat(audioManager, usbOut, sampleRate, channelMask);
        }


        AudioAttributes attributes =
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

        AudioFormat fmt =
                new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .build();

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,channelMask,AudioFormat.ENCODING_PCM_FLOAT);
        // For a positive minimum this doubles it, e.g. 7680 becomes 15360; a negative error code
        // from getMinBufferSize stays negative and is passed to the builder as is.
        int bufferSize = Math.max(minBufferSize, minBufferSize*2);

        audioTrack =
                new AudioTrack.Builder()
                        .setAudioAttributes(attributes)
                        .setAudioFormat(fmt)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(bufferSize)
                        .build();

        // Routes the stream to the USB device found above instead of the default output.
        audioTrack.setPreferredDevice(usbOut);

        attr = attributes;
        format = fmt;
        usbDevice = usbOut;

        audioTrack.play();

        AudioDeviceInfo routed = audioTrack.getRoutedDevice();

        if (routed != null) {

            int type = routed.getType();

        }
    }

    public int write(float[] buffer, int frames) {

        if(audioTrack == null ) return 0;

        // frames*2 assumes two channels, e.g. 512 frames writes 1024 floats; blocks until written
        // and returns the float count or a negative error code.
        return audioTrack.write(buffer,0, frames*2, AudioTrack.WRITE_BLOCKING);

    }

    public void stop() {
        // Each teardown step has its own catch so a failure in pause, flush or stop still reaches
        // release; nulling the track makes later writes return 0.
        if (audioTrack != null) {
            try {
                audioTrack.pause();
            } catch (Throwable ignored) {
            }
            try {
                audioTrack.flush();
            } catch (Throwable ignored) {
            }
            try {
                audioTrack.stop();
            } catch (Throwable ignored) {
            }
            try {
                audioTrack.release();
            } catch (Throwable ignored) {
            }
            audioTrack = null;
        }

        // Removes the mixer preference set in init, then forgets the device so a repeated stop
        // skips this.
        if (Build.VERSION.SDK_INT >= 34 && usbOut != null) {
            clearPreferredMixer(audioManager, usbOut);
        }
        usbOut = null;
    }

    /** Pack interleaved float [-1..1] into 24-bit little-endian PCM bytes. */
    public static void packFloatToInt24(float[] inFloat, int frames, byte[] outBytes) {
        // Assumes stereo: inFloat needs frames*2 values and outBytes frames*6 bytes, three per
        // sample.
        final int samples = frames * 2; // stereo
        int bi = 0;
        for (int i = 0; i < samples; i++) {
            float f = inFloat[bi++];

            // Clamping to [-1,1] keeps the scaled value within 24 bits; NaN passes both tests and
            // Math.round turns it into 0.
            if (f > 1.0f) f = 1.0f;
            if (f < -1.0f) f = -1.0f;

            // Example: 0.5 gives round(4194303.5) = 4194304, written as bytes 00 00 40; -1.0 gives
            // -8388607, written as 01 00 80.
            int s = Math.round(f * 8388607.0f);
            if (s > 8388607) s = 8388607;
            if (s < -8388608) s = -8388608;

            outBytes[3*i + 0] = (byte)(s & 0xFF);
            outBytes[3*i + 1] = (byte)((s >> 8) & 0xFF);
            outBytes[3*i + 2] = (byte)((s >> 16) & 0xFF);
        }
    }

    /** Find a USB output device (USB device or USB headset). */
    public static AudioDeviceInfo findUsbOutput(AudioManager am) {
        // Returns the first USB device or USB headset in the order the system lists outputs, or
        // null when there is none.
        AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo d : outs) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_USB_DEVICE || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return d;
            }
        }
        return null;
    }

    /** Prefer a FLOAT (ENCODING_PCM_FLOAT) mixer for the device if available (API 34+). */
    public static void trySetPreferredMixerFloat(
            AudioManager am, AudioDeviceInfo device, int wantedRate, int wantedChMask
    ) {
        if (Build.VERSION.SDK_INT < 34) return;

        // The preference is keyed on media usage only, the same attributes applyPreferredMixer and
        // clearPreferredMixer use.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();

        List<AudioMixerAttributes> mixers = am.getSupportedMixerAttributes(device);
        if (mixers == null || mixers.isEmpty()) return;

        AudioMixerAttributes best = null;

        // 1) exact: desired rate + channel mask + float
        for (AudioMixerAttributes m : mixers) {
            AudioFormat f = m.getFormat();
            if (f.getSampleRate() == wantedRate &&
                    f.getChannelMask() == wantedChMask &&
                    f.getEncoding() == AudioFormat.ENCODING_PCM_FLOAT) {
                best = m; break;
            }
        }

        // 2) rate + mask regardless of encoding
        if (best == null) {
            for (AudioMixerAttributes m : mixers) {
                AudioFormat f = m.getFormat();
                if (f.getSampleRate() == wantedRate && f.getChannelMask() == wantedChMask) {
                    best = m; break;
                }
            }
        }

        // 3) device default (first)
        if (best == null) {
            best = mixers.get(0);
        }

        // A rejected preference is ignored and the system keeps choosing the mixer.
        try {
            am.setPreferredMixerAttributes(attrs, device, best);
        } catch (Throwable ignored) { }
    }

    /** Bit-perfect 24-bit packed PCM mixer matching rate and channel mask if available (API 34+). Otherwise null. */
    public static AudioMixerAttributes findBitPerfect24(AudioManager am, AudioDeviceInfo device, int rate, int channelMask) {
        if (Build.VERSION.SDK_INT < 34) return null;
        List<AudioMixerAttributes> mixers = am.getSupportedMixerAttributes(device);
        if (mixers == null) return null;

        for (AudioMixerAttributes m : mixers) {
            AudioFormat f = m.getFormat();
            // Returns the first mixer that is bit-perfect, 24-bit packed and matches rate and mask
            // exactly; an empty list also gives null.
            boolean bitPerfect = (m.getMixerBehavior() == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT);
            if (bitPerfect
                    && f.getEncoding() == AudioFormat.ENCODING_PCM_24BIT_PACKED
                    && f.getSampleRate() == rate
                    && f.getChannelMask() == channelMask) {
                return m;
            }
        }
        return null;
    }

    /** Apply a mixer preference for this device so AudioTrack opens that mixer. */
    public static void applyPreferredMixer(AudioManager am, AudioDeviceInfo device, AudioMixerAttributes mixer) {
        // A null mixer, as findBitPerfect24 returns when nothing matches, leaves any current
        // preference untouched.
        if (Build.VERSION.SDK_INT < 34 || mixer == null) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        try { am.setPreferredMixerAttributes(attrs, device, mixer); } catch (Throwable ignored) {}
    }

    /** Clear the mixer preference set for this device. */
    public static void clearPreferredMixer(AudioManager am, AudioDeviceInfo device) {
        if (Build.VERSION.SDK_INT < 34) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        try { am.clearPreferredMixerAttributes(attrs, device); } catch (Throwable ignored) {}
    }
}
