/*
 * Stand-in for the "echo_plugin" native library, written for this project; it does the work
 * itself. EchoPlugin.java (the standalone class, static natives) loads it. N_echoInit(rate,
 * delay in ms, amp in percent) sets one delay line of delay ms of interleaved stereo and
 * returns its length in values (0 = echo off). N_echoProcess adds, in place, mix * amp/100
 * times the input from delay ms earlier and returns the number of values processed.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define F(m) Java_com_garretor_droidsounde_plugins_EchoPlugin_##m

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static float *line;
static int line_len, line_pos;
static float amp_factor;

static jint bound(JNIEnv *env, jarray arr, jint n)
{
    jint len;
    if (!arr || n <= 0)
        return 0;
    len = (*env)->GetArrayLength(env, arr);
    return n < len ? n : len;
}

static void echo(float *x, jint n, float mix)
{
    jint i;
    pthread_mutex_lock(&lock);
    if (line)
        for (i = 0; i < n; i++) {
            float in = x[i];
            x[i] = in + mix * amp_factor * line[line_pos];
            line[line_pos] = in;
            line_pos = (line_pos + 1) % line_len;
        }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL F(N_1echoInit)(JNIEnv *env, jclass cls, jint rate, jint delay, jint amp)
{
    int len = rate > 0 && delay > 0 ? (int)((long long)rate * delay / 1000) * 2 : 0;
    float *l = len > 0 ? calloc(len, sizeof *l) : NULL;
    pthread_mutex_lock(&lock);
    free(line);
    line = l;
    line_len = l ? len : 0;
    line_pos = 0;
    amp_factor = amp / 100.0f;
    pthread_mutex_unlock(&lock);
    return line_len;
}

JNIEXPORT jint JNICALL F(N_1echoProcess___3FIF)(JNIEnv *env, jclass cls, jfloatArray arr, jint n, jfloat mix)
{
    jfloat *p;
    n = bound(env, arr, n);
    if (!n || !(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL)))
        return 0;
    echo(p, n, mix);
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    return n;
}

JNIEXPORT jint JNICALL F(N_1echoProcess___3SIF)(JNIEnv *env, jclass cls, jshortArray arr, jint n, jfloat mix)
{
    jshort *p;
    float *tmp;
    jint i;
    n = bound(env, arr, n);
    if (!n || !(tmp = malloc(n * sizeof *tmp)))
        return 0;
    if (!(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL))) {
        free(tmp);
        return 0;
    }
    for (i = 0; i < n; i++)
        tmp[i] = p[i];
    echo(tmp, n, mix);
    for (i = 0; i < n; i++)
        p[i] = tmp[i] > 32767.0f ? 32767 : tmp[i] < -32768.0f ? -32768 : (jshort)tmp[i];
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    free(tmp);
    return n;
}
