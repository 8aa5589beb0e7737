/*
 * Plays audio files through the BASS native library as decoding streams and hands their samples,
 * tags and metadata to the player. load resets the library, opens a stream for the file or for the
 * first file a CUE sheet names, initialises output at the stream's rate, reads tags, and can
 * install a loop sync. When gapless mode is on, load also installs end syncs whose callback swaps
 * songRef to the next queue item or CUE entry. The player then pulls PCM through getSoundData or
 * getSoundDataf, queries info, and may call setTune or seekTo; unload removes syncs and frees the
 * library. songRef, cinfo, cueFile, currentSubtune and files_in_cue are shared by all of these and
 * by the sync callbacks, so load must succeed before any data or info call.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.SongFile;
import com.garretor.droidsounde.file.ArcFileSource;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.CueFile;
import com.garretor.droidsounde.utils.Utils;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSALAC;
import com.un4seen.bass.BASSAPE;
import com.un4seen.bass.BASSDSD;
import com.un4seen.bass.BASSFLAC;
import com.un4seen.bass.BASSOPUS;
import com.un4seen.bass.BASSWV;
import com.un4seen.bass.BASS_AAC;
import com.un4seen.bass.BASS_MPC;
import com.un4seen.bass.BASS_TTA;
import com.un4seen.bass.TAGS;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MP3Plugin extends DroidSoundPlugin {
    /**
     * Upper-case extensions accepted by both canHandle and getSongRef; a format missing here is
     * rejected even where getSongRef has a decoder branch for it.
     */
    private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList(
            "WAV","TTA", "CUE" ,"MP3", "MP2", "MP1", "FLAC", "M4A", "OPUS", "OGG", "ALAC", "MPC", "APE", "WV", "DSD", "DSF" ,"AAC"));

    /**
     * Index of the CUE track when the sheet has one file, or of the CUE file position when it has
     * several; stays 0 without a sheet unless setTune sets it.
     */
    private int currentSubtune = 0;
    /**
     * Written only when getIntInfo is asked for param 6.
     */
    private int subtunecount;

    private String description;
    /**
     * Scratch buffer allocated on first data request and sized from cinfo.freq; unload nulls it so
     * the next song gets a buffer sized for its own rate.
     */
    private ByteBuffer buffer;
    /**
     * Allocated in load and refilled by EndSyncProc; getDetailedInfo, getIntInfo and the sound
     * data methods read it without a null check, so they need a prior successful load.
     */
    private BASS.BASS_CHANNELINFO cinfo;
    /**
     * Handle of the stream being decoded, 0 when none is open; EndSyncProc and setTune replace it.
     */
    private int songRef;
    /**
     * Size of the stream's file in bytes as BASS reports it, truncated to int.
     */
    private int filesize;

    // used for tags
    private String songTitle;
    private String songComposer;
    private String songArranger;
    private String songGenre;
    private String songCopyright;
    private String songAlbum;
    private String songTrack;
    private String songComment;

    private float bitRate;

    private CueFile cueFile;
    /**
     * Number of audio files the CUE sheet names: 1 means its tracks are time offsets inside one
     * file, more than 1 means each position is its own file.
     */
    private int files_in_cue;
    private String subsongComposer;
    private String subsongTitle;

    //loop control
    private int LoopSync;
    /**
     * g_loopstart and g_loopend are sample positions parsed by findLoop; start_pos and end_pos are
     * byte positions in the decoded stream.
     */
    private long g_loopstart, g_loopend, end_pos, start_pos;


    //gapless
    private boolean gapless_allowed;

    /**
     * Flags reused whenever a stream is reopened in EndSyncProc or setTune; EndSyncProc overwrites
     * them with BASS_STREAM_DECODE alone.
     */
    private int localStreamflags;
    private String filetoPlay;

    /**
     * Set from the source in canHandle, replaced by the CUE target's extension in load and by the
     * next song's suffix in EndSyncProc; canSeek and load depend on it.
     */
    private String extension;
    private String type;
    /**
     * Directory used to build CUE entry paths as parentPath + "/" + name.
     */
    private String parentPath;

    private File infoFile;
    /**
     * Copied from cinfo; a following stream counts as gapless-compatible only when it matches
     * both.
     */
    private int frequency,channels;

    /**
     * Value of the "loopmode" preference: any non-zero value turns gapless off, and 2 enables the
     * loop-point search.
     */
    private int loopMode;
    static {
        // The native libraries load once, when the class initialises, ahead of any BASS or TagLib
        // call made from here.
        System.loadLibrary("bass");
        System.loadLibrary("taglib");
    }

    /**
     * Fires when decoding reaches end_pos and seeks the same stream back to start_pos, so the
     * section between them repeats; load installs it only when loop points were found.
     */
    BASS.SYNCPROC LoopSyncProc=new BASS.SYNCPROC() 	{
    @Override
    public void SYNCPROC(int handle, int channel, int data, Object user)	{
        // loop: jump to start position
        BASS.BASS_ChannelSetPosition(songRef,start_pos,BASS.BASS_POS_BYTE);
                }
        };

    /**
     * EndSync fires at the computed end of the current track, EndSync2 at the true end of the
     * stream; both call EndSyncProc, and 0 means no sync is set.
     */
    private int EndSync, EndSync2;

    /**
     * Runs during decoding at the end of a track and switches to the next item. A single-file CUE
     * only advances the track index and keeps the same stream. A multi-file CUE or a plain queue
     * opens a new stream in place of songRef. Channel info, tags and size are then refreshed. The
     * item after that is probed, and the end syncs are set again only if its rate and channel
     * count match. Last, the new stream is rewound.
     */
    BASS.SYNCPROC EndSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int syncHandle, int channel, int data, Object user) {
            // Only the two end syncs are acted on; any other handle passes through unchanged.
            if (syncHandle == EndSync || syncHandle == EndSync2) {
                String gaplessFileName = null;
                localStreamflags = BASS.BASS_STREAM_DECODE;
                if (cueFile != null) {
                    // With one file, the next CUE track is a later offset in the same stream, so
                    // no new stream is opened.
                    if (files_in_cue == 1) {
                        currentSubtune = cueFile.set_next_track();
                    }
                    else if (files_in_cue > 1) {
                        currentSubtune = cueFile.set_next_fileposition();
                        gaplessFileName = parentPath + "/" + cueFile.getFilename(currentSubtune);
                        // The queue is advanced so its current item stays in step with the CUE
                        // file position.
                        PlayerActivity.getState().currentQueue.next();
                    }
                } else {
                    SongFile songFile = PlayerActivity.getState().currentQueue.next();
                    PlayerActivity.getState().reference = songFile.getPath();
                    gaplessFileName = songFile.getPath();
                    extension = songFile.getSuffix().toUpperCase(Locale.US);
                }

                if (gaplessFileName != null) {
                // The old handle is freed only after the replacement is requested; if getSongRef
                // returns 0, songRef becomes 0.
                int oldRef = songRef;
                songRef = getSongRef(gaplessFileName,localStreamflags);
                BASS.BASS_StreamFree(oldRef);
                }

                clearInfo();

                // get channel information
                BASS.BASS_ChannelGetInfo(songRef, cinfo);
                frequency=cinfo.freq;
                channels=cinfo.chans;

                getTags(songRef);
                filesize = (int) BASS.BASS_StreamGetFilePosition(songRef, BASS.BASS_FILEPOS_SIZE);

                // Reset here and set true below only when the following item proves compatible.
                PlayerActivity.getState().gapless = false;

                if (gapless_allowed && (loopMode == 0) ) {
                    if (cueFile != null) {
                        if (files_in_cue == 1) {
                            // For a single-file sheet the probe reopens the same file, so it is
                            // compared against itself.
                            gaplessFileName = parentPath + "/" + cueFile.getFilename(0);
                        }
                        else if (files_in_cue > 1) {
                            int nextSubtune = cueFile.next_fileposition();
                            gaplessFileName = parentPath + "/" + cueFile.getFilename(nextSubtune);
                        }
                    } else {
                        SongFile nextSong = PlayerActivity.getState().currentQueue.get_next();
                        gaplessFileName = nextSong.getPath();
                    }

                    int setNextRef = getSongRef(gaplessFileName,localStreamflags);
                    if (setNextRef != 0) {
                        BASS.BASS_CHANNELINFO nextcinfo = new BASS.BASS_CHANNELINFO();
                        BASS.BASS_ChannelGetInfo(setNextRef, nextcinfo);
                        // The probe stream serves only to read its info and is freed at once.
                        BASS.BASS_StreamFree(setNextRef);
                        if ((nextcinfo.freq == frequency) && (nextcinfo.chans == channels)) {
                            PlayerActivity.getState().gapless = true;
                            double seconds;
                                long len;
                            // In a single-file sheet the track ends at the next track's offset in
                            // ms, so an offset of 183500 becomes 183.5 s and then a byte position;
                            // the last track ends at the stream length.
                            if ((cueFile != null) && (files_in_cue == 1)) {
                                if (currentSubtune == cueFile.getTrackCount() - 1) {
                                    len = BASS.BASS_ChannelGetLength(songRef, BASS.BASS_POS_BYTE); // the length in bytes
                                    seconds = BASS.BASS_ChannelBytes2Seconds(songRef, len);
                                } else seconds = cueFile.getTrack(currentSubtune + 1).offset / 1000.0;
                                end_pos = BASS.BASS_ChannelSeconds2Bytes(songRef, seconds);
                            } else end_pos = BASS.BASS_ChannelGetLength(songRef, BASS.BASS_POS_BYTE);

                            // Earlier syncs are removed first, since a single-file CUE keeps its
                            // handle and would otherwise keep the old sync positions as well.
                            if (EndSync != 0) {
                                BASS.BASS_ChannelRemoveSync(songRef, EndSync);
                                BASS.BASS_ChannelRemoveSync(songRef, EndSync2);
                            }
                            EndSync = BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_POS | BASS.BASS_SYNC_MIXTIME, end_pos, EndSyncProc, 1);
                            EndSync2 = BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_END | BASS.BASS_SYNC_MIXTIME, 0, EndSyncProc, 1);
                        }
                    }
                }

                // A new stream starts at byte 0; a single-file CUE is left where it is so decoding
                // flows straight into the next track.
                if ((cueFile == null) || (files_in_cue > 1)) {
                    BASS.BASS_ChannelSetPosition(songRef, 0, BASS.BASS_POS_BYTE);
                }
            }
        }
    };




    /**
     * Loop Point Finder function
     *
     * @param source for extracting loop info
     *
     * Looks for LOOPSTART and LOOPLENGTH values in the file and stores them as loop points.
     */
    private void findLoop(FileSource source) {
        // Holds up to 65535 bytes of the file, which are searched for ASCII LOOPSTART and
        // LOOPLENGTH keys.
        byte[] buf = new byte[65535];
        String lstart = null, lend = null;
        try {
            File f = source.getFile();
            // WAV files are read from their last 65535 bytes; OGG, FLAC and MP3 from the source's
            // start; other formats get no loop search.
            if (extension.contains("WAV")) {
                int readPos = (int) (source.getLength() - buf.length);
                RandomAccessFile rfile = new RandomAccessFile(f, "r");
                rfile.seek(readPos);
                rfile.read(buf);
                rfile.close();
            }
            else if (extension.contains("OGG") || extension.contains("FLAC") || extension.contains("MP3"))
            {
                source.read(buf);
            }
            else return;
                for (int i = 0; i < (buf.length - 8); i++) {
                    if ((buf[i] == 'L') && (buf[i + 1] == 'O') && (buf[i + 2] == 'O') && (buf[i + 3] == 'P') && (buf[i + 4] == 'S') && (buf[i + 5] == 'T') && (buf[i + 6] == 'A') && (buf[i + 7] == 'R') && (buf[i + 8] == 'T')) {
                        // Skips the nine letters of LOOPSTART plus one separator, so in
                        // "LOOPSTART=44100" the index lands on the first digit.
                        i += 10;
                        int max = 0;
                        // Up to 32 consecutive ASCII digits are taken; the first non-digit ends
                        // the number.
                        while (max < 32) {
                            if ((buf[i + max] >= (byte) '0') && (buf[i + max] <= (byte) '9') && (i + max) != buf.length) {
                                max++;

                            } else {
                                break;
                            }
                        }
                        lstart = new String(buf, i, max, StandardCharsets.ISO_8859_1);
                        lstart = lstart.trim();
                        // LOOPLENGTH is searched from the start of the buffer, independent of
                        // where LOOPSTART was found; the skip of 11 covers its ten letters and one
                        // separator.
                        for (int dstart=0;dstart<(buf.length-9);dstart++) {
                            if ((buf[dstart] == 'L') && (buf[dstart + 1] == 'O') && (buf[dstart + 2] == 'O') && (buf[dstart + 3] == 'P') && (buf[dstart + 4] == 'L') && (buf[dstart + 5] == 'E') && (buf[dstart + 6] == 'N') && (buf[dstart + 7] == 'G') && (buf[dstart + 8] == 'T') && (buf[dstart + 9] == 'H')) {
                                dstart += 11;
                                int dmax = 0;
                                while (dmax < 32) {
                                    if (((dstart + dmax) != buf.length) && (buf[dstart + dmax] >= (byte) '0') && (buf[dstart + dmax] <= (byte) '9')) {
                                        dmax++;
                                    } else {
                                        break;
                                    }
                                }
                                lend = new String(buf, dstart, dmax, StandardCharsets.ISO_8859_1);
                                lend = lend.trim();
                                break;
                            }
                        }
                        break;
                    }
                }
            // Without LOOPSTART the loop fields keep the zeros load set.
            if (lstart == null) return;

            g_loopstart = Long.parseLong(lstart);
            if (lend != null) {
                long ll = Long.parseLong(lend);
                // g_loopend is absolute: LOOPSTART=44100 with LOOPLENGTH=88200 gives 132300; a
                // length of 0 leaves g_loopend at 0, and load then sets no loop.
                if (ll > 0) g_loopend = g_loopstart + ll;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * BASS Media Library version
     *
     * @return the plugin version
     */
    @Override
    public String getVersion() {
        return "BASS v2.4.16.7 library by Un4seen development";
    }

    /***
     * Check if the plugin can handle the specified format according to its extension.
     *
     * @param source
     * @return true is the format is supported
     */
    @Override
    public boolean canHandle(FileSource source) {
        // Caches the extension as a side effect; load and canSeek read it later.
        extension = source.getExt();
        // With overrides enabled, a per-extension preference makes this plugin decline the file.
        if (Utils.getBoolean("ffmplugin.enable_overrides", false)) {
            if (Utils.getBoolean("ffmplugin.override_" + extension.toLowerCase(Locale.US), false)) {
                return false;
            }
        }
        return EXTENSIONS.contains(extension);
    }

    /**
     * Getting tech info
     *
     * @param info Map for output
     */
    @Override
    public void getDetailedInfo(Map<String, Object> info) {
        info.put("plugin", "BASS");
        info.put("format", extension);
        // For example a 44100 Hz stream yields "44100Hz".
        info.put("frequency", Integer.toString(cinfo.freq) + "Hz");
        // The bitrate from load is truncated, so 320.7 yields "320kbps".
        info.put("bitrate", ((int) bitRate) + "kbps");

        if ((songAlbum != null) && (songAlbum.length() > 0)) {
            info.put("album", songAlbum);
        }
        if ((songTrack != null) && (songTrack.length() > 0)) {
            info.put("track", songTrack);
        }

        if ((songGenre != null) && (songGenre.length() > 0)) {
            info.put("genre", songGenre);
        }
        if ((songComment != null) && (songComment.length() > 0)) {
            info.put("comment", songComment);
        }

        if ((songComposer != null) && (songComposer.length() > 0)) {
            info.put("composer", songComposer);
        }
        if ((songArranger != null) && (songComposer.length() > 0)) {
            info.put("arranger", songArranger);
        }

        // Channel counts 1 to 8 map to a layout label; any other count adds no channels entry.
        if (cinfo.chans == 1)
                info.put("channels", "Mono");
        else if (cinfo.chans == 2)
            info.put("channels", "Stereo");
        else if (cinfo.chans == 3)
            info.put("channels", "Stereo + LFE");
        else if (cinfo.chans == 4)
            info.put("channels", "Quad");
        else if (cinfo.chans == 5)
            info.put("channels", "5.0");
        else if (cinfo.chans == 6)
                info.put("channels", "5.1");
        else if (cinfo.chans == 7)
            info.put("channels", "7.0");
        else if (cinfo.chans == 8)
            info.put("channels", "7.1");
    }

    @Override
    public int getIntInfo(int param) {
        // A single-file CUE track lasts from its own offset to the next track's offset: offsets of
        // 60000 and 245000 ms give 185000. The last track runs to the stream's end. Without a
        // sheet the cast to int applies before the multiply, so 183.7 s yields 183000.
        if (param == 2) { // playback length in ms
            long len = BASS.BASS_ChannelGetLength(songRef, BASS.BASS_POS_BYTE); // the length in bytes
            double seconds = BASS.BASS_ChannelBytes2Seconds(songRef, len);
            int time;

            if ((cueFile != null) && (files_in_cue == 1)) {
                if (currentSubtune == cueFile.getTrackCount() - 1)
                    time = (int) (((seconds) * 1000) - cueFile.getTrack(currentSubtune).offset);
                else time = (int) (cueFile.getTrack(currentSubtune + 1).offset - cueFile.getTrack(currentSubtune).offset);
            } else time =(int) seconds * 1000;
            return time;
        } else if (param == 28) { // file size
            return filesize;
        } else if (param == 11) { // frequency
            return frequency;
        } else if (param == 14) { // channels
            return channels;
        } else if (param == 6) { // subtune count
            // A single-file sheet counts tracks, a multi-file sheet counts files; without a sheet
            // this falls through to 0.
            if (cueFile != null) {
                if (cueFile.getFileCount() == 1) subtunecount = cueFile.getTrackCount();
                else subtunecount = cueFile.getFileCount();
                return subtunecount;
            }
        } else if (param == 30) { // bits per sample
            // Reported as 16 for 8-bit sources because getSoundData widens them to 16 bits.
            return (cinfo.origres == 8) ? 16 : cinfo.origres;
        } else if (param == 10) { // current subtune
            return currentSubtune;
        } else if (param == 25) { // track number
            // Takes the first run of digits in the track tag, so "07" yields 7; without a tag a
            // CUE index is used, otherwise -1.
            if (songTrack != null) {
                Pattern tPat = Pattern.compile("\\d+", Pattern.CASE_INSENSITIVE);
                Matcher tMat = tPat.matcher(songTrack);
                if (tMat.find()) {
                    return Integer.parseInt(tMat.group());
                } else return -1;
            } else if (cueFile != null) {
                return currentSubtune;
            } else {
                return -1;
            }
        }

        // Reached by unknown params and by the subtune count when there is no sheet.
        return 0;
    }

    @Override
    public String getStringInfo(int param) {
        // A CUE title takes precedence; multi-file sheets read track 0's entry whatever
        // currentSubtune is, and a null or empty title falls back to the tag title.
        if (param == 0) { // title
            String title = null;
            if (cueFile != null)
            {
                if (currentSubtune >= 0) {
                    if (files_in_cue > 1) title = cueFile.getTrack(0).title;
                    else title = cueFile.getTrack(currentSubtune).title;
                }
            }
            return (title != null) && (!title.isEmpty()) ? title : songTitle;

        } else if (param == 1 || param == 20) { // author
            // The lookup runs through track performer, then sheet performer, then songComposer,
            // which getTags may have joined with the arranger.
            if (cueFile != null)
            {
                if (currentSubtune >= 0) {
                    String performer = (files_in_cue > 1) ? cueFile.getTrack(0).performer : cueFile.getTrack(currentSubtune).performer;
                    if ((performer != null) && (!performer.isEmpty())) return performer;
                    else {
                        performer = cueFile.getPerformer();
                        if ((performer != null) && (!performer.isEmpty())) return performer;
                        else return songComposer;
                    }
                }
            }
                return songComposer;
        } else if (param == 4) { // copyright
            // songCopyright holds the YEAR tag from getTags, or the integer loadInfo reads for id
            // 13.
            return songCopyright;
        } else if (param == 3) { // file type
            return type;
        } else if (param == 23) { // extension
            return extension;
        } else if (param == 8) { // subtune title
            // Without a sheet this returns null; a negative currentSubtune drops to the final
            // return null.
            if (cueFile != null) {
                if (currentSubtune >= 0) {
                    if (files_in_cue > 1) subsongTitle = cueFile.getTrack(0).title;
                    else subsongTitle = cueFile.getTrack(currentSubtune).title;
                    return subsongTitle;
                }
            } else return null;
        } else if (param == 9) { // subtune author
            if (cueFile != null) {
                if (currentSubtune >= 0) {
                    if (files_in_cue > 1) subsongComposer = cueFile.getTrack(0).performer;
                    else subsongComposer = cueFile.getTrack(currentSubtune).performer;
                    return subsongComposer;
                }
            } else return null;
        } else if (param == 26) { // album
            return songAlbum;
        } else if (param == 102) { // description
            return description;
        }
        return null;
    }

    /**
     * Centres each unsigned byte on zero and scales it to 16 bits: 0xFF gives 32512, 0x80 gives 0
     * and 0x00 gives -32768. It loops over the buffer's whole capacity, so dst must be at least
     * that long.
     */
    public void u8_to_s16(ByteBuffer src, short[] dst) {
        int size = src.capacity();
        for (int i = 0; i < size; i++)
            dst[i] = (short) ((0xFF & src.get(i)) - 0x80 << 8);
    }

    /**
     * Provide 16 bit audio data
     *
     * @param data are the audio data
     * @param len  is the desired length
     * @return how many data are provided
     */
    @Override
    public int getSoundData(short[] data, int len) {
        int bRead;

        // The buffer holds one second of bytes rounded down to even, doubled for 16-bit output:
        // 44100 Hz gives 88200 bytes.
        if (buffer == null) {
            if (cinfo.origres == 8) {
                buffer = ByteBuffer.allocate(cinfo.freq & ~1);
            } else {
                buffer = ByteBuffer.allocate((cinfo.freq & ~1) * 2);
            }
        }

        if (cinfo.origres == 8) {
            // For 8-bit sources len is a byte count, and each byte becomes one short.
            bRead = BASS.BASS_ChannelGetData(songRef, buffer, len);
            u8_to_s16(buffer, data);
        } else {
            // len is a sample count, so twice as many bytes are requested and read as
            // little-endian shorts; 8192 bytes read yields 4096 samples.
            bRead = BASS.BASS_ChannelGetData(songRef, buffer, len * 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);
            bRead /= 2;
        }

        return bRead;
    }

    /**
     * Provide float audio data
     *
     * @param data are the audio data
     * @param len  is the desired length
     * @return how many data are provided
     */
    @Override
    public int getSoundDataf(float[] data, int len) {
        if (buffer == null) {
            // Four bytes per float sample: a 48000 Hz stream gets a 192000-byte buffer.
            buffer = ByteBuffer.allocate((cinfo.freq & ~1) * 4);
        }

        int flag = BASS.BASS_DATA_FLOAT;
        len *= 4;
        // BASS_DATA_FLOAT ORed into the byte length asks BASS for float samples, and the byte
        // count is divided back into a float count.
        int bRead = BASS.BASS_ChannelGetData(songRef, buffer, len | flag);
        buffer.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(data);
        bRead /= 4;

        return bRead;
    }

    /**
     * Clears every tag field so a new stream shows none of the previous one's tags; type, bitRate
     * and the channel info are left untouched.
     */
    void clearInfo() {
        songAlbum=null;
        songComment=null;
        songComposer=null;
        songCopyright=null;
        songGenre=null;
        songTitle=null;
        songTrack=null;
        songArranger=null;
        subsongComposer=null;
        subsongTitle=null;
    }



    private String getTags(int song)
    {
        clearInfo();

        // The format string makes BASS return "KEY=value" pairs joined by ';' in UTF-8, with the
        // artist field labelled ARRANGER.
        String info = TAGS.TAGS_Read(song, "%UTF8(ARRANGER=%ARTI;YEAR=%YEAR;TRACK=%TRCK;TITLE=%TITL;ALBUM=%ALBM;COMPOSER=%COMP;GENRE=%GNRE;COPYRIGHT=%COPY)");
        String[] tags = info.split(";");
        for (String tag : tags) {
            String[] tag2 = tag.split("=");
            // An empty value splits to one element and is skipped, leaving its field null; a value
            // containing ';' or '=' keeps only its first piece.
            if (tag2.length > 1) {
                if (tag2[0].equals("ARRANGER")) {
                    songArranger = tag2[1];
                }
                else if (tag2[0].equals("TITLE")) {
                    songTitle = tag2[1];
                }
                else if (tag2[0].equals("GENRE")) {
                    songGenre = tag2[1];
                }

                else if (tag2[0].equals("COMPOSER")) {
                    songComposer = tag2[1];
                }
                else if (tag2[0].equals("YEAR")) {
                    songCopyright = tag2[1];
                }
                else if (tag2[0].equals("ALBUM")) {
                    songAlbum = tag2[1];
                }
                else if (tag2[0].equals("TRACK")) {
                    // A "track/total" form such as "3/12" keeps only "3".
                    if (tag2[1].contains("/"))
                        songTrack = tag2[1].split("/")[0];
                    else songTrack = tag2[1];
                }
            }
        }
        // A composer "Bach" with artist "Busoni" becomes "Bach arr. Busoni"; without a composer
        // the artist stands alone.
        if (songComposer != null) {
            if (songArranger != null) songComposer = songComposer + " arr. " + songArranger;
        }
        else songComposer = songArranger;
        return info;
    }

    /**
     * Returns a decoding stream handle, or 0 when no decoder opens the path. The local songRef
     * shadows the field, so the caller decides where the handle goes.
     */
    private int getSongRef(String filePath, int flags) {
        String ext;
        int songRef = 0;

        // The extension is the text after the last '.', upper-cased; a path without a dot uses the
        // whole path and is rejected below.
        ext = filePath.substring(filePath.lastIndexOf(".") + 1).toUpperCase(Locale.US);
        if (!EXTENSIONS.contains(ext)) return 0;

        if (ext.equals("OPUS")) songRef = BASSOPUS.BASS_OPUS_StreamCreateFile(filePath, 0, 0, flags);
        else if (ext.equals("M4A")) {
            // M4A may hold ALAC or AAC, so the ALAC decoder is tried before the AAC one.
            songRef = BASSALAC.BASS_ALAC_StreamCreateFile(filePath, 0, 0, flags);
            if (songRef == 0) songRef = BASS_AAC.BASS_AAC_StreamCreateFile(filePath, 0, 0, flags);
        } else if (ext.equals("AAC")) songRef = BASS_AAC.BASS_AAC_StreamCreateFile(filePath, 0, 0, flags);
        else if (ext.equals("APE")) songRef = BASSAPE.BASS_APE_StreamCreateFile(filePath, 0, 0, flags);
        else if (ext.equals("MPC")) songRef = BASS_MPC.BASS_MPC_StreamCreateFile(filePath, 0, 0, flags);
        else if (ext.equals("FLAC")) songRef = BASSFLAC.BASS_FLAC_StreamCreateFile(filePath, 0, 0, flags);
        else if (ext.equals("WV")) songRef = BASSWV.BASS_WV_StreamCreateFile(filePath, 0, 0, flags);
        else if (ext.equals("TTA")) songRef = BASS_TTA.BASS_TTA_StreamCreateFile(filePath, 0, 0, flags);
        else if (ext.equals("DSF")) songRef = BASSDSD.BASS_DSD_StreamCreateFile(filePath, 0, 0, flags, 44100);
        else if (ext.equals("DSD")) songRef = BASSDSD.BASS_DSD_StreamCreateFile(filePath, 0, 0, flags, 44100);
        else songRef = BASS.BASS_StreamCreateFile(filePath, 0, 0, flags);
        // Any format whose specific decoder fails gets one more attempt with the core BASS stream
        // creator.
        if (songRef == 0) songRef = BASS.BASS_StreamCreateFile(filePath, 0, 0, flags);
        if (songRef == 0) return 0;
        return songRef;
    }


    /**
     * Load and prepare a file for playback
     *
     * @param source the file to play
     * @return true if it can be played
     */
    @Override
    public boolean load(FileSource source) {
        // Resets per-song state, then frees and reinitialises BASS, so state from a previous load
        // does not carry over.
        currentSubtune = 0;

        clearInfo();
        bitRate = 0;
        BASS.BASS_Free();
        gapless_allowed = PlayerActivity.prefs.getBoolean("MP3Plugin.gapless_mode", false);

        loopMode = PlayerActivity.prefs.getInt("loopmode", 0);
        // Looping and gapless exclude each other: any loop mode turns gapless off and clears the
        // shared flag.
        if (loopMode != 0) {
            gapless_allowed = false;
            PlayerActivity.getState().gapless = false;
        }

        // Optional buffer length in ms from preferences, applied below only when positive.
        int buff_len =  Utils.getInt("MP3Plugin.buffer_length_ms", "0", 10);

        // Streams decode only, so the player pulls samples through getSoundData or getSoundDataf.
        int streamflags = BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_LOOP | BASS.BASS_SAMPLE_FLOAT;
        this.localStreamflags = streamflags;


        // A first initialisation allows the stream to be created and its rate read; BASS is
        // initialised again below at that rate.
        boolean initOk = BASS.BASS_Init(0, 44100, 0);
        this.filetoPlay = null;
        if (initOk) {
            File f = source.getFile();
            if (f == null) return false;

            this.filetoPlay = f.getPath();
            // A CUE sheet kept in shared state from an earlier load is reused; a .cue reference
            // parses a new sheet and stores it there.
            this.cueFile = PlayerActivity.getState().cuefile;
            if (source.getReference().toLowerCase(Locale.US).endsWith(".cue")) {
                this.filetoPlay = f.getPath();
                this.cueFile = new CueFile(filetoPlay);
                //Store cue struct
                PlayerActivity.getState().cuefile = this.cueFile;
            }
            if (this.cueFile != null) {
                cueFile.setFileByName(source.getName());

                subsongComposer = cueFile.getTrack(0).performer;
                subsongTitle = cueFile.getTrack(0).title;
                // With a sheet, playback opens the sheet's first file, resolved relative to the
                // source, and takes its extension.
                this.filetoPlay = source.getRelative(cueFile.getFilename(0)).getFile().getPath();
                extension = source.getRelative(cueFile.getFilename(0)).getExt();
                this.parentPath = source.getParentPath();
                this.files_in_cue = cueFile.getFileCount();
            }
            this.songRef = this.getSongRef(this.filetoPlay, streamflags);
        }
        // Also reached when initialisation failed or the file could not be opened; BASS is
        // released before reporting failure.
        if (this.songRef == 0) {
            BASS.BASS_Free();
            return false;
        }


                // get channel information
        cinfo = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(this.songRef, cinfo);
        frequency=cinfo.freq;
        channels=cinfo.chans;

        // OPUS output is set up at 48000 Hz; other formats at the stream's own rate.
        if (extension.equals("OPUS")) {
            if (!BASS.BASS_Init(-1, 48000, 0x20000))
                return false;
        } else if (!BASS.BASS_Init(-1, cinfo.freq, 0x20000))
            return false;

        if (buff_len > 0) {
            BASS.BASS_SetConfig(27,buff_len);
        }

        BASS.BASS_SetConfig(67,0);

        getTags(songRef);

        start_pos=0;
        end_pos = 0;
        g_loopend = 0;
        g_loopstart = 0;

        if (loopMode == 2) findLoop(source);
        // Loop points are samples, converted via seconds to bytes: g_loopstart 88200 at 44100 Hz
        // is 2.0 s, then a byte position in the stream.
        if ( (!gapless_allowed) && (g_loopend>0) && (g_loopstart>0) && (loopMode==2)) {
            double seconds = (double) g_loopend / cinfo.freq;
            end_pos = BASS.BASS_ChannelSeconds2Bytes(songRef, seconds);
            seconds = (double)g_loopstart / cinfo.freq;
            start_pos = BASS.BASS_ChannelSeconds2Bytes(songRef, seconds);
            LoopSync = BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_POS | BASS.BASS_SYNC_MIXTIME,  end_pos, LoopSyncProc,0);
        }

        type = extension.toUpperCase(Locale.US);
        // The size is also pushed back to the source.
        filesize = (int) BASS.BASS_StreamGetFilePosition(songRef, BASS.BASS_FILEPOS_SIZE);
        source.setSize(filesize);

        PlayerActivity.getState().gapless = false;
        //in ZIP will not even try to make next channel;
        boolean inzip = PlayerActivity.useArchive(filetoPlay);
        // Gapless is attempted only when it is enabled, the file is not in an archive and no loop
        // mode is active.
        if (gapless_allowed && !inzip && loopMode==0) {
            String gaplessName = null;
            // Looping is turned off so the stream can reach its end and trigger EndSync2.
            BASS.BASS_ChannelFlags(this.songRef, 0, BASS.BASS_SAMPLE_LOOP); // disable looping on the first stream
            if (this.cueFile != null) {
                if (this.files_in_cue == 1) gaplessName = this.parentPath + "/" + this.cueFile.getFilename(0);
                else if (this.files_in_cue > 1) {
                    gaplessName = this.parentPath + "/" + cueFile.getFilename(cueFile.next_fileposition());
                }
            } else {
                SongFile nextSong = PlayerActivity.getState().currentQueue.get_next();
                gaplessName = nextSong.getPath();
            }

            int setNextRef = this.getSongRef(gaplessName, streamflags);
            if (setNextRef != 0) {
                BASS.BASS_CHANNELINFO nextcinfo = new BASS.BASS_CHANNELINFO();
                BASS.BASS_ChannelGetInfo(setNextRef, nextcinfo);
                // The next stream must share rate and channel count; otherwise the gapless flag
                // stays false and no end syncs are set.
                if ((nextcinfo.freq == frequency) && (nextcinfo.chans == channels)) {
                    PlayerActivity.getState().gapless = true;
                    // This local end_pos shadows the field, so the field keeps the value the loop
                    // code set.
                    long end_pos = 0;
                    double seconds;
                    if ((cueFile != null) && (files_in_cue == 1)) {
                        if (currentSubtune == cueFile.getTrackCount() - 1) {
                            long len = BASS.BASS_ChannelGetLength(songRef, BASS.BASS_POS_BYTE); // the length in bytes
                            seconds = BASS.BASS_ChannelBytes2Seconds(songRef, len);
                        } else seconds = cueFile.getTrack(currentSubtune + 1).offset / 1000.0;
                        end_pos = BASS.BASS_ChannelSeconds2Bytes(songRef, seconds);
                    } else {
                        end_pos = BASS.BASS_ChannelGetLength(songRef, BASS.BASS_POS_BYTE);
                    }
                    EndSync = BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_POS | BASS.BASS_SYNC_MIXTIME, end_pos, EndSyncProc, 1);
                    EndSync2 = BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_END | BASS.BASS_SYNC_MIXTIME, 0, EndSyncProc, 1);
                }
            }
        }

        BASS.FloatValue bVal = new BASS.FloatValue();
        // The bitrate attribute read here is what getDetailedInfo later reports.
        BASS.BASS_ChannelGetAttribute(songRef, BASS.BASS_ATTRIB_BITRATE, bVal);
        bitRate = bVal.value;

        return true;
    }


    /***
     * Opens compressed file to obtain tag information
     *
     * @param info the file to read the tags from
     * @return true on success
     */

    @Override
    public boolean loadInfo(FileSource info) {
        // CUE sheets have no tags to read and count as success.
        if (info.getExt().equals("CUE")) return true;
        String filePath;
        RandomAccessFile rfile = null;
        // Archive entries are written to a cache file named after the entry's base name; a name
        // whose canonical path falls outside the cache directory is refused.
        if (info instanceof ArcFileSource) {
            try {
                File cacheDir = context.getCacheDir();
                infoFile = new File(cacheDir, new File(info.getName()).getName());
                if (!infoFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                    return false;
                }
                rfile = new RandomAccessFile(infoFile.getPath(), "rw");
                rfile.write(info.getDataBuffer());

            } catch (java.io.IOException e) {
                return false;
            }
        } else {
                infoFile = info.getFile();
                if (infoFile == null)
                    return false;
            }
            filePath = infoFile.getPath();

            // A handle of -1 means TagLib could not open the file; the method then returns true
            // with no tags set.
            long file = TagLibPlugin.N_loadFile(filePath);
        if (file != -1) {
            // Each id is sent to a field by the branches below: 19 to composer, 0 to title, 17 to
            // genre and 26 to album.
            int[] tags = {19, 0, 17, 26};
            for (int tag : tags) {
                if (tag == 0) {
                    songTitle = TagLibPlugin.N_getStringInfo(file, tag);
                } else if (tag == 19) {
                    songComposer = TagLibPlugin.N_getStringInfo(file, tag);
                } else if (tag == 17) {
                    songGenre = TagLibPlugin.N_getStringInfo(file, tag);
                } else if (tag == 26) {
                    songAlbum = TagLibPlugin.N_getStringInfo(file, tag);
                } else if (tag == 27) {
                    songComment = TagLibPlugin.N_getStringInfo(file, tag);
                }
            }

            // Ids 13 and 25 come back as ints and are stored as text, so track 5 becomes "5".
            tags = new int[]{13, 25};
            for (int tag : tags) {
                if (tag == 25) {
                    songTrack = String.valueOf(TagLibPlugin.N_getIntInfo(file, tag));
                } else if (tag == 13) {
                    songCopyright = String.valueOf(TagLibPlugin.N_getIntInfo(file, tag));
                }
            }

            TagLibPlugin.N_unload(file);
            }else {
                return true;
            }

        type = info.getExt();

            if (rfile != null) {
                try {
                    rfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The cache copy is deleted only if its path contains the app's cache directory
            // segment.
            if (info instanceof ArcFileSource) {
                if (infoFile.getPath().contains("/com.garretor.droidsounde/cache/")) infoFile.delete();
            }


            return true;
    }

    /**
     * Set current subtune of module
     *
     * @param num number of subtune
     * @return true on success
     */
    @Override
    public boolean setTune(int num) {
        // time1 is the byte position to start from and time2 the byte position where the end sync
        // fires.
        long time1 = 0, time2 = 0;
        if (cueFile != null) {
            // For a single-file sheet the track spans from its own offset to the next track's
            // offset, or to the stream end for the last track.
            if (files_in_cue == 1) {
                currentSubtune = cueFile.set_track(num);
                double seconds;
                if (currentSubtune == cueFile.getTrackCount() - 1) {
                    long len = BASS.BASS_ChannelGetLength(songRef, BASS.BASS_POS_BYTE); // the length in bytes
                    seconds = BASS.BASS_ChannelBytes2Seconds(songRef, len);
                } else seconds = cueFile.getTrack(currentSubtune + 1).offset / 1000;

                time2 = BASS.BASS_ChannelSeconds2Bytes(songRef, seconds);
                seconds = cueFile.getTrack(currentSubtune).offset / 1000;
                time1 = BASS.BASS_ChannelSeconds2Bytes(songRef, seconds);
            }

            // For a multi-file sheet the chosen file is opened as a new stream, the queue moves to
            // the same index and the tags are reread.
            if (files_in_cue > 1) {
                currentSubtune = cueFile.set_fileposition(num);
                filetoPlay = parentPath + "/" + cueFile.getFilename(currentSubtune);
                PlayerActivity.getState().currentQueue.setCurrent(num);
                songRef = getSongRef(filetoPlay, localStreamflags);
                getTags(songRef);
                time2 = BASS.BASS_ChannelGetLength(songRef, BASS.BASS_POS_BYTE);
            }
        } else {
            // Without a sheet only the index is recorded, and playback seeks to byte 0 because
            // time1 stays 0.
            currentSubtune = num;
            time2 = BASS.BASS_ChannelGetLength(songRef, BASS.BASS_POS_BYTE);
        }
        // Old end syncs are removed so that only the ones placed at time2 fire.
        if (EndSync != 0) {
            BASS.BASS_ChannelRemoveSync(songRef, EndSync);
            BASS.BASS_ChannelRemoveSync(songRef, EndSync2);
        }
        boolean result;
        if (files_in_cue > 1)  result = BASS.BASS_ChannelSetPosition(songRef, 0, BASS.BASS_POS_BYTE); // seek to the position
        else  result = BASS.BASS_ChannelSetPosition(songRef, time1, BASS.BASS_POS_BYTE); // seek to the position

            if ((gapless_allowed) && (loopMode == 0)) {
                EndSync = BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_POS | BASS.BASS_SYNC_MIXTIME, time2, EndSyncProc, 1);
                EndSync2 = BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_END | BASS.BASS_SYNC_MIXTIME, 0, EndSyncProc, 1);
            }

        return result;
    }




    /**
     * Closes current file
     */
    @Override
    public void unload() {

        // Syncs, playback and the library are released only when a stream is open; the fields
        // below are reset in every case.
        if (songRef != 0) {
            if (LoopSync != 0)
                BASS.BASS_ChannelRemoveSync(songRef, LoopSync);
            if (EndSync != 0) {
                BASS.BASS_ChannelRemoveSync(songRef, EndSync);
                BASS.BASS_ChannelRemoveSync(songRef, EndSync2);
            }
            BASS.BASS_Stop();
            BASS.BASS_Free();
        }
        songRef=0;
        cueFile=null;
        currentSubtune = 0;
        // Nulled so the next song's buffer is sized for its own rate.
        buffer = null;
    }

    /**
     * Query if seeking is supported
     *
     * @return true if seeking can be used
     */
    @Override
    public boolean canSeek() {
        // Depends on the extension left by the last canHandle or load call.
        return !extension.equals("AAC");
    }

    /**
     * Main seek function
     *
     * @param time time to seek in milliseconds
     * @return real position in seconds, or 0 if seeking failed
     */
    @Override
    public double seekTo(int time) {
        // In a CUE sheet time is relative to the current track, so a 30000 ms seek into a track at
        // offset 120000 targets 150000 ms in the file.
        if (cueFile != null) {
            int offset = time + (int) ((files_in_cue > 1) ? cueFile.getTrack(0).offset : cueFile.getTrack(currentSubtune).offset);
            time = offset;
        }
        double seconds = (double) time / 1000;
        long time_offset = BASS.BASS_ChannelSeconds2Bytes(songRef, seconds);
        // On success the position BASS actually reached is returned in seconds, counted from the
        // file's start rather than the track's; on failure 0.0 is returned.
        if (BASS.BASS_ChannelSetPosition(songRef, time_offset, BASS.BASS_POS_BYTE)) {
            time_offset = BASS.BASS_ChannelGetPosition(songRef, BASS.BASS_POS_BYTE);
            return BASS.BASS_ChannelBytes2Seconds(songRef, time_offset);
        }
        return 0.0;
    }

    /**
     * Query if floatData is supported
     * @return true if supported
     */
    @Override
    public boolean hasFloatData() {
        return true;
    }

    /**
     * Query if our plugin has options
     *
     * @return true if plugin has options
     */
    @Override
    public boolean hasOptions() {return true;}


}
