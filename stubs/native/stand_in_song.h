/*
 * Shared part of the renderer stand-ins in this directory, written for this project (it is no
 * emulator's or decoder's code). The real libraries are not in this repository; each stand-in
 * only lets the plugin's Java code run. A "song" handle is a heap object whose address is the
 * jlong handle (0 = failure). It renders a quiet 440 Hz triangle tone, interleaved 16-bit or
 * float, at the rate the caller asked for, for a finite length (default 60 s), and then reports
 * the end (0 values written; the .c file maps that to -1 where its Java side expects -1).
 * setTune restarts the tone; every info id this file does not know is answered with 0 / null.
 */
#ifndef STAND_IN_SONG_H
#define STAND_IN_SONG_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SI_DEFAULT_RATE 44100
#define SI_DEFAULT_LENGTH_MS 60000
#define SI_TONE_HZ 440
#define SI_TONE_AMP 1024 /* about -30 dBFS */

typedef struct si_song {
    int rate;
    int channels;
    int subtunes;
    int tune;
    int64_t length_ms;
    int64_t frame_pos;
    int64_t frame_total;
} si_song;

static inline si_song *si_ptr(jlong h) { return (si_song *)(intptr_t)h; }
static inline jlong si_handle(si_song *s) { return (jlong)(intptr_t)s; }

static inline void si_set_rate(si_song *s, int rate)
{
    s->rate = rate > 0 ? rate : SI_DEFAULT_RATE;
    s->frame_total = s->length_ms * s->rate / 1000;
}

static inline void si_set_length(si_song *s, int64_t length_ms)
{
    s->length_ms = length_ms > 0 ? length_ms : SI_DEFAULT_LENGTH_MS;
    s->frame_total = s->length_ms * s->rate / 1000;
}

/* Sets up a zeroed song (also one embedded first in a larger struct): stereo, one subtune. */
static inline void si_init(si_song *s, int rate, int64_t length_ms)
{
    s->channels = 2;
    s->subtunes = 1;
    s->rate = SI_DEFAULT_RATE;
    si_set_length(s, length_ms);
    si_set_rate(s, rate);
}

static inline si_song *si_new(int rate, int64_t length_ms)
{
    si_song *s = calloc(1, sizeof *s);
    if (s)
        si_init(s, rate, length_ms);
    return s;
}

static inline void si_free(jlong h) { free(si_ptr(h)); }

/* Size of a readable file, or -1 when it cannot be opened. */
static inline long long si_file_size(const char *path)
{
    FILE *f;
    long long n;
    if (!path || !*path)
        return -1;
    f = fopen(path, "rb");
    if (!f)
        return -1;
    if (fseek(f, 0, SEEK_END) != 0) {
        fclose(f);
        return -1;
    }
    n = ftell(f);
    fclose(f);
    return n;
}

/* True when the path names a readable, non-empty file. */
static inline int si_path_ok(JNIEnv *env, jstring jpath)
{
    const char *p;
    long long n;
    if (!jpath)
        return 0;
    p = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!p)
        return 0;
    n = si_file_size(p);
    (*env)->ReleaseStringUTFChars(env, jpath, p);
    return n > 0;
}

/* True when buf is a direct buffer holding at least len (> 0) bytes. */
static inline int si_direct_ok(JNIEnv *env, jobject buf, jint len)
{
    if (!buf || len <= 0 || !(*env)->GetDirectBufferAddress(env, buf))
        return 0;
    return (*env)->GetDirectBufferCapacity(env, buf) >= len;
}

/* Handle for a new song when ok, else 0. */
static inline jlong si_open(int ok, int rate, int64_t length_ms)
{
    return ok ? si_handle(si_new(rate, length_ms)) : 0;
}

static inline int si_tone(si_song *s, int64_t frame)
{
    int64_t t = (frame * SI_TONE_HZ) % s->rate;
    int64_t x = 4 * t * SI_TONE_AMP / s->rate; /* 0 .. 4*AMP */
    return (int)(x < 2 * SI_TONE_AMP ? x - SI_TONE_AMP : 3 * SI_TONE_AMP - x);
}

