/*
 * Stand-in for the "nsfplug" native library (NES NSF/NSFE), written for this project.
 * NSFPlugin.java loads it. It emulates no NES. N_init gives a handle that takes the options
 * (accepted, unused); N_load/N_loadBuffer turn it into a song when the file is readable or the
 * direct buffer is filled (and free it, returning 0, when not). The song renders a quiet tone
 * at the rate passed in for the given length (or 60 s), see stand_in_song.h. The "NESM" header
 * gives the number of songs (byte 6), the first song (byte 7) and the title, artist and
 * copyright (32 bytes each from 0x0E); other files have one subtune and no tags.
 * N_getSubtitles writes "title\nlengthMs\n" for every subtune (the title is not known, so it is
 * empty); the strings NSFPlugin dereferences (1 artist, 8 subtune title, 37 devices, 41 dumper)
 * are empty rather than null.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_NSFPlugin_##m

typedef struct nsf_song {
    si_song s;
    char tags[3][33]; /* title, artist, copyright */
} nsf_song;

/* Reads the song count, first song and tags of an NSF header (at least 0x80 bytes). */
static void nsf_header(nsf_song *n, const unsigned char *h, long size)
{
    int i;
    if (size < 0x80 || memcmp(h, "NESM\x1a", 5) != 0)
        return;
    n->s.subtunes = h[6] > 0 ? h[6] : 1;
    n->s.tune = h[7] > 0 && h[7] <= h[6] ? h[7] - 1 : 0;
    for (i = 0; i < 3; i++) {
        memcpy(n->tags[i], h + 0x0E + 32 * i, 32);
        n->tags[i][32] = 0;
    }
}

static jlong nsf_take(jlong h, int ok, int freq, int length_ms)
{
    si_song *s = si_ptr(h);
    if (!s)
        return 0;
    if (!ok) {
        free(s);
        return 0;
    }
    si_set_length(s, length_ms);
    si_set_rate(s, freq);
    s->frame_pos = 0;
    return h;
}

JNIEXPORT jlong JNICALL F(N_1init)(JNIEnv *env, jobject obj)
{
    nsf_song *n = calloc(1, sizeof *n);
    if (n)
        si_init(&n->s, SI_DEFAULT_RATE, 0);
    return si_handle(&n->s);
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    nsf_song *n = (nsf_song *)si_ptr(h);
    if (h && (what == 0 || what == 1 || what == 4))
        return (*env)->NewStringUTF(env, n->tags[what == 0 ? 0 : what == 1 ? 1 : 2]);
    if (h && (what == 8 || what == 37 || what == 41))
        return (*env)->NewStringUTF(env, "");
    return NULL;
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    if (h && what == 7)
        return si_ptr(h)->tune;
    return si_int_info(h, what);
}

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jlong h, jstring path, jint freq, jint length)
{
    int ok = si_path_ok(env, path);
    if (ok && h) {
        unsigned char head[0x80];
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        FILE *f = p ? fopen(p, "rb") : NULL;
        if (f) {
            nsf_header((nsf_song *)si_ptr(h), head, (long)fread(head, 1, sizeof head, f));
            fclose(f);
        }
        if (p)
            (*env)->ReleaseStringUTFChars(env, path, p);
    }
    return nsf_take(h, ok, freq, length);
}

JNIEXPORT jlong JNICALL F(N_1loadBuffer)(JNIEnv *env, jobject obj, jlong h, jobject buf, jint len, jint freq, jint songlen)
{
    int ok = si_direct_ok(env, buf, len);
    if (ok && h)
        nsf_header((nsf_song *)si_ptr(h), (*env)->GetDirectBufferAddress(env, buf), len);
    return nsf_take(h, ok, freq, songlen);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getSubtitles)(JNIEnv *env, jobject obj, jlong h, jbyteArray data)
{
    si_song *s = si_ptr(h);
    char list[8192];
    int i, n = 0;
    if (!s || !data)
        return 0;
    list[0] = 0;
    for (i = 0; i < s->subtunes && n < (int)sizeof list - 32; i++)
        n += snprintf(list + n, sizeof list - n, "\n%lld\n", (long long)s->length_ms);
    si_put_bytes(env, data, list);
    return i;
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint size)
{
    return si_fill_s16(env, h, buf, size);
}

JNIEXPORT jboolean JNICALL F(N_1setTune)(JNIEnv *env, jobject obj, jlong h, jint what)
{
    return si_set_tune(h, what, 0);
}

JNIEXPORT jboolean JNICALL F(N_1setOption)(JNIEnv *env, jobject obj, jlong h, jstring option, jint value)
{
    return h ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(N_1seekTo)(JNIEnv *env, jobject obj, jlong h, jint ms)
{
    if (!h)
        return JNI_FALSE;
    si_seek_ms(h, ms);
    return JNI_TRUE;
}
