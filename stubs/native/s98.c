/*
 * Stand-in for the "s98" native library (S98/MYM), written for this project. S98Plugin.java
 * loads it. It emulates no sound chip: a readable file gives a handle that renders a quiet tone
 * at the rate passed in (55466 Hz) for a finite length; see stand_in_song.h. The folder, chip
 * volumes and loop count are accepted and unused.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_S98Plugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jstring dir, jint freq,
                                   jint volPsg, jint volOpm, jint volOpnPsg, jint volOpnFm, jint volOpn2Psg,
                                   jint volOpn2Fm, jint volOpn2Pcm, jint volOpnaPsg, jint volOpnaFm,
                                   jint volOpnaAdpcm, jint volOpnaRhythm, jint loops)
{
    return si_open(si_path_ok(env, path), freq, 0);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint num)
{
    return si_int_info(h, num);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint samples)
{
    return si_fill_s16(env, h, buf, samples);
}
