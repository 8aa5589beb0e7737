/*
 * Plays DMF and FUR modules through the native furnace library, with each method a thin wrapper
 * over one native handle. canHandle stores the uppercased extension, and getDetailedInfo later
 * reports it as the format. load reads the sample rate and loop count from preferences, makes sure
 * a data directory exists on external storage, and opens songRef. unload releases songRef and sets
 * it back to 0. loadInfo always returns false.
 */
package com.garretor.droidsounde.plugins;

import android.os.Environment;

import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FurnacePlugin extends DroidSoundPlugin {
    private static final Set<String> EXTENSIONS;
    private String extension;
    static {
        // The native library is loaded before the extension set is built, when the class first
        // initialises.
        System.loadLibrary("furnace");
        EXTENSIONS = new HashSet<String>(Arrays.asList("DMF", "FUR"));
    }
    private int frequency;
    private long songRef;
    @Override
    public boolean canHandle(FileSource f) {
        // Uppercasing lets lowercase names such as "song.fur" match the set.
        extension = f.getExt().toUpperCase();
        return EXTENSIONS.contains(extension);
    }

    @Override
    public void getDetailedInfo(Map<String, Object> map) {
        // The track count comes from native id 101. The "channels" entry below is fixed at Stereo
        // regardless of that count.
        int channels = N_getIntInfo(songRef, 101);
        int hz = getIntInfo(200);
        String sysName = N_getStringInfo(songRef,301);
        map.put("plugin", "Furnace");
        map.put("format", extension);
        // frequency is the sample rate that load last read from preferences.
        map.put("frequency", frequency + "Hz");
        map.put("replayrate", hz + "Hz");
        map.put("channels", "Stereo");
        map.put("tracks", channels);
        map.put("system_name", sysName);
        String instruments = N_getStringInfo(songRef, 100);
        String samples = N_getStringInfo(songRef, 103);
        if (instruments != null && !instruments.isEmpty()) {
            // Native code returns names separated by newlines, and each line becomes one array
            // element.
            String[] names = instruments.split("\\n");
            map.put("instruments", names);
        }
        if (samples != null && !samples.isEmpty()) {
            String[] names = samples.split("\\n");
            map.put("samplenames", names);
        }
    }

    @Override
    public String getVersion() {
        return "Furnace library v0.6.8.1 by Sample Dev et al.";
    }

    @Override
    public boolean hasOptions() {
        return true;
    }

    @Override
    public boolean hasFloatData() {
        return true;
    }

    @Override
    public boolean load(FileSource f) {
        File currentFile = f.getFile();
        if (currentFile == null)
            return false;
        // This directory path is handed to native load as its data directory.
        String dataDir = Environment.getExternalStorageDirectory().getPath() + "/droidsound/furnace/";
        if (!(new File(dataDir)).exists())
            new File(dataDir).mkdir();
        this.frequency = Utils.getInt("FurnacePlugin.sampleRate",  "48000", 10);
        int loopCount = Utils.getInt("FurnacePlugin.loopCount", "1", 10);
        // Loop mode 2 turns the loop count into -1. Otherwise the preference value is used, with a
        // default of 1.
        if (Utils.getInt("loopmode", 0) == 2)
            loopCount = -1;
        this.songRef = N_load(currentFile.getPath(), this.frequency, loopCount, dataDir);

        // A zero handle means the native load failed.
        return this.songRef != 0;
    }

    @Override
    public void unload() {
        if (this.songRef != 0)
            N_unload(this.songRef);
        this.songRef = 0;
    }

    @Override
    public int getSoundData(short[] shortData, int offset) {
        // The second argument is forwarded to native code as the buffer size.
        return N_getSoundDataS16(this.songRef, shortData, offset);
    }

    @Override
    public int getIntInfo(int type) {
        return N_getIntInfo(this.songRef, type);
    }

    @Override
    public String getStringInfo(int id) {
        return N_getStringInfo(this.songRef, id);
    }

    @Override
    public int getSoundDataf(float[] floatData, int offset) {
        return N_getSoundDataF32(this.songRef, floatData, offset);
    }

    @Override
    public boolean setTune(int tune) {
        // Delegates subtune selection to native code and returns its success flag.
        return N_setTune(this.songRef, tune);
    }

    @Override
    public boolean loadInfo(FileSource f) {
        return false;
    }

    public native long N_load(String filePath, int sampleRate, int loopCount, String dataDir);
    public native int N_getSoundDataS16(long handle, short[] buf, int size);
    public native int N_getSoundDataF32(long handle, float[] buf, int size);
    public native void N_unload(long handle);
    public native String N_getStringInfo(long handle, int id);
    public native int N_getIntInfo(long handle, int id);
    public native boolean N_setTune(long handle, int id);
}
