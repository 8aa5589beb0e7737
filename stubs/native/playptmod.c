/*
 * Stand-in for the "playptmod" native library (MOD/MTM), written for this project.
 * PlayPTModPlugin.java loads it. It replays no module: a readable file gives a handle that
 * renders a quiet tone at 44100 Hz (the rate the plugin reports) for a finite length, whatever
 * the repeat flag; see stand_in_song.h. N_seekTo moves to whole seconds and returns the
 * position reached; the module has no known orders, so N_setOrder only takes order 0 (restart,
 * 0.0) and answers -1.0 otherwise. Options are kept per handle (ids 0..15) and read back.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_PlayPTModPlugin_##m

#define PT_OPTIONS 16

typedef struct {
    si_song s;
    jint options[PT_OPTIONS];
} pt_song;

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jboolean loop)
{
    pt_song *p = si_path_ok(env, path) ? calloc(1, sizeof *p) : NULL;
    if (!p)
        return 0;
    si_init(&p->s, 44100, 0);
    return si_handle(&p->s);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint size)
{
    return si_fill_s16(env, h, buf, size);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    return si_int_info(h, what);
}

JNIEXPORT jdouble JNICALL F(N_1setOrder)(JNIEnv *env, jobject obj, jlong h, jint order)
{
    if (!h || order != 0)
        return -1.0;
    si_ptr(h)->frame_pos = 0;
    return 0.0;
}

JNIEXPORT jboolean JNICALL F(N_1setTune)(JNIEnv *env, jobject obj, jlong h, jint tune)
{
    return si_set_tune(h, tune, 0);
}

JNIEXPORT jdouble JNICALL F(N_1seekTo)(JNIEnv *env, jobject obj, jlong h, jint seconds)
{
    return si_seek_ms(h, (int64_t)seconds * 1000) / 1000.0;
}

JNIEXPORT jint JNICALL F(N_1getOption)(JNIEnv *env, jobject obj, jlong h, jint option)
{
    pt_song *p = (pt_song *)si_ptr(h);
    return p && option >= 0 && option < PT_OPTIONS ? p->options[option] : 0;
}

JNIEXPORT jboolean JNICALL F(N_1setOption)(JNIEnv *env, jobject obj, jlong h, jint option, jint value)
{
    pt_song *p = (pt_song *)si_ptr(h);
    if (!p || option < 0 || option >= PT_OPTIONS)
        return JNI_FALSE;
    p->options[option] = value;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(N_1setRepeat)(JNIEnv *env, jobject obj, jlong h, jboolean repeat)
{
    return h ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint info)
{
    return NULL;
}
