/*
 * Wraps a native player library for HVL and AHX tracker files, holding the native song handle in
 * songRef, where zero means no song is open. load or loadInfo open a song at the configured output
 * frequency. load also checks the file header and fills songMap by stepping through each subtune,
 * then restores the selected one. Info, tune and sound calls pass the handle to native methods,
 * and unload frees it and resets it to zero. Native play-time values count 50 Hz ticks and are
 * turned into milliseconds here.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class HivelyPlugin extends DroidSoundPlugin {
     static {
         System.loadLibrary("hively");
     }

    private int frequency, channels, currentSubTune;
    private String extension = "";
    private long songRef;
    /**
     * Keyed by subtune index and rebuilt by collectSubtuneInfo each time a song is loaded with
     * load.
     */
    private SortedMap<Integer, SubtuneEntry> songMap = new TreeMap<>();

    @Override
    public String getVersion() {
        return "HVL library v1.8 by Jane Example ";
    }

    @Override
    public int getSoundDataf(float[] buffer, int maxframes) {
        return 0;
    }

    // Utility

    private void collectSubtuneInfo() {
        int nSubtunes, subTuneLength;
        // Keeps the selected subtune so the loop can switch the native tune freely; the final
        // N_setTune call puts it back, or playback would be left on the last subtune.
        int currentSubTune = this.currentSubTune;
        String title;
        nSubtunes = this.N_getIntInfo(songRef, 6);
        songMap.clear();

        for (int i = 0; i < nSubtunes; i++) {
            this.N_setTune(songRef, i);
            title = N_getStringInfo(songRef, 0);
            // Info 2 is a length in 50 Hz ticks; multiplying before dividing keeps integer
            // precision, e.g. 3000 ticks * 1000 / 50 = 60000 ms.
            subTuneLength = N_getIntInfo(songRef, 2) * 1000/50;
            SubtuneEntry subtuneEntry = new SubtuneEntry();
            subtuneEntry.subtune_order = i;
            subtuneEntry.subtune = i;
            subtuneEntry.subtunetitle = title;
            subtuneEntry.subtunelength = subTuneLength;
            songMap.put(i, subtuneEntry);
        }
        this.N_setTune(songRef, currentSubTune);

    }

    public boolean checkHeader(FileSource fs) {
        byte[] header = fs.getDataBuffer();

        // Accepts files whose first three bytes are "HVL" or "THX"; the buffer must hold at least
        // three bytes.
        if (header[0] == 'H' && (header[1]&0xff) == 'V' && header[2] == 'L')
            return true;  //HVL
        else if (header[0] == 'T' && (header[1]&0xff) == 'H' && header[2] == 'X')
            return true;   //AHX
        return false;
    }

    // Public
    @Override
    public boolean canHandle(FileSource fs) {
        // The upper-cased extension is kept for the "format" entry in getDetailedInfo.
        extension = fs.getExt().toUpperCase();
        return fs.getExt().equals("HVL") || fs.getExt().equals("AHX");
    }

    public void getDetailedInfo(Map<String, Object> detailedInfoMap) {
        // Adds nothing to the map when no song is open.
        if (songRef != 0) {
            channels = N_getIntInfo(songRef, 12);
            String intrList = N_getStringInfo(songRef, 100);

            detailedInfoMap.put("plugin", "Hively");
            detailedInfoMap.put("format", extension);
            detailedInfoMap.put("frequency", frequency + "Hz");
            detailedInfoMap.put("tracks", channels);
            detailedInfoMap.put("channels", "Stereo");
            // The native instrument list is one newline-separated string, stored as an array of
            // names.
            if (intrList!= null && intrList.length() > 0)
                detailedInfoMap.put("instruments", intrList.split("\\n"));
        }
    }

    public int getIntInfo(int IntType) {
        // 11: frequency, 2: playtime (converted from 50Hz ticks to milliseconds)
        if (IntType == 11)
            return frequency;
        else if (IntType == 2)
            return N_getIntInfo(songRef, IntType) * 1000/50;

        return N_getIntInfo(songRef, IntType);
    }

    public int getSoundData(short[] buffer, int
            maxsamples) {
        return N_getSoundData(songRef, buffer, maxsamples);
    }

    public String getStringInfo(int StringType) {
        return N_getStringInfo(songRef, StringType);
    }

    public boolean load(FileSource fs) {
        frequency = Utils.getInt2("Hivelylugin.frequency", 48000, 10);
        songRef = N_load(fs.getFile().getPath(), frequency);
        // The native load runs before the header check, so a bad header still returns false after
        // the handle is cleared.
        if (songRef == 0 || !checkHeader(fs))  {
            songRef = 0;
            return false;
        }
        if (songRef!=0) {
            collectSubtuneInfo();
        }
        return songRef != 0;
    }

    public boolean setTune(int subtune) {
        boolean success = N_setTune(songRef, subtune);
        // currentSubTune changes only when the native call succeeds, so collectSubtuneInfo
        // restores a tune that is known to be valid.
        if (success) this.currentSubTune = subtune;
        return success;
    }

    public void unload() {
        // Passes only a non-zero handle to native code.
        if (songRef != 0) N_unload(songRef);
        songRef = 0;
    }

    public boolean loadInfo(FileSource fs) {
        frequency = Utils.getInt2("Hivelylugin.frequency", 48000, 10);
        // Copies the whole file into a direct buffer and passes its length along; unlike load,
        // this path neither checks the header nor fills songMap.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect((int) fs.getLength()).order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put(fs.getDataBuffer());
        songRef = N_loadBuffer(byteBuffer, (int) fs.getLength(), frequency);
        return songRef !=0;
    }

    @Override
    public SortedMap<Integer, SubtuneEntry> getSongMap() {
        return songMap;
    }

    /**
     * Every method except the two loaders takes the handle returned by a loader.
     */
    public native long N_loadBuffer(ByteBuffer databuf, int datalen, int freq);
    public native long N_load(String filename, int freq);
    public native boolean N_setTune(long songRef, int songtune);
    public native int N_getIntInfo(long songRef, int IntType);
    public native String N_getStringInfo(long songRef, int StringType);
    public native int N_getSoundData(long songRef, short[] buffer, int maxsamples);
    public native void N_unload(long songRef);
}
