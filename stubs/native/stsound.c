/*
 * Stand-in for the "stsound" native library (Atari ST YM), written for this project.
 * STSoundPlugin.java loads it. It emulates no YM chip: a readable file (at 44100 Hz, the rate
 * STSoundPlugin reports) or a filled direct buffer (at the rate passed in) gives a handle that
 * renders a quiet tone for a finite length; see stand_in_song.h. Info 11 is answered here, as
 * STSoundPlugin forwards it; strings are not known (null).
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_STSoundPlugin_##m

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint max)
{
    return si_fill_s16(env, h, buf, max);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return si_int_info(h, id);
}

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path)
{
    return si_open(si_path_ok(env, path), 44100, 0);
}

JNIEXPORT jlong JNICALL F(N_1loadBuffer)(JNIEnv *env, jobject obj, jobject mem, jint size, jint freq)
{
    return si_open(si_direct_ok(env, mem, size), freq, 0);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}
