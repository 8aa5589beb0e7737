/*
 * Stand-in for the "ffmpeg" native library, written for this project. FFMPlugin.java loads it.
 * It decodes nothing: a readable local file gives a handle (URLs, which it cannot open, give 0)
 * that renders a quiet tone at 44100 Hz stereo, in floats or 16-bit, for the default song length
 * FFMPlugin passes (or 60 s), then returns -1 as FFMPlugin expects at the end; see
 * stand_in_song.h. Info: 11 rate, 14 channels, 2 length, 35 bitrate from the file size over the
 * length; string 3 is the file's extension as the format name, other strings stay empty.
 */
#include <ctype.h>
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_FFMPlugin_##m

typedef struct {
    si_song s;
    long long bytes;
    char format[16];
} ffm_song;

static jlong ffm_open(JNIEnv *env, jstring jpath, int length_sec)
{
    const char *p;
    const char *dot;
    ffm_song *f;
    long long n;
    size_t i;
    if (!jpath)
        return 0;
    p = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!p)
        return 0;
    n = si_file_size(p);
    f = n > 0 ? calloc(1, sizeof *f) : NULL;
    if (f) {
        si_init(&f->s, 44100, length_sec > 0 ? (int64_t)length_sec * 1000 : 0);
        f->bytes = n;
        dot = strrchr(p, '.');
        if (dot && !strchr(dot, '/'))
            for (i = 0; dot[i + 1] && i < sizeof f->format - 1; i++)
                f->format[i] = (char)toupper((unsigned char)dot[i + 1]);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, p);
    return f ? si_handle(&f->s) : 0;
}

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jboolean compat, jboolean floatMode, jint songlength, jboolean loop)
{
    return ffm_open(env, path, songlength);
}

JNIEXPORT jlong JNICALL F(N_1loadInfo)(JNIEnv *env, jobject obj, jstring path)
{
    return ffm_open(env, path, 0);
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint n)
{
    jint r = si_fill_s16(env, h, buf, n);
    return r == 0 ? -1 : r;
}

JNIEXPORT jint JNICALL F(N_1getSoundDataf)(JNIEnv *env, jobject obj, jlong h, jfloatArray buf, jint n)
{
    jint r = si_fill_f32(env, h, buf, n);
    return r == 0 ? -1 : r;
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jbyteArray buf, jint type)
{
    ffm_song *f = (ffm_song *)si_ptr(h);
    if (f && type == 3)
        si_put_bytes(env, buf, f->format);
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint type)
{
    ffm_song *f = (ffm_song *)si_ptr(h);
    if (f && type == 35)
        return (jint)(f->bytes * 8 * 1000 / f->s.length_ms);
    return si_int_info(h, type);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT void JNICALL F(N_1unload_1info)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jdouble JNICALL F(N_1seek)(JNIEnv *env, jobject obj, jlong h, jlong seconds)
{
    return si_seek_ms(h, seconds * 1000) / 1000.0;
}
