/*
 * Stand-in for the "organya" native library (Organya ORG), written for this project.
 * OrgaPlugin.java loads it. It plays no ORG: a readable file gives a handle that renders a
 * quiet tone at 44100 Hz (the rate OrgaPlugin reports) for a finite length; see
 * stand_in_song.h. The samples folder and loop count are accepted and unused.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_OrgaPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jstring samples, jint loops)
{
    return si_open(si_path_ok(env, path), 44100, 0);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint samples)
{
    return si_fill_s16(env, h, buf, samples);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    return si_int_info(h, what);
}
