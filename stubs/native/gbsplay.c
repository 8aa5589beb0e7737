/*
 * Stand-in for the "gbsplay" native library (Game Boy GBS), written for this project.
 * GBSPlayPlugin.java loads it. It emulates no Game Boy: a readable file gives a handle that
 * renders a quiet tone at the rate passed to N_load for a finite length; see stand_in_song.h.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_GBSPlayPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jint rate, jint loops)
{
    return si_open(si_path_ok(env, path), rate, 0);
}

JNIEXPORT jint JNICALL F(N_1getSoundDataS16)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint size)
{
    return si_fill_s16(env, h, buf, size);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return si_int_info(h, id);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jboolean JNICALL F(N_1setTune)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return si_set_tune(h, id, 0);
}
