/*
 * Plays ORG songs through a native organya library, holding the handle returned by N_load in
 * songRef. load reads the loop count preference, forces it to 0 when loopmode is 2, and passes the
 * file path and an external-storage samples folder to N_load. getSoundData and getIntInfo then
 * read through that handle until unload frees it and zeroes it. canHandle stores the extension in
 * a static field shared by every instance, which getDetailedInfo reports.
 */
package com.garretor.droidsounde.plugins;

import android.os.Environment;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class OrgaPlugin extends DroidSoundPlugin {
    static {
        // The native methods declared below bind to this library, loaded once when the class
        // initializes.
        System.loadLibrary("organya");
    }

    /**
     * Zero means no song is loaded; getIntInfo and unload check this before calling into native
     * code.
     */
    private long songRef;
    private static String extension = "";

    public native long N_load(String filename, String samples, int loop_count);
    public native void N_unload(long song_ref);
    public native int N_getSoundData(long song_ref, short[] buffer, int samples);
    public native int N_getIntInfo(long song_ref, int what);

    @Override
    public boolean hasOptions() { return true; }

    @Override
    public String getVersion() { return "Organya library by Jordan Example"; }

    @Override
    public boolean loadInfo(FileSource fs) {
        return true;
    }

    @Override
    public boolean canHandle(FileSource fs) {
        extension = fs.getExt();
        // The match is case-sensitive, so only an exact upper-case "ORG" is accepted.
        return fs.getExt().equals("ORG");
    }

    @Override
    public void getDetailedInfo(Map<String, Object> map) {
        map.put("plugin", "Organya");
        map.put("format", extension);
        map.put("channels", "Stereo");
        map.put("frequency", "44100Hz");
    }

    @Override
    public int getIntInfo(int what) {
        if (songRef != 0) {
            return N_getIntInfo(songRef, what);
        }
        return 0;
    }

    @Override
    public String getStringInfo(int what) {
        return null;
    }

    @Override
    public int getSoundData(short[] data, int samples) {
        // Unlike getIntInfo, this passes songRef without checking it for zero.
        return N_getSoundData(songRef, data, samples);
    }

    @Override
    public int getSoundDataf(float[] buffer, int samples) {
        return 0;
    }

    @Override
    public boolean load(FileSource fs) {
        String value = PlayerActivity.prefs.getString("OrgaPlugin.loop_count", "1");
        // A value that is not a number falls back to 1, for example "abc" gives 1.
        int count = NumberUtils.toInt(value, 1);
        // loop mode 2 plays endlessly
        if (PlayerActivity.prefs.getInt("loopmode", 0) == 2)
            count = 0;
        String samplesFolder = Environment.getExternalStorageDirectory().getPath() + "/droidsound/organya_samples";
        // A zero handle from N_load marks failure, so load returns false.
        songRef = N_load(fs.getFile().getPath(), samplesFolder, count);
        return songRef != 0;
    }

    @Override
    public void unload() {
        if (songRef != 0) {
            N_unload(songRef);
        }
        // Zeroing the handle keeps a second unload from freeing the same song again.
        songRef = 0;
    }
}
