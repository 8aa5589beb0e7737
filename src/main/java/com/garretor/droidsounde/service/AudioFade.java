package com.garretor.droidsounde.service;

/** Audio fade-out helper. */
public class AudioFade {
  /** Fade curve shapes. */
  public enum Curve { LINEAR, POWER, DB_LINEAR, SMOOTHSTEP, SMOOTHERSTEP }

  /**
   * Both counts are in frames, one sample per channel. remainingFrames counts down from
   * totalFrames to 0.
   */
  private int totalFrames = 0;
  private int remainingFrames = 0;
  private Curve curve = Curve.LINEAR;
  private float gamma = 2.0f; // used for POWER curve
  private float endDb = -60.0f; // used for DB_LINEAR curve

  /** Reset fade state. */
  public void fadeInit() {
    totalFrames = 0; remainingFrames = 0; curve = Curve.LINEAR; gamma = 2.0f; endDb = -60.0f;
  }

  /** Start a fade with the given duration. */
  public void fadeStart(float time, float clockrate, Curve curve) {
    fadeStart(time, clockrate, curve, 2.0f, -60.0f);
  }

  /** Start a fade with explicit parameters. */
  public void fadeStart(float time, float clockrate, Curve curve, float gamma, float endDb) {
    this.curve = (curve != null) ? curve : Curve.LINEAR;
    this.gamma = gamma;
    this.endDb = endDb;
    // With a non-positive time or rate, totalFrames stays 0 and fadeStereo treats progress as 1.
    // The curve's end volume then applies at once: 0 for most curves, and 0.001 for DB_LINEAR at
    // -60 dB.
    if (time <= 0 || clockrate <= 0) {
      totalFrames = 0; remainingFrames = 0; return;
    }
    // Example: 2 s at 44100 Hz gives 88200 frames. The minimum of 1 keeps the progress division
    // defined for very short fades.
    totalFrames = Math.max(1, Math.round(time * clockrate));
    remainingFrames = totalFrames;
  }

  private static float clamp01(float x) {
    return (x < 0.0f) ? 0.0f : (x > 1.0f) ? 1.0f : x;
  }

  private static float smoothstep(float t) {
    return t * t * (3.0f - 2.0f * t);
  }

  private static float smootherstep(float t) {
    // 6t^5 - 15t^4 + 10t^3
    return t * t * t * (t * (t * 6.0f - 15.0f) + 10.0f);
  }
  private float volumeForProgress(float u) {
    // u: 0 at fade start, 1 at fade end.
    u = clamp01(u);
    switch (curve) {
      case LINEAR:
        return 1.0f - u;
      case POWER: {
        // A non-positive gamma is treated as 1, which makes the curve linear.
        float g = (gamma > 0.0f) ? gamma : 1.0f;
        return (float) Math.pow(1.0f - u, g);
      }
      case DB_LINEAR: {
        // Linear in dB, converted to linear gain.
        // gain = 10^(dB/20), where dB goes from 0 -> endDb as u -> 1.
        double db = u * endDb;
        // This curve never reaches silence. At u = 1 with -60 dB the gain is 10^(-3), which is
        // 0.001.
        return (float) Math.pow(10.0, db / 20.0);
      }
      case SMOOTHSTEP:
        return 1.0f - smoothstep(u);
      case SMOOTHERSTEP:
        return 1.0f - smootherstep(u);
      default:
        return 1.0f - u;
    }
  }
  /** Apply fade to interleaved stereo PCM (shorts). */
  public void fadeStereo(short[] data, int sampleLen, int channels) {
    if (data == null || sampleLen <= 0 || channels <= 0) return;
    // sampleLen counts samples across all channels, and a partial trailing frame is left
    // untouched. Example: 1025 stereo samples give 512 frames.
    int frames = Math.min(sampleLen, data.length) / channels;
    if (frames <= 0) return;

    for (int i = 0; i < frames; i++) {
      // u: 0 at start, 1 at end over the fade duration
      float u = (totalFrames > 0) ? (1.0f - ((float) remainingFrames / (float) totalFrames)) : 1.0f;
      float volume = volumeForProgress(u);

      int base = i * channels;
      for (int ch = 0; ch < channels; ch++) {
        int idx = base + ch;
        // The cast truncates toward zero.
        data[idx] = (short) (data[idx] * volume);
      }
      // After the fade ends, remainingFrames stays 0, so u stays 1 and the end volume is held for
      // all later frames.
      if (remainingFrames > 0) remainingFrames--;
    }
  }

  /** Apply fade to interleaved stereo floats. */
  public void fadeStereo(float[] data, int sampleLen, int channels) {
    if (data == null || sampleLen <= 0 || channels <= 0) return;
    int frames = Math.min(sampleLen, data.length) / channels;
    if (frames <= 0) return;

    for (int i = 0; i < frames; i++) {
      float u = (totalFrames > 0) ? (1.0f - ((float) remainingFrames / (float) totalFrames)) : 1.0f;
      float volume = volumeForProgress(u);

      int base = i * channels;
      for (int ch = 0; ch < channels; ch++) {
        data[base + ch] *= volume;
      }
      if (remainingFrames > 0) remainingFrames--;
    }
  }
}
