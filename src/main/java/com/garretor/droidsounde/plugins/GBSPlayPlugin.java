/*
 * Plays GBS files through the native gbsplay library, using a single handle, songHandle. loadInfo
 * and load both open into that field. loadInfo uses a fixed 48000 Hz and one loop, while load
 * takes the rate and loop count from preferences. Id 11 is answered from the Java sampleRate field
 * instead of native code, and every other query goes to the native handle.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GBSPlayPlugin extends DroidSoundPlugin {
    private static final Set<String> EXTENSIONS;
    static {
        System.loadLibrary("gbsplay");
        // The set holds only "GBS", and canHandle uppercases the extension before the lookup.
        EXTENSIONS = new HashSet<>(List.of("GBS"));
    }

    private long songHandle;
    private int sampleRate;
    @Override
    public boolean canHandle(FileSource f) {
        String extension = f.getExt();
        return EXTENSIONS.contains(extension.toUpperCase());
    }

    @Override
    public String getVersion() {
        return "GBSPlay v0.0.97 by John Example et al.";
    }

    @Override
    public boolean loadInfo(FileSource f) {
        File file = f.getFile();
        if (file == null)
            return false;
        // The handle is stored in the same songHandle field that load and playback use.
        this.songHandle = N_load(file.getPath(), 48000, 1);
        return this.songHandle != 0;
    }

    @Override
    public boolean load(FileSource f) {
        File file = f.getFile();
        if (file == null)
            return false;
        // The preferences default to 48000 Hz and a loop count of 1, both parsed in base 10.
        sampleRate = Utils.getInt("GBSPlayPlugin.sampleRate",  "48000", 10);
        int loopCount = Utils.getInt("GBSPlayPlugin.loopCount", "1", 10);
        if (Utils.getInt("loopmode", 0) == 2)
            loopCount = -1;
        this.songHandle = N_load(file.getPath(), sampleRate, loopCount);
        return this.songHandle != 0;
    }

    @Override
    public void unload() {
        if (this.songHandle != 0)
            N_unload(this.songHandle);
        // Setting the handle to 0 means a second unload call skips the native release.
        this.songHandle = 0;
    }

    @Override
    public int getSoundData(short[] shortData, int offset) {
        return N_getSoundDataS16(songHandle, shortData, offset);
    }

    @Override
    public String getStringInfo(int id) {
        return N_getStringInfo(songHandle, id);
    }

    @Override
    public int getIntInfo(int id) {
        // 11 is the sample rate query
        if (id == 11)
            return sampleRate;
        // Every id other than 11 is forwarded to the native handle.
        return N_getIntInfo(songHandle, id);
    }

    @Override
    public boolean setTune(int tune) {
        return N_setTune(this.songHandle, tune);
    }

    public native long N_load(String url, int sampleRate, int loopCount);
    public native int N_getSoundDataS16(long handle, short[] buf, int size);

    public native String N_getStringInfo(long handle, int id);
    public native int N_getIntInfo(long handle, int id);
    public native void N_unload(long handle);
    public native boolean N_setTune(long handle, int id);

}
