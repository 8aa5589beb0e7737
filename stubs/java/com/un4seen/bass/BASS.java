/*
 * Stand-in for the BASS audio library, written for this project from the calls its plugins make.
 * Pure Java, no native code. It decodes PCM WAV (8/16/24/32-bit integer and 32-bit float) from a
 * file or from an http/https/ftp URL (raw "audio/L16" PCM over HTTP too). Files that are not WAV
 * are handed to served Java decoders, which decode them whole into memory as 16-bit PCM when the
 * stream is opened: MP3 (MPEG audio) to mp3spi, Ogg Vorbis to JOrbis (the decoder under vorbisspi,
 * whose own converter drops the end of short files); their ID3 tags or Vorbis comments are read
 * for TAGS. FLAC is BASSFLAC's (jflac). Any other data fails with a format error. BASSMIDI streams
 * are silent (see BASSMIDI.java).
 */
package com.un4seen.bass;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;
import javazoom.spi.mpeg.sampled.convert.MpegFormatConversionProvider;
import javazoom.spi.mpeg.sampled.file.MpegAudioFileReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

public class BASS {
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_TIMEOUT = 40;

    public static final int BASS_SAMPLE_LOOP = 4;
    public static final int BASS_SAMPLE_FLOAT = 256;
    public static final int BASS_STREAM_BLOCK = 0x100000;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_STREAM_STATUS = 0x800000;

    public static final int BASS_CONFIG_NET_TIMEOUT = 11;
    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_NET_PROXY = 17;
    public static final int BASS_CONFIG_NET_PASSIVE = 18;
    public static final int BASS_CONFIG_NET_PLAYLIST = 21;
    public static final int BASS_CONFIG_NET_READTIMEOUT = 37;

    /** Position modes: the low byte is the unit (0 = bytes, 2 = MIDI ticks), higher bits are flags. */
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_POS_DECODE = 0x10000000;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_SIZE = 8;

    /** OR-ed into the length given to BASS_ChannelGetData to get 32-bit float samples. */
    public static final int BASS_DATA_FLOAT = 0x40000000;
    public static final int BASS_ATTRIB_BITRATE = 12;

    public static final int BASS_SYNC_POS = 0;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_SETPOS = 11;
    public static final int BASS_SYNC_OGG_CHANGE = 12;
    public static final int BASS_SYNC_MIDI_EVENT = BASSMIDI.BASS_SYNC_MIDI_EVENT;
    public static final int BASS_SYNC_MIXTIME = 0x40000000;

