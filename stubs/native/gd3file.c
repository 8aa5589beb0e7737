// LIBS: -lz
/*
 * Stand-in for the "gd3file" native library, written for this project; it does the work
 * itself, with zlib. GD3Parser.java loads it.
 *  - GetTagInfo reads a VGM file, plain or gzipped (.vgz; zlib reads both), checks "Vgm ", takes
 *    the GD3 offset at 0x14 (relative to 0x14) and copies the GD3 block found there ("Gd3 ",
 *    version, LE length, then the UTF-16LE strings) into the byte array from offset 0, cut to
 *    the array's size. Returns the number of bytes copied, or -1 when the file cannot be read,
 *    -2 when it is no VGM file, -3 when it has no GD3 block.
 *  - GZDecompress inflates in_len bytes of gzip or zlib data from a direct buffer and returns
 *    them as a new byte array (null on bad data or a non-direct buffer).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

static unsigned long le32(const unsigned char *p)
{
    return p[0] | (p[1] << 8) | ((unsigned long)p[2] << 16) | ((unsigned long)p[3] << 24);
}

JNIEXPORT jlong JNICALL Java_com_garretor_droidsounde_plugins_GD3Parser_GetTagInfo(JNIEnv *env, jclass cls, jstring jpath, jbyteArray out)
{
    const char *path;
    gzFile f;
    unsigned char hdr[0x18], gd3[12], *buf;
    unsigned long rel, len;
    jint cap;
    long got;
    if (!jpath || !out)
        return -1;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path)
        return -1;
    f = gzopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f)
        return -1;
    if (gzread(f, hdr, sizeof hdr) != sizeof hdr || memcmp(hdr, "Vgm ", 4) != 0) {
        gzclose(f);
        return -2;
    }
    rel = le32(hdr + 0x14);
    if (rel == 0 || gzseek(f, (z_off_t)(0x14 + rel), SEEK_SET) < 0
        || gzread(f, gd3, sizeof gd3) != sizeof gd3 || memcmp(gd3, "Gd3 ", 4) != 0) {
        gzclose(f);
        return -3;
    }
    len = le32(gd3 + 8);
    cap = (*env)->GetArrayLength(env, out);
    if (cap < (jint)sizeof gd3) {
        gzclose(f);
        return -3;
    }
    if (len > (unsigned long)(cap - sizeof gd3))
        len = cap - sizeof gd3;
    buf = malloc(sizeof gd3 + len);
    if (!buf) {
        gzclose(f);
        return -1;
    }
    memcpy(buf, gd3, sizeof gd3);
    got = len ? gzread(f, buf + sizeof gd3, (unsigned)len) : 0;
    gzclose(f);
    if (got < 0)
        got = 0;
    (*env)->SetByteArrayRegion(env, out, 0, (jint)(sizeof gd3 + got), (const jbyte *)buf);
    free(buf);
    return (jlong)(sizeof gd3 + got);
}

JNIEXPORT jbyteArray JNICALL Java_com_garretor_droidsounde_plugins_GD3Parser_GZDecompress(JNIEnv *env, jclass cls, jobject in, jint in_len)
{
    unsigned char *src = in ? (*env)->GetDirectBufferAddress(env, in) : NULL;
    unsigned char *dst = NULL, *grown;
    size_t cap = 0;
    z_stream z;
    int rc = Z_OK;
    jbyteArray result = NULL;
    if (!src || in_len <= 0 || (*env)->GetDirectBufferCapacity(env, in) < in_len)
        return NULL;
    memset(&z, 0, sizeof z);
    if (inflateInit2(&z, 15 + 32) != Z_OK)
        return NULL;
    z.next_in = src;
    z.avail_in = (uInt)in_len;
    while (rc == Z_OK) {
        if (z.total_out == cap) {
            cap = cap ? cap * 2 : (size_t)in_len * 4 + 4096;
            grown = realloc(dst, cap);
            if (!grown)
                break;
            dst = grown;
        }
        z.next_out = dst + z.total_out;
        z.avail_out = (uInt)(cap - z.total_out);
        rc = inflate(&z, Z_NO_FLUSH);
    }
    if (rc == Z_STREAM_END) {
        result = (*env)->NewByteArray(env, (jsize)z.total_out);
        if (result)
            (*env)->SetByteArrayRegion(env, result, 0, (jsize)z.total_out, (const jbyte *)dst);
    }
    inflateEnd(&z);
    free(dst);
    return result;
}
