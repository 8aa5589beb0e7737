/*
 * Stand-in for the "mgba_gsf" native library (GBA GSF), written for this project.
 * mGBAPlugin.java loads it. It emulates no GBA: a readable file gives a handle that renders a
 * quiet tone at the rate passed in for a finite length; see stand_in_song.h (the plugin reads
 * tags and length from PSFFile itself). XQ audio is accepted and unused.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_mGBAPlugin_##m

JNIEXPORT jlong JNICALL F(N_1loadFile)(JNIEnv *env, jobject obj, jstring path, jint useXq, jint rate)
{
    return si_open(si_path_ok(env, path), rate, 0);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    return si_int_info(h, what);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint len)
{
    return si_fill_s16(env, h, buf, len);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}
