/*
 * Stand-in for the "adplugin" native library (AdLib/OPL music), written for this project.
 * AdPlugin.java loads it. It emulates no OPL chip: a readable module file gives a handle that
 * renders a quiet tone at the rate passed to N_load (49716 Hz) for a finite length; see
 * stand_in_song.h. The adplug database path, chip type and loop flag are accepted and unused.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_AdPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring file, jstring db, jint chip, jint freq, jint loop)
{
    return si_open(si_path_ok(env, file), freq, 0);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint len)
{
    return si_fill_s16(env, h, buf, len);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    return si_int_info(h, what);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    return NULL;
}

JNIEXPORT jboolean JNICALL F(N_1setTune)(JNIEnv *env, jobject obj, jlong h, jint tune)
{
    return si_set_tune(h, tune, 0);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}
