/*
 * Stand-in for the "mp3encoder" native library, written for this project. MP3Encoder.java
 * loads it; nothing in the project calls it. It encodes nothing, writes no file and reports
 * failure (false), so no caller can take a missing MP3 for a made one.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_garretor_droidsounde_plugins_MP3Encoder_EncodeFileMP3(JNIEnv *env, jclass cls, jstring in, jstring out, jint bitrate, jint quality, jint vbr)
{
    return JNI_FALSE;
}
