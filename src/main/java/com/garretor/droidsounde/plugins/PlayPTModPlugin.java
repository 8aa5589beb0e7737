/*
 * Connects the player to the native playptmod library. canHandle accepts the MOD and MTM
 * extensions. load opens the file natively and keeps the returned handle in songRef. Later calls
 * pass that handle to native methods for sound data, info, tune changes and seeking. A zero handle
 * means nothing is loaded.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.file.FileSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlayPTModPlugin extends DroidSoundPlugin {
    static {
        // Runs once when the class loads; loadLibrary throws UnsatisfiedLinkError if the library
        // cannot be found.
        System.loadLibrary("playptmod");
    }

    private double currentPosition;
    private boolean loopmode = false;
    private int frequency;
    private int subtunes;
    /**
     * Native song handle from N_load; 0 means no song, which getIntInfo, getDetailedInfo and
     * unload check.
     */
    private long songRef;

    public native long N_load(String filename, boolean loopmode);
    public native void N_unload(long songRef);
    public native int N_getSoundData(long songRef, short[] data, int size);
    public native int N_getIntInfo(long songRef, int what);
    public native double N_setOrder(long songRef, int order_pos);
    public native boolean N_setTune(long songRef, int tune);
    public native double N_seekTo(long songRef, int ms);

    public native int N_getOption(long songRef, int option);
    public native boolean N_setOption(long songRef, int option, int value);

    public native boolean N_setRepeat(long songRef, boolean repeat);

    public native String N_getStringInfo(long songRef, int info);

    @Override
    public void setOption(String opt, Object val) {
    }

    public String getVersion() {
        return "PlayPTMod library by coder_example";
    }

    private static final Set<String> EXTENSIONS = new HashSet<String>(
            Arrays.asList("MOD", "MTM"));

    private static String extension = "";

    public boolean canHandle(FileSource fs) {
        // Stored in a static field that getDetailedInfo later reports as the format, so it holds
        // the most recently checked extension.
        extension = fs.getExt().toUpperCase();
        return EXTENSIONS.contains(extension);
    }

    public void getDetailedInfo(Map<String, Object> info) {
        if (songRef != 0) {
            int channels = N_getIntInfo(songRef, 101);
            info.put("plugin", "PlayPTMod");
            info.put("format", extension);
            info.put("channels", Integer.toString(channels));
            info.put("frequency", frequency + "Hz");
        }
    }

    public int getIntInfo(int what) {
        // Returns -1 when no song is loaded instead of calling native code.
        return songRef == 0 ? -1 : N_getIntInfo(songRef, what);
    }

    public int getSoundData(short[] buffer, int size) {
        return N_getSoundData(songRef, buffer, size);
    }

    public String getStringInfo(int what) {
        return null;
    }

    public boolean load(FileSource df) {
        // Fixed rate that getDetailedInfo reports as frequency.
        frequency = 44100;

        songRef = N_load(df.getFile().getPath(), false);
        // Loads with loop mode off, then enables repeat on the handle.
        N_setRepeat(songRef, true);
        return songRef != 0;
    }

    public void unload() {
        if (songRef != 0) {
            N_unload(songRef);
        }

        // Reset even when nothing was loaded, so later calls see no song.
        songRef = 0;
        currentPosition = 0;
    }

    public double seekTo(int ms) {
        // Integer division into whole seconds, e.g. 2500 becomes 2.
        ms = ms / 1000;
        currentPosition = N_seekTo(songRef, ms);

        // The position N_seekTo reached, in seconds.
        return currentPosition;
    }

    @Override
    public boolean loadInfo(FileSource fs) {
        return true;
    }

    @Override
    public boolean canSeek() {
        return false;
    }

    @Override
    public boolean setTune(int number) {
        N_setTune(songRef,number);
        return true;
    }
}
