/*
 * Stand-in for the "sndh" native library (Atari ST SNDH), written for this project.
 * SNDHPlugin.java loads it. It emulates no Atari ST: a filled direct buffer gives a handle that
 * renders a quiet tone, in floats, at the rate passed in for a finite length; see
 * stand_in_song.h. Subtunes count from 1 here, as SNDHPlugin passes them; there is one. Info 200
 * (replay rate, which SNDHPlugin divides by) is 50 Hz; the tune hash (201) is not known (0);
 * subtune titles are not known (null). N_unice does not unpack ICE! data: it returns null, which
 * SNDHPlugin treats as failure. Options are accepted and unused.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_SNDHPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jint subtune, jint loop, jint freq, jobject buf, jint size, jint forceStereo, jint panning, jint order)
{
    jlong h = si_open(si_direct_ok(env, buf, size), freq, 0);
    if (h)
        si_set_tune(h, subtune, 1);
    return h;
}

JNIEXPORT jint JNICALL F(N_1setOption)(JNIEnv *env, jobject obj, jlong h, jint option, jint value)
{
    return 0;
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint num)
{
    if (h && num == 200)
        return 50;
    return si_int_info(h, num);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint num)
{
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jfloatArray buf, jint samples)
{
    return si_fill_f32(env, h, buf, samples);
}

JNIEXPORT jboolean JNICALL F(N_1setTune)(JNIEnv *env, jobject obj, jlong h, jint subtune)
{
    return si_set_tune(h, subtune, 1);
}

JNIEXPORT jbyteArray JNICALL F(N_1unice)(JNIEnv *env, jobject obj, jobject data)
{
    return NULL;
}
