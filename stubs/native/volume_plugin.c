/*
 * Stand-in for the "volume_plugin" native library, written for this project; it does the work
 * itself. VolumePlugin.java (the standalone class) loads it: every value of the interleaved
 * block is multiplied in place by the factor VolumePlugin passes (16-bit results clipped), and
 * the number of values processed is returned.
 */
#include "effects.h"

#define F(m) Java_com_garretor_droidsounde_plugins_VolumePlugin_##m

JNIEXPORT jint JNICALL F(N_1volume_1processSamples___3SIF)(JNIEnv *env, jobject obj, jshortArray arr, jint n, jfloat factor)
{
    return fx_s16(env, arr, n, fx_gain, &factor);
}

JNIEXPORT jint JNICALL F(N_1volume_1processSamples___3FIF)(JNIEnv *env, jobject obj, jfloatArray arr, jint n, jfloat factor)
{
    return fx_f32(env, arr, n, fx_gain, &factor);
}
