/*
 * Stand-in for the "emidi" native library (Emu de MIDI), written for this project.
 * EMidiPlugin.java loads it. It synthesises no MIDI: a readable file, or a non-empty buffer of
 * converted MIDI data, gives a handle that renders a quiet tone at 44100 Hz for a finite length
 * (EMidiPlugin takes the song length from MidiFile instead); see stand_in_song.h.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_EMidiPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path)
{
    return si_open(si_path_ok(env, path), 44100, 0);
}

JNIEXPORT jlong JNICALL F(N_1loadBuffer)(JNIEnv *env, jobject obj, jbyteArray buf, jint len)
{
    int ok = buf && len > 0 && (*env)->GetArrayLength(env, buf) >= len;
    return si_open(ok, 44100, 0);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint size)
{
    return si_fill_s16(env, h, buf, size);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}
