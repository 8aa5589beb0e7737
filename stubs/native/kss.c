/*
 * Stand-in for the "kss" native library (MSX KSS and related), written for this project.
 * KSSPlugin.java loads it. It emulates no MSX: a readable file gives a handle that renders a
 * quiet tone, at the rate N_start sets (48000 Hz until then), for a finite length; see
 * stand_in_song.h. Options and sound devices are accepted (true) and unused; the title buffer
 * is left empty.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_KSSPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring file, jstring kssDir, jstring folder)
{
    return si_open(si_path_ok(env, file), 48000, 0);
}

JNIEXPORT void JNICALL F(N_1start)(JNIEnv *env, jobject obj, jlong h, jint freq)
{
    if (h) {
        si_set_rate(si_ptr(h), freq);
        si_ptr(h)->frame_pos = 0;
    }
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return si_int_info(h, id);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jbyteArray buf, jint id)
{
    return NULL;
}

JNIEXPORT jboolean JNICALL F(N_1setTune)(JNIEnv *env, jobject obj, jlong h, jint track)
{
    return si_set_tune(h, track, 0);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint len)
{
    return si_fill_s16(env, h, buf, len);
}

JNIEXPORT jboolean JNICALL F(N_1setOption)(JNIEnv *env, jobject obj, jlong h, jint option, jint value)
{
    return h ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(N_1setDevice)(JNIEnv *env, jobject obj, jlong h, jint chip, jint choice)
{
    return h ? JNI_TRUE : JNI_FALSE;
}
