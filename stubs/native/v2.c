/*
 * Stand-in for the "v2" native library (Farbrausch V2M), written for this project.
 * V2Plugin.java loads it. It synthesises nothing: a readable file gives a handle that renders a
 * quiet tone, in 16-bit or float, at the rate passed in for a finite length; see
 * stand_in_song.h. Strings are not known (null).
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_V2Plugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jint freq)
{
    return si_open(si_path_ok(env, path), freq, 0);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint max)
{
    return si_fill_s16(env, h, buf, max);
}

JNIEXPORT jint JNICALL F(N_1getSoundData_1float)(JNIEnv *env, jobject obj, jlong h, jfloatArray buf, jint max)
{
    return si_fill_f32(env, h, buf, max);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return si_int_info(h, id);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return NULL;
}
