/*
 * Stand-in for the "snsf" native library (SNES SNSF), written for this project.
 * SNSFPlugin.java loads it. It emulates no SNES: a readable file gives a handle that renders a
 * quiet tone at the rate passed in for a finite length; see stand_in_song.h (the plugin reads
 * tags and length from PSFFile itself). The interpolation mode is accepted and unused.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_SNSFPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jint interpolation, jint rate)
{
    return si_open(si_path_ok(env, path), rate, 0);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint max)
{
    return si_fill_s16(env, h, buf, max);
}
