/*
 * Stand-in for the "hively" native library (HVL/AHX), written for this project.
 * HivelyPlugin.java loads it. It replays no module: a readable file or a filled direct buffer
 * gives a handle that renders a quiet tone at the rate passed in for a finite length; see
 * stand_in_song.h. One subtune (info 6); info 2 is the length in 50 Hz ticks, as HivelyPlugin
 * converts it; title and instrument names are not known (null).
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_HivelyPlugin_##m

JNIEXPORT jlong JNICALL F(N_1loadBuffer)(JNIEnv *env, jobject obj, jobject buf, jint len, jint freq)
{
    return si_open(si_direct_ok(env, buf, len), freq, 0);
}

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jint freq)
{
    return si_open(si_path_ok(env, path), freq, 0);
}

JNIEXPORT jboolean JNICALL F(N_1setTune)(JNIEnv *env, jobject obj, jlong h, jint tune)
{
    return si_set_tune(h, tune, 0);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    if (h && what == 2)
        return (jint)(si_ptr(h)->length_ms * 50 / 1000);
    return si_int_info(h, what);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint max)
{
    return si_fill_s16(env, h, buf, max);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}
