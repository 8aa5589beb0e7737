// LIBS: -larchive
/*
 * Stand-in for the archive reader behind utils/ArcFile.java ("arcfile"), written for this
 * project: it hands on to libarchive (Debian package libarchive-dev), so zip, 7z, rar, tar
 * (plain or compressed), lha/lzh, cab, iso, cpio and a single gzip/bzip2/xz-compressed file
 * really open, list and read.
 *
 * Model: openFile lists the archive once (regular files only, in archive order). Each listed
 * entry has a position, 1 for the first; that number is what the "position;size;path" lines
 * of getFileList show, what getPositionByIndex takes and returns, what findEntry returns and
 * what setPosition takes (0 = not found). The handle keeps one libarchive reader as a forward
 * cursor: moving to an entry reads on to its header, or reopens the archive when the entry
 * lies behind the cursor. openFile leaves the cursor on entry 1. currentPosition is the
 * position of the current entry while its data is untouched, and 0 once reading has begun
 * (the cursor is then inside the data), so ArcFile.getInputStream seeks back to the entry's
 * start. readFile/readFile2 read the current entry's data on from where the last read ended;
 * 0 = end of the entry, -1 = no entry or a read error.
 *
 * Names are the bytes stored in the archive (libarchive runs under a UTF-8 locale here, so
 * names stored as Unicode, e.g. in 7z, come out as UTF-8). getFlags gives a zip archive's
 * general-purpose flags of its first entry, with bit 11 (2048, names in UTF-8) set when any
 * entry carries it (zip writers set it only on non-ASCII names), 0 for other formats; ArcFile
 * decodes zip names as cp850 without that bit and as UTF-8 otherwise, and the Strings made here
 * follow the same rule. checkMem returns 1 for a live handle, 0 otherwise. testArchive reads
 * every entry through and returns the share read without error (1.0 = all). Handles are
 * checked against the open ones, so a stale or 0 handle does nothing.
 */
#define _GNU_SOURCE
#include <archive.h>
#include <archive_entry.h>
#include <jni.h>
#include <locale.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define F(m) Java_com_garretor_droidsounde_utils_ArcFile_##m
#define ZIP_UTF8 0x800

typedef struct {
    char *name;
    size_t name_len;
    int64_t size;
    long hdr; /* ordinal of its header among all headers of the archive */
} arc_entry;

typedef struct {
    char *path;
    int raw; /* single compressed file, read through libarchive's raw format */
    int zip;
    int flags;
    arc_entry *ent;
    int count;
    struct archive *a;
    long hdr;     /* ordinal of the last header read from a, -1 before the first */
    int cur;      /* position of the current entry, 0 = none */
    int consumed; /* data of the current entry has been read from */
} arc_t;

static arc_t **open_arcs;
static int n_open;

/* ---- locale: libarchive converts names to the current locale's charset ---- */

static locale_t utf8_locale(void)
{
    static locale_t loc;
    static int tried;
    if (!tried) {
        tried = 1;
        loc = newlocale(LC_ALL_MASK, "C.UTF-8", (locale_t)0);
        if (!loc)
            loc = newlocale(LC_ALL_MASK, "en_US.UTF-8", (locale_t)0);
    }
    return loc;
}

#define ENTER locale_t old_locale_ = utf8_locale() ? uselocale(utf8_locale()) : (locale_t)0
#define LEAVE do { if (old_locale_) uselocale(old_locale_); } while (0)

/* ---- handles ---- */

static arc_t *lookup(jlong ref)
{
    int i;
    for (i = 0; ref && i < n_open; i++)
        if ((jlong)(intptr_t)open_arcs[i] == ref)
            return open_arcs[i];
    return NULL;
}

static int remember(arc_t *r)
{
    arc_t **grown = realloc(open_arcs, (n_open + 1) * sizeof *grown);
    if (!grown)
        return 0;
    open_arcs = grown;
    open_arcs[n_open++] = r;
    return 1;
}

static void forget(arc_t *r)
{
    int i;
    for (i = 0; i < n_open; i++)
        if (open_arcs[i] == r) {
            open_arcs[i] = open_arcs[--n_open];
            return;
        }
}

/* ---- libarchive reader ---- */

