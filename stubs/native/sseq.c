/*
 * Stand-in for the "sseq" native library (Nintendo DS NCSF), written for this project.
 * NCSFPlugin.java loads it. It emulates no DS: a readable file gives a handle that renders a
 * quiet tone at 44100 Hz (the rate NCSFPlugin reports) for a finite length; see
 * stand_in_song.h (the plugin reads tags and length from PSFFile itself). The interpolation
 * mode is accepted and unused.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_NCSFPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jint interpolation)
{
    return si_open(si_path_ok(env, path), 44100, 0);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint count)
{
    return si_fill_s16(env, h, buf, count);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint key)
{
    return si_int_info(h, key);
}
