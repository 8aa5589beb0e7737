/*
 * Stand-in for the "midi_processing" native library, written for this project; it does the
 * work itself for standard MIDI files (SMF) and converts no other format. MidiFile.java loads
 * it. An SMF is a file starting with "MThd" within its first 48 bytes, or a RIFF RMID file whose
 * "data" chunk holds one.
 *  - N_processFile copies the SMF bytes unchanged into the array and returns their count; -1
 *    for other formats (XMI, MUS, HMI...), unreadable files or a too small array.
 *  - N_getSubsongCount: 1 for a readable file, 0 otherwise.
 *  - N_getLength: the SMF's playing time in ms, from its ticks and tempo changes (or SMPTE
 *    timing); a readable file that is no SMF gets a plain 60000 ms estimate, an unreadable one 0.
 *  - N_getChannelCount: how many of the 16 MIDI channels the SMF's channel messages use.
 *  - N_getLoopStart / N_getLoopEnd: loop points in ticks, from "loopStart"/"loopEnd" text or
 *    marker events (any case) or controller 111 (loop start; the end is then the last tick);
 *    0 when the SMF has none. The subsong and loops arguments do not change the result.
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FILE (64L << 20)
#define ESTIMATE_MS 60000

typedef struct {
    long long tick;
    long tempo;
} tempo_ev;

typedef struct {
    unsigned char *file;
    long file_len;
    const unsigned char *smf; /* NULL when the file is no SMF */
    long smf_len;
    int division;
    long long end_tick;
    tempo_ev *tempos;
    int ntempos, cap_tempos;
    int channels; /* bit mask */
    long long loop_start, loop_end;
} midi_info;

static unsigned long be32(const unsigned char *p)
{
    return ((unsigned long)p[0] << 24) | ((unsigned long)p[1] << 16) | (p[2] << 8) | p[3];
}

static unsigned long le32(const unsigned char *p)
{
    return p[0] | (p[1] << 8) | ((unsigned long)p[2] << 16) | ((unsigned long)p[3] << 24);
}

static int read_file(JNIEnv *env, jstring jpath, midi_info *m)
{
    const char *path;
    FILE *f;
    long n;
    memset(m, 0, sizeof *m);
    if (!jpath || !(path = (*env)->GetStringUTFChars(env, jpath, NULL)))
        return 0;
    f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f)
        return 0;
    if (fseek(f, 0, SEEK_END) != 0 || (n = ftell(f)) <= 0 || n > MAX_FILE || fseek(f, 0, SEEK_SET) != 0
        || !(m->file = malloc(n)) || fread(m->file, 1, n, f) != (size_t)n) {
        free(m->file);
        m->file = NULL;
        fclose(f);
        return 0;
    }
    fclose(f);
    m->file_len = n;
    return 1;
}

/* Finds the SMF inside the file: RIFF RMID "data" chunk, else "MThd" in the first 48 bytes. */
static void find_smf(midi_info *m)
{
    const unsigned char *d = m->file;
    long n = m->file_len, pos, i;
    if (n >= 12 && !memcmp(d, "RIFF", 4) && !memcmp(d + 8, "RMID", 4)) {
        for (pos = 12; pos + 8 <= n; pos += 8 + ((le32(d + pos + 4) + 1) & ~1UL)) {
            unsigned long size = le32(d + pos + 4);
            if (!memcmp(d + pos, "data", 4)) {
                if (size > (unsigned long)(n - pos - 8))
                    size = n - pos - 8;
                if (size >= 14 && !memcmp(d + pos + 8, "MThd", 4)) {
                    m->smf = d + pos + 8;
                    m->smf_len = (long)size;
                }
                return;
            }
        }
        return;
    }
    for (i = 0; i + 14 <= n && i < 48; i++)
        if (!memcmp(d + i, "MThd", 4)) {
            m->smf = d + i;
            m->smf_len = n - i;
            return;
        }
}

static int read_vlq(const unsigned char **p, const unsigned char *end, unsigned long *v)
{
    int i;
    *v = 0;
    for (i = 0; i < 4 && *p < end; i++) {
        unsigned char c = *(*p)++;
        *v = (*v << 7) | (c & 0x7f);
        if (!(c & 0x80))
            return 1;
    }
    return 0;
}

static void add_tempo(midi_info *m, long long tick, long tempo)
{
    if (m->ntempos == m->cap_tempos) {
        int cap = m->cap_tempos ? m->cap_tempos * 2 : 64;
        tempo_ev *t = realloc(m->tempos, cap * sizeof *t);
        if (!t)
            return;
        m->tempos = t;
        m->cap_tempos = cap;
    }
    m->tempos[m->ntempos].tick = tick;
    m->tempos[m->ntempos].tempo = tempo;
    m->ntempos++;
}

static int text_is(const unsigned char *t, unsigned long len, const char *word)
{
    size_t i, n = strlen(word);
    if (len != n)
        return 0;
    for (i = 0; i < n; i++)
        if (tolower(t[i]) != tolower((unsigned char)word[i]))
            return 0;
    return 1;
}

