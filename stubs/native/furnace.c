/*
 * Stand-in for the "furnace" native library (Furnace/DefleMask modules), written for this
 * project. FurnacePlugin.java loads it. It plays no module: a readable file gives a handle that
 * renders a quiet tone at the rate passed to N_load, in 16-bit or float, for a finite length;
 * see stand_in_song.h. The loop count and data folder are accepted and unused; track count,
 * replay rate, system name and instrument/sample lists are not known (0 / null).
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_FurnacePlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jint rate, jint loops, jstring dataDir)
{
    return si_open(si_path_ok(env, path), rate, 0);
}

JNIEXPORT jint JNICALL F(N_1getSoundDataS16)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint size)
{
    return si_fill_s16(env, h, buf, size);
}

JNIEXPORT jint JNICALL F(N_1getSoundDataF32)(JNIEnv *env, jobject obj, jlong h, jfloatArray buf, jint size)
{
    return si_fill_f32(env, h, buf, size);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return si_int_info(h, id);
}

JNIEXPORT jboolean JNICALL F(N_1setTune)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return si_set_tune(h, id, 0);
}
