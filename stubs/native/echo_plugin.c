/*
 * Stand-in for the "echo_plugin" native library, written for this project; it does the work
 * itself. EchoPlugin.java (the standalone class, static natives) loads it. N_echoInit(rate,
 * delay in ms, amp in percent) sets one delay line of delay ms of interleaved stereo and
 * returns its length in values (0 = echo off). N_echoProcess adds, in place, mix * amp/100
 * times the input from delay ms earlier and returns the number of values processed.
 */
#include "effects.h"

#define F(m) Java_com_garretor_droidsounde_plugins_EchoPlugin_##m

static fx_echo line = FX_ECHO_INIT;

static void echo(float *x, jint n, void *mix)
{
    fx_echo_run(&line, x, n, *(float *)mix);
}

JNIEXPORT jlong JNICALL F(N_1echoInit)(JNIEnv *env, jclass cls, jint rate, jint delay, jint amp)
{
    return fx_echo_init(&line, rate, delay, amp);
}

JNIEXPORT jint JNICALL F(N_1echoProcess___3FIF)(JNIEnv *env, jclass cls, jfloatArray arr, jint n, jfloat mix)
{
    return fx_f32(env, arr, n, echo, &mix);
}

JNIEXPORT jint JNICALL F(N_1echoProcess___3SIF)(JNIEnv *env, jclass cls, jshortArray arr, jint n, jfloat mix)
{
    return fx_s16(env, arr, n, echo, &mix);
}