static struct archive *open_reader(const char *path, int raw)
{
    struct archive *a = archive_read_new();
    if (!a)
        return NULL;
    archive_read_support_filter_all(a);
    if (raw)
        archive_read_support_format_raw(a);
    else
        archive_read_support_format_all(a);
    if (archive_read_open_filename(a, path, 65536) != ARCHIVE_OK) {
        archive_read_free(a);
        return NULL;
    }
    return a;
}

static void close_reader(arc_t *r)
{
    if (r->a)
        archive_read_free(r->a);
    r->a = NULL;
    r->hdr = -1;
    r->cur = 0;
    r->consumed = 0;
}

/* Moves the cursor to the header of entry k; 1 on success. */
static int seek_to(arc_t *r, int k)
{
    struct archive_entry *e;
    long target;
    int rc;
    if (k < 1 || k > r->count)
        return 0;
    target = r->ent[k - 1].hdr;
    if (!r->a || r->hdr > target || (r->hdr == target && r->consumed)) {
        close_reader(r);
        if (!(r->a = open_reader(r->path, r->raw)))
            return 0;
    }
    while (r->hdr < target) {
        rc = archive_read_next_header(r->a, &e);
        if (rc != ARCHIVE_OK && rc != ARCHIVE_WARN) {
            close_reader(r);
            return 0;
        }
        r->hdr++;
    }
    r->cur = k;
    r->consumed = 0;
    return 1;
}

/* Reads up to len bytes of the current entry's data; 0 at its end, -1 on error. */
static long read_data(arc_t *r, void *dst, size_t len)
{
    size_t done = 0;
    la_ssize_t n;
    if (!r->a || r->cur < 1 || r->hdr != r->ent[r->cur - 1].hdr)
        return -1;
    r->consumed = 1;
    while (done < len) {
        n = archive_read_data(r->a, (char *)dst + done, len - done);
        if (n < 0)
            return done ? (long)done : -1;
        if (n == 0)
            break;
        done += (size_t)n;
    }
    return (long)done;
}

/* ---- listing ---- */

static unsigned le16(const unsigned char *p) { return p[0] | (p[1] << 8); }
static unsigned long le32(const unsigned char *p)
{
    return p[0] | (p[1] << 8) | ((unsigned long)p[2] << 16) | ((unsigned long)p[3] << 24);
}

/* Flags of the zip's first central-directory entry, bit 11 added when any entry has it. */
static int zip_flags(const char *path)
{
    FILE *f = fopen(path, "rb");
    unsigned char *tail = NULL, *cd = NULL, lfh[8];
    long size, tl, i;
    unsigned long cd_size, cd_off, p;
    int first = -1, any = 0;
    if (!f)
        return 0;
    if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 22) {
        tl = size < 65557 ? size : 65557;
        tail = malloc(tl);
        if (tail && fseek(f, size - tl, SEEK_SET) == 0 && fread(tail, 1, tl, f) == (size_t)tl) {
            for (i = tl - 22; i >= 0; i--)
                if (!memcmp(tail + i, "PK\5\6", 4))
                    break;
            if (i >= 0) {
                cd_size = le32(tail + i + 12);
                cd_off = le32(tail + i + 16);
                if (cd_off + cd_size <= (unsigned long)size && cd_size <= (64UL << 20)
                    && (cd = malloc(cd_size ? cd_size : 1)) && fseek(f, (long)cd_off, SEEK_SET) == 0
                    && fread(cd, 1, cd_size, f) == cd_size)
                    for (p = 0; p + 46 <= cd_size && !memcmp(cd + p, "PK\1\2", 4);
                         p += 46 + le16(cd + p + 28) + le16(cd + p + 30) + le16(cd + p + 32)) {
                        if (first < 0)
                            first = (int)le16(cd + p + 8);
                        any |= le16(cd + p + 8) & ZIP_UTF8;
                    }
            }
        }
    }
    if (first < 0 && fseek(f, 0, SEEK_SET) == 0 && fread(lfh, 1, 8, f) == 8 && !memcmp(lfh, "PK\3\4", 4))
        first = (int)le16(lfh + 6);
    free(tail);
    free(cd);
    fclose(f);
    return first < 0 ? 0 : (first | any);
}

