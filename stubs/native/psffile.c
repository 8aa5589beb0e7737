/*
 * Stand-in for the "psffile" native library, written for this project; it does the work
 * itself. PSFFile.java loads it. N_getTagInfo reads a PSF-family file (PSF, GSF, SNSF, NCSF...):
 * the 16-byte header ("PSF", version, reserved size, compressed program size, CRC), skips the
 * reserved and program areas, and copies the "[TAG]" section that follows into the byte
 * array as "name=value\n" lines (Shift_JIS or UTF-8 bytes as stored; whitespace around names
 * and values dropped, lines without '=' left out), as many whole lines as fit with a NUL left
 * at the end. Returns the number of bytes written, or -1 when the file cannot be read, -2 when
 * it is no PSF file, -3 when it has no tag section.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG_MAX 50000

static unsigned long le32(const unsigned char *p)
{
    return p[0] | (p[1] << 8) | ((unsigned long)p[2] << 16) | ((unsigned long)p[3] << 24);
}

static int is_space(unsigned char c) { return c <= 0x20; }

/* Trims bytes <= 0x20 from both ends of [*s, *e). */
static void trim(const char **s, const char **e)
{
    while (*s < *e && is_space((unsigned char)**s))
        (*s)++;
    while (*e > *s && is_space((unsigned char)(*e)[-1]))
        (*e)--;
}

static long read_tag(const char *path, char *text, long *textlen)
{
    FILE *f = fopen(path, "rb");
    unsigned char hdr[16];
    char mark[5];
    unsigned long long off;
    if (!f)
        return -1;
    if (fread(hdr, 1, 16, f) != 16 || memcmp(hdr, "PSF", 3) != 0) {
        fclose(f);
        return -2;
    }
    off = 16ULL + le32(hdr + 4) + le32(hdr + 8);
    if (fseek(f, (long)off, SEEK_SET) != 0 || fread(mark, 1, 5, f) != 5 || memcmp(mark, "[TAG]", 5) != 0) {
        fclose(f);
        return -3;
    }
    *textlen = (long)fread(text, 1, TAG_MAX, f);
    fclose(f);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_garretor_droidsounde_plugins_PSFFile_N_1getTagInfo(JNIEnv *env, jclass cls, jstring jpath, jbyteArray info)
{
    const char *path;
    char *text, *out;
    long textlen = 0, rc;
    jint cap, n = 0;
    const char *p, *end;
    if (!jpath || !info)
        return -1;
    cap = (*env)->GetArrayLength(env, info) - 1;
    text = malloc(TAG_MAX);
    out = malloc(cap > 0 ? cap : 1);
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!text || !out || !path) {
        free(text);
        free(out);
        if (path)
            (*env)->ReleaseStringUTFChars(env, jpath, path);
        return -1;
    }
    rc = read_tag(path, text, &textlen);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (rc == 0) {
        for (p = text, end = text + textlen; p < end;) {
            const char *nl = memchr(p, '\n', end - p);
            const char *le = nl ? nl : end;
            const char *eq = memchr(p, '=', le - p);
            if (eq) {
                const char *ks = p, *ke = eq, *vs = eq + 1, *ve = le;
                trim(&ks, &ke);
                trim(&vs, &ve);
                if (ke > ks) {
                    jint need = (jint)((ke - ks) + 1 + (ve - vs) + 1);
                    if (n + need > cap)
                        break;
                    memcpy(out + n, ks, ke - ks);
                    n += (jint)(ke - ks);
                    out[n++] = '=';
                    memcpy(out + n, vs, ve - vs);
                    n += (jint)(ve - vs);
                    out[n++] = '\n';
                }
            }
            p = nl ? nl + 1 : end;
        }
        if (n > 0)
            (*env)->SetByteArrayRegion(env, info, 0, n, (const jbyte *)out);
        rc = n;
    }
    free(text);
    free(out);
    return rc;
}
