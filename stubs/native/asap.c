/*
 * Stand-in for the "asap" native library (Atari 8-bit chip music), written for this project.
 * ASAPPlugin.java loads it. It emulates nothing: a readable file or a filled buffer gives a
 * handle that renders a quiet tone at 44100 Hz (the rate ASAPPlugin reports) for a finite
 * length; see stand_in_song.h.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_ASAPPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path)
{
    return si_open(si_path_ok(env, path), 44100, 0);
}

JNIEXPORT jlong JNICALL F(N_1loadBuffer)(JNIEnv *env, jobject obj, jstring name, jobject buf, jint len)
{
    return si_open(si_direct_ok(env, buf, len), 44100, 0);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    return si_int_info(h, what);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint len)
{
    return si_fill_s16(env, h, buf, len);
}

JNIEXPORT jboolean JNICALL F(N_1setTune)(JNIEnv *env, jobject obj, jlong h, jint tune)
{
    return si_set_tune(h, tune, 0);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}
