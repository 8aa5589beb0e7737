/*
 * Stand-in for the "effects_plugin" native library, written for this project; it does the work
 * itself. EffectsPlugin.java loads it; its inner classes call these on interleaved sample blocks
 * in place and get the number of values processed back.
 *  - volume: every value times gain (16-bit results clipped).
 *  - sharpen: a first-order treble lift per interleaved channel, y = x + (strength - 1) * (x -
 *    previous x); strength is SharpenPlugin's factor (1 + percent / 100, 0 = off), so a strength
 *    of 1 or less leaves the block as it is. The previous values carry over between blocks.
 *  - echo: N_echo_init(rate, delay in ms, amp in percent) sets a delay line of delay ms of
 *    interleaved stereo; processing adds amp/100 times the input from delay ms earlier. A delay
 *    of 0 or less turns the echo off. N_echo_init returns the delay in values.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define F(m) Java_com_garretor_droidsounde_plugins_EffectsPlugin_##m
#define MAX_CHANNELS 8

static float sharpen_prev[MAX_CHANNELS];
static pthread_mutex_t echo_lock = PTHREAD_MUTEX_INITIALIZER;
static float *echo_line;
static int echo_len, echo_pos;
static float echo_amp;

static jshort clip16(float v)
{
    if (v > 32767.0f)
        return 32767;
    if (v < -32768.0f)
        return -32768;
    return (jshort)v;
}

static jint bound(JNIEnv *env, jarray arr, jint n)
{
    jint len;
    if (!arr || n <= 0)
        return 0;
    len = (*env)->GetArrayLength(env, arr);
    return n < len ? n : len;
}

static void sharpen(float *x, jint n, int ch, float strength)
{
    float k = strength - 1.0f;
    jint i;
    if (ch < 1)
        ch = 1;
    if (ch > MAX_CHANNELS)
        ch = MAX_CHANNELS;
    for (i = 0; i < n; i++) {
        float in = x[i];
        x[i] = in + k * (in - sharpen_prev[i % ch]);
        sharpen_prev[i % ch] = in;
    }
}

static void echo(float *x, jint n)
{
    jint i;
    pthread_mutex_lock(&echo_lock);
    if (echo_line)
        for (i = 0; i < n; i++) {
            float in = x[i];
            x[i] = in + echo_amp * echo_line[echo_pos];
            echo_line[echo_pos] = in;
            echo_pos = (echo_pos + 1) % echo_len;
        }
    pthread_mutex_unlock(&echo_lock);
}

JNIEXPORT jint JNICALL F(N_1volume_1processSamples___3SIF)(JNIEnv *env, jobject obj, jshortArray arr, jint n, jfloat gain)
{
    jshort *p;
    jint i;
    n = bound(env, arr, n);
    if (!n || !(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL)))
        return 0;
    for (i = 0; i < n; i++)
        p[i] = clip16(p[i] * gain);
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    return n;
}

JNIEXPORT jint JNICALL F(N_1volume_1processSamples___3FIF)(JNIEnv *env, jobject obj, jfloatArray arr, jint n, jfloat gain)
{
    jfloat *p;
    jint i;
    n = bound(env, arr, n);
    if (!n || !(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL)))
        return 0;
    for (i = 0; i < n; i++)
        p[i] *= gain;
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    return n;
}

JNIEXPORT jint JNICALL F(N_1sharpen_1processSamples___3SIIF)(JNIEnv *env, jobject obj, jshortArray arr, jint n, jint channels, jfloat strength)
{
    jshort *p;
    float *tmp;
    jint i;
    n = bound(env, arr, n);
    if (!n || strength <= 1.0f)
        return n;
    if (!(tmp = malloc(n * sizeof *tmp)))
        return 0;
    if (!(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL))) {
        free(tmp);
        return 0;
    }
    for (i = 0; i < n; i++)
        tmp[i] = p[i];
    sharpen(tmp, n, channels, strength);
    for (i = 0; i < n; i++)
        p[i] = clip16(tmp[i]);
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    free(tmp);
    return n;
}

JNIEXPORT jint JNICALL F(N_1sharpen_1processSamples___3FIIF)(JNIEnv *env, jobject obj, jfloatArray arr, jint n, jint channels, jfloat strength)
{
    jfloat *p;
    n = bound(env, arr, n);
    if (!n || strength <= 1.0f)
        return n;
    if (!(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL)))
        return 0;
    sharpen(p, n, channels, strength);
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    return n;
}

JNIEXPORT jint JNICALL F(N_1echo_1init)(JNIEnv *env, jobject obj, jint rate, jint delay, jint amp)
{
    int len = rate > 0 && delay > 0 ? (int)((long long)rate * delay / 1000) * 2 : 0;
    float *line = len > 0 ? calloc(len, sizeof *line) : NULL;
    pthread_mutex_lock(&echo_lock);
    free(echo_line);
    echo_line = line;
    echo_len = line ? len : 0;
    echo_pos = 0;
    echo_amp = amp / 100.0f;
    pthread_mutex_unlock(&echo_lock);
    return echo_len;
}

JNIEXPORT jint JNICALL F(N_1echo_1processSamples___3SI)(JNIEnv *env, jobject obj, jshortArray arr, jint n)
{
    jshort *p;
    float *tmp;
    jint i;
    n = bound(env, arr, n);
    if (!n || !(tmp = malloc(n * sizeof *tmp)))
        return 0;
    if (!(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL))) {
        free(tmp);
        return 0;
    }
    for (i = 0; i < n; i++)
        tmp[i] = p[i];
    echo(tmp, n);
    for (i = 0; i < n; i++)
        p[i] = clip16(tmp[i]);
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    free(tmp);
    return n;
}

JNIEXPORT jint JNICALL F(N_1echo_1processSamples___3FI)(JNIEnv *env, jobject obj, jfloatArray arr, jint n)
{
    jfloat *p;
    n = bound(env, arr, n);
    if (!n || !(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL)))
        return 0;
    echo(p, n);
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    return n;
}
