/*
 * Stand-in for the "midiplayer" native library (OPNMIDI/ADLMIDI/FMMIDI/MT-32/Nuclear synths),
 * written for this project. MIDIPlugin.java loads it. It synthesises no MIDI: a readable file
 * gives a handle that renders a quiet tone at the rate passed to N_init for a finite length;
 * see stand_in_song.h. The synth setters accept their settings (unused) and return the handle;
 * N_seek moves to a sample frame and returns 0 on success, as MIDIPlugin expects.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_MIDIPlugin_##m

JNIEXPORT jlong JNICALL F(N_1init)(JNIEnv *env, jobject obj, jstring path, jstring ext, jint async, jstring root, jint loops, jint rate)
{
    return si_open(si_path_ok(env, path), rate, 0);
}

JNIEXPORT jlong JNICALL F(setADLMIDI)(JNIEnv *env, jobject obj, jlong h, jint type, jint flags, jint bank, jint chips, jboolean pan, jint chips4op, jint emu, jstring customBank, jint trem, jint vib, jint arp, jint bright, jint modscale)
{
    return h;
}

JNIEXPORT jlong JNICALL F(setMIDISYNTH)(JNIEnv *env, jobject obj, jlong h, jint type, jint flags, jint mode, jint preset, jint pan)
{
    return h;
}

JNIEXPORT jlong JNICALL F(setOPNMIDI)(JNIEnv *env, jobject obj, jlong h, jint type, jint flags, jint emu, jint chips, jint bank, jboolean pan, jint arg8, jstring bank2, jint arp, jint modscale, jint bright)
{
    return h;
}

JNIEXPORT jlong JNICALL F(setFMMIDI)(JNIEnv *env, jobject obj, jlong h, jint type, jint flags)
{
    return h;
}

JNIEXPORT jlong JNICALL F(setMUNT32)(JNIEnv *env, jobject obj, jlong h, jint type, jint flags, jint gmSet, jint dac, jint ao, jint partials, jboolean superMode, jboolean reverb, jboolean revCompat, jboolean revOverride, jstring sysex)
{
    return h;
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint id)
{
    return si_int_info(h, id);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint needs)
{
    return si_fill_s16(env, h, buf, needs);
}

JNIEXPORT jboolean JNICALL F(N_1setTune)(JNIEnv *env, jobject obj, jlong h, jint tune)
{
    return si_set_tune(h, tune, 0);
}

JNIEXPORT jlong JNICALL F(N_1seek)(JNIEnv *env, jobject obj, jlong h, jlong frame)
{
    si_song *s = si_ptr(h);
    if (!s || frame < 0)
        return -1;
    s->frame_pos = frame < s->frame_total ? frame : s->frame_total;
    return 0;
}
