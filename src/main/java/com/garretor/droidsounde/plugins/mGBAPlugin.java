/*
 * Plays GSF and MINIGSF music through a native library: load reads the file's PSF tags, follows
 * every library file the tags refer to and checks that each exists, then passes the file path to
 * the native loader, which returns a song handle. getSoundData pulls PCM from that handle until
 * unload frees it. The tag map and the numeric info map are static, so they are shared by every
 * instance and hold the tags of the file last read by load or loadInfo. getDetailedInfo and
 * getIntInfo read from those maps.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class mGBAPlugin extends DroidSoundPlugin {
    static {
        // Runs once when the class is initialised; the native methods below cannot be called until
        // this library is loaded.
        System.loadLibrary("mgba_gsf");
    }
    /**
     * Keyed by the numeric codes that getStringInfo receives; load and loadInfo fill the same
     * seven keys each time, so a key missing from the new tags is overwritten with null.
     */
    private static Map<Integer,String> info = new HashMap<>();
    private static Set<String> extensions = new HashSet<>(Arrays.asList("GSF","MINIGSF"));
    /**
     * Replaced by each load or loadInfo call; getDetailedInfo removes artist, game and title after
     * copying them, so those three appear only under their mapped names.
     */
    private static Map<String, String> tagMap = new HashMap<>();

    /**
     * The suppression applies to N_loadFile, the declaration it annotates.
     */
    @SuppressWarnings({"JniMissingFunction", "RedundantSuppression"})

    public native long N_loadFile( String filename, int useXq,int sampleRate);
    public native String N_getStringInfo(long songHandle, int what);
    public native int N_getIntInfo(long songHandle, int what);
    public native int N_getSoundData(long songHandle, short[] buffer, int bufferLengthShorts);
    public native void N_unload(long songHandle);

    private String extension;
    private int frequency;
    /**
     * Native song handle; 0 means nothing is loaded, which is also what N_loadFile returns on
     * failure.
     */
    private long currentSong;
    @Override
    public boolean canHandle(FileSource uri) {
        extension = uri.getExt().toUpperCase();
        return extensions.contains(uri.getExt());
    }
    @Override
    public void getDetailedInfo(Map<String, Object> map){
        map.put("plugin","mGBA");
        map.put("format",extension);
        // With the default preference this yields "32768Hz".
        map.put("frequency",frequency+"Hz");
        map.put("channels","Stereo");
        if(tagMap!=null) {
            if (tagMap.containsKey("artist")) {
                map.put("composer", tagMap.get("artist"));
                tagMap.remove("artist");
            }
            if (tagMap.containsKey("game")) {
                String game = tagMap.get("game");
                map.put("game", game);
                map.put("album", game);
                tagMap.remove("game");
            }
            if (tagMap.containsKey("title")) {
                map.put("title", tagMap.get("title"));
                tagMap.remove("title");
            }
            Set<Map.Entry<String, String>> entries = tagMap.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
    }
    @Override
    public boolean load(FileSource uri) {
        String frequencyValue= Utils.getString("mGBAPlugin.frequency", "32768");
        // A preference value that is not a number makes parseInt throw NumberFormatException.
        frequency = Integer.parseInt(frequencyValue);
        boolean useXqAudio = Utils.getBoolean("mGBAPlugin.use_xq_audio", false);
        File file=uri.getFile();
        if(file==null) return false;
        tagMap= PSFFile.getTags(file.getPath(),(int)uri.getLength());
        if(tagMap!=null) {
            info.put(0, tagMap.get("title"));
            info.put(1, tagMap.get("artist"));
            info.put(5, tagMap.get("game"));
            info.put(4, tagMap.get("copyright"));
            info.put(13, tagMap.get("year"));
            info.put(2, tagMap.get("length"));
            info.put(38, tagMap.get("fade"));
        }
        if(tagMap!=null) {
            Set<String> keySet = tagMap.keySet();
            for (String key : keySet) {
                // Any key containing LIB starts a chain: each library's own tags are read for the
                // same key to find the next library, until a file has no tags or no such key. A
                // referenced file that does not exist aborts the load.
                if (key.toUpperCase().contains("LIB")) {
                    String libName = tagMap.get(key);
                    while (libName != null) {
                        FileSource libRef = uri.getRelative(libName);
                        libRef.getFile();
                        File aFile = new File(libRef.getPath());
                        if (!aFile.exists()) return false;
                        Map<String, String> libTags = PSFFile.getTags(libRef.getFile().getPath(),(int)libRef.getLength());
                        libName = (libTags != null) ? libTags.get(key) : null;
                    }
                }
            }
        }
        // The XQ audio preference is passed to the native side as 1 or 0.
        currentSong=N_loadFile(uri.getFile().getPath(),useXqAudio ? 1 : 0,frequency);
        // The native loader works from the path, so the source is closed as soon as loading
        // returns.
        uri.close();
        return currentSong!=0;
    }
    @Override
    public boolean loadInfo(FileSource uri) {
        File file=uri.getFile();
        if(file==null) return false;
        tagMap= PSFFile.getTags(file.getPath(),(int)uri.getLength());
        if(tagMap !=null) {
            info.put(0, tagMap.get("title"));
            info.put(1, tagMap.get("artist"));
            info.put(5, tagMap.get("game"));
            info.put(4, tagMap.get("copyright"));
            info.put(13, tagMap.get("year"));
            info.put(2, tagMap.get("length"));
            info.put(38, tagMap.get("fade"));
            return true;
        }
        return false;
    }
    @Override
    public String getStringInfo(int what){
        if(info!=null) {
            return info.get(what);
        }
        return null;
    }
    @Override
    public int getIntInfo(int what){
        if(info!=null) {
            if(what==2 ) {
                // The reported length is the parsed length plus the parsed fade, with the fade
                // counted as 0 when the fade tag is absent.
                int f = (info.get(38)!=null)? PSFFile.parseLength(info.get(38)) : 0;
                return PSFFile.parseLength(info.get(what))+f;
            }
        }
        // 11: sample rate
        if (what == 11) return frequency;
        return 0;
    }
    @Override
    public void unload() {
        // Skips the native call when no song is loaded, and resets the handle so a repeated unload
        // does nothing.
        if (currentSong != 0) N_unload(currentSong);
        currentSong=0;
    }
    @Override
    public String getVersion(){
        return "mGBA library 0.10.3 by Alex Example et al.";
    }
    @Override
    public boolean hasOptions() {
        return true;
    }
    @Override
    public int getSoundData(short[] buffer, int sizeShorts){
        // Expects a handle from a successful load; the result is whatever count the native side
        // reports.
        return N_getSoundData(currentSong, buffer,sizeShorts);
    }
    @Override
    public int getSoundDataf(float[] buffer, int maxFloats){
        return 0;
    }
}