/* Name for the single file inside a compressed file: the file name without its last extension. */
static char *raw_name(const char *path)
{
    const char *base = strrchr(path, '/');
    const char *dot;
    size_t n;
    char *s;
    base = base ? base + 1 : path;
    dot = strrchr(base, '.');
    n = dot && dot > base ? (size_t)(dot - base) : strlen(base);
    if ((s = malloc(n + 1))) {
        memcpy(s, base, n);
        s[n] = 0;
    }
    return s;
}

static int add_entry(arc_t *r, const char *name, size_t name_len, int64_t size, long hdr)
{
    arc_entry *grown = realloc(r->ent, (r->count + 1) * sizeof *grown);
    if (!grown)
        return 0;
    r->ent = grown;
    if (!(grown[r->count].name = malloc(name_len + 1)))
        return 0;
    memcpy(grown[r->count].name, name, name_len);
    grown[r->count].name[name_len] = 0;
    grown[r->count].name_len = name_len;
    grown[r->count].size = size;
    grown[r->count].hdr = hdr;
    r->count++;
    return 1;
}

/* Lists the archive; 1 when it could be read as one (an empty archive included). */
static int list(arc_t *r)
{
    struct archive *a = open_reader(r->path, r->raw);
    struct archive_entry *e;
    long hdr = -1;
    int rc;
    static char scratch[65536];
    if (!a)
        return 0;
    if (r->raw && archive_filter_count(a) < 2) { /* no compression: not an archive */
        archive_read_free(a);
        return 0;
    }
    while ((rc = archive_read_next_header(a, &e)) == ARCHIVE_OK || rc == ARCHIVE_WARN) {
        const char *name;
        char *own = NULL;
        int64_t size;
        hdr++;
        if (archive_entry_filetype(e) != AE_IFREG)
            continue;
        name = r->raw ? (own = raw_name(r->path)) : archive_entry_pathname(e);
        if (!name)
            name = archive_entry_pathname_utf8(e);
        if (archive_entry_size_is_set(e) && !r->raw) {
            size = archive_entry_size(e);
        } else {
            la_ssize_t n;
            size = 0;
            while ((n = archive_read_data(a, scratch, sizeof scratch)) > 0)
                size += n;
        }
        if (name && !add_entry(r, name, strlen(name), size, hdr)) {
            free(own);
            break;
        }
        free(own);
    }
    if (hdr < 0 && rc != ARCHIVE_EOF) {
        archive_read_free(a);
        return 0;
    }
    r->zip = (archive_format(a) & ARCHIVE_FORMAT_BASE_MASK) == ARCHIVE_FORMAT_ZIP;
    archive_read_free(a);
    return 1;
}

static void free_arc(arc_t *r)
{
    int i;
    close_reader(r);
    for (i = 0; i < r->count; i++)
        free(r->ent[i].name);
    free(r->ent);
    free(r->path);
    free(r);
}

/* ---- Java helpers ---- */

static const char *charset(arc_t *r)
{
    return r->zip && !(r->flags & ZIP_UTF8) ? "cp850" : "UTF-8";
}

/* new String(bytes, charset), falling back to UTF-8 when the charset is not supported. */
static jstring make_string(JNIEnv *env, const char *b, size_t n, const char *cs)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V") : NULL;
    jbyteArray arr;
    jstring name, s;
    if (!ctor || !(arr = (*env)->NewByteArray(env, (jsize)n)))
        return NULL;
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)b);
    name = (*env)->NewStringUTF(env, cs);
    s = (*env)->NewObject(env, cls, ctor, arr, name);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, name);
        name = (*env)->NewStringUTF(env, "UTF-8");
        s = (*env)->NewObject(env, cls, ctor, arr, name);
    }
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, name);
    return s;
}

/* ---- natives ---- */

