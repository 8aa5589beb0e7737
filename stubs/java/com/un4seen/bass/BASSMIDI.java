/*
 * Stand-in for the BASSMIDI add-on of BASS, written for this project from the calls its plugins
 * make (pure Java). It renders nothing: a MIDI stream is silence as long as the file's tempo map
 * says, with the file's markers, tempo events and (format 2) track starts for positions and syncs.
 */
package com.un4seen.bass;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BASSMIDI {
    public static final int BASS_CONFIG_MIDI_VOICES = 0x10401;

    public static final int BASS_MIDI_DECAYEND = 0x1000;
    public static final int BASS_MIDI_NOFX = 0x2000;
    public static final int BASS_MIDI_DECAYSEEK = 0x4000;
    public static final int BASS_MIDI_NOCROP = 0x8000;
    public static final int BASS_MIDI_SINCINTER = 0x400000;

    /** Mark types: markers (meta event 6); 9 = track starts of a format 2 file. */
    public static final int BASS_MIDI_MARK_MARKER = 0;

    public static final int BASS_SYNC_MIDI_MARK = 0x10000;
    public static final int BASS_SYNC_MIDI_EVENT = 0x10004;
    public static final int BASS_SYNC_MIDI_TICK = 0x10005;

    public static final int MIDI_EVENT_PROGRAM = 2;
    public static final int MIDI_EVENT_TEMPO = 62;

    static final int ATTRIB_MIDI_VOICES_ACTIVE = 73732;
    private static final int MIDI_EVENT_NOTE = 1, MARK_TRACKSTART = 9;

    public static class BASS_MIDI_FONT {
        public int font;
        public int preset;
        public int bank;
    }

    public static class BASS_MIDI_FONTEX {
        public int font;
        public int spreset;
        public int sbank;
        public int dpreset;
        public int dbank;
        public int dbanklsb;
    }

    public static class BASS_MIDI_FONTINFO {
        public int samsize;
        public int samload;
    }

    /** pos is in bytes. */
    public static class BASS_MIDI_MARK {
        public int pos;
        public String text;
    }

    public static class BASS_MIDI_EVENT {
        public int event;
        public int tick;
    }

    public interface MIDIFILTERPROC {
        boolean MIDIFILTERPROC(int handle, int track, BASS_MIDI_EVENT event, boolean seeking, Object user);
    }

    private static final Map<Integer, Font> fonts = new ConcurrentHashMap<>();
    private static volatile Object[] defaultFonts = new Object[0];

    private static final class Font {
        float volume = 1;
        int samsize;
    }

    /** freq <= 0 means 44100. The data from offset on must start with "MThd". */
    public static int BASS_MIDI_StreamCreateFile(String file, long offset, long length, int flags, int freq) {
        if (!BASS.initialised()) return BASS.fail(BASS.ERROR_INIT);
        byte[] d;
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            long n = f.length() - offset;
            if (length > 0) n = Math.min(n, length);
            if (offset < 0 || n < 0 || n > (64 << 20)) return BASS.fail(BASS.ERROR_FILEFORM);
            d = new byte[(int) n];
            f.seek(offset);
            f.readFully(d);
        } catch (IOException e) {
            return BASS.fail(BASS.BASS_ERROR_FILEOPEN);
        }
        // Values of freq at 0 or below become 44100 here. Real BASSMIDI instead takes its rate
        // from the device set up with BASS_Init.
        MidiChannel ch = MidiChannel.parse(d, freq > 0 ? freq : 44100, flags);
        if (ch == null) return BASS.fail(BASS.ERROR_FILEFORM);
        ch.size = d.length;
        ch.fonts = defaultFonts.clone();
        return BASS.register(ch);
    }

    /** Only MIDI_EVENT_TEMPO is known: the tempo last set, by the file or by BASS_MIDI_StreamEvent. */
    public static int BASS_MIDI_StreamGetEvent(int handle, int chan, int event) {
        MidiChannel ch = midi(handle);
        if (ch == null) return -1;
        if (event != MIDI_EVENT_TEMPO) return BASS.fail(BASS.ERROR_NOTAVAIL) - 1;
        BASS.ok();
        return ch.tempo();
    }

    /** A tempo is kept until the next tempo event or seek; other events change nothing (no sound). */
    public static boolean BASS_MIDI_StreamEvent(int handle, int chan, int event, int param) {
        MidiChannel ch = midi(handle);
        if (ch == null) return false;
        if (event == MIDI_EVENT_TEMPO) ch.tempoSet = param;
        return BASS.ok();
    }

    /**
     * Fills events with the track's note, program and tempo events (filter 0 = all, else that
     * event type); returns how many the track has. Ticks are stream ticks (format 2 tracks follow
     * each other).
     */
    public static int BASS_MIDI_StreamGetEvents(int handle, int track, int filter, BASS_MIDI_EVENT[] events) {
        MidiChannel ch = midi(handle);
        if (ch == null) return -1;
        if (track < 0 || track >= ch.tracks.size()) return BASS.fail(BASS.ERROR_NOTAVAIL) - 1;
        int n = 0;
        for (long[] e : ch.tracks.get(track)) {
            if (filter != 0 && e[1] != filter) continue;
            if (events != null && n < events.length) {
                events[n] = new BASS_MIDI_EVENT();
                events[n].event = (int) e[1];
                // Only event and tick are filled in. The real BASS_MIDI_EVENT also carries param,
                // chan and pos, which this class does not have.
                events[n].tick = (int) e[0];
            }
            n++;
        }
        BASS.ok();
        return n;
    }

    public static boolean BASS_MIDI_StreamGetMark(int handle, int type, int index, BASS_MIDI_MARK mark) {
        MidiChannel ch = midi(handle);
        if (ch == null) return false;
        // Only markers and track starts are collected. Other real BASSMIDI mark types, such as
        // cue, lyric or text marks, fail here with ERROR_NOTAVAIL.
        List<Object[]> marks = type == BASS_MIDI_MARK_MARKER ? ch.markers : type == MARK_TRACKSTART ? ch.starts : null;
        if (marks == null || index < 0 || index >= marks.size()) return BASS.fail(BASS.ERROR_NOTAVAIL) != 0;
        mark.pos = (int) (ch.tickFrame((Long) marks.get(index)[0]) * ch.bpf());
        mark.text = (String) marks.get(index)[1];
        return BASS.ok();
    }

    /** Kept only: no event is ever played, so the filter is never asked. */
    public static boolean BASS_MIDI_StreamSetFilter(int handle, boolean seeking, MIDIFILTERPROC proc, Object user) {
        return midi(handle) != null && BASS.ok();
    }

    /** fonts: BASS_MIDI_FONT[] or BASS_MIDI_FONTEX[] of initialised fonts; handle 0 = the default for new streams. */
    public static boolean BASS_MIDI_StreamSetFonts(int handle, Object fonts, int count) {
        MidiChannel ch = handle == 0 ? null : midi(handle);
        if (handle != 0 && ch == null) return false;
        if (!(fonts instanceof BASS_MIDI_FONT[] || fonts instanceof BASS_MIDI_FONTEX[])
                || count < 0 || count > ((Object[]) fonts).length) {
            return BASS.fail(BASS.ERROR_ILLPARAM) != 0;
        }
        Object[] list = Arrays.copyOf((Object[]) fonts, count);
        for (Object f : list) {
            int h = f instanceof BASS_MIDI_FONT ? ((BASS_MIDI_FONT) f).font : ((BASS_MIDI_FONTEX) f).font;
            if (!BASSMIDI.fonts.containsKey(h)) return BASS.fail(BASS.ERROR_HANDLE) != 0;
        }
        if (ch == null) defaultFonts = list;
        else ch.fonts = list;
        return BASS.ok();
    }

    /** Copies up to count of the stream's font entries into fonts; returns how many it has. */
    public static int BASS_MIDI_StreamGetFonts(int handle, Object fonts, int count) {
        Object[] list = handle == 0 ? defaultFonts : null;
        if (handle != 0) {
            MidiChannel ch = midi(handle);
            if (ch == null) return -1;
            list = ch.fonts;
        }
        for (int i = 0; fonts != null && i < Math.min(count, Math.min(list.length, ((Object[]) fonts).length)); i++) {
            Object s = list[i];
            int font = s instanceof BASS_MIDI_FONT ? ((BASS_MIDI_FONT) s).font : ((BASS_MIDI_FONTEX) s).font;
            int preset = s instanceof BASS_MIDI_FONT ? ((BASS_MIDI_FONT) s).preset : ((BASS_MIDI_FONTEX) s).spreset;
            int bank = s instanceof BASS_MIDI_FONT ? ((BASS_MIDI_FONT) s).bank : ((BASS_MIDI_FONTEX) s).dbank;
            if (fonts instanceof BASS_MIDI_FONT[]) {
                BASS_MIDI_FONT t = new BASS_MIDI_FONT();
                t.font = font;
                t.preset = preset;
                t.bank = bank;
                ((BASS_MIDI_FONT[]) fonts)[i] = t;
            } else if (fonts instanceof BASS_MIDI_FONTEX[]) {
                BASS_MIDI_FONTEX t = new BASS_MIDI_FONTEX();
                t.font = font;
                t.spreset = preset;
                t.dbank = bank;
                if (s instanceof BASS_MIDI_FONTEX) {
                    t.sbank = ((BASS_MIDI_FONTEX) s).sbank;
                    t.dpreset = ((BASS_MIDI_FONTEX) s).dpreset;
                    t.dbanklsb = ((BASS_MIDI_FONTEX) s).dbanklsb;
                }
                ((BASS_MIDI_FONTEX[]) fonts)[i] = t;
            }
        }
        BASS.ok();
        return list.length;
    }

    /** Accepts a readable SF2-style file (RIFF "sfbk") or an .sfz file; nothing is loaded. */
    public static int BASS_MIDI_FontInit(String file, int flags) {
        Font f = new Font();
        try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
            byte[] h = new byte[12];
            boolean riff = r.length() >= 12 && r.read(h) == 12
                    && BASS.ascii(h, 0).equals("RIFF") && BASS.ascii(h, 8).equals("sfbk");
            // An .sfz file is accepted by its name alone and is never read, whereas real BASSMIDI
            // reads and parses it.
            if (!riff && !file.toLowerCase(Locale.US).endsWith(".sfz")) return BASS.fail(BASS.ERROR_FILEFORM);
            if (riff) f.samsize = sampleSize(r);
        } catch (IOException e) {
            return BASS.fail(BASS.BASS_ERROR_FILEOPEN);
        }
        int h = BASS.newHandle();
        fonts.put(h, f);
        BASS.ok();
        return h;
    }

    public static boolean BASS_MIDI_FontFree(int handle) {
        return fonts.remove(handle) != null ? BASS.ok() : BASS.fail(BASS.ERROR_HANDLE) != 0;
    }

    /** samsize = size of the font's sample data; samload = 0, as no sample is ever loaded. */
    public static boolean BASS_MIDI_FontGetInfo(int handle, BASS_MIDI_FONTINFO info) {
        Font f = fonts.get(handle);
        if (f == null) return BASS.fail(BASS.ERROR_HANDLE) != 0;
        info.samsize = f.samsize;
        info.samload = 0;
        return BASS.ok();
    }

    public static boolean BASS_MIDI_FontSetVolume(int handle, float volume) {
        Font f = fonts.get(handle);
        if (f == null) return BASS.fail(BASS.ERROR_HANDLE) != 0;
        // The volume is stored but never applied, since nothing is rendered. In real BASSMIDI it
        // scales the font's output.
        f.volume = volume;
        return BASS.ok();
    }

    private static MidiChannel midi(int handle) {
        BASS.Channel ch = BASS.channel(handle);
        if (ch instanceof MidiChannel) return (MidiChannel) ch;
        BASS.fail(BASS.ERROR_HANDLE);
        return null;
    }

    /** Size of the "smpl" chunk inside LIST "sdta", 0 if not found. */
    private static int sampleSize(RandomAccessFile r) throws IOException {
        byte[] c = new byte[12];
        long off = 12;
        while (off + 12 <= r.length()) {
            r.seek(off);
            r.readFully(c);
            long size = BASS.le32(c, 4) & 0xFFFFFFFFL;
            if (BASS.ascii(c, 0).equals("LIST") && BASS.ascii(c, 8).equals("sdta")) {
                long o = off + 12;
                while (o + 8 <= off + 8 + size && o + 8 <= r.length()) {
                    r.seek(o);
                    r.readFully(c, 0, 8);
                    long n = BASS.le32(c, 4) & 0xFFFFFFFFL;
                    if (BASS.ascii(c, 0).equals("smpl")) return (int) Math.min(n, Integer.MAX_VALUE);
                    o += 8 + n + (n & 1);
                }
            }
            off += 8 + size + (size & 1);
        }
        return 0;
    }

    /** A silent stream laid out by a standard MIDI file. */
    static final class MidiChannel extends BASS.Channel {
        /** Per track: {tick, event type, param} of note, program and tempo events, in stream ticks. */
        final List<List<long[]>> tracks = new ArrayList<>();
        /** {Long tick, String text} */
        final List<Object[]> markers = new ArrayList<>(), starts = new ArrayList<>();
        /** Tempo map: {tick, tempo (us per quarter note)}, with the seconds at each entry in secs. */
        private final List<long[]> tempos = new ArrayList<>();
        private double[] secs;
        private long[] tempoFrames;
        private int ppqn;
        private double smpteTicksPerSec;
        Object[] fonts;
        int tempoSet = -1;

        static MidiChannel parse(byte[] d, int freq, int flags) {
            if (d.length < 14 || !BASS.ascii(d, 0).equals("MThd")) return null;
            int hlen = be32(d, 4), format = be16(d, 8), ntrk = be16(d, 10), div = (short) be16(d, 12);
            if (hlen < 6 || div == 0) return null;
            MidiChannel ch = new MidiChannel();
            if (div > 0) {
                ch.ppqn = div;
            } else {
                int fps = -(div >> 8);
                ch.smpteTicksPerSec = (fps == 29 ? 29.97 : fps) * (div & 0xFF);
            }
            long p = 8L + hlen, offset = 0, total = 0;
            while (p + 8 <= d.length && ch.tracks.size() < ntrk) {
                long len = be32(d, (int) p + 4) & 0xFFFFFFFFL;
                int body = (int) p + 8, end = (int) Math.min(body + len, d.length);
                if (BASS.ascii(d, (int) p).equals("MTrk")) {
                    if (format == 2) {
                        ch.starts.add(new Object[]{offset, ""});
                        if (offset > 0) ch.tempos.add(new long[]{offset, 500000});
                    }
                    long last = ch.track(d, body, end, offset);
                    total = Math.max(total, last);
                    if (format == 2) offset = last;
                }
                p = body + len;
            }
            ch.tempos.sort(Comparator.comparingLong(t -> t[0]));
            ch.markers.sort(Comparator.comparingLong(m -> (Long) m[0]));
            ch.secs = new double[ch.tempos.size()];
            for (int i = 0; i < ch.secs.length; i++) {
                ch.secs[i] = ch.seconds(ch.tempos.get(i)[0], i - 1);
            }
            ch.freq = freq;
            // The stream is always stereo and the BASS_SAMPLE_MONO flag is ignored, whereas real
            // BASSMIDI makes a mono stream when that flag is given.
            ch.chans = 2;
            ch.flags = flags;
            ch.len = ch.tickFrame(total);
            ch.tempoFrames = new long[ch.tempos.size()];
            for (int i = 0; i < ch.tempoFrames.length; i++) ch.tempoFrames[i] = ch.tickFrame(ch.tempos.get(i)[0]);
            return ch;
        }

        /** Reads one MTrk body; returns the stream tick of its end. */
        private long track(byte[] d, int p, int end, long offset) {
            List<long[]> events = new ArrayList<>();
            tracks.add(events);
            long tick = offset;
            int run = 0;
            while (p < end) {
                long delta = 0;
                int b;
                do {
                    if (p >= end) return tick;
                    b = d[p++] & 0xFF;
                    delta = delta << 7 | (b & 0x7F);
                } while ((b & 0x80) != 0);
                tick += delta;
                if (p >= end) break;
                int st = d[p] & 0xFF;
                if (st >= 0x80) p++;
                else if (run != 0) st = run;
                else break;
                if (st == 0xFF || st == 0xF0 || st == 0xF7) {
                    int type = st == 0xFF && p < end ? d[p++] & 0xFF : -1;
                    long n = 0;
                    do {
                        if (p >= end) return tick;
                        b = d[p++] & 0xFF;
                        n = n << 7 | (b & 0x7F);
                    } while ((b & 0x80) != 0);
                    if (p + n > end) break;
                    if (type == 0x51 && n == 3) {
                        long t = (d[p] & 0xFF) << 16 | (d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF);
                        tempos.add(new long[]{tick, t});
                        events.add(new long[]{tick, MIDI_EVENT_TEMPO, t});
                    } else if (type == 0x06) {
                        markers.add(new Object[]{tick, new String(d, p, (int) n, StandardCharsets.ISO_8859_1)});
                    }
                    p += (int) n;
                    run = 0;
                    if (type == 0x2F) break;
                } else {
                    run = st;
                    int hi = st & 0xF0, n = hi == 0xC0 || hi == 0xD0 ? 1 : 2;
                    if (p + n > end) break;
                    if (hi == 0x90 && (d[p + 1] & 0x7F) != 0) {
                        events.add(new long[]{tick, MIDI_EVENT_NOTE, (d[p] & 0x7F) | (d[p + 1] & 0x7F) << 8});
                    } else if (hi == 0xC0) {
                        events.add(new long[]{tick, MIDI_EVENT_PROGRAM, d[p] & 0x7F});
                    }
                    p += n;
                }
            }
            return tick;
        }

        /** Seconds at tick, counting from tempo map entry i (-1 = the start, at 120 bpm). */
        private double seconds(long tick, int i) {
            if (ppqn == 0) return tick / smpteTicksPerSec;
            long from = i < 0 ? 0 : tempos.get(i)[0], tempo = i < 0 ? 500000 : tempos.get(i)[1];
            return (i < 0 ? 0 : secs[i]) + (tick - from) * tempo / 1e6 / ppqn;
        }

        private int entryAt(long tick) {
            int i = -1;
            while (i + 1 < tempos.size() && tempos.get(i + 1)[0] <= tick) i++;
            return i;
        }

        @Override long tickFrame(long tick) {
            return tick < 0 ? -1 : Math.round(seconds(tick, entryAt(tick)) * freq);
        }

        int tempo() {
            if (tempoSet >= 0) return tempoSet;
            int i = -1;
            while (i + 1 < tempoFrames.length && tempoFrames[i + 1] <= frame) i++;
            return i < 0 ? 500000 : (int) tempos.get(i)[1];
        }

        @Override void points(BASS.Sync s) {
            List<long[]> at = new ArrayList<>();
            if (s.type == BASS_SYNC_MIDI_TICK) {
                at.add(new long[]{tickFrame(s.param), 0});
            } else if (s.type == BASS_SYNC_MIDI_EVENT) {
                for (List<long[]> t : tracks) {
                    for (long[] e : t) {
                        if (e[1] == (s.param & 0xFFFF)) at.add(new long[]{tickFrame(e[0]), e[2]});
                    }
                }
            } else if (s.type == BASS_SYNC_MIDI_MARK) {
                List<Object[]> marks = s.param == BASS_MIDI_MARK_MARKER ? markers
                        : s.param == MARK_TRACKSTART ? starts : new ArrayList<Object[]>();
                for (int i = 0; i < marks.size(); i++) at.add(new long[]{tickFrame((Long) marks.get(i)[0]), i});
            } else {
                return;
            }
            at.sort(Comparator.comparingLong(a -> a[0]));
            s.at = new long[at.size()];
            s.data = new int[at.size()];
            for (int i = 0; i < s.at.length; i++) {
                s.at[i] = at.get(i)[0];
                s.data[i] = (int) at.get(i)[1];
            }
        }

        /** Passing a tempo event of the file replaces a tempo set with BASS_MIDI_StreamEvent. */
        @Override void advanced(long from, long to) {
            for (long f : tempoFrames) {
                if (f > from && f <= to) tempoSet = -1;
            }
        }

        @Override void moveTo(long f) {
            tempoSet = -1;
            super.moveTo(f);
        }

        @Override int decode(long f, int n, ByteBuffer dst, int at, int bps, boolean flt) {
            ByteBuffer d = dst.duplicate();
            d.position(at);
            d.put(new byte[n * bps * chans]);
            return n;
        }

        private static int be16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF); }

        private static int be32(byte[] b, int i) { return be16(b, i) << 16 | be16(b, i + 2); }
    }
}
