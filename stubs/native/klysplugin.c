/*
 * Stand-in for the "klysplugin" native library (KlysTrack), written for this project.
 * KlysPlugin.java loads it. It replays no module: a readable file gives a handle that renders a
 * quiet tone at the rate passed in for a finite length; see stand_in_song.h. Title, track count
 * and instrument names are not known (null / 0).
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_KlysPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring file, jint freq)
{
    return si_open(si_path_ok(env, file), freq, 0);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return si_int_info(h, id);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint len)
{
    return si_fill_s16(env, h, buf, len);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}
