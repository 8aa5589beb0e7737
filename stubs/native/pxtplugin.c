/*
 * Stand-in for the "pxtplugin" native library (PxTone), written for this project.
 * PxtPlugin.java loads it. It plays no PxTone project: a readable file gives a handle that
 * renders a quiet tone at 44100 Hz (the rate PxtPlugin reports) for a finite length; see
 * stand_in_song.h. Title and comment are not known, so their buffers stay empty.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_PxtPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path)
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

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint type)
{
    return si_int_info(h, type);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint type, jbyteArray buf)
{
    return NULL;
}