/* Frames to write for a request of count values: whole frames only, up to the song's end. */
static inline int64_t si_frames(si_song *s, int count)
{
    int64_t left = s->frame_total - s->frame_pos;
    int64_t frames = count / s->channels;
    if (left < 0)
        left = 0;
    return frames < left ? frames : left;
}

static inline int si_render_s16(si_song *s, jshort *out, int count)
{
    int64_t n = si_frames(s, count), i;
    int c;
    for (i = 0; i < n; i++) {
        jshort v = (jshort)si_tone(s, s->frame_pos + i);
        for (c = 0; c < s->channels; c++)
            out[i * s->channels + c] = v;
    }
    s->frame_pos += n;
    return (int)(n * s->channels);
}

static inline int si_render_f32(si_song *s, jfloat *out, int count)
{
    int64_t n = si_frames(s, count), i;
    int c;
    for (i = 0; i < n; i++) {
        jfloat v = si_tone(s, s->frame_pos + i) / 32768.0f;
        for (c = 0; c < s->channels; c++)
            out[i * s->channels + c] = v;
    }
    s->frame_pos += n;
    return (int)(n * s->channels);
}

/* Fills up to count values (bounded by the array) and returns how many; 0 at the end. */
static inline jint si_fill_s16(JNIEnv *env, jlong h, jshortArray arr, jint count)
{
    jint len, n;
    jshort *p;
    if (!h || !arr || count <= 0)
        return 0;
    len = (*env)->GetArrayLength(env, arr);
    if (count > len)
        count = len;
    p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL);
    if (!p)
        return 0;
    n = si_render_s16(si_ptr(h), p, count);
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    return n;
}

static inline jint si_fill_f32(JNIEnv *env, jlong h, jfloatArray arr, jint count)
{
    jint len, n;
    jfloat *p;
    if (!h || !arr || count <= 0)
        return 0;
    len = (*env)->GetArrayLength(env, arr);
    if (count > len)
        count = len;
    p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL);
    if (!p)
        return 0;
    n = si_render_f32(si_ptr(h), p, count);
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    return n;
}

/* 2 = length in ms, 6 = subtune count, 11 = sample rate, 14 = channels; others 0. */
static inline jint si_int_info(jlong h, jint what)
{
    si_song *s = si_ptr(h);
    if (!s)
        return 0;
    switch (what) {
    case 2: return (jint)s->length_ms;
    case 6: return s->subtunes;
    case 11: return s->rate;
    case 14: return s->channels;
    default: return 0;
    }
}

/* Selects subtune 'tune' (first = 'base') and restarts it; false when out of range. */
static inline jboolean si_set_tune(jlong h, jint tune, int base)
{
    si_song *s = si_ptr(h);
    if (!s || tune < base || tune >= base + s->subtunes)
        return JNI_FALSE;
    s->tune = tune - base;
    s->frame_pos = 0;
    return JNI_TRUE;
}

/* Moves to ms (clamped to the length) and returns the position reached in ms. */
static inline int64_t si_seek_ms(jlong h, int64_t ms)
{
    si_song *s = si_ptr(h);
    if (!s)
        return 0;
    if (ms < 0)
        ms = 0;
    if (ms > s->length_ms)
        ms = s->length_ms;
    s->frame_pos = ms * s->rate / 1000;
    return ms;
}

/* Writes a NUL-terminated C string into a Java byte[] (truncated to fit, rest left as is). */
static inline void si_put_bytes(JNIEnv *env, jbyteArray arr, const char *str)
{
    jint len, n;
    if (!arr || !str)
        return;
    len = (*env)->GetArrayLength(env, arr);
    n = (jint)strlen(str);
    if (n > len - 1)
        n = len - 1;
    if (n > 0)
        (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)str);
}

#endif