    public static final int BASS_TAG_ID3V2 = 1;
    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_HTTP = 3;
    public static final int BASS_TAG_ICY = 4;
    public static final int BASS_TAG_META = 5;
    public static final int BASS_TAG_MP4 = 7;

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        /** Bits per sample of the source (32 for float), 0 when not PCM. */
        public int origres;
    }

    public static class FloatValue {
        public float value;
    }

    /** handle = the sync's own handle, channel = the channel it was set on. */
    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    /** buffer == null: download ended; length == 0: buffer holds the NUL-separated headers. */
    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    static final int ERROR_OK = 0, ERROR_HANDLE = 5, ERROR_POSITION = 7, ERROR_INIT = 8, ERROR_ALREADY = 14,
            ERROR_ILLPARAM = 20, ERROR_DEVICE = 23, ERROR_NOTAVAIL = 37, ERROR_FILEFORM = 41, ERROR_ENDED = 45;
    private static final int FILEPOS_CONNECTED = 4, FILEPOS_BUFFER = 5, POS_MIDI_TICK = 2;
    private static final int SYNC_TYPE_MASK = 0x00FFFFFF;
    /** Bytes held by a BASS_STREAM_BLOCK download before the downloader waits for the decoder. */
    private static final int NET_BLOCK = 256 * 1024;

    private static final ThreadLocal<int[]> error = new ThreadLocal<int[]>() {
        @Override protected int[] initialValue() { return new int[1]; }
    };
    private static final AtomicInteger handles = new AtomicInteger(1);
    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private static final Set<Integer> devices = new HashSet<>();
    private static final Map<Integer, Integer> config = new ConcurrentHashMap<>();
    private static volatile boolean noProxy;

    static int newHandle() { return handles.getAndIncrement(); }

    static int fail(int code) { error.get()[0] = code; return 0; }

    static boolean ok() { error.get()[0] = ERROR_OK; return true; }

    static Channel channel(int handle) { return channels.get(handle); }

    static synchronized boolean initialised() { return !devices.isEmpty(); }

    public static int BASS_ErrorGetCode() { return error.get()[0]; }

    /** Device -1 is the default output (device 1), 0 is "no sound"; each can be initialised once. */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        int dev = device == -1 ? 1 : device;
        if (dev < 0) return fail(ERROR_DEVICE) != 0;
        if (!devices.add(dev)) return fail(ERROR_ALREADY) != 0;
        return ok();
    }

    /** Frees every initialised device and every stream. */
    public static synchronized boolean BASS_Free() {
        if (devices.isEmpty()) return fail(ERROR_INIT) != 0;
        devices.clear();
        for (Channel ch : channels.values()) ch.close();
        channels.clear();
        return ok();
    }

    public static synchronized boolean BASS_Stop() {
        return devices.isEmpty() ? fail(ERROR_INIT) != 0 : ok();
    }

    public static boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return ok();
    }

    /** Only BASS_CONFIG_NET_PROXY is used: null means connect directly, without any proxy. */
    public static boolean BASS_SetConfigPtr(int option, Object value) {
        if (option == BASS_CONFIG_NET_PROXY) noProxy = value == null;
        return ok();
    }

    /** Add-ons are native libraries, which this stand-in cannot use: always fails. */
    public static int BASS_PluginLoad(String file, int flags) {
        return fail(ERROR_FILEFORM);
    }

    public static boolean BASS_PluginFree(int handle) {
        return handle == 0 ? ok() : fail(ERROR_HANDLE) != 0;
    }

    /** offset and length are for WAV; MP3 and Ogg Vorbis are decoded from the whole file. */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        if (!initialised()) return fail(ERROR_INIT);
        FileData d;
        try {
            d = new FileData(file, offset, length);
        } catch (IOException e) {
            return fail(BASS_ERROR_FILEOPEN);
        }
        Channel ch = new Channel();
        Pcm p = parseWav(d, true, ch);
        if (p == null) {
            byte[] h = readFully(d, 0, 4);
            d.close();
            return h != null && ascii(h, 0).equals("OggS") ? vorbis(file, ch, flags) : mpeg(file, ch, flags);
        }
        ch.size = d.size;
        return add(ch, d, p, flags);
    }

    /**
     * Connects with the BASS_CONFIG_NET_TIMEOUT / _READTIMEOUT settings and downloads in a
     * background thread. A WAV body (or Content-Type audio/L16;rate=..;channels=..) is decoded as
     * it arrives. offset is not supported (always 0 here).
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        if (!initialised()) return fail(ERROR_INIT);
        URLConnection c;
        InputStream in;
        List<String> lines = new ArrayList<>();
        try {
            URL u = new URL(url);
            c = noProxy ? u.openConnection(Proxy.NO_PROXY) : u.openConnection();
            Integer t = config.get(BASS_CONFIG_NET_TIMEOUT), rt = config.get(BASS_CONFIG_NET_READTIMEOUT);
            c.setConnectTimeout(t != null ? t : 5000);
            c.setReadTimeout(rt != null ? rt : 0);
            c.connect();
            if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400) {
                ((HttpURLConnection) c).disconnect();
                return fail(BASS_ERROR_FILEOPEN);
            }
            for (int i = 0; c.getHeaderField(i) != null; i++) {
                String k = c.getHeaderFieldKey(i);
                lines.add(k == null ? c.getHeaderField(i) : k + ": " + c.getHeaderField(i));
            }
            in = c.getInputStream();
        } catch (SocketTimeoutException e) {
            return fail(BASS_ERROR_TIMEOUT);
        } catch (IOException | RuntimeException e) {
            return fail(BASS_ERROR_FILEOPEN);
        }
        if ((flags & BASS_STREAM_STATUS) != 0 && proc != null) {
            StringBuilder sb = new StringBuilder();
            for (String l : lines) sb.append(l).append('\0');
            byte[] b = sb.append('\0').toString().getBytes(StandardCharsets.ISO_8859_1);
            proc.DOWNLOADPROC(ByteBuffer.wrap(b), 0, user);
        }
        long cl = c.getContentLengthLong();
        NetData d = new NetData(in, (flags & BASS_STREAM_BLOCK) != 0, cl, proc, user);
        Thread th = new Thread(d, "BASS download");
        th.setDaemon(true);
        th.start();

        Channel ch = new Channel();
        ch.headers = lines.toArray(new String[0]);
        ch.icy = !lines.isEmpty() && lines.get(0).startsWith("ICY");
        byte[] head = readFully(d, 0, 4);
        String type = c.getContentType();
        Pcm p = null;
        if (head != null && new String(head, StandardCharsets.ISO_8859_1).equals("RIFF")) {
            p = parseWav(d, false, ch);
            if (p != null && cl >= 0) {
                p.dataSize = p.dataSize < 0 ? cl - p.dataStart : Math.min(p.dataSize, cl - p.dataStart);
            }
        } else if (head != null && type != null && type.toLowerCase(Locale.US).startsWith("audio/l16")) {
            p = l16(type, cl);
        }
        if (p == null) {
            boolean timeout = d.timedOut();
            d.close();
            return fail(timeout ? BASS_ERROR_TIMEOUT : ERROR_FILEFORM);
        }
        d.rewind();
        ch.size = cl;
        return add(ch, d, p, flags);
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel ch = channels.remove(handle);
        if (ch == null) return fail(ERROR_HANDLE) != 0;
        ch.close();
        return ok();
    }

    /**
     * BASS_FILEPOS_END / _SIZE: file size. For URL streams: SIZE is the Content-Length (-1 when
     * unknown); END is the size the download buffer fills up to (the block buffer or the whole
     * file; once the download has ended, what the buffer holds); 5 = bytes downloaded and not yet
     * decoded; 4 = 1 (the stream has its connection).
     */
    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) - 1;
        if (ch.data instanceof NetData) {
            NetData d = (NetData) ch.data;
            switch (mode) {
                case BASS_FILEPOS_END: ok(); return d.end();
                case BASS_FILEPOS_SIZE: if (ch.size >= 0) { ok(); return ch.size; } break;
                case FILEPOS_CONNECTED: ok(); return 1;
                case FILEPOS_BUFFER: ok(); return d.buffered();
            }
        } else if (mode == BASS_FILEPOS_END || mode == BASS_FILEPOS_SIZE) {
            ok();
            return ch.size;
        }
        return fail(ERROR_NOTAVAIL) - 1;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) != 0;
        info.freq = ch.freq;
        info.chans = ch.chans;
        info.origres = ch.origres;
        return ok();
    }

    /** Old flags are replaced by flags where mask has bits; returns the new flags. */
    public static int BASS_ChannelFlags(int handle, int flags, int mask) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) - 1;
        ch.flags = (ch.flags & ~mask) | (flags & mask);
        ok();
        return ch.flags;
    }

    /** BASS_ATTRIB_BITRATE (kbps) for PCM streams; 73732 = active voices of a MIDI stream. */
    public static boolean BASS_ChannelGetAttribute(int handle, int attrib, FloatValue value) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) != 0;
        if (attrib == BASS_ATTRIB_BITRATE && ch.pcm != null) {
            value.value = ch.freq * ch.chans * ch.pcm.bits / 1000f;
            return ok();
        }
        if (attrib == BASSMIDI.ATTRIB_MIDI_VOICES_ACTIVE && ch instanceof BASSMIDI.MidiChannel) {
            value.value = 0; // nothing is rendered, so no voice is ever active
            return ok();
        }
        return fail(ERROR_NOTAVAIL) != 0;
    }

    /**
     * BASS_TAG_HTTP / BASS_TAG_ICY: the response header lines (String[]) of a URL stream;
     * BASS_TAG_ID3V2: a WAV "id3 " chunk (ByteBuffer). Anything else is absent (null).
     */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Channel ch = channels.get(handle);
        if (ch == null) { fail(ERROR_HANDLE); return null; }
        Object r = null;
        if (tags == BASS_TAG_HTTP && ch.headers != null && !ch.icy) r = ch.headers.clone();
        else if (tags == BASS_TAG_ICY && ch.headers != null && ch.icy) r = ch.headers.clone();
        else if (tags == BASS_TAG_ID3V2 && ch.id3 != null) r = ch.id3.duplicate();
        if (r == null) fail(ERROR_NOTAVAIL);
        else ok();
        return r;
    }

    /** In bytes, -1 when unknown (a live stream). */
    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) - 1;
        if ((mode & 0xFF) != BASS_POS_BYTE || ch.len < 0) return fail(ERROR_NOTAVAIL) - 1;
        ok();
        return ch.len * ch.bpf();
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) - 1;
        if ((mode & 0xFF) != BASS_POS_BYTE) return fail(ERROR_NOTAVAIL) - 1;
        ok();
        return ch.frame * ch.bpf();
    }

    /** Mode unit bytes, or MIDI ticks (2) on a MIDI stream. Fires the channel's BASS_SYNC_SETPOS syncs. */
    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) != 0;
        synchronized (ch) {
            long f = (mode & 0xFF) == BASS_POS_BYTE ? pos / ch.bpf()
                    : (mode & 0xFF) == POS_MIDI_TICK ? ch.tickFrame(pos) : -1;
            if (f < 0 || (ch.len >= 0 && f > ch.len) || !ch.canSeek(f)) return fail(ERROR_POSITION) != 0;
            ch.moveTo(f);
        }
        return ok();
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) - 1;
        ok();
        return (double) pos / ch.bpf() / ch.freq;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) - 1;
        ok();
        return (long) (pos * ch.freq) * ch.bpf();
    }

    /**
     * Decodes up to length bytes (whole sample frames) into buffer, from its position on, without
     * moving that position. Samples are 16-bit little-endian (unsigned 8-bit for an 8-bit source),
     * or 32-bit float with BASS_DATA_FLOAT. Syncs fire as their positions are reached; at the end
     * a BASS_SAMPLE_LOOP stream restarts. Returns the bytes written, -1 once the stream has ended.
     */
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) - 1;
        boolean flt = (length & BASS_DATA_FLOAT) != 0;
        int bps = flt ? 4 : ch.outBps();
        int fsz = bps * ch.chans;
        int base = buffer.position();
        int want = Math.min(length & 0x0FFFFFFF, buffer.limit() - base) / fsz;
        int done = 0;
        synchronized (ch) {
            boolean endNoProgress = false;
            while (done < want && !ch.freed) {
                long f = ch.frame;
                if (ch.len >= 0 && f >= ch.len) {
                    if (ch.ended || endNoProgress) break; // no sync sent it on: it stays ended
                    endNoProgress = true;
                    int moves = ch.moves;
                    ch.fire(BASS_SYNC_END, 0);
                    if (ch.moves != moves || ch.freed) continue;
                    if ((ch.flags & BASS_SAMPLE_LOOP) != 0 && ch.len > 0) {
                        ch.moveTo(0);
                        continue;
                    }
                    ch.ended = true;
                    break;
                }
                long stop = f + (want - done);
                if (ch.len >= 0) stop = Math.min(stop, ch.len);
                stop = Math.min(stop, ch.nextPoint(f));
                int n = ch.decode(f, (int) (stop - f), buffer, base + done * fsz, bps, flt);
                if (n <= 0) {
                    ch.len = f; // the data ran out before the expected end
                    continue;
                }
                endNoProgress = false;
                ch.frame = f + n;
                done += n;
                ch.advanced(f, f + n);
                ch.firePoints(f, f + n);
            }
        }
        if (done == 0 && want > 0) return fail(ERROR_ENDED) - 1;
        ok();
        return done * fsz;
    }

    /**
     * Types: BASS_SYNC_POS (param = byte position), BASS_SYNC_END, BASS_SYNC_SETPOS and the
     * BASSMIDI types on MIDI streams; other types are accepted but never fire here. Flags such as
     * BASS_SYNC_MIXTIME make no difference: syncs are called from BASS_ChannelGetData.
     */
    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE);
        Sync s = new Sync(type & SYNC_TYPE_MASK, param, proc, user);
        if (s.type == BASS_SYNC_POS) {
            s.at = new long[]{param / ch.bpf()};
            s.data = new int[1];
        } else {
            ch.points(s);
        }
        ch.syncs.add(s);
        ok();
        return s.handle;
    }

    public static boolean BASS_ChannelRemoveSync(int handle, int sync) {
        Channel ch = channels.get(handle);
        if (ch == null) return fail(ERROR_HANDLE) != 0;
        for (Sync s : ch.syncs) {
            if (s.handle == sync) {
                ch.syncs.remove(s);
                return ok();
            }
        }
        return fail(ERROR_HANDLE) != 0;
    }

    // ---- internals ----

    static int add(Channel ch, Data d, Pcm p, int flags) {
        ch.data = d;
        ch.pcm = p;
        ch.flags = flags;
        ch.freq = p.freq;
        ch.chans = p.chans;
        ch.origres = p.bits;
        ch.len = p.dataSize < 0 ? -1 : p.dataSize / p.align;
        return register(ch);
    }

    static int register(Channel ch) {
        ch.handle = newHandle();
        channels.put(ch.handle, ch);
        ok();
        return ch.handle;
    }

    static final class Sync {
        final int handle = newHandle();
        final int type;
        final long param;
        final SYNCPROC proc;
        final Object user;
        /** Frames at which the sync fires while decoding (ascending), and the data passed for each. */
        long[] at;
        int[] data;

        Sync(int type, long param, SYNCPROC proc, Object user) {
            this.type = type;
            this.param = param;
            this.proc = proc;
            this.user = user;
        }
    }

    /** A decoding channel: PCM from a Data source; BASSMIDI.MidiChannel overrides the hooks. */
    static class Channel {
        int handle, flags, freq, chans, origres;
        /** Length and position in sample frames (len -1 = unknown). */
        long len = -1, frame, size = -1;
        int moves;
        boolean ended;
        volatile boolean freed;
        final List<Sync> syncs = new CopyOnWriteArrayList<>();
        final Map<String, String> tags = new HashMap<>();
        ByteBuffer id3;
        String[] headers;
        boolean icy;
        Data data;
        Pcm pcm;
        private byte[] raw = new byte[0], out = new byte[0];

        int outBps() { return pcm != null && pcm.kind == Pcm.U8 ? 1 : 2; }

        /** Bytes per frame in position units: 4-byte samples for a BASS_SAMPLE_FLOAT stream. */
        int bpf() { return ((flags & BASS_SAMPLE_FLOAT) != 0 ? 4 : outBps()) * chans; }

        boolean canSeek(long f) {
            return !(data instanceof NetData) || ((NetData) data).has(pcm.dataStart + f * pcm.align);
        }

        long tickFrame(long tick) { return -1; }

        void points(Sync s) { }

        void advanced(long from, long to) { }

        void moveTo(long f) {
            frame = f;
            ended = false;
            moves++;
            fire(BASS_SYNC_SETPOS, 0);
        }

        void fire(int type, int data) {
            for (Sync s : syncs) {
                if (s.type == type && syncs.contains(s)) s.proc.SYNCPROC(s.handle, handle, data, s.user);
            }
        }

        long nextPoint(long f) {
            long next = Long.MAX_VALUE;
            for (Sync s : syncs) {
                if (s.at == null) continue;
                int i = firstAfter(s.at, f);
                if (i < s.at.length) next = Math.min(next, s.at[i]);
            }
            return next;
        }

        void firePoints(long from, long to) {
            for (Sync s : syncs) {
                if (s.at == null) continue;
                for (int i = firstAfter(s.at, from); i < s.at.length && s.at[i] <= to && syncs.contains(s); i++) {
                    s.proc.SYNCPROC(s.handle, handle, s.data[i], s.user);
                }
            }
        }

        private static int firstAfter(long[] a, long f) {
            int i = Arrays.binarySearch(a, f + 1);
            if (i < 0) return -i - 1;
            while (i > 0 && a[i - 1] > f) i--;
            return i;
        }

        /** Writes n frames from frame f at byte offset at of out; returns frames written, -1 at the data's end. */
        int decode(long f, int n, ByteBuffer dst, int at, int bps, boolean flt) {
            Pcm p = pcm;
            int need = n * p.align;
            if (raw.length < need) raw = new byte[need];
            int got;
            try {
                got = data.read(p.dataStart + f * p.align, raw, need, p.align);
            } catch (IOException e) {
                return -1;
            }
            int frames = got / p.align;
            if (frames <= 0) return -1;
            int samples = frames * p.chans, sb = p.bits / 8;
            if (out.length < samples * bps) out = new byte[samples * bps];
            for (int i = 0, s = 0, o = 0; i < samples; i++, s += sb, o += bps) {
                int v;
                float x;
                switch (p.kind) {
                    case Pcm.U8: v = (raw[s] & 0xFF) - 128; x = v / 128f; v <<= 8; break;
                    case Pcm.S16: v = (short) ((raw[s] & 0xFF) | raw[s + 1] << 8); x = v / 32768f; break;
                    case Pcm.S16BE: v = (short) (raw[s] << 8 | (raw[s + 1] & 0xFF)); x = v / 32768f; break;
                    case Pcm.S24:
                        v = (raw[s] & 0xFF) | (raw[s + 1] & 0xFF) << 8 | raw[s + 2] << 16;
                        x = v / 8388608f;
                        v >>= 8;
                        break;
                    case Pcm.S32: v = le32(raw, s); x = v / 2147483648f; v >>= 16; break;
                    default:
                        x = Float.intBitsToFloat(le32(raw, s));
                        v = Math.max(-32768, Math.min(32767, Math.round(x * 32768f)));
                }
                if (flt) v = Float.floatToIntBits(x);
                if (bps == 1) out[o] = raw[s];
                else for (int b = 0; b < bps; b++) out[o + b] = (byte) (v >> (8 * b));
            }
            ByteBuffer d = dst.duplicate();
            d.position(at);
            d.put(out, 0, samples * bps);
            return frames;
        }

        void close() {
            freed = true;
            if (data != null) data.close();
        }
    }

    /** Sample layout of a PCM source; dataSize -1 = unknown. */
    static final class Pcm {
        static final int U8 = 0, S16 = 1, S24 = 2, S32 = 3, F32 = 4, S16BE = 5;
        int kind, chans, freq, bits, align;
        long dataStart, dataSize = -1;
    }

    /** Random-access bytes; read waits (for a download) until at least min bytes from off exist. */
    abstract static class Data {
        abstract int read(long off, byte[] b, int len, int min) throws IOException;

        abstract void close();
    }

    /** PCM decoded into memory. */
    static final class MemData extends Data {
        final byte[] b;

        MemData(byte[] b) { this.b = b; }

        @Override int read(long off, byte[] dst, int len, int min) {
            if (off < 0 || off >= b.length) return -1;
            int n = (int) Math.min(len, b.length - off);
            System.arraycopy(b, (int) off, dst, 0, n);
            return n;
        }

        @Override void close() { }
    }

    static final class FileData extends Data {
        final RandomAccessFile f;
        final long start, size;

        FileData(String file, long offset, long length) throws IOException {
            f = new RandomAccessFile(file, "r");
            long fl = f.length();
            start = Math.min(Math.max(offset, 0), fl);
            size = length > 0 ? Math.min(length, fl - start) : fl - start;
        }

        @Override synchronized int read(long off, byte[] b, int len, int min) throws IOException {
            if (off < 0 || off >= size) return -1;
            len = (int) Math.min(len, size - off);
            f.seek(start + off);
            int n = 0;
            while (n < len) {
                int r = f.read(b, n, len - n);
                if (r < 0) break;
                n += r;
            }
            return n == 0 ? -1 : n;
        }

        @Override void close() {
            try {
                f.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A download running in its own thread; with block set it keeps at most NET_BLOCK bytes ahead. */
    static final class NetData extends Data implements Runnable {
        private final InputStream in;
        private final boolean block;
        private final long length;
        private final DOWNLOADPROC proc;
        private final Object user;
        private byte[] buf = new byte[NET_BLOCK];
        private long base, readPos;
        private int count;
        private boolean done, closed;
        private IOException error;

        NetData(InputStream in, boolean block, long length, DOWNLOADPROC proc, Object user) {
            this.in = in;
            this.block = block;
            this.length = length;
            this.proc = proc;
            this.user = user;
        }

        @Override public void run() {
            byte[] tmp = new byte[8192];
            try {
                int n;
                while ((n = in.read(tmp)) >= 0) {
                    synchronized (this) {
                        while (!closed && !room(n)) wait();
                        if (closed) return;
                        System.arraycopy(tmp, 0, buf, count, n);
                        count += n;
                        notifyAll();
                    }
                    if (proc != null && n > 0) proc.DOWNLOADPROC(ByteBuffer.wrap(tmp, 0, n), n, user);
                }
            } catch (IOException e) {
                synchronized (this) { error = e; }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                synchronized (this) {
                    done = true;
                    notifyAll();
                }
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (proc != null && !isClosed()) proc.DOWNLOADPROC(null, 0, user);
        }

        private synchronized boolean isClosed() { return closed; }

        /** Makes room for n more bytes: a block download drops what was decoded, else the buffer grows. */
        private boolean room(int n) {
            if (count + n <= buf.length) return true;
            if (!block) {
                buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + n));
                return true;
            }
            int drop = (int) (Math.min(readPos, base + count) - base);
            if (drop > 0) {
                System.arraycopy(buf, drop, buf, 0, count - drop);
                count -= drop;
                base += drop;
            }
            return count + n <= buf.length;
        }

        @Override synchronized int read(long off, byte[] b, int len, int min) throws IOException {
            if (off < base) return -1;
            if (block) readPos = Math.max(readPos, Math.min(off, base + count)); // lets a far read move on
            notifyAll();
            while (!closed && !done && base + count - off < min) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }
            long avail = base + count - off;
            if (closed || avail <= 0) return -1;
            int n = (int) Math.min(len, avail);
            System.arraycopy(buf, (int) (off - base), b, 0, n);
            readPos = off + n;
            notifyAll();
            return n;
        }

        /** After the header was parsed: everything downloaded counts as not yet decoded. */
        synchronized void rewind() { readPos = base; }

        synchronized boolean has(long off) { return off >= base; }

        synchronized long buffered() { return base + count - Math.max(readPos, base); }

        synchronized long end() {
            long e = done ? count : length < 0 ? NET_BLOCK : block ? Math.min(NET_BLOCK, length) : length;
            return Math.max(1, e);
        }

        synchronized boolean timedOut() { return error instanceof SocketTimeoutException; }

        @Override void close() {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    static byte[] readFully(Data d, long off, int n) {
        byte[] b = new byte[n];
        try {
            return d.read(off, b, n, n) == n ? b : null;
        } catch (IOException e) {
            return null;
        }
    }

    static int le16(byte[] b, int i) { return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8; }

    static int le32(byte[] b, int i) { return le16(b, i) | le16(b, i + 2) << 16; }

    private static final String[][] RIFF_INFO = {{"INAM", "TITL"}, {"IART", "ARTI"}, {"IPRD", "ALBM"},
            {"IGNR", "GNRE"}, {"ICRD", "YEAR"}, {"ICMT", "CMNT"}, {"ITRK", "TRCK"}, {"IPRT", "TRCK"},
            {"IMUS", "COMP"}, {"ICOP", "COPY"}};

    /**
     * Reads the RIFF/WAVE chunks up to "data" (with scanAll, also the chunks after it, where INFO
     * tags often are). LIST/INFO tags go into ch.tags under the TAGS field names, "id3 " into ch.id3.
     */
    static Pcm parseWav(Data d, boolean scanAll, Channel ch) {
        byte[] h = readFully(d, 0, 12);
        if (h == null || !ascii(h, 0).equals("RIFF") || !ascii(h, 8).equals("WAVE")) return null;
        Pcm p = null;
        boolean fmt = false;
        long off = 12, dataStart = -1, dataSize = -1;
        byte[] c;
        while ((c = readFully(d, off, 8)) != null) {
            String id = ascii(c, 0);
            long size = le32(c, 4) & 0xFFFFFFFFL, body = off + 8;
            if (id.equals("fmt ") && size >= 16) {
                byte[] b = readFully(d, body, (int) Math.min(size, 40));
                if (b == null) return null;
                p = fmtChunk(b);
                fmt = true;
            } else if (id.equals("LIST") && size >= 4 && size < (1 << 20)) {
                byte[] b = readFully(d, body, (int) size);
                if (b != null && ascii(b, 0).equals("INFO")) infoChunk(b, ch.tags);
            } else if ((id.equals("id3 ") || id.equals("ID3 ")) && size < (16 << 20)) {
                byte[] b = readFully(d, body, (int) size);
                if (b != null) ch.id3 = ByteBuffer.wrap(b);
            } else if (id.equals("data")) {
                dataStart = body;
                dataSize = size == 0 || size == 0xFFFFFFFFL ? -1 : size;
                if (!scanAll) break;
                if (d instanceof FileData) {
                    long rest = ((FileData) d).size - body;
                    if (dataSize < 0 || dataSize > rest) {
                        dataSize = rest;
                        break;
                    }
                }
            }
            off = body + size + (size & 1);
        }
        if (!fmt || p == null || dataStart < 0) return null;
        p.dataStart = dataStart;
        p.dataSize = dataSize;
        return p;
    }

    private static Pcm fmtChunk(byte[] b) {
        Pcm p = new Pcm();
        int tag = le16(b, 0);
        p.chans = le16(b, 2);
        p.freq = le32(b, 4);
        p.align = le16(b, 12);
        p.bits = le16(b, 14);
        if (tag == 0xFFFE && b.length >= 26) tag = le16(b, 24); // WAVE_FORMAT_EXTENSIBLE sub-format
        if (tag == 1 && p.bits == 8) p.kind = Pcm.U8;
        else if (tag == 1 && p.bits == 16) p.kind = Pcm.S16;
        else if (tag == 1 && p.bits == 24) p.kind = Pcm.S24;
        else if (tag == 1 && p.bits == 32) p.kind = Pcm.S32;
        else if (tag == 3 && p.bits == 32) p.kind = Pcm.F32;
        else return null;
        if (p.chans < 1 || p.chans > 8 || p.freq <= 0 || p.align != p.chans * p.bits / 8) return null;
        return p;
    }

    private static void infoChunk(byte[] b, Map<String, String> tags) {
        for (int i = 4; i + 8 <= b.length; ) {
            String id = ascii(b, i);
            int n = le32(b, i + 4);
            if (n < 0 || i + 8 + n > b.length) break;
            int e = i + 8;
            while (e < i + 8 + n && b[e] != 0) e++;
            String v = text(Arrays.copyOfRange(b, i + 8, e)).trim();
            for (String[] m : RIFF_INFO) {
                if (m[0].equals(id) && !v.isEmpty()) tags.put(m[1], v);
            }
            i += 8 + n + (n & 1);
        }
    }

    /** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1. */
    static String text(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    static String ascii(byte[] b, int i) { return new String(b, i, 4, StandardCharsets.ISO_8859_1); }

    private static final String[][] ID3_PROPERTIES = {{"title", "TITL"}, {"author", "ARTI"}, {"album", "ALBM"},
            {"mp3.id3tag.genre", "GNRE"}, {"date", "YEAR"}, {"comment", "CMNT"}, {"mp3.id3tag.track", "TRCK"},
            {"mp3.id3tag.composer", "COMP"}, {"copyright", "COPY"}};
    private static final String[][] VORBIS_COMMENTS = {{"TITLE", "TITL"}, {"ARTIST", "ARTI"}, {"ALBUM", "ALBM"},
            {"GENRE", "GNRE"}, {"DATE", "YEAR"}, {"COMMENT", "CMNT"}, {"TRACKNUMBER", "TRCK"},
            {"COMPOSER", "COMP"}, {"COPYRIGHT", "COPY"}};

    /** A stream of decoded PCM (little-endian; 8-bit unsigned); ch.tags already holds its tags. */
    static int decoded(Channel ch, byte[] data, int freq, int chans, int bits, String file, int flags) {
        Pcm p = new Pcm();
        p.kind = bits == 8 ? Pcm.U8 : bits == 24 ? Pcm.S24 : Pcm.S16;
        p.freq = freq;
        p.chans = chans;
        p.bits = bits;
        p.align = chans * bits / 8;
        p.dataSize = data.length;
        ch.size = new File(file).length();
        return add(ch, new MemData(data), p, flags);
    }

    /** MP3 (MPEG audio layer 1, 2 or 3) decoded by mp3spi; the ID3 tags it reads go into ch.tags. */
    private static int mpeg(String file, Channel ch, int flags) {
        MpegAudioFileReader reader = new MpegAudioFileReader();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioFormat f;
        try {
            Map<String, Object> props = reader.getAudioFileFormat(new File(file)).properties();
            AudioInputStream in = reader.getAudioInputStream(new File(file));
            f = new AudioFormat(in.getFormat().getSampleRate(), 16, in.getFormat().getChannels(), true, false);
            try (AudioInputStream pcm = new MpegFormatConversionProvider().getAudioInputStream(f, in)) {
                pcm.transferTo(out);
            }
            for (String[] m : ID3_PROPERTIES) {
                Object v = props.get(m[0]);
                if (v instanceof String && !((String) v).trim().isEmpty()) ch.tags.put(m[1], ((String) v).trim());
            }
        } catch (UnsupportedAudioFileException | IOException e) {
            return fail(ERROR_FILEFORM);
        }
        return decoded(ch, out.toByteArray(), (int) f.getSampleRate(), f.getChannels(), 16, file, flags);
    }

    /** Ogg Vorbis decoded by JOrbis up to the last page's granule position; its comments go into ch.tags. */
    private static int vorbis(String file, Channel ch, int flags) {
        SyncState sync = new SyncState();
        StreamState stream = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = new DspState();
        Block block = new Block(dsp);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        float[][][] pcm = new float[1][][];
        int[] index = null;
        byte[] b = new byte[0];
        int packets = 0, n;
        long end = -1;
        info.init();
        comment.init();
        try (InputStream in = new FileInputStream(file)) {
            do {
                int at = sync.buffer(8192); // may replace sync.data
                n = in.read(sync.data, at, 8192);
                sync.wrote(Math.max(n, 0));
                for (int r; (r = sync.pageout(page)) != 0; ) {
                    if (r < 0) continue;
                    if (packets == 0) stream.init(page.serialno());
                    if (stream.pagein(page) < 0) continue; // a page of another stream
                    end = page.granulepos();
                    while (stream.packetout(packet) == 1) {
                        if (packets++ < 3) { // identification, comment and setup headers
                            if (info.synthesis_headerin(comment, packet) < 0) return fail(ERROR_FILEFORM);
                            if (packets == 3) {
                                dsp.synthesis_init(info);
                                block.init(dsp);
                                index = new int[info.channels];
                            }
                        } else if (block.synthesis(packet) == 0) {
                            dsp.synthesis_blockin(block);
                            for (int s; (s = dsp.synthesis_pcmout(pcm, index)) > 0; dsp.synthesis_read(s)) {
                                if (b.length < s * info.channels * 2) b = new byte[s * info.channels * 2];
                                for (int i = 0, o = 0; i < s; i++) {
                                    for (int c = 0; c < info.channels; c++, o += 2) {
                                        int v = Math.max(-32768, Math.min(32767, Math.round(pcm[0][c][index[c] + i] * 32767f)));
                                        b[o] = (byte) v;
                                        b[o + 1] = (byte) (v >> 8);
                                    }
                                }
                                out.write(b, 0, s * info.channels * 2);
                            }
                        }
                    }
                }
            } while (n > 0);
        } catch (IOException e) {
            return fail(BASS_ERROR_FILEOPEN);
        }
        if (packets < 3) return fail(ERROR_FILEFORM);
        for (int i = 0; i < comment.comments; i++) {
            vorbisComment(new String(comment.user_comments[i], 0, comment.comment_lengths[i], StandardCharsets.UTF_8), ch.tags);
        }
        byte[] data = out.toByteArray();
        long bytes = end * info.channels * 2; // the last block may run past the stream's end
        if (end >= 0 && bytes < data.length) data = Arrays.copyOf(data, (int) bytes);
        return decoded(ch, data, info.rate, info.channels, 16, file, flags);
    }

    /** A Vorbis comment "NAME=value" (Ogg Vorbis, FLAC) into tags; the first value of a name counts. */
    static void vorbisComment(String c, Map<String, String> tags) {
        int eq = c.indexOf('=');
        String v = c.substring(eq + 1).trim();
        for (String[] m : VORBIS_COMMENTS) {
            if (eq > 0 && m[0].equalsIgnoreCase(c.substring(0, eq)) && !v.isEmpty()) tags.putIfAbsent(m[1], v);
        }
    }

    /** Content-Type audio/L16;rate=R;channels=C: big-endian 16-bit PCM (RFC 2586). */
    private static Pcm l16(String type, long length) {
        Pcm p = new Pcm();
        p.kind = Pcm.S16BE;
        p.bits = 16;
        p.chans = 1;
        for (String part : type.split(";")) {
            String[] kv = part.trim().split("=", 2);
            try {
                if (kv.length < 2) continue;
                if (kv[0].trim().equalsIgnoreCase("rate")) p.freq = Integer.parseInt(kv[1].trim());
                if (kv[0].trim().equalsIgnoreCase("channels")) p.chans = Integer.parseInt(kv[1].trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (p.freq <= 0 || p.chans < 1 || p.chans > 8) return null;
        p.align = 2 * p.chans;
        p.dataSize = length;
        return p;
    }
}