JNIEXPORT jlong JNICALL F(openFile)(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path;
    arc_t *r;
    int ok;
    if (!jpath || !(path = (*env)->GetStringUTFChars(env, jpath, NULL)))
        return 0;
    r = calloc(1, sizeof *r);
    if (r)
        r->path = strdup(path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!r || !r->path) {
        if (r)
            free(r);
        return 0;
    }
    r->hdr = -1;
    {
        ENTER;
        ok = list(r);
        if (!ok) {
            r->raw = 1;
            ok = list(r);
        }
        if (ok && r->zip)
            r->flags = zip_flags(r->path);
        if (ok && r->count > 0)
            seek_to(r, 1);
        LEAVE;
    }
    if (!ok || !remember(r)) {
        free_arc(r);
        return 0;
    }
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL F(closeFile)(JNIEnv *env, jclass cls, jlong ref)
{
    arc_t *r = lookup(ref);
    if (r) {
        forget(r);
        free_arc(r);
    }
}

JNIEXPORT jbyteArray JNICALL F(getFileList)(JNIEnv *env, jclass cls, jlong ref)
{
    arc_t *r = lookup(ref);
    size_t total = 0, n = 0;
    char *text;
    jbyteArray out;
    int i;
    if (!r)
        return (*env)->NewByteArray(env, 0);
    for (i = 0; i < r->count; i++)
        total += r->ent[i].name_len + 48;
    if (!(text = malloc(total + 1)))
        return NULL;
    for (i = 0; i < r->count; i++) {
        n += snprintf(text + n, total + 1 - n, "%d;%lld;", i + 1, (long long)r->ent[i].size);
        memcpy(text + n, r->ent[i].name, r->ent[i].name_len);
        n += r->ent[i].name_len;
        text[n++] = '\n';
    }
    out = (*env)->NewByteArray(env, (jsize)n);
    if (out)
        (*env)->SetByteArrayRegion(env, out, 0, (jsize)n, (const jbyte *)text);
    free(text);
    return out;
}

JNIEXPORT jshort JNICALL F(getFlags)(JNIEnv *env, jclass cls, jlong ref)
{
    arc_t *r = lookup(ref);
    return r ? (jshort)r->flags : 0;
}

JNIEXPORT jdouble JNICALL F(testArchive)(JNIEnv *env, jclass cls, jlong ref)
{
    arc_t *r = lookup(ref);
    static char scratch[65536];
    int k, good = 0, back;
    long n;
    if (!r || r->count == 0)
        return 0.0;
    back = r->cur;
    {
        ENTER;
        for (k = 1; k <= r->count; k++) {
            if (!seek_to(r, k))
                continue;
            while ((n = read_data(r, scratch, sizeof scratch)) > 0)
                ;
            good += n == 0;
        }
        if (back > 0)
            seek_to(r, back);
        LEAVE;
    }
    return (double)good / r->count;
}

JNIEXPORT void JNICALL F(rewind)(JNIEnv *env, jclass cls, jlong ref)
{
    arc_t *r = lookup(ref);
    if (r) {
        ENTER;
        seek_to(r, 1);
        LEAVE;
    }
}

JNIEXPORT jint JNICALL F(getTotalCount)(JNIEnv *env, jclass cls, jlong ref)
{
    arc_t *r = lookup(ref);
    return r ? r->count : 0;
}

JNIEXPORT jlong JNICALL F(currentPosition)(JNIEnv *env, jclass cls, jlong ref)
{
    arc_t *r = lookup(ref);
    return r && !r->consumed ? r->cur : 0;
}

JNIEXPORT void JNICALL F(setPosition)(JNIEnv *env, jclass cls, jlong ref, jlong position)
{
    arc_t *r = lookup(ref);
    if (r && position >= 1 && position <= r->count) {
        ENTER;
        seek_to(r, (int)position);
        LEAVE;
    }
}

JNIEXPORT jlong JNICALL F(nextPosition)(JNIEnv *env, jclass cls, jlong ref)
{
    arc_t *r = lookup(ref);
    int ok;
    if (!r || r->cur >= r->count)
        return 0;
    {
        ENTER;
        ok = seek_to(r, r->cur + 1);
        LEAVE;
    }
    return ok ? r->cur : 0;
}

JNIEXPORT jlong JNICALL F(getPositionByIndex)(JNIEnv *env, jclass cls, jlong ref, jlong index)
{
    arc_t *r = lookup(ref);
    int ok;
    if (!r || index < 1 || index > r->count)
        return 0;
    {
        ENTER;
        ok = seek_to(r, (int)index);
        LEAVE;
    }
    return ok ? index : 0;
}

JNIEXPORT jstring JNICALL F(getcurrentName)(JNIEnv *env, jclass cls, jlong ref, jbyteArray name)
{
    arc_t *r = lookup(ref);
    arc_entry *e;
    jsize n;
    if (!r || r->cur < 1)
        return NULL;
    e = &r->ent[r->cur - 1];
    if (name) {
        n = (*env)->GetArrayLength(env, name) - 1;
        if (n > (jsize)e->name_len)
            n = (jsize)e->name_len;
        if (n > 0)
            (*env)->SetByteArrayRegion(env, name, 0, n, (const jbyte *)e->name);
    }
    return make_string(env, e->name, e->name_len, charset(r));
}

JNIEXPORT jstring JNICALL F(getentryName)(JNIEnv *env, jclass cls, jlong ref, jlong index)
{
    arc_t *r = lookup(ref);
    if (!r || index < 1 || index > r->count)
        return NULL;
    return make_string(env, r->ent[index - 1].name, r->ent[index - 1].name_len, charset(r));
}

JNIEXPORT jlong JNICALL F(getcurrentSize)(JNIEnv *env, jclass cls, jlong ref)
{
    arc_t *r = lookup(ref);
    return r && r->cur >= 1 ? r->ent[r->cur - 1].size : 0;
}

JNIEXPORT jint JNICALL F(checkMem)(JNIEnv *env, jclass cls, jlong ref)
{
    return lookup(ref) ? 1 : 0;
}

JNIEXPORT jint JNICALL F(readFile)(JNIEnv *env, jclass cls, jlong ref, jbyteArray buffer, jint offset, jint length)
{
    arc_t *r = lookup(ref);
    char *tmp;
    long n;
    jsize cap;
    if (!r || !buffer || offset < 0 || length < 0)
        return -1;
    cap = (*env)->GetArrayLength(env, buffer);
    if (offset > cap)
        return -1;
    if (length > cap - offset)
        length = cap - offset;
    if (!(tmp = malloc(length ? length : 1)))
        return -1;
    {
        ENTER;
        n = read_data(r, tmp, (size_t)length);
        LEAVE;
    }
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buffer, offset, (jsize)n, (const jbyte *)tmp);
    free(tmp);
    return (jint)n;
}

