/*
 * Stand-in for the "mdx" native library (X68000 MDX), written for this project. MDXPlugin.java
 * loads it. It emulates no X68000: a readable song file gives a handle that renders a quiet
 * tone at 44100 Hz (the rate MDXPlugin reports) for a finite length; see stand_in_song.h. Loop
 * mode, volumes, PCM8 and the PDX folder are accepted and unused.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_MDXPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jint mode, jint fm, jint pcm, jint vol, jint pcm8, jint loops, jstring parent)
{
    return si_open(si_path_ok(env, path), 44100, 0);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return si_int_info(h, id);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint size)
{
    return si_fill_s16(env, h, buf, size);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return NULL;
}
