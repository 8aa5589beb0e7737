/*
 * Stand-in for the "vgmplay" native library (VGM/VGZ through libvgm), written for this project.
 * VGMPlugin.java loads it. It emulates no sound chip: a readable file gives a handle that
 * renders a quiet tone at the rate passed in for a finite length (see stand_in_song.h) and then
 * returns -1, as VGMPlugin expects at the end. N_getSoundData2 writes little-endian 16-bit
 * values into the direct buffer. Chip settings, loop and resampling options are accepted and
 * unused; N_start rewinds.
 */
#include "stand_in_song.h"

#define F(m) Java_com_garretor_droidsounde_plugins_VGMPlugin_##m

JNIEXPORT jlong JNICALL F(N_1load)(JNIEnv *env, jobject obj, jstring path, jstring workDir, jint loops, jint rate,
                                   jint resample, jint vsync, jint chipRate, jint chipMode, jint loopModel, jint nonLooped)
{
    return si_open(si_path_ok(env, path), rate, 0);
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jobject obj, jlong h)
{
    si_free(h);
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jobject obj, jlong h, jint key)
{
    return si_int_info(h, key);
}

JNIEXPORT jint JNICALL F(N_1start)(JNIEnv *env, jobject obj, jlong h)
{
    if (!h)
        return -1;
    si_ptr(h)->frame_pos = 0;
    return 0;
}

JNIEXPORT jint JNICALL F(N_1getSoundData)(JNIEnv *env, jobject obj, jlong h, jshortArray buf, jint size)
{
    jint n = si_fill_s16(env, h, buf, size);
    return n == 0 ? -1 : n;
}

JNIEXPORT jint JNICALL F(N_1getSoundData2)(JNIEnv *env, jobject obj, jlong h, jobject buf, jint size)
{
    unsigned char *out = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong cap;
    jshort tmp[4096];
    jint done = 0, n, i;
    if (!h || !out || size <= 0)
        return -1;
    cap = (*env)->GetDirectBufferCapacity(env, buf) / 2;
    if (size > cap)
        size = (jint)cap;
    while (done < size) {
        jint want = size - done < 4096 ? size - done : 4096;
        n = si_render_s16(si_ptr(h), tmp, want);
        if (n == 0)
            break;
        for (i = 0; i < n; i++) {
            out[2 * (done + i)] = (unsigned char)(tmp[i] & 0xff);
            out[2 * (done + i) + 1] = (unsigned char)((tmp[i] >> 8) & 0xff);
        }
        done += n;
    }
    return done == 0 ? -1 : done;
}

JNIEXPORT jint JNICALL F(N_1setChip)(JNIEnv *env, jobject obj, jlong h, jint chip, jint setting, jint value)
{
    return h ? 0 : -1;
}
