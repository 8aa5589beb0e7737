/*
 * Plays S98 and MYM tunes through the native "s98" library. loadInfo parses tags with
 * S98File.getTags into the static tagMap and copies them into the static info map, which
 * getStringInfo reads by numeric id. load parses the tags again and reads the loop count and
 * eleven chip volume preferences. It then opens the song natively and keeps the returned handle in
 * songRef, which getSoundData and unload use. Both maps are static, so every instance shares them
 * and they are cleared in unload.
 */
package com.garretor.droidsounde.plugins;

import android.os.Environment;

import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class S98Plugin extends DroidSoundPlugin {

    static {
        // Runs when the class is initialised, before any native method can be called.
        System.loadLibrary("s98");
    }

    /**
     * Maps the ids passed to getStringInfo to tag strings. It is filled by loadInfo and cleared by
     * unload.
     */
    private static Map<Integer, String> info = new HashMap<>();
    /**
     * Holds the upper-cased extension of the last file passed to canHandle.
     */
    private static String extension = "";
    private int frequency;
    /**
     * Native song handle, where 0 means nothing is loaded. load sets it and unload resets it.
     */
    private long songRef;
    private String year;
    /**
     * Holds the tags of the most recently parsed file. It is replaced on every load or loadInfo,
     * and getDetailedInfo removes the keys it reports.
     */
    private static Map<String, String> tagMap = new HashMap<>();

    /**
     * Returns a native handle, and load treats 0 as failure. The argument order must match the
     * native side.
     */
    public native long N_load(
        String path, String dir, int frequency,
        int vol_psg, int vol_opm,
        int vol_opn_psg, int vol_opn_fm,
        int vol_opn2_psg, int vol_opn2_fm, int vol_opn2_pcm,
        int vol_opna_psg, int vol_opna_fm, int vol_opna_adpcm, int vol_opna_rhythm,
        int loopcount
    );
    public native void N_unload(long songRef);

    public native int N_getIntInfo(long songRef, int num);
    public native int N_getSoundData(long songRef, short [] buffer, int samples);

    @Override
    public String getVersion() {
        return "S98 library by Jordan Doe";
    }

    @Override
    public boolean canHandle(FileSource fileSource) {

        // Records the extension as a side effect. Only the exact strings "S98" and "MYM" are
        // accepted.
        extension = fileSource.getExt().toUpperCase();

        if ((fileSource.getExt().equals("S98")) ||
            (fileSource.getExt().equals("MYM"))
        ) return true; else return false;
    }

    @Override
    public void getDetailedInfo(Map<String, Object> infoList) {

        infoList.put("plugin",    "S98");
        infoList.put("frequency", frequency + "Hz");
        infoList.put("channels",  "Stereo");

        // Each tag is copied once and then removed, so a second call without a new load adds only
        // the three fixed entries. Some keys are renamed: "artist" becomes composer and "system"
        // becomes system_name. The version is prefixed, so "3" becomes "S98v3".
        if (tagMap != null) {

            if (tagMap.containsKey("artist")) {
                infoList.put("composer", tagMap.get("artist"));
                tagMap.remove("artist");
            }
            if (tagMap.containsKey("game")) {
                infoList.put("game", tagMap.get("game"));
                tagMap.remove("game");
            }
            if (tagMap.containsKey("copyright")) {
                infoList.put("copyright", tagMap.get("copyright"));
                tagMap.remove("copyright");
            }
            if (tagMap.containsKey("title")) {
                infoList.put("title", tagMap.get("title"));
                tagMap.remove("title");
            }
            if (tagMap.containsKey("system")) {
                infoList.put("system_name", tagMap.get("system"));
                tagMap.remove("system");
            }
            if (tagMap.containsKey("year")) {
                infoList.put("year", tagMap.get("year"));
                tagMap.remove("year");
            }
            if (tagMap.containsKey("version")) {
                infoList.put("format", "S98v" + tagMap.get("version"));
                tagMap.remove("version");
            }
        }
    }

    @Override
    public int getIntInfo(int num) {

        // output sample rate
        if (num == 11) {
            return frequency;
        }

        // song length, queried from the native player
        if (num == 2) {
            return N_getIntInfo(songRef, num);
        }

        // Any other id gives -1.
        return -1;
    }

    @Override
    public int getSoundData(short[] buf, int samples) {
        // Fills buf from the native player and returns whatever count the native side reports.
        return N_getSoundData(songRef, buf, samples);
    }

    @Override
    public String getStringInfo(int num) {
        // Ids that loadInfo did not store, or whose tag was absent, give null.
        if (info != null) {
            return info.get(num);
        } else return null;
    }

    @Override
    public boolean hasOptions() {
        return true;
    }

    @Override
    public int getSoundDataf(float[] buf, int samples) {
        return 0;

    }

    @Override
    public boolean load(FileSource fileSource) {

        // Fixed output rate, reported through getIntInfo(11) and the detailed info.
        frequency = 55466;

        String fileName = fileSource.getFile().getPath();

        // Re-parses the tags so getDetailedInfo reflects this file, even if loadInfo last ran on
        // another one.
        tagMap = S98File.getTags(fileSource.getDataBuffer(), (int) fileSource.getLength());

        int l = Utils.getInt("S98Plugin.loop_count", "1", 10);
        // Clamps the loop count so that 0 is never passed to N_load.
        if (l == 0) l = 1; // a loop count of 0 is treated as 1

        // Passed to the native loader as its directory argument, under external storage.
        String s98Dir = Environment.getExternalStorageDirectory().toString() + "/droidsound/s98";

        // Each of the eleven volume preferences defaults to 0 and is clamped to -30..10. For
        // example, 15 becomes 10 and -40 becomes -30.
        int vol_psg = Utils.getInt("s98plugin.psg_volume", "0", 10);
        if (vol_psg < -30) vol_psg = -30; // limit volume level
        if (vol_psg > 10) vol_psg = 10; // limit volume level

        int vol_opm = Utils.getInt("s98plugin.opm_volume", "0", 10);
        if (vol_opm < -30) vol_opm = -30; // limit volume level
        if (vol_opm > 10) vol_opm = 10; // limit volume level

        int vol_opn_psg = Utils.getInt("s98plugin.opn_psg_volume", "0", 10);
        if (vol_opn_psg < -30) vol_opn_psg = -30; // limit volume level
        if (vol_opn_psg > 10) vol_opn_psg = 10; // limit volume level

        int vol_opn_fm = Utils.getInt("s98plugin.opn_fm_volume", "0", 10);
        if (vol_opn_fm < -30) vol_opn_fm = -30; // limit volume level
        if (vol_opn_fm > 10) vol_opn_fm = 10; // limit volume level

        int vol_opn2_psg = Utils.getInt("s98plugin.opn2_psg_volume", "0", 10);
        if (vol_opn2_psg < -30) vol_opn2_psg = -30; // limit volume level
        if (vol_opn2_psg > 10) vol_opn2_psg = 10; // limit volume level

        int vol_opn2_fm = Utils.getInt("s98plugin.opn2_fm_volume", "0", 10);
        if (vol_opn2_fm < -30) vol_opn2_fm = -30; // limit volume level
        if (vol_opn2_fm > 10) vol_opn2_fm = 10; // limit volume level

        int vol_opn2_pcm = Utils.getInt("s98plugin.opn2_pcm_volume", "0", 10);
        if (vol_opn2_pcm < -30) vol_opn2_pcm = -30; // limit volume level
        if (vol_opn2_pcm > 10) vol_opn2_pcm = 10; // limit volume level

        int vol_opna_psg = Utils.getInt("s98plugin.opna_psg_volume", "0", 10);
        if (vol_opna_psg < -30) vol_opna_psg = -30; // limit volume level
        if (vol_opna_psg > 10) vol_opna_psg = 10; // limit volume level

        int vol_opna_fm = Utils.getInt("s98plugin.opna_fm_volume", "0", 10);
        if (vol_opna_fm < -30) vol_opna_fm = -30; // limit volume level
        if (vol_opna_fm > 10) vol_opna_fm = 10; // limit volume level

        int vol_opna_adpcm = Utils.getInt("s98plugin.opna_adpcm_volume", "0", 10);
        if (vol_opna_adpcm < -30) vol_opna_adpcm = -30; // limit volume level
        if (vol_opna_adpcm > 10) vol_opna_adpcm = 10; // limit volume level

        int vol_opna_rhythm = Utils.getInt("s98plugin.opna_rhythm_volume", "0", 10);
        if (vol_opna_rhythm < -30) vol_opna_rhythm = -30; // limit volume level
        if (vol_opna_rhythm > 10) vol_opna_rhythm = 10; // limit volume level

        songRef = N_load(
            fileName, s98Dir, frequency,
            vol_psg, vol_opm,
            vol_opn_psg, vol_opn_fm,
            vol_opn2_psg, vol_opn2_fm, vol_opn2_pcm,
            vol_opna_psg, vol_opna_fm, vol_opna_adpcm, vol_opna_rhythm,
            l
        );

        // Loading succeeds only when the native side returns a non-zero handle.
        if (songRef != 0) return true; else return false;
    }

    @Override
    public void unload() {

        // info is cleared only when tagMap is non-null. Because both maps are static, clearing
        // them also empties what other instances would read.
        if (tagMap != null) {
            tagMap.clear();
            info.clear();
        }

        // Only a real handle is freed. songRef is then zeroed so a repeated unload does nothing.
        if (songRef != 0) {
            N_unload(songRef);
        }

        songRef = 0;
    }

    @Override
    public boolean loadInfo(FileSource fileSource) {

        // Works without a native handle. The result is true even when getTags returns null, in
        // which case info keeps its earlier entries.
        tagMap = S98File.getTags(fileSource.getDataBuffer(), (int) fileSource.getLength());

        if (tagMap != null) {

            // keys are the info ids used by getStringInfo
            info.put(0, tagMap.get("title"));
            info.put(1, tagMap.get("artist"));
            info.put(5, tagMap.get("game"));
            info.put(4, tagMap.get("copyright"));
            info.put(13, tagMap.get("year"));
            year = tagMap.get("year");
            info.put(2, tagMap.get("length"));
        }
        return true;
    }
}
