/*
 * Wraps a native FFmpeg decoder behind the DroidSoundPlugin interface, for the formats listed in
 * two extension sets. canHandle stores the file extension in a field, and load, canSeek and
 * getDetailedInfo read that field later, so canHandle has to run first. load opens a playback
 * handle (songRef) from either a local path or a stream URL. loadInfo opens a separate metadata
 * handle (songRef_info), and first copies archive entries into the cache directory. getSoundData
 * and getSoundDataf pull decoded chunks from native code into a temp buffer, and they carry any
 * surplus over to the next call through left_overs and samples_done.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.ArcFileSource;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FFMPlugin extends DroidSoundPlugin {

    /**
     * songRef is the playback handle and songRef_info is the metadata handle. A value of 0 means
     * that no handle of that kind is open.
     */
    private long songRef, songRef_info;

    private File infoFile;
    /**
     * Each native chunk is decoded into one of these buffers before it is copied to the caller.
     * f_temp_buffer is allocated in load and both buffers are dropped in unload.
     */
    private short[] s_temp_buffer;
    private float[] f_temp_buffer;
    private String extension = "";

    /**
     * left_overs counts samples that were decoded but not yet delivered. They sit in the temp
     * buffer starting at index samples_done.
     */
    private int left_overs = 0;
    private int samples_done = 0;
    private int frequency;

    /**
     * Formats this plugin claims in every case.
     */
    private Set<String> extensions = new HashSet<>(Arrays.asList("AT1", "AEA", "OMA", "WMA",
            "RMVB", "BIK", "XWM", "AC3", "EAC3", "TAK", "WEBM", "XMA"));

    /**
     * Formats this plugin claims only when the override preferences below are switched on.
     */
    private final Set<String> shared_extensions = new HashSet<>(Arrays.asList("TTA", "OPUS",
            "MP3", "MP2", "AAC", "MPC", "APE", "FLAC", "WEBM", "M4A", "OGG", "ALAC", "WV", "WAV"));

    @Override
    public boolean canHandle(FileSource f) {
        extension = f.getExt();

        // Three conditions must all hold: the global override flag is on, the per-format flag (for
        // example "ffmplugin.override_flac") is on, and the extension is in shared_extensions. For
        // FLAC with both flags on the result is true. Otherwise the check falls through to
        // extensions, which does not hold FLAC, so the result is false.
        if(Utils.getBoolean("ffmplugin.enable_overrides", false)
                && Utils.getBoolean("ffmplugin.override_" + extension.toLowerCase(Locale.US), false)
                && shared_extensions.contains(extension))
            return true;

        return extensions.contains(extension);
    }

    @Override
    public void getDetailedInfo(Map<String, Object> map) {
        map.put("plugin", "FFmpeg");
        frequency = N_getIntInfo(songRef, 11);

        int channels = N_getIntInfo(songRef, 14);
        // The raw value is divided by 1024 and labelled kbps. For example, 320000 becomes 312.
        int bitrate = N_getIntInfo(songRef, 35) / 1024;

        String format = getStringInfo(3);
        String genre = getStringInfo(17);
        String artist = getStringInfo(19);
        String composer = getStringInfo(20);
        String author = getStringInfo(1);
        String copyright = getStringInfo(4);
        String title = getStringInfo(18);

        map.put("frequency", Integer.toString(frequency) + "Hz");
        map.put("format", format + " (" + extension + ")");
        map.put("bitrate", Integer.toString(bitrate) + "kbps");

        // Only channel counts 1 to 8 get a label. Any other count leaves no "channels" entry in
        // the map.
        if(channels == 1)
            map.put("channels", "Mono");
        else if(channels == 2)
            map.put("channels", "Stereo");
        else if(channels == 3)
            map.put("channels", "Stereo+LFE");
        else if(channels == 4)
            map.put("channels", "Quad");
        else if(channels == 5)
            map.put("channels", "5.0");
        else if(channels == 6)
            map.put("channels", "5.1");
        else if(channels == 7)
            map.put("channels", "7.0");
        else if(channels == 8)
            map.put("channels", "7.1");

        if(!genre.isEmpty())
            map.put("genre", genre);
        if(!copyright.isEmpty())
            map.put("copyright", copyright);
        if(copyright.isEmpty() && !title.isEmpty())
            map.put("copyright", title);
        // The composer entry falls back from composer to author to artist, taking the first tag
        // that is not empty.
        if(!composer.isEmpty())
            map.put("composer", composer);
        else if(!author.isEmpty())
            map.put("composer", author);
        else if (!artist.isEmpty())
            map.put("composer", artist);
    }

    @Override
    public int getIntInfo(int i) {
        return N_getIntInfo(songRef, i);
    }

    @Override
    public int getSoundData(short[] b1, int i) {
        int tobecopied = i;
        int offset = 0;
        // Samples left over from the previous call are delivered first, copied from where the last
        // copy stopped in the temp buffer.
        if(left_overs > 0) {
            System.arraycopy(s_temp_buffer, samples_done, b1, 0, left_overs);
            offset = left_overs;
            tobecopied = i - left_overs;
            left_overs = 0;
        }

        // The loop runs until the request is filled or native code returns -1. Example: i=1024 and
        // the native call returns 1500. Then 1024 samples are copied, left_overs becomes 476 and
        // samples_done becomes 1024, so the next call starts copying at temp index 1024.
        while(tobecopied > 0 && (samples_done = N_getSoundData(songRef, s_temp_buffer, i)) != -1) {
            if(samples_done > tobecopied) {
                left_overs = samples_done - tobecopied;
                samples_done = tobecopied;
            }

            System.arraycopy(s_temp_buffer, 0, b1, offset, samples_done);
            tobecopied -= samples_done;
            offset += samples_done;
        }
        // The method returns -1 only when this call copied nothing and native code signalled the
        // end. A partly filled buffer returns its sample count.
        if(offset == 0 && samples_done == -1)
            return -1;

        return offset;
    }
    @Override
    public int getSoundDataf(float[] b1, int i) {
        // Uses the same leftover and carry-over scheme as getSoundData, on float samples and
        // f_temp_buffer.
        int tobecopied = i;
        int offset = 0;
        if(left_overs > 0) {
            System.arraycopy(f_temp_buffer, samples_done, b1, 0, left_overs);
            offset = left_overs;
            tobecopied = i - left_overs;
            left_overs = 0;
        }

        while(tobecopied > 0 && (samples_done = N_getSoundDataf(songRef, f_temp_buffer, i)) != -1) {
            if(samples_done > tobecopied) {
                left_overs = samples_done - tobecopied;
                samples_done = tobecopied;
            }

            System.arraycopy(f_temp_buffer, 0, b1, offset, samples_done);
            tobecopied -= samples_done;
            offset += samples_done;
        }
        if(offset == 0 && samples_done == -1)
            return -1;

        return offset;

    }

    @Override
    public String getStringInfo(int id) {
        if (songRef == -1 && songRef_info == -1)
            return null;

        // A new Java array is zero-filled, so the unused tail decodes to NUL characters. trim()
        // removes those along with whitespace, because NUL sorts below the space character.
        byte[] b = new byte[16384];

        // The metadata handle from loadInfo is preferred when one is open. Otherwise the playback
        // handle is queried.
        if(songRef_info != 0) {
            N_getStringInfo(songRef_info, b, id);
        }
        else {
            N_getStringInfo(songRef, b, id);
        }

        return new String(b, StandardCharsets.UTF_8).trim();
    }

    @Override
    public boolean loadInfo(FileSource f) {
        // Native code opens files by path, so the archive entry's bytes are first written to a
        // cache file named after the entry.
        if(f instanceof ArcFileSource) {
            try {
                File cacheDir = context.getCacheDir();
                File target = new File(cacheDir, f.getName());
                // The resolved path must sit inside the cache directory. A name containing ".."
                // segments that escapes it makes the method return false before anything is
                // written.
                if (!target.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator))
                    return false;
                infoFile = target;
                RandomAccessFile raf = new RandomAccessFile(infoFile.getPath(), "rw");
                raf.write(f.getDataBuffer());
                raf.close();

            } catch (IOException ex) {
                return false;
            }
        }
        else {
            infoFile = f.getFile();
        }

        if(infoFile != null && infoFile.exists())
            songRef_info = N_loadInfo(infoFile.getPath());

        // Returns true only when the native metadata open produced a non-zero handle.
        return songRef_info != 0;
    }

    @Override
    public boolean load(FileSource f) {
        File file = f.getFile();
        // A reference with a scheme is decoded by URL. The exception is smb, ftpes, ftps and sftp
        // references, which go through the local file from getFile.
        boolean isStreamed = f.getReference().contains("://");
        isStreamed = isStreamed && !f.getReference().contains("smb://")
                               && !f.getReference().contains("ftpes://")
                               && !f.getReference().contains("ftps://")
                               && !f.getReference().contains("sftp://");

        // Only local files are checked for existence. Stream URLs skip this check.
        if (!isStreamed && !file.exists())
            return false;

        boolean compatMode = PlayerActivity.prefs.getBoolean("ffmplugin.compat_mode", false);
        // Loop mode 2 is forwarded only for local files. Streams always pass false.
        boolean isLoopMode = PlayerActivity.prefs.getInt("loopmode", 0) == 2;
        // The song length is read from a preference stored as a string, default "180", parsed in
        // base 10.
        int songLength = Utils.getInt("ffmplugin.default_songlength", "180", 10);

        // These three formats are always opened from the local path. extension here is the value
        // canHandle stored.
        if (extension.equals("AT3") || extension.equals("AT1") || extension.equals("MSF"))
            isStreamed = false;

        if (!isStreamed)
            songRef = N_load(file.getPath(), compatMode, true, songLength, isLoopMode);
        else
            songRef = N_load(f.getReference(), compatMode, true, songLength, false);

        if (songRef != 0)
            frequency = N_getIntInfo(songRef, 11);
        // The float temp buffer holds one frequency's worth of samples, for example 44100 floats
        // at 44100 Hz.
        if (songRef != 0)
            f_temp_buffer = new float[frequency];

        return songRef != 0;
    }

    @Override
    public void unload() {
        // When a metadata handle is open, this call releases only that handle and returns. The
        // copied file is deleted only if its path contains the app's cache folder segment, so a
        // file that came directly from getFile is not removed.
        if (songRef_info != 0) {
            N_unload_info(songRef_info);
            songRef_info = 0;
            if (!infoFile.getPath().contains("/com.garretor.droidsounde/cache/"))
                return;

            infoFile.delete();
            return;
        }

        if(songRef != 0)
            N_unload(songRef);

        // Clearing the leftover counters stops stale samples from a previous song being delivered
        // at the start of the next one.
        songRef = 0;
        s_temp_buffer = null;
        f_temp_buffer = null;
        samples_done = 0;
        left_overs = 0;
    }

    @Override
    public double seekTo(int i) {
        if(songRef != 0) {
            // The position is converted from milliseconds to whole seconds by integer division, so
            // 2500 becomes 2.
            double secs = N_seek(songRef, i/1000);
            if(secs != 0)
                return secs;
        }
        // The method returns 0 both when no song is loaded and when native seek returns 0.
        return 0;
    }
    @Override
    public boolean hasFloatData () {
        return true;
    }
    @Override
    public boolean hasOptions () {
        return true;
    }

    @Override
    public int getBufferSize(int size) {
        return size;
    }

    @Override
    public boolean canSeek() {
        // XMA and MPC report as not seekable. The test is a substring match on the stored
        // extension.
        if (extension.contains("XMA"))
            return false;
        if (extension.contains("MPC"))
            return false;
        return true;
    }

    @Override
    public String getVersion() {
        return "FFmpeg library 5.0 by A. Example et al.";
    }

    // libffmpeg.so
    public native long N_load(String fileName, boolean compatMode, boolean floatMode, int songlength, boolean loopMode);
    public native long N_loadInfo(String fileName);
    public native int N_getSoundData(long songRef, short[] buffer, int bytes);
    public native int N_getSoundDataf(long songRef, float[] buffer, int bytes);
    public native String N_getStringInfo(long songRef, byte[] buffer, int type);
    public native int N_getIntInfo(long songRef, int type);
    public native void N_unload(long songRef);
    public native void N_unload_info(long songRef_info);
    public native double N_seek(long songRef, long pos);

    static {
        // The native library is loaded when the class initialises, before any native method can be
        // called.
        System.loadLibrary("ffmpeg");
    }
}
