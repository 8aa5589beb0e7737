// LIBS: -ltag
/*
 * Stand-in for the "taglib" native library, written for this project: it hands on to TagLib's
 * C++ API (Debian package libtag1-dev, which libtagc0-dev brings). TagLibPlugin.java and
 * MP3Plugin.java load it. N_loadFile opens the file with TagLib and returns it as the handle, or
 * -1 (the value the Java side tests) when TagLib cannot open or read it. The tag read is the
 * file's own; for a WAV whose ID3v2 tag is empty, its RIFF INFO tag (TagLib's C binding gives
 * only the former). Strings: 0 title, 1 and 19 artist, 17 genre, 26 album, 27 comment (null for
 * other ids). Numbers: 13 year, 25 track number (0 when absent). N_unload frees the file.
 */
#include <jni.h>
#include <stdint.h>
#include <taglib/fileref.h>
#include <taglib/tag.h>
#include <taglib/wavfile.h>

#define F(m) Java_com_garretor_droidsounde_plugins_TagLibPlugin_##m

struct Song {
    TagLib::FileRef file;
    TagLib::Tag *tag;
};

static TagLib::Tag *tag_of(jlong h)
{
    if (h == -1 || h == 0)
        return NULL;
    return ((Song *)(intptr_t)h)->tag;
}

/* A Java String from UTF-8 bytes (NewStringUTF takes modified UTF-8 only). */
static jstring utf8_string(JNIEnv *env, const TagLib::String &text)
{
    std::string s = text.to8Bit(true);
    jsize n = (jsize)s.size();
    jbyteArray bytes = env->NewByteArray(n);
    jclass cls = env->FindClass("java/lang/String");
    jmethodID ctor;
    jstring cs, r;
    if (!bytes || !cls)
        return NULL;
    ctor = env->GetMethodID(cls, "<init>", "([BLjava/lang/String;)V");
    cs = env->NewStringUTF("UTF-8");
    if (!ctor || !cs)
        return NULL;
    env->SetByteArrayRegion(bytes, 0, n, (const jbyte *)s.data());
    r = (jstring)env->NewObject(cls, ctor, bytes, cs);
    env->DeleteLocalRef(bytes);
    env->DeleteLocalRef(cs);
    env->DeleteLocalRef(cls);
    return r;
}

extern "C" {

JNIEXPORT jlong JNICALL F(N_1loadFile)(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path;
    if (!jpath || !(path = env->GetStringUTFChars(jpath, NULL)))
        return -1;
    Song *song = new Song{TagLib::FileRef(path), NULL};
    env->ReleaseStringUTFChars(jpath, path);
    if (song->file.isNull() || !(song->tag = song->file.tag())) {
        delete song;
        return -1;
    }
    TagLib::RIFF::WAV::File *wav = dynamic_cast<TagLib::RIFF::WAV::File *>(song->file.file());
    if (wav && song->tag->isEmpty() && wav->hasInfoTag())
        song->tag = wav->InfoTag();
    return (jlong)(intptr_t)song;
}

JNIEXPORT jstring JNICALL F(N_1getStringInfo)(JNIEnv *env, jclass cls, jlong h, jint id)
{
    TagLib::Tag *t = tag_of(h);
    if (!t)
        return NULL;
    switch (id) {
    case 0: return utf8_string(env, t->title());
    case 1:
    case 19: return utf8_string(env, t->artist());
    case 17: return utf8_string(env, t->genre());
    case 26: return utf8_string(env, t->album());
    case 27: return utf8_string(env, t->comment());
    default: return NULL;
    }
}

JNIEXPORT jint JNICALL F(N_1getIntInfo)(JNIEnv *env, jclass cls, jlong h, jint id)
{
    TagLib::Tag *t = tag_of(h);
    if (!t)
        return 0;
    if (id == 13)
        return (jint)t->year();
    if (id == 25)
        return (jint)t->track();
    return 0;
}

JNIEXPORT void JNICALL F(N_1unload)(JNIEnv *env, jclass cls, jlong h)
{
    if (h != -1 && h != 0)
        delete (Song *)(intptr_t)h;
}

}