/*
 * Fills the direct buffer from its start. offset is the caller's offset in its own array, which
 * ArcFile applies itself when it copies the buffer out (bb.get(b, offset, rc)).
 */
JNIEXPORT jint JNICALL F(readFile2)(JNIEnv *env, jclass cls, jlong ref, jobject buffer, jint offset, jint length)
{
    arc_t *r = lookup(ref);
    void *dst = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong cap;
    long n;
    if (!r || !dst || length < 0)
        return -1;
    cap = (*env)->GetDirectBufferCapacity(env, buffer);
    if (length > cap)
        length = (jint)cap;
    {
        ENTER;
        n = read_data(r, dst, (size_t)length);
        LEAVE;
    }
    return (jint)n;
}

/* Position of the entry with that stored name ('/' and '\' count as equal), 0 if none. */
JNIEXPORT jlong JNICALL F(findEntry)(JNIEnv *env, jclass cls, jlong ref, jbyteArray name, jint length)
{
    arc_t *r = lookup(ref);
    jbyte *want;
    int i, ok = 0;
    size_t j;
    if (!r || !name || length < 0 || length > (*env)->GetArrayLength(env, name))
        return 0;
    if (!(want = malloc(length ? length : 1)))
        return 0;
    (*env)->GetByteArrayRegion(env, name, 0, length, want);
    for (i = 0; i < r->count; i++) {
        arc_entry *e = &r->ent[i];
        if (e->name_len != (size_t)length)
            continue;
        for (j = 0; j < e->name_len; j++) {
            char a = e->name[j], b = (char)want[j];
            if (a != b && !((a == '/' || a == '\\') && (b == '/' || b == '\\')))
                break;
        }
        if (j == e->name_len)
            break;
    }
    free(want);
    if (i == r->count)
        return 0;
    {
        ENTER;
        ok = seek_to(r, i + 1);
        LEAVE;
    }
    return ok ? i + 1 : 0;
}
