/*
 * Asks Android to send media playback to a USB output using a set mixer format. The constructor
 * only stores the sample rate, encoding and channel mask. setUSB builds the format, media
 * attributes and mixer attributes from them, then applies them to the first output whose product
 * name contains USB. The getters return null until setUSB has run on API 34 or later, and the
 * device stays null if no USB output matched.
 */
package com.garretor.droidsounde.service;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioMixerAttributes;
import android.os.Build;

import com.garretor.droidsounde.PlayerActivity;

public class USBAudio {
    private AudioDeviceInfo usbDevice;
    private AudioFormat format;
    private AudioAttributes attr;
    private AudioManager audioManager;
    private int sampleRate;
    private int encoding;
    private int channelMask;



    public USBAudio(int sampleRate, int encoding, int channelMask){
        this.sampleRate = sampleRate;
        this.encoding = encoding;
        this.channelMask = channelMask;
    }

    public AudioAttributes getAudioAttributes(){
        return attr;
    }
    public AudioFormat getAudioFormat(){return format;}
    public AudioDeviceInfo getAudioDeviceInfo(){return usbDevice;}

    public boolean setUSB(){
        // Preferred mixer attributes need API 34, so on 33 or lower nothing is built and false is
        // returned.
        if(Build.VERSION.SDK_INT > 33) {
            format = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(encoding)
                    .setChannelMask(channelMask)
                    .build();

            attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            audioManager = (AudioManager) PlayerActivity.getState().context.getSystemService(Context.AUDIO_SERVICE);
            AudioMixerAttributes mixerAttr = new AudioMixerAttributes.Builder(format).setMixerBehavior(AudioMixerAttributes.MIXER_BEHAVIOR_DEFAULT).build();

            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getProductName().toString().contains("USB")) {
                    // Any earlier preference for these attributes on this device is cleared before
                    // the new one is set.
                    audioManager.clearPreferredMixerAttributes(attr, device);
                    audioManager.clearCommunicationDevice();
                    audioManager.getSupportedMixerAttributes(device);

                    // Only the first matching device is used, and the platform's success flag is
                    // returned unchanged.
                    boolean ret = audioManager.setPreferredMixerAttributes(attr, device, mixerAttr);

                    usbDevice = device;
                    return ret;
                }
            }
        }
        return false;
    }
}
