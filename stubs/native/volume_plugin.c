/*
 * Stand-in for the "volume_plugin" native library, written for this project; it does the work
 * itself. VolumePlugin.java (the standalone class) loads it: every value of the interleaved
 * block is multiplied in place by the factor VolumePlugin passes (16-bit results clipped), and
 * the number of values processed is returned.
 */
#include <jni.h>

#define F(m) Java_com_garretor_droidsounde_plugins_VolumePlugin_##m

static jint bound(JNIEnv *env, jarray arr, jint n)
{
    jint len;
    if (!arr || n <= 0)
        return 0;
    len = (*env)->GetArrayLength(env, arr);
    return n < len ? n : len;
}

JNIEXPORT jint JNICALL F(N_1volume_1processSamples___3SIF)(JNIEnv *env, jobject obj, jshortArray arr, jint n, jfloat factor)
{
    jshort *p;
    jint i;
    n = bound(env, arr, n);
    if (!n || !(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL)))
        return 0;
    for (i = 0; i < n; i++) {
        float v = p[i] * factor;
        p[i] = v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : (jshort)v;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    return n;
}

JNIEXPORT jint JNICALL F(N_1volume_1processSamples___3FIF)(JNIEnv *env, jobject obj, jfloatArray arr, jint n, jfloat factor)
{
    jfloat *p;
    jint i;
    n = bound(env, arr, n);
    if (!n || !(p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL)))
        return 0;
    for (i = 0; i < n; i++)
        p[i] *= factor;
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, 0);
    return n;
}
