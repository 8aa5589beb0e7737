/*
 * Plays PxTone songs through a native library. canHandle matches the extension, load opens the
 * song into songRef, and sound and info requests pass that handle to native code until unload
 * resets it to zero. Title and comment text are decoded from Shift_JIS.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.file.FileSource;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PxtPlugin extends DroidSoundPlugin {
    /**
     * Native handle from N_load. Zero means no song is open.
     */
    private long songRef;
    private String extension;
    private int frequency;
    private byte[] stringInfo;
    private String songTitle;
    private String songComment = "";
    private static final Set<String> supported_extensions = new HashSet<>(Arrays.asList("PTTUNE", "PTCOP"));

    @Override
    public String getVersion() {
        return "PxTone library v0.9x by Sample Maker";
    }

    static {
        System.loadLibrary ("pxtplugin");
    }
    
    public PxtPlugin() {}

    @Override
    public boolean canHandle(FileSource fs) {
		// The extension is compared exactly as getExt returns it, with no case change.
		String tmp = fs.getExt();
        extension = tmp;
        return supported_extensions.contains (tmp);
    }

    @Override
    public void getDetailedInfo(Map<String, Object> map) {
        map.put("plugin", "PxTone");
        map.put("format", extension);
        map.put("frequency", frequency + "Hz");
        map.put("channels", "Stereo");
        // The comment appears only after getStringInfo(27) has filled songComment.
        if (!songComment.isEmpty())
            map.put("comment", songComment);
    }

    @Override
    public boolean loadInfo(FileSource fs) {
        return true;
    }

    @Override
    public boolean load(FileSource fs) {
        // A fixed rate that is not passed to native code; it is used only for reporting.
        frequency = 44100;
        songRef = N_load(fs.getFile().getPath());
        return songRef != 0;
    }

    @Override
    public void unload() {
        if (songRef != 0)
            N_unload(songRef);
        songRef = 0;
    }

    @Override
    public int getSoundData(short[] buffer, int offset) {
        return N_getSoundData(songRef, buffer, offset);
    }

    @Override
    public int getIntInfo(int type) {
        // Returns 0 when no song is open.
        if (songRef != 0)
            return N_getIntInfo(songRef, type);
        return 0;
    }

    @Override
    public String getStringInfo(int type) {
        // Codes 20 and 1 get fixed text without any native call.
        if (type == 20)
            return "Unknown";
        if (type == 1)
            return "Unknown";

        if (type == 0 && songRef == 0)
            return null;

        if (type == 0) {
            // A fresh 1024-byte buffer for each call, dropped afterwards; the decoded title is
            // kept in songTitle.
            stringInfo = new byte[1024];
            N_getStringInfo(songRef, type, stringInfo);
            try {
                songTitle = new String(stringInfo, "Shift_JIS");
                songTitle = songTitle.trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace ();
            }
            stringInfo = null;
            return songTitle;
        }
        if (type == 27) {
            // Reset first, so that if decoding fails the result is empty rather than the previous
            // song's comment.
            songComment = "";
            stringInfo = new byte[1024];
            N_getStringInfo(songRef, type, stringInfo);
            try {
                songComment = new String(stringInfo, "Shift_JIS");
                songComment = songComment.trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace ();
            }
            stringInfo = null;
            return songComment;
        }
        return null;
    }

    /**
     * Float output is not supported and always returns 0.
     */
    @Override
    public int getSoundDataf(float[] buffer, int offset) {
        return 0;
    }

    public native long N_load(String filename);
    public native void N_unload(long songRef);

    public native int N_getSoundData(long songRef, short[] buffer, int loops);
    public native int N_getIntInfo(long songRef, int type);
    public native String N_getStringInfo(long songRef, int type, byte[] buffer);
}
