// LIBS: -ltag_c
/*
 * Stand-in for the "taglib" native library, written for this project: it hands on to the TagLib
 * C binding (Debian package libtagc0-dev, <taglib/tag_c.h>). TagLibPlugin.java and MP3Plugin.java
 * load it. N_loadFile opens the file with TagLib and returns it as the handle, or -1 (the value
 * the Java side tests) when TagLib cannot open or read it. Strings: 0 title, 1 and 19 artist,
 * 17 genre, 26 album, 27 comment (UTF-8 from TagLib; null for other ids). Numbers: 13 year,
 * 25 track number (0 when absent). N_unload frees the TagLib file.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <taglib/tag_c.h>

#define F(m) Java_com_garretor_droidsounde_plugins_TagLibPlugin_##m

static TagLib_Tag *tag_of(jlong h)
{
    if (h == -1 || h == 0)
        return NULL;
    return taglib_file_tag((TagLib_File *)(intptr_t)h);
}

/* A Java String from UTF-8 bytes (NewStringUTF takes modified UTF-8 only). */
static jstring utf8_string(JNIEnv *env, const char *s)
{
    jsize n = (jsize)strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor;
    jstring cs, r;
    if (!bytes || !cls)
        return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    cs = (*env)->NewStringUTF(env, "UTF-8");
    if (!ctor || !cs)
        return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)s);
    r = (*env)->NewObject(env, cls, ctor, bytes, cs);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

JNIEXPORT jlong JNICALL F(N_1loadFile)(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path;
    TagLib_File *f;
    if (!jpath || !(path = (*env)->GetStringUTFChars(env, jpath, NULL)))
        return -1;
    taglib_set_strings_unicode(1);
    taglib_set_string_management_enabled(0);
    f = taglib_file_new(path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f)
        return -1;
    if (!taglib_file_is_valid(f) || !taglib_file_tag(f)) {
        taglib_file_free(f);
        return -1;
    }
    return (jlong)(intptr_t)f;
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jclass cls, jlong h, jint id)
{
    TagLib_Tag *t = tag_of(h);
    char *s;
    jstring r;
    if (!t)
        return NULL;
    switch (id) {
    case 0: s = taglib_tag_title(t); break;
    case 1:
    case 19: s = taglib_tag_artist(t); break;
    case 17: s = taglib_tag_genre(t); break;
    case 26: s = taglib_tag_album(t); break;
    case 27: s = taglib_tag_comment(t); break;
    default: return NULL;
    }
    if (!s)
        return NULL;
    r = utf8_string(env, s);
    taglib_free(s);
    return r;
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jclass cls, jlong h, jint id)
{
    TagLib_Tag *t = tag_of(h);
    if (!t)
        return 0;
    if (id == 13)
        return (jint)taglib_tag_year(t);
    if (id == 25)
        return (jint)taglib_tag_track(t);
    return 0;
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jclass cls, jlong h)
{
    if (h != -1 && h != 0)
        taglib_file_free((TagLib_File *)(intptr_t)h);
}
