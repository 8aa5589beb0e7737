/*
 * Plays MIDI-family files through the BASS and BASSMIDI native libraries. canHandle accepts a file
 * by its extension and the player preference. load then builds a decoding stream, first converting
 * a file with no standard header into a temporary MIDI file, attaches soundfonts from one file or
 * an .sflist list, and registers sync callbacks. getSoundData and getSoundDataf pull decoded PCM
 * through a shared static ByteBuffer, while the callbacks move the position for loops and
 * subtunes, reapply tempo scaling, and clear getSamples to end output. unload releases the stream,
 * fonts, syncs and BASS instance that load created.
 */
package com.garretor.droidsounde.plugins;

import android.os.Environment;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class BASSMIDIPlugin extends DroidSoundPlugin {
    private static final Set<String> MIDI_EXTENSIONS = new HashSet<String>(Arrays.asList(new String[] { "SYX", "XMI", "RMI", "KAR", "MID", "MIDS", "HMI", "HMP", "MUS", "LDS", "MIDI" }));
    /**
     * Shared by all instances and allocated lazily by whichever sound-data method runs first:
     * cinfo.freq * 2 bytes for shorts, or cinfo.freq * 4 for floats. unload sets it back to null
     * so the next song allocates it again at its own rate.
     */
    private static ByteBuffer buffer = null;
    /**
     * Static and overwritten on every canHandle call with the upper-cased extension; getIntInfo
     * passes it, together with filename, to the MidiFile length lookup.
     */
    private static String extension = "";
    /**
     * Set in load to the path actually streamed, which is the temporary converted file when
     * conversion was needed.
     */
    private static String filename = "";
    private static final String TAG = "BASSMIDIPlugin";
    boolean Effects;
    boolean rewind;
    boolean suppressSilence;
    boolean UseDecaySeek;
    boolean UseDecayEnd;
    boolean UseNoCrop;
    boolean SincInterpolation;
    boolean isMidiExtension;
    boolean disableInstrumentChanges;
    private int singlefont;
    private int sflist_font;
    private long subtune_count;
    private int subtune_starttick;
    private int songRef;
    private int subTune;
    /**
     * Read from preferences in load. Value 2 enables looping by marker or loop start; value 0 lets
     * LoopSync end output at a subtune boundary.
     */
    private int loopMode;
    /**
     * Cleared by LoopSync to stop copying decoded data, and set again by load and setTune.
     */
    private boolean getSamples;
    int miditempo;
    private int midiOffset;
    private int hSyncEnd;
    private int hSyncPos;
    private int hSyncMidiMark;
    private int hSyncMidiTick;
    private int hSyncMidiEvent;
    private int hSyncSetPos;
    private long loopStart;
    private float totalactivevoices;
    private float totalactivevoiceshighest;
    private int totalfontsamples;
    private int totalloadedfontsamples;
    private BASS.BASS_CHANNELINFO cinfo;
    private BASSMIDI.BASS_MIDI_FONTINFO fontInfo;
    float temposcale = 1.0f;
    /**
     * Final soundfont table handed to the stream: one entry for a single font, or exactly as many
     * entries as the sflist produced.
     */
    private BASSMIDI.BASS_MIDI_FONTEX[] sf = null;
    /**
     * Oversized scratch table used while parsing an sflist; after its filled part is copied into
     * sf it is released.
     */
    private BASSMIDI.BASS_MIDI_FONTEX[] _sf= null;
    /**
     * Refreshes the soundfont and voice statistics read by getIntInfo. Font info comes from
     * singlefont when one was loaded, otherwise from sflist_font, which holds the last font loaded
     * from a list. The attribute value read from the stream becomes totalactivevoices, and
     * totalactivevoiceshighest keeps the largest value seen since load reset it.
     */
    private void get_midi_stats() {
        if (singlefont != 0) {
            BASSMIDI.BASS_MIDI_FontGetInfo(singlefont, fontInfo);
        }
        else if (sflist_font != 0) {
            BASSMIDI.BASS_MIDI_FontGetInfo(sflist_font, fontInfo);
        }
        if (fontInfo != null) {
            totalfontsamples = fontInfo.samsize;
            totalloadedfontsamples = fontInfo.samload;
        }
        BASS.FloatValue value = new BASS.FloatValue();
        BASS.BASS_ChannelGetAttribute(songRef, 73732, value);
        totalactivevoices = value.value;
        if (totalactivevoices > totalactivevoiceshighest) {
            totalactivevoiceshighest = totalactivevoices;
        }
    }
    // Skips leading silence by reading until a non-zero sample pair shows up
    private int checkSilence(short[] data, int samples) {
        short[] sdata = new short[samples];
        int length = 0;
        while (true) {
            if (BASS.BASS_ChannelGetData(songRef, BASSMIDIPlugin.buffer, samples * 2) <= 0) {
                break;
            }
            BASSMIDIPlugin.buffer.order((ByteOrder)null).asShortBuffer().get(sdata);
            int i;
            for (i = 0; i < samples - 1 && (sdata[i] == 0 && sdata[i + 1] == 0); ++i) {
            }
            if (i < samples - 1) {
                length = samples - i;
                System.arraycopy(sdata, i, data, 0, length);
                break;
            }
        }
        return length;
    }
    /**
     * Float twin of the method above: requests samples * 4 bytes with BASS_DATA_FLOAT and applies
     * the same pair test to the float block.
     */
    private int checkSilence(float[] data, int samples) {
        float[] sdata = new float[samples];
        int length = 0;
        while (true) {
            if (BASS.BASS_ChannelGetData(songRef, BASSMIDIPlugin.buffer, samples * 4 | BASS.BASS_DATA_FLOAT) <= 0) {
                break;
            }
            BASSMIDIPlugin.buffer.order((ByteOrder)null).asFloatBuffer().get(sdata);
            int i;
            for (i = 0; i < samples - 1 && sdata[i] == 0.0 && sdata[i + 1] == 0.0; ++i) {}
            if (i < samples - 1) {
                length = samples - i;
                System.arraycopy(sdata, i, data, 0, length);
                break;
            }
        }
        return length;
    }
    // Looks for the "MThd" header within the first bytes of the file
    private int scanmidiOffset(final FileSource fs) {
        // -1 is returned on any read failure or when no match is found, and load takes -1 to mean
        // the file needs conversion.
        int off = -1;
        try {
            final FileInputStream fis = new FileInputStream(fs.getFile().getPath());
            final byte[] buffer = new byte[48];
            fis.read(buffer, 0, 48);
            fis.close();
            // Only the first 48 bytes are read, and the 4-byte window is tested at offsets 0 to
            // 43, so offset 43 is the last one whose window still fits in the buffer.
            for (off = 0; off < 44 && (buffer[off] != 77 || buffer[off + 1] != 84 || buffer[off + 2] != 104 || buffer[off + 3] != 100); ++off) {}
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
        catch (IOException e2) {
            e2.printStackTrace();
            return -1;
        }
        return (off < 44) ? off : -1;
    }
    /**
     * With getTempo true, the current tempo value from channel 0 is first saved in miditempo. The
     * saved value multiplied by temposcale is then sent back as a tempo event. Example: a
     * miditempo of 500000 with temposcale 1.0 sends 500000, and with 0.5 it would send 250000.
     */
    void SetTempo(final boolean getTempo) {
        if (getTempo) {
            miditempo = BASSMIDI.BASS_MIDI_StreamGetEvent(songRef, 0, BASSMIDI.MIDI_EVENT_TEMPO);
        }
        BASSMIDI.BASS_MIDI_StreamEvent(songRef, 0, BASSMIDI.MIDI_EVENT_TEMPO, (int)(miditempo * temposcale));
    }
    /**
     * Walks the marker list by index until StreamGetMark fails. Only the mark text is lower-cased
     * before comparing, so callers must pass lower-case text; on success the match stays in mark
     * for its position.
     */
    boolean FindMarker(final int chan, final String text, final BASSMIDI.BASS_MIDI_MARK mark) {
        for (int a = 0; BASSMIDI.BASS_MIDI_StreamGetMark(chan, BASSMIDI.BASS_MIDI_MARK_MARKER, a, mark); ++a) {
            if (mark.text.toLowerCase(Locale.ENGLISH).equals(text)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Registered in load for tempo events and for position changes, so the scale is applied again
     * each time the file or a seek resets the tempo.
     */
    BASS.SYNCPROC TempoSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(final int handle, final int chan, final int data, final Object user) {
            SetTempo(true);
        }
    };

    /**
     * A stream filter installed by load only when instrument changes are disabled; it returns
     * false for program-change events and true for every other event.
     */
    BASSMIDI.MIDIFILTERPROC disableInstrumentChangeSync = new BASSMIDI.MIDIFILTERPROC() {
        @Override
        public boolean MIDIFILTERPROC(int handle, int track, BASSMIDI.BASS_MIDI_EVENT e, boolean seeking, Object user) {
            return (e.event != BASSMIDI.MIDI_EVENT_PROGRAM) ? true : false;
        }
    };

    /**
     * Shared by the loop-end, loop-tick, end and subtune-mark syncs. The first test ends output,
     * by clearing getSamples, when a callback reports a value above the current subtune, there is
     * more than one subtune and loopMode is 0. Otherwise the position is moved in this order: to
     * the "loopstart" marker, to loopStart, to the current subtune's start tick, or to the
     * beginning for a single tune.
     */
    BASS.SYNCPROC LoopSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(final int handle, final int chan, final int data, final Object user) {
            if (data > subTune && subtune_count > 1L && loopMode == 0) {
                getSamples = false;
                return;
            }
            BASSMIDI.BASS_MIDI_MARK mark = new BASSMIDI.BASS_MIDI_MARK();
            if (loopMode == 2 && BASSMIDIPlugin.this.FindMarker(chan, "loopstart", mark)) {
                BASS.BASS_ChannelSetPosition(chan, mark.pos, 16384);
            }
            else if (loopMode == 2 && loopStart != 0L) {
                BASS.BASS_ChannelSetPosition(chan, loopStart, 2);
            }
            else if (subtune_count >= 2L) {
                BASS.BASS_ChannelSetPosition(chan, subtune_starttick, 2);
                Log.d(TAG, "subtune, rewind back to start");
            }
            else if (subtune_count <= 1L) {
                BASS.BASS_ChannelSetPosition(chan, 0L, 16384);
                Log.d(TAG, "single tune, rewind back to start");
            }
        }
    };
    @Override
    public String getVersion() {
        return "BASSMIDI library v2.4 by Un4seen Dev.";
    }
    @Override
    public boolean canHandle(final FileSource fs) {
        extension = fs.getExt().toUpperCase();
        final boolean override = PlayerActivity.prefs.getBoolean("AdlibPlugin.override", false);
        if (extension.equals("LDS") && override) {
            return false;
        }
        isMidiExtension = false;
        final int midiPlugin = Utils.getInt("MIDIPlugin.player", "0", 10);
        if (midiPlugin == 0) {
            return false;
        }
        if (midiPlugin >= 2) {
            return false;
        }
        if (BASSMIDIPlugin.MIDI_EXTENSIONS.contains(extension)) {
            isMidiExtension = true;
            return true;
        }
        return false;
    }
    static {
        System.loadLibrary("bass");
        System.loadLibrary("bassmidi");
    }
    @Override
    public void getDetailedInfo(final Map<String, Object> info) {
        info.put("plugin", "BASSMIDI");
        info.put("format", extension);
        info.put("frequency", Integer.toString(cinfo.freq) + "Hz");
        if (cinfo.chans == 1) {
            info.put("channels", "Mono");
        }
        else if (cinfo.chans == 2) {
            info.put("channels", "Stereo");
        }
        else if (cinfo.chans == 4) {
            info.put("channels", "Quad");
        }
        else if (cinfo.chans == 6) {
            info.put("channels", "5.1");
        }
        else if (cinfo.chans == 8) {
            info.put("channels", "7.1");
        }
    }
    @Override
    public String getStringInfo(final int what) {
        return null;
    }
    @Override
    public int getIntInfo(final int what) {
        if (what == 14) {
            return cinfo.chans;
        }
        if (what == 11) {
            return cinfo.freq;
        }
        if (what == 2) {
            // The length is the byte distance from this subtune's mark to the next mark of type 9,
            // the same type that load's subtune sync watches. With no next mark, it is the
            // distance from this mark to the end of the stream.
            final BASSMIDI.BASS_MIDI_MARK mark1 = new BASSMIDI.BASS_MIDI_MARK();
            final BASSMIDI.BASS_MIDI_MARK mark2 = new BASSMIDI.BASS_MIDI_MARK();
            BASSMIDI.BASS_MIDI_StreamGetMark(songRef, 9, subTune, mark1);
            long bytes;
            if (BASSMIDI.BASS_MIDI_StreamGetMark(songRef, 9, subTune + 1, mark2)) {
                bytes = mark2.pos - mark1.pos;
            }
            else {
                bytes = BASS.BASS_ChannelGetLength(songRef, BASS.BASS_POS_BYTE) - mark1.pos;
                // A negative stream length falls back to MidiFile's millisecond length. Example:
                // 12600 ms becomes 12.6 s, rounds to 13 and is returned as 13000.
                if (bytes < 0L) {
                    final long jmillis = MidiFile.N_getLength(filename, extension, subTune);
                    return (int)(Math.round(jmillis / 1000.0) * 1000L);
                }
            }
            // A zero or negative byte span also falls back to MidiFile, using index 1 for a single
            // tune or the current subtune otherwise. If that lookup is not positive, the byte span
            // is still converted below.
            if (bytes <= 0L && subtune_count == 1L) {
                final long jmillis2 = MidiFile.N_getLength(filename, extension, 1);
                if (jmillis2 > 0L) {
                    return (int)(Math.round(jmillis2 / 1000.0) * 1000L);
                }
            }
            else if (bytes <= 0L && subtune_count > 1L) {
                final long jmillis2 = MidiFile.N_getLength(filename, extension, subTune);
                if (jmillis2 > 0L) {
                    return (int)(Math.round(jmillis2 / 1000.0) * 1000L);
                }
            }
            // Bytes are converted to seconds at the stream's format, rounded, and scaled to
            // milliseconds; for example, 7.4 s yields 7000.
            final double secs = BASS.BASS_ChannelBytes2Seconds(songRef, bytes);
            int seconds = (int)Math.round(secs);
            seconds *= 1000;
            return seconds;
        }
        if (what == 6) {
            return (int)subtune_count;
        }
        if (what == 50) {
            return totalloadedfontsamples;
        }
        if (what == 51) {
            return (int)totalactivevoices;
        }
        return 0;
    }
    @Override
    public int getSoundData(final short[] data, final int samples) {
        // The buffer is sized by the first caller, so mixing short and float reads within one song
        // would keep the first size.
        if (BASSMIDIPlugin.buffer == null) {
            BASSMIDIPlugin.buffer = ByteBuffer.allocate(cinfo.freq * 2);
        }
        // Silence is trimmed only on the first call after load, because the flag is cleared before
        // the scan.
        if (suppressSilence) {
            suppressSilence = false;
            return checkSilence(data, samples);
        }
        final int ret = BASS.BASS_ChannelGetData(songRef, BASSMIDIPlugin.buffer, samples * 2);
        // Once LoopSync has cleared getSamples, this returns the requested count without copying
        // anything into data.
        if (!getSamples) {
            return samples;
        }
        BASSMIDIPlugin.buffer.order((ByteOrder)null).asShortBuffer().get(data);
        // BASS reports bytes, so dividing by 2 turns the result into 16-bit samples.
        return ret / 2;
    }
    @Override
    public int getSoundDataf(final float[] data, final int samples) {
        if (BASSMIDIPlugin.buffer == null) {
            BASSMIDIPlugin.buffer = ByteBuffer.allocate(cinfo.freq * 4);
        }
        if (suppressSilence) {
            suppressSilence = false;
            return checkSilence(data, samples);
        }
        final int ret = BASS.BASS_ChannelGetData(songRef, BASSMIDIPlugin.buffer, samples * 4 | BASS.BASS_DATA_FLOAT);
        if (!getSamples) {
            return samples;
        }
        BASSMIDIPlugin.buffer.order((ByteOrder)null).asFloatBuffer().get(data);
        // The float path returns ret / 4, since each sample is 4 bytes.
        return ret / 4;
    }
    @Override
    public boolean hasFloatData() {
        return true;
    }
    @Override
    public boolean load(final FileSource fs) {
        File f;
        if ((f = fs.getFile()) == null) {
            Log.d(TAG, "fs.getFile failed");
            return false;
        }
        // Per-song state is reset here because the plugin object is reused across songs and the
        // syncs read these fields.
        totalfontsamples = 0;
        totalloadedfontsamples = 0;
        totalactivevoices = 0.0f;
        totalactivevoiceshighest = 0.0f;
        fontInfo = new BASSMIDI.BASS_MIDI_FONTINFO();
        getSamples = true;
        subTune = 0;
        subtune_starttick = 0;
        loopMode = PlayerActivity.prefs.getInt("loopmode", 0);
        isMidiExtension = true;
        SincInterpolation = PlayerActivity.prefs.getBoolean("BASSMIDIPlugin.use_interpolation", true);
        // The preference named for disabling effects is stored in Effects, and true adds the NOFX
        // flag below.
        Effects = PlayerActivity.prefs.getBoolean("BASSMIDIPlugin.disable_effects", false);
        UseDecaySeek = PlayerActivity.prefs.getBoolean("BASSMIDIPlugin.use_decayseek", false);
        UseDecayEnd = PlayerActivity.prefs.getBoolean("BASSMIDIPlugin.use_decayend", false);
        UseNoCrop = PlayerActivity.prefs.getBoolean("BASSMIDIPlugin.use_nocrop", false);
        disableInstrumentChanges = PlayerActivity.prefs.getBoolean("BASSMIDIPlugin.disable_inst_changes", false);
        int frequency = Utils.getInt("BASSMIDIPlugin.frequency", "48000", 10);
        // Subtune count and loop start are taken from the original file before any conversion
        // takes place.
        subtune_count = MidiFile.N_getSubsongCount(f.getPath(), fs.getExt());
        loopStart = MidiFile.N_getLoopStart(f.getPath(), fs.getExt(), 0, false);
        int flags = SincInterpolation ? BASSMIDI.BASS_MIDI_SINCINTER : 0;
        flags |= BASS.BASS_STREAM_DECODE;
        flags |= (Effects ? BASSMIDI.BASS_MIDI_NOFX : 0);
        flags |= (UseDecaySeek ? BASSMIDI.BASS_MIDI_DECAYSEEK : 0);
        flags |= (UseDecayEnd ? BASSMIDI.BASS_MIDI_DECAYEND : 0);
        // The stream loops by itself only in loop mode 2; the NOCROP preference applies only
        // outside that mode.
        if (loopMode == 2) {
            flags |= BASS.BASS_SAMPLE_LOOP;
        }
        else {
            flags |= (UseNoCrop ? BASSMIDI.BASS_MIDI_NOCROP : 0);
        }
        midiOffset = scanmidiOffset(fs);
        FileSource mfs;
        // A file without the header inside its first 48 bytes is converted into a MIDI image. The
        // image is written to a fixed temp.mid under external storage, and streaming starts from
        // that file at offset 0. Write failures are only printed, so a later step may fail
        // instead.
        if (midiOffset == -1) {
            final ByteBuffer b = MidiFile.convertMidi(fs);
            if (b == null) {
                Log.d(TAG, "MidiFile.convertMidi failed");
                return false;
            }
            fs.close();
            final File fdir = new File(Environment.getExternalStorageDirectory(), "droidsound/tmp");
            if (!fdir.exists() && !fdir.mkdir()) {
                Log.d(TAG, "tmp folder creation failed");
            }
            final File ftemp = new File(Environment.getExternalStorageDirectory().toString(), "/droidsound/tmp/temp.mid");
            try {
                final FileOutputStream fileOutputStream = new FileOutputStream(ftemp, false);
                final FileChannel outChannel = fileOutputStream.getChannel();
                ((Buffer) b).flip();
                outChannel.write(b);
                outChannel.close();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mfs = new FileSource().create(ftemp.getPath());
            if (midiOffset == -1) {
                midiOffset = 0;
            }
        }
        else {
            mfs = fs;
        }
        // A failure here returns before any stream exists, so nothing needs to be freed.
        if (!BASS.BASS_Init(-1, frequency, 16384)) {
            Log.d(TAG, "BASS_Init failed");
            return false;
        }
        // Voice count is clamped: 2000 becomes 1000, and 0 or -5 fall back to 256.
        int voices = Utils.getInt("BASSMIDIPlugin.midivoices", "256", 10);
        voices = ((voices > 1000) ? 1000 : voices);
        voices = ((voices < 1) ? 256 : voices);
        BASS.BASS_SetConfig(BASSMIDI.BASS_CONFIG_MIDI_VOICES, voices);
        songRef = BASSMIDI.BASS_MIDI_StreamCreateFile(mfs.getFile().getPath(), midiOffset, 0L, flags, frequency);
        filename = mfs.getPath();
        if (songRef == 0) {
            BASS.BASS_Free();
            Log.d(TAG, "BASS_MIDI_StreamCreateFile failed");
            return false;
        }
        final BASSMIDI.BASS_MIDI_MARK mark = new BASSMIDI.BASS_MIDI_MARK();
        // In loop mode 2, a "loopend" marker takes priority and loops at its byte position.
        // Otherwise a known loopStart adds a tick sync at that value.
        if (loopMode == 2) {
            if (FindMarker(songRef, "loopend", mark)) {
                hSyncPos = BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_MIXTIME | BASS.BASS_SYNC_POS, mark.pos, this.LoopSync, 0);
            }
            else if (loopStart != 0L) {
                hSyncMidiTick = BASS.BASS_ChannelSetSync(songRef, BASSMIDI.BASS_SYNC_MIDI_TICK | BASS.BASS_SYNC_MIXTIME, loopStart, this.LoopSync, 0);
            }
        }
        // The end sync is always installed, so LoopSync decides at end of stream whether to rewind
        // or end.
        hSyncEnd = BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_END | BASS.BASS_SYNC_MIXTIME, 0L, this.LoopSync, 0);
        if (subtune_count > 1L) {
            hSyncMidiMark = BASS.BASS_ChannelSetSync(songRef, BASSMIDI.BASS_SYNC_MIDI_MARK | BASS.BASS_SYNC_MIXTIME, 9L, this.LoopSync, 0);
        }
        // Captures the file's starting tempo so that the scale can be applied from the first
        // sample.
        SetTempo(true);
        if (disableInstrumentChanges) {
            BASSMIDI.BASS_MIDI_StreamSetFilter(songRef, false, disableInstrumentChangeSync, 0);
        }
        hSyncMidiEvent = BASS.BASS_ChannelSetSync(songRef, BASSMIDI.BASS_SYNC_MIDI_EVENT | BASS.BASS_SYNC_MIXTIME, BASSMIDI.MIDI_EVENT_TEMPO, this.TempoSync, 0);
        hSyncSetPos = BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_SETPOS | BASS.BASS_SYNC_MIXTIME, 0L, this.TempoSync, 0);

        String sfDir = PlayerActivity.prefs.getString("MIDIPlugin.sf2_folder", Environment.getExternalStorageDirectory() + "/droidsound/soundfont/");
        String sfName = null;

        // When enabled and the file is not inside an archive, the first .sf2 found next to the
        // file replaces the configured folder and soundfont.
        if (PlayerActivity.prefs.getBoolean("BASSMIDIPlugin.use_cwd_sf2", false) && !mfs.isInArchive()) {
            for (String filename : mfs.getFileList()) {
                if (filename.toLowerCase(Locale.US).endsWith(".sf2")) {
                    sfName = filename;
                    sfDir = mfs.getParentPath();
                    break;
                }
            }
        }

        // With no local soundfont and no configured name, loading fails after BASS is freed.
        if (sfName == null || sfName.isEmpty()) {
            sfName = PlayerActivity.prefs.getString("BASSMIDIPlugin.soundfont", "");

            if (sfName.isEmpty()) {
                BASS.BASS_Free();
                Log.d(TAG, "soundfont folder empty");
                return false;
            }
        }

        // These extra decoders are loaded only when the preference is on; unload releases them
        // with BASS_PluginFree.
        if (PlayerActivity.prefs.getBoolean("BASSMIDIPlugin.use_additional_libs", false)) {
            System.loadLibrary("basswv");
            System.loadLibrary("bassflac");
            System.loadLibrary("bassopus");
            System.loadLibrary("bass_mpc");

            BASS.BASS_PluginLoad("libbasswv.so", 0);
            BASS.BASS_PluginLoad("libbassflac.so", 0);
            BASS.BASS_PluginLoad("libbassopus.so", 0);
            BASS.BASS_PluginLoad("libbass_mpc.so", 0);

            Log.d(TAG, "Loaded additional libs");
        }

        int useSfList = 0;
        singlefont = 0;

        // An .sflist file gives one soundfont per line. A "|" separates options from the file
        // name; for example, "p0,1=2,3|piano.sf2" sets dbank 0, dpreset 1, sbank 2 and spreset 3
        // for piano.sf2. Without "|", the whole line is the file name with default mapping.
        if (sfName.toLowerCase(Locale.US).endsWith(".sflist")) {
            useSfList = 1;
            final String szTmpSF2Path = sfDir + "/" + sfName;
            List<String> sflist;
            try {
                File f2 = new File(szTmpSF2Path);
                sflist = FileUtils.readLines(f2);
            } catch (IOException e) {
                e.printStackTrace();
                BASS.BASS_Free();
                Log.d(TAG, "Reading sflist file failed");
                return false;
            }

            this.sf = new BASSMIDI.BASS_MIDI_FONTEX[0];
            if (sflist.size() > 0) {
                int tfont = 0;
                // A line adds at most 128 entries in lsb mode or 1 otherwise, so 129 per line is
                // always enough room.
                this._sf = new BASSMIDI.BASS_MIDI_FONTEX[sflist.size() * 129];

                for (int j = 0; j < sflist.size() * 129; j++) {
                    this._sf[j] = new BASSMIDI.BASS_MIDI_FONTEX();
                }

                for (String line : sflist) {
                    float volume = 1.0f;
                    int dbanklsb = 0;
                    int dpreset = -1;
                    int dbank = 0;
                    int spreset = -1;
                    int sbank = -1;
                    int lsb = 0;

                    if (line.contains("|")) {
                        // Matches any key starting with "vol", such as "volume=0.5". Values above
                        // 1.0 are capped at 1.0, and a value that is not a number keeps 1.0.
                        final Matcher vol = Pattern.compile("vol\\w*=([0-9.,]+)", Pattern.CASE_INSENSITIVE).matcher(line);
                        if (vol.find()) {
                            final String value = vol.group(1);
                            if (NumberUtils.isNumber(value)) {
                                volume = Float.parseFloat(value);
                                if (volume > 1.0f) {
                                    volume = 1.0f;
                                }
                            }
                        }

                        final Matcher dbl = Pattern.compile("dbanklsb=(-?\\d+)", Pattern.CASE_INSENSITIVE).matcher(line);
                        if (dbl.find()) {
                            final String value2 = dbl.group(1);
                            if (NumberUtils.isNumber(value2)) {
                                dbanklsb = Integer.parseInt(value2);
                            }
                        }

                        // Anchored with ^, so lsb is recognised only at the very start of the
                        // line, and only its first digit is read.
                        final Matcher bl = Pattern.compile("^lsb=(\\d)", Pattern.CASE_INSENSITIVE).matcher(line);
                        if (bl.find()) {
                            final String value3 = bl.group(1);
                            if (NumberUtils.isNumber(value3)) {
                                lsb = Integer.parseInt(value3);
                            }
                        }

                        final Matcher pre = Pattern.compile("p\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*=\\s*(-?\\d+)\\s*,\\s*(-?\\d+)", Pattern.CASE_INSENSITIVE).matcher(line);
                        if (pre.find()) {

                            String result1 = pre.group(1);
                            String result2 = pre.group(2);
                            String result3 = pre.group(3);
                            String result4 = pre.group(4);

                            if (NumberUtils.isNumber(result1) && NumberUtils.isNumber(result2) && NumberUtils.isNumber(result3) && NumberUtils.isNumber(result4)) {
                                dbank = Integer.parseInt(result1);
                                dpreset = Integer.parseInt(result2);
                                sbank = Integer.parseInt(result3);
                                spreset = Integer.parseInt(result4);
                            }
                        }

                        // Everything after the last "|" is the soundfont file name, looked up
                        // relative to sfDir.
                        final int pos = line.lastIndexOf("|");
                        line = line.substring(pos + 1);
                    }

                    final File sf2f = new File(sfDir, line);
                    // Missing files and fonts that fail to initialise are skipped silently, so the
                    // final table can be shorter than the list, or even empty.
                    if (sf2f.exists()) {
                        sflist_font = BASSMIDI.BASS_MIDI_FontInit(sf2f.getPath(), 262144);
                        if (sflist_font == 0) {
                            continue;
                        }

                        // A non-zero lsb maps each source bank y from 0 to 127 onto destination
                        // bank LSB y, using all presets of one font.
                        if (lsb != 0) {
                            for (int y = 0; y < 128; y++) {
                                _sf[tfont].font = sflist_font;
                                _sf[tfont].spreset = -1;
                                _sf[tfont].sbank = y;
                                _sf[tfont].dpreset = -1;
                                _sf[tfont].dbank = 0;
                                _sf[tfont].dbanklsb = y;
                                BASSMIDI.BASS_MIDI_FontSetVolume(sflist_font, volume);
                                tfont++;
                            }
                        }
                        else {
                            _sf[tfont].font = sflist_font;
                            _sf[tfont].spreset = spreset;
                            _sf[tfont].sbank = sbank;
                            _sf[tfont].dpreset = dpreset;
                            _sf[tfont].dbank = dbank;
                            _sf[tfont].dbanklsb = dbanklsb;
                            BASSMIDI.BASS_MIDI_FontSetVolume(sflist_font, volume);
                            tfont++;
                        }
                    }
                }

                // The table is trimmed to the tfont entries actually filled, so that unload frees
                // only real font handles.
                this.sf = new BASSMIDI.BASS_MIDI_FONTEX[tfont];

                for (int j2 = 0; j2 < tfont; j2++) {
                    this.sf[j2] = this._sf[j2];
                }

                this._sf = null;
            }
        }
        else {
            // The single-font case uses one entry with preset and bank set to -1 and destination
            // bank 0.
            this.sf = new BASSMIDI.BASS_MIDI_FONTEX[1];
            this.sf[0] = new BASSMIDI.BASS_MIDI_FONTEX();

            singlefont = BASSMIDI.BASS_MIDI_FontInit(sfDir + "/" + sfName, 0);

            if (singlefont == 0) {
                BASS.BASS_Free();
                Log.d(TAG, "BASS_MIDI_FontInit failed");
                return false;
            }

            this.sf[0].font = singlefont;
            this.sf[0].spreset = -1;
            this.sf[0].sbank = -1;
            this.sf[0].dpreset = -1;
            this.sf[0].dbank = 0;
            this.sf[0].dbanklsb = 0;
        }

        // Fonts are set first on handle 0 and then on the song stream, and a failure of either
        // call aborts the load.
        final boolean ret = BASSMIDI.BASS_MIDI_StreamSetFonts(0, this.sf, this.sf.length);

        if (!ret) {
            BASS.BASS_Free();
            Log.d(TAG, "BASS_MIDI_StreamSetFonts failed1");
            return false;
        }

        final boolean ret2 = BASSMIDI.BASS_MIDI_StreamSetFonts(songRef, this.sf, this.sf.length);

        if (!ret2) {
            BASS.BASS_Free();
            Log.d(TAG, "BASS_MIDI_StreamSetFonts failed2");
            return false;
        }

        // The global soundfont volume preference applies only to a single font; sflist entries use
        // their own per-line volume.
        if (useSfList == 0) {
            float volumef = Utils.getFloat("BASSMIDIPlugin.sfvolume", "1.0");
            volumef = ((volumef > 1.0f) ? 1.0f : volumef);
            BASSMIDI.BASS_MIDI_FontSetVolume(singlefont, volumef);
        }

        suppressSilence = PlayerActivity.prefs.getBoolean("BASSMIDIPlugin.suppress_silence_start", false);
        // cinfo must be filled before any sound-data call, because the buffer size and the info
        // methods read it.
        cinfo = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(songRef, cinfo);


        // The same preference value is sent as event 61 to channel indices from 0 up to
        // cinfo.chans - 1.
        int system = Integer.parseInt(PlayerActivity.prefs.getString("BASSMIDIPlugin.system", "0"));
        for(int ch = 0; ch < cinfo.chans; ch++) {
            BASSMIDI.BASS_MIDI_StreamEvent(songRef, ch, 61, system);
        }

        return true;
    }
    @Override
    public void unload() {
        BASS.BASS_StreamFree(songRef);

        if (this.sf != null) {
            for (int a = 0; a < this.sf.length; a++) {
                BASSMIDI.BASS_MIDI_FontFree(this.sf[a].font);
            }
        }
        if (hSyncEnd != 0) {
            BASS.BASS_ChannelRemoveSync(songRef, hSyncEnd);
        }
        if (hSyncMidiEvent != 0) {
            BASS.BASS_ChannelRemoveSync(songRef, hSyncMidiEvent);
        }
        if (hSyncMidiMark != 0) {
            BASS.BASS_ChannelRemoveSync(songRef, hSyncMidiMark);
        }
        if (hSyncMidiTick != 0) {
            BASS.BASS_ChannelRemoveSync(songRef, hSyncMidiTick);
        }
        if (hSyncPos != 0) {
            BASS.BASS_ChannelRemoveSync(songRef, hSyncPos);
        }
        if (hSyncSetPos != 0) {
            BASS.BASS_ChannelRemoveSync(songRef, hSyncSetPos);
        }
        BASS.BASS_Free();
        BASS.BASS_PluginFree(0);
        loopStart = 0L;
        subTune = 0;
        songRef = 0;
        // Cleared so the next song allocates a buffer matching its own sample rate.
        BASSMIDIPlugin.buffer = null;
    }
    @Override
    public boolean loadInfo(final FileSource fs) {
        return true;
    }
    @Override
    public boolean setTune(final int tuneNum) {
        // A single-tune file accepts any index without moving the position.
        if (subtune_count == 1L) {
            return true;
        }
        subTune = tuneNum;
        getSamples = true;
        final BASSMIDI.BASS_MIDI_EVENT[] BASS_MIDI_EVENT_FULL = new BASSMIDI.BASS_MIDI_EVENT[1];
        BASS_MIDI_EVENT_FULL[0] = null;
        // Fetches the first event for index tuneNum into a one-element array. Its tick becomes
        // subtune_starttick, which LoopSync also uses to rewind within this subtune; with no
        // event, the method returns false.
        BASSMIDI.BASS_MIDI_StreamGetEvents(songRef, tuneNum, 0, BASS_MIDI_EVENT_FULL);
        final BASSMIDI.BASS_MIDI_EVENT tevent = BASS_MIDI_EVENT_FULL[0];
        if (tevent == null) {
            return false;
        }
        subtune_starttick = tevent.tick;
        return BASS.BASS_ChannelSetPosition(songRef, subtune_starttick, 2);
    }
    @Override
    public double seekTo(final int ms) {
        // Example: 90500 ms becomes 90.5 s and is converted to a byte position. The position
        // actually reached is read back and returned in seconds, and 0.0 is returned if the seek
        // fails.
        final long pos = BASS.BASS_ChannelSeconds2Bytes(songRef, ms / 1000.0);
        if (BASS.BASS_ChannelSetPosition(songRef, pos, BASS.BASS_POS_BYTE)) {
            final long cpos = BASS.BASS_ChannelGetPosition(songRef, BASS.BASS_POS_BYTE);
            final double dpos = BASS.BASS_ChannelBytes2Seconds(songRef, cpos);
            return dpos;
        }
        return 0.0;
    }
    @Override
    public boolean hasOptions() {
        return true;
    }
    @Override
    public boolean canSeek() {
        return true;
    }
}
