/*
 * Stand-in for the "pmd" native library (PC-98 PMD), written for this project. PMDPlugin.java
 * loads it. It emulates no PC-98 sound board. N_init gives a handle (N_stop frees it); N_load
 * makes it a song when the file is readable (0 = ok, -1 = not readable), which renders a quiet
 * tone at the rate passed in for a finite length after N_start; see stand_in_song.h. Without a
 * loaded song, info 2 for a readable file name is that same length. PCM companion files are
 * checked for readability only; options are accepted and unused; no PCM file names or texts are
 * known, so the string buffers stay empty.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_PMDPlugin_##m

typedef struct {
    si_song s;
    int loaded;
} pmd_song;

static pmd_song *pmd(jlong h) { return (pmd_song *)si_ptr(h); }

JNIEXPORT jlong JNICALL F(N_1init)(JNIEnv *env, jobject obj, jstring dir)
{
    pmd_song *p = calloc(1, sizeof *p);
    if (!p)
        return 0;
    si_init(&p->s, SI_DEFAULT_RATE, 0);
    return si_handle(&p->s);
}

JNIEXPORT jint JNICALL F(N_1load)(JNIEnv *env, jobject obj, jlong h, jstring path, jstring dir, jint useP86, jint rate, jint loops)
{
    pmd_song *p = pmd(h);
    if (!p || !si_path_ok(env, path))
        return -1;
    si_set_rate(&p->s, rate);
    p->s.frame_pos = 0;
    p->loaded = 1;
    return 0;
}

JNIEXPORT void JNICALL F(N_1stop)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1setOption)(JNIEnv *env, jobject obj, jlong h, jint option, jlong value)
{
    return h ? 0 : -1;
}

JNIEXPORT void JNICALL F(N_1start)(JNIEnv *env, jobject obj, jlong h)
{
    if (h)
        si_ptr(h)->frame_pos = 0;
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint option, jstring file)
{
    pmd_song *p = pmd(h);
    if (!p)
        return 0;
    if (p->loaded)
        return si_int_info(h, option);
    return option == 2 && si_path_ok(env, file) ? (jint)p->s.length_ms : 0;
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint option, jbyteArray str, jstring file)
{
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray data, jint count)
{
    pmd_song *p = pmd(h);
    return p && p->loaded ? si_fill_s16(env, h, data, count) : 0;
}

JNIEXPORT jint JNICALL F(N_1loadPCMFile)(JNIEnv *env, jobject obj, jlong h, jint type, jstring path, jint index)
{
    return h && si_path_ok(env, path) ? 0 : -1;
}
