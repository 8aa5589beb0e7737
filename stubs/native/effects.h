/*
 * Shared part of the effect stand-ins in this directory (effects_plugin, volume_plugin,
 * echo_plugin), written for this project: in-place work on interleaved sample blocks passed from
 * Java, with 16-bit results clipped, and a stereo echo delay line.
 */
#ifndef EFFECTS_H
#define EFFECTS_H

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

/* One effect applied to a block of float values. */
typedef void (*fx_fn)(float *x, jint n, void *arg);

/* The values of arr to process: n, at most the array's length, 0 when there are none. */
static jint fx_bound(JNIEnv *env, jarray arr, jint n)
{
    jint len;
    if (!arr || n <= 0)
        return 0;
    len = (*env)->GetArrayLength(env, arr);
    return n < len ? n : len;
}

/* Runs an effect on a float array in place; returns the values processed. */
static jint fx_f32(JNIEnv *env, jfloatArray arr, jint n, fx_fn f, void *arg)
{
    jfloat *p;
    n = fx_bound(env, arr, n);
    if (!n || !(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL)))
        return 0;
    f(p, n, arg);
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    return n;
}

/* Runs an effect on a 16-bit array in place, through floats, clipping the results. */
static jint fx_s16(JNIEnv *env, jshortArray arr, jint n, fx_fn f, void *arg)
{
    jshort *p;
    float *tmp;
    jint i;
    n = fx_bound(env, arr, n);
    if (!n || !(tmp = malloc(n * sizeof *tmp)))
        return 0;
    if (!(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL))) {
        free(tmp);
        return 0;
    }
    for (i = 0; i < n; i++)
        tmp[i] = p[i];
    f(tmp, n, arg);
    for (i = 0; i < n; i++)
        p[i] = tmp[i] > 32767.0f ? 32767 : tmp[i] < -32768.0f ? -32768 : (jshort)tmp[i];
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    free(tmp);
    return n;
}

/* Every value times the float arg points at. */
static void fx_gain(float *x, jint n, void *gain)
{
    jint i;
    for (i = 0; i < n; i++)
        x[i] *= *(float *)gain;
}

/* A delay line of interleaved stereo: the input from delay ms earlier, times amp. */
typedef struct fx_echo {
    pthread_mutex_t lock;
    float *line;
    int len, pos;
    float amp;
} fx_echo;

#define FX_ECHO_INIT { PTHREAD_MUTEX_INITIALIZER, NULL, 0, 0, 0.0f }

/* Sets the line for delay ms at rate (off for a delay of 0 or less); returns its length in values. */
static jint fx_echo_init(fx_echo *e, jint rate, jint delay, jint amp_percent)
{
    int len = rate > 0 && delay > 0 ? (int)((long long)rate * delay / 1000) * 2 : 0;
    float *line = len > 0 ? calloc(len, sizeof *line) : NULL;
    pthread_mutex_lock(&e->lock);
    free(e->line);
    e->line = line;
    e->len = line ? len : 0;
    e->pos = 0;
    e->amp = amp_percent / 100.0f;
    pthread_mutex_unlock(&e->lock);
    return e->len;
}

/* Adds mix times the delayed input to each value. */
static void fx_echo_run(fx_echo *e, float *x, jint n, float mix)
{
    jint i;
    pthread_mutex_lock(&e->lock);
    if (e->line)
        for (i = 0; i < n; i++) {
            float in = x[i];
            x[i] = in + mix * e->amp * e->line[e->pos];
            e->line[e->pos] = in;
            e->pos = (e->pos + 1) % e->len;
        }
    pthread_mutex_unlock(&e->lock);
}

#endif