static void parse_track(midi_info *m, const unsigned char *p, const unsigned char *end)
{
    long long tick = 0;
    unsigned char status = 0;
    unsigned long delta, len;
    while (p < end) {
        if (!read_vlq(&p, end, &delta) || p >= end)
            break;
        tick += delta;
        if (*p & 0x80)
            status = *p++;
        if (status == 0xff) {
            unsigned char type;
            if (p >= end)
                break;
            type = *p++;
            if (!read_vlq(&p, end, &len) || len > (unsigned long)(end - p))
                break;
            if (type == 0x51 && len == 3)
                add_tempo(m, tick, ((long)p[0] << 16) | (p[1] << 8) | p[2]);
            else if ((type == 0x01 || type == 0x06) && text_is(p, len, "loopStart"))
                m->loop_start = tick;
            else if ((type == 0x01 || type == 0x06) && text_is(p, len, "loopEnd"))
                m->loop_end = tick;
            p += len;
            status = 0;
            if (type == 0x2f)
                break;
        } else if (status == 0xf0 || status == 0xf7) {
            if (!read_vlq(&p, end, &len) || len > (unsigned long)(end - p))
                break;
            p += len;
            status = 0;
        } else if (status >= 0x80) {
            int n = (status & 0xf0) == 0xc0 || (status & 0xf0) == 0xd0 ? 1 : 2;
            if (end - p < n)
                break;
            m->channels |= 1 << (status & 0x0f);
            if ((status & 0xf0) == 0xb0 && p[0] == 111 && !m->loop_start)
                m->loop_start = tick;
            p += n;
        } else {
            break; /* data byte without a running status */
        }
    }
    if (tick > m->end_tick)
        m->end_tick = tick;
}

static int parse_smf(midi_info *m)
{
    const unsigned char *d = m->smf, *p, *end;
    unsigned long hlen;
    if (!d)
        return 0;
    hlen = be32(d + 4);
    if (hlen < 6 || hlen > (unsigned long)(m->smf_len - 8))
        return 0;
    m->division = (d[12] << 8) | d[13];
    end = d + m->smf_len;
    for (p = d + 8 + hlen; p + 8 <= end;) {
        unsigned long len = be32(p + 4);
        const unsigned char *tend = len > (unsigned long)(end - p - 8) ? end : p + 8 + len;
        if (!memcmp(p, "MTrk", 4))
            parse_track(m, p + 8, tend);
        p = tend;
    }
    return m->division != 0;
}

static int cmp_tempo(const void *a, const void *b)
{
    const tempo_ev *x = a, *y = b;
    return x->tick < y->tick ? -1 : x->tick > y->tick;
}

static long long length_ms(midi_info *m)
{
    long long tick = 0;
    double us = 0;
    long tempo = 500000;
    int i;
    if (m->division & 0x8000) {
        int fps = -(signed char)(m->division >> 8), tpf = m->division & 0xff;
        return fps > 0 && tpf > 0 ? m->end_tick * 1000 / ((long long)fps * tpf) : 0;
    }
    qsort(m->tempos, m->ntempos, sizeof *m->tempos, cmp_tempo);
    for (i = 0; i < m->ntempos && m->tempos[i].tick < m->end_tick; i++) {
        us += (double)(m->tempos[i].tick - tick) * tempo / m->division;
        tick = m->tempos[i].tick;
        tempo = m->tempos[i].tempo;
    }
    us += (double)(m->end_tick - tick) * tempo / m->division;
    return (long long)(us / 1000.0 + 0.5);
}

/* Reads and parses the file; returns 0 unreadable, 1 readable but no SMF, 2 SMF parsed. */
static int load(JNIEnv *env, jstring path, midi_info *m)
{
    if (!read_file(env, path, m))
        return 0;
    find_smf(m);
    return parse_smf(m) ? 2 : 1;
}

static void release(midi_info *m)
{
    free(m->file);
    free(m->tempos);
}

#define F(x) Java_com_garretor_droidsounde_plugins_MidiFile_##x

JNIEXPORT jlong JNICALL F(N_1processFile)(JNIEnv *env, jclass cls, jstring path, jstring ext, jbyteArray out)
{
    midi_info m;
    jlong r = -1;
    if (load(env, path, &m) == 2 && out && (*env)->GetArrayLength(env, out) >= m.smf_len) {
        (*env)->SetByteArrayRegion(env, out, 0, (jsize)m.smf_len, (const jbyte *)m.smf);
        r = m.smf_len;
    }
    release(&m);
    return r;
}

JNIEXPORT jlong JNICALL F(N_1getSubsongCount)(JNIEnv *env, jclass cls, jstring path, jstring ext)
{
    midi_info m;
    jlong r = load(env, path, &m) ? 1 : 0;
    release(&m);
    return r;
}

JNIEXPORT jlong JNICALL F(N_1getLength)(JNIEnv *env, jclass cls, jstring path, jstring ext, jint subsong)
{
    midi_info m;
    int kind = load(env, path, &m);
    jlong r = kind == 2 ? length_ms(&m) : kind == 1 ? ESTIMATE_MS : 0;
    release(&m);
    return r;
}

JNIEXPORT jlong JNICALL F(N_1getChannelCount)(JNIEnv *env, jclass cls, jstring path, jstring ext, jint subsong)
{
    midi_info m;
    jlong r = 0;
    int i;
    if (load(env, path, &m) == 2)
        for (i = 0; i < 16; i++)
            r += (m.channels >> i) & 1;
    release(&m);
    return r;
}

JNIEXPORT jlong JNICALL F(N_1getLoopStart)(JNIEnv *env, jclass cls, jstring path, jstring ext, jint subsong, jboolean loops)
{
    midi_info m;
    jlong r = load(env, path, &m) == 2 ? m.loop_start : 0;
    release(&m);
    return r;
}

JNIEXPORT jlong JNICALL F(N_1getLoopEnd)(JNIEnv *env, jclass cls, jstring path, jstring ext, jint subsong, jboolean loops)
{
    midi_info m;
    jlong r = 0;
    if (load(env, path, &m) == 2 && (m.loop_start || m.loop_end))
        r = m.loop_end ? m.loop_end : m.end_tick;
    release(&m);
    return r;
}
