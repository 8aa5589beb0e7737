package com.garretor.droidsounde.service;

/** Simple audio fade-out helper. */
public class AudioFade2 {
  private float fadeCount = 0.0f;
  /**
   * Volume starts at 0 until fadeInit or fadeStart runs, so fadeStereo silences the data before
   * either is called.
   */
  private float fadeVolume = 0.0f;
  private float fadeStep = 0.0f;

  /** Reset fade state. */
  public void fadeInit() {
    fadeCount = 0.0f;
    fadeVolume = 1.0f;
    fadeStep = 0.0f;
  }

  /**
   * Start a fade with the given duration (seconds) and clock rate (Hz).
   */
  public void fadeStart(float time, float clockrate) {
    fadeCount = time * clockrate;
    // Example: 1 s at 44100 Hz gives 44100 steps of 1/44100 each, one step per frame.
    fadeStep = 1.0f / fadeCount;
    fadeVolume = 1.0f;
  }

  /** Apply fade to interleaved stereo PCM (shorts). */
  public void fadeStereo(short[] data, int sampleLen, int channels) {
    int frames = sampleLen / channels;
    for (int i = 0; i < frames; i++) {
      for (int ch = 0; ch < channels; ch++) {
        int idx = i * channels + ch;
        data[idx] = (short) (data[idx] * fadeVolume);
      }
      if (fadeCount > 0) {
        fadeCount--;
        if (fadeVolume > 0) fadeVolume -= fadeStep; else fadeVolume = 0.0f;
      } else {
        // Once the count runs out, every later frame is silent.
        fadeVolume = 0.0f;
      }
    }
  }

  /** Apply fade to interleaved stereo PCM (floats). */
  public void fadeStereo(float[] data, int sampleLen, int channels) {
    int frames = sampleLen / channels;
    for (int i = 0; i < frames; i++) {
      for (int ch = 0; ch < channels; ch++) {
        int idx = i * channels + ch;
        data[idx] *= fadeVolume;
      }
      if (fadeCount > 0) {
        fadeCount--;
        if (fadeVolume > 0) fadeVolume -= fadeStep; else fadeVolume = 0.0f;
      } else {
        fadeVolume = 0.0f;
      }
    }
  }
  boolean is_fade_run() {
    // True while frames remain to fade, and also once the volume has reached exactly 0.
    return fadeCount > 0 || (fadeVolume == 0);
  }

  boolean is_fade_end() {
    // The fade is finished when the volume is at or below 0 and no frames remain.
    return !(fadeVolume > 0) && !(fadeCount > 0);
  }
}
