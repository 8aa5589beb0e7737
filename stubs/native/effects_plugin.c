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
#include "effects.h"

#define F(m) Java_com_garretor_droidsounde_plugins_EffectsPlugin_##m
#define MAX_CHANNELS 8

static float sharpen_prev[MAX_CHANNELS];
static fx_echo echo_line = FX_ECHO_INIT;

struct sharpen_args {
    int ch;
    float strength;
};

static void sharpen(float *x, jint n, void *arg)
{
    struct sharpen_args *a = arg;
    float k = a->strength - 1.0f;
    int ch = a->ch < 1 ? 1 : a->ch > MAX_CHANNELS ? MAX_CHANNELS : a->ch;
    jint i;
    for (i = 0; i < n; i++) {
        float in = x[i];
        x[i] = in + k * (in - sharpen_prev[i % ch]);
        sharpen_prev[i % ch] = in;
    }
}

static void echo(float *x, jint n, void *unused)
{
    fx_echo_run(&echo_line, x, n, 1.0f);
}

JNIEXPORT jint JNICALL F(N_1volume_1processSamples___3SIF)(JNIEnv *env, jobject obj, jshortArray arr, jint n, jfloat gain)
{
    return fx_s16(env, arr, n, fx_gain, &gain);
}

JNIEXPORT jint JNICALL F(N_1volume_1processSamples___3FIF)(JNIEnv *env, jobject obj, jfloatArray arr, jint n, jfloat gain)
{
    return fx_f32(env, arr, n, fx_gain, &gain);
}

JNIEXPORT jint JNICALL F(N_1sharpen_1processSamples___3SIIF)(JNIEnv *env, jobject obj, jshortArray arr, jint n, jint channels, jfloat strength)
{
    struct sharpen_args a = {channels, strength};
    if (strength <= 1.0f)
        return fx_bound(env, arr, n);
    return fx_s16(env, arr, n, sharpen, &a);
}

JNIEXPORT jint JNICALL F(N_1sharpen_1processSamples___3FIIF)(JNIEnv *env, jobject obj, jfloatArray arr, jint n, jint channels, jfloat strength)
{
    struct sharpen_args a = {channels, strength};
    if (strength <= 1.0f)
        return fx_bound(env, arr, n);
    return fx_f32(env, arr, n, sharpen, &a);
}

JNIEXPORT jint JNICALL F(N_1echo_1init)(JNIEnv *env, jobject obj, jint rate, jint delay, jint amp)
{
    return fx_echo_init(&echo_line, rate, delay, amp);
}

JNIEXPORT jint JNICALL F(N_1echo_1processSamples___3SI)(JNIEnv *env, jobject obj, jshortArray arr, jint n)
{
    return fx_s16(env, arr, n, echo, NULL);
}

JNIEXPORT jint JNICALL F(N_1echo_1processSamples___3FI)(JNIEnv *env, jobject obj, jfloatArray arr, jint n)
{
    return fx_f32(env, arr, n, echo, NULL);
}
