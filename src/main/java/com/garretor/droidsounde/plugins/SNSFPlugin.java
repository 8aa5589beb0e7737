/*
 * Plays SNSF and MINISNSF files through a native library bound by JNI, and keeps the native song
 * handle in songRef from load until unload. PSFFile parses the tags, which feed the info queries.
 * In load, those tags also drive a check that every referenced library file exists before the
 * native load is tried. loadInfo fills a numeric-id table for getStringInfo, while getDetailedInfo
 * and getIntInfo read the tag map directly. The extension, tag map and info table are static, so
 * every instance shares them and sees whatever the last call stored.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SNSFPlugin extends DroidSoundPlugin {
    private static final String TAG = "SNSFPlugin";

    private long songRef;
    /**
     * Written by canHandle and later reported as the format by getDetailedInfo.
     */
    private static String extension = "";
    /**
     * Replaced by both load and loadInfo, and every reader checks it for null before use.
     */
    private static Map<String, String> tagMap = new HashMap<String, String>();
    private static HashMap<Integer, String> infoMap = new HashMap<Integer, String>();
    private int frequency;

    static {
        System.loadLibrary("snsf");
    }

    public int getSoundData(short[] buffer, int maxSamples) {
        return N_getSoundData(songRef, buffer, maxSamples);
    }

    public int getSoundDataf(float[] buffer, int maxSamples) {
        return 0;
    }

    @Override
    public String getVersion() {
        return "SNSF library by Jordan Example (ExampleCoder)";
    }

    public boolean canHandle(FileSource fs) {
        extension = fs.getExt().toUpperCase();
        // Matching uses the raw extension as is, so only exactly SNSF or MINISNSF is accepted.
        return fs.getExt().equals("SNSF") || fs.getExt().equals("MINISNSF");
    }

    public void getDetailedInfo(Map<String, Object> info){
        info.put("plugin", "SNSF");
        info.put("format", extension);
        info.put("channels", "Stereo");
        info.put("frequency", frequency+"Hz");

        if(tagMap != null) {
            if(tagMap.containsKey("title")) info.put("title", tagMap.get("title"));
            // The artist tag is reported under composer, and the game tag below fills both game
            // and album.
            if(tagMap.containsKey("artist")) info.put("composer", tagMap.get("artist"));
            if(tagMap.containsKey("year")) info.put("year", tagMap.get("year"));
            if(tagMap.containsKey("copyright")) info.put("copyright", tagMap.get("copyright"));
            if(tagMap.containsKey("game")){
                info.put("game", tagMap.get("game"));
                info.put("album", tagMap.get("game"));
            }

            if(tagMap.containsKey("psfby")) info.put("psfby", tagMap.get("psfby"));
            if(tagMap.containsKey("tagger")) info.put("tagger", tagMap.get("tagger"));
            if(tagMap.containsKey("dumper")) info.put("dumper", tagMap.get("dumper"));
        }
    }

    public int getIntInfo(int id) {
        if (null == tagMap) return 0;
        // Id 2 parses the length tag, id 11 gives the rate chosen in load, and every other id
        // yields 0.
        if (id == 2) {
            // play length
            return PSFFile.parseLength(tagMap.get("length"));
        } else if (id == 11) {
            // output frequency
            return frequency;
        }

        return 0;
    }

    public String getStringInfo(int id) {
        return infoMap.get(id);
    }

    @Override
    public boolean load(FileSource fs) {
        File file = fs.getFile();
        if(file == null) return false;

        tagMap = PSFFile.getTags(file.getPath(), (int) fs.getLength());
        // A stored resampler value that is not a decimal integer makes parseInt throw
        // NumberFormatException.
        int interpolation = Integer.parseInt(PlayerActivity.prefs.getString("snsfplug.resampler", "0"));
        frequency = Utils.getInt("snsfplug.freq", "32000",10);

        if(tagMap != null) {
	        for(String key : tagMap.keySet()) {
	            // Any tag whose key contains LIB in any case names a library, for example _lib or
	            // _lib2.
	            if(key.toUpperCase().contains("LIB")) {
	                String libName = tagMap.get(key);
	                // follow the chain of referenced library files; all of them must exist
	                while(null != libName) {
		                // Each step reads the next name from the same key in the current library's
		                // tags: if the song has _lib=a and a has _lib=b while b has none, both a
		                // and b are checked, then the loop ends.
		                FileSource libFileSource = fs.getRelative(libName);
		                libFileSource.getFile();
		                File f = new File(libFileSource.getPath()); 
		                if(!f.exists()){
		                	// A missing library fails the load before the native side is asked to
		                	// open anything.
		                	return false;
		                }
		                Map<String,String> libTagMap = PSFFile.getTags(libFileSource.getFile().getPath(), (int) libFileSource.getLength());
		                if(libTagMap != null)
		                    libName = libTagMap.get(key);
		                else
		                	libName = null;
	                }
	            }
	        }
        }

        // A zero handle from the native side means the load failed.
        songRef = N_load(fs.getFile().getPath(), interpolation, frequency);
        return songRef != 0;
    }

    public void unload() {
        if (songRef != 0) N_unload(songRef);
        songRef = 0;
        // tagMap is left in place and only the id table is cleared.
        infoMap.clear();
    }

    public native long N_load(String path, int interpolation, int samplerate);

    public native void N_unload(long songRef);

    public native int N_getSoundData(long songRef, short[] buffer, int maxSamples);

    @Override
    public boolean loadInfo(FileSource fs) {
      File file = fs.getFile();
      if(file == null) return false;

      tagMap = PSFFile.getTags(file.getPath(), (int) fs.getLength());
      if(tagMap == null) {
    	  return false;
      }
      infoMap.clear(); 

      infoMap.put(0, tagMap.get("title"));
      infoMap.put(5, tagMap.get("game"));
      infoMap.put(4, tagMap.get("copyright"));
      infoMap.put(2, tagMap.get("length"));
      infoMap.put(1, tagMap.get("artist"));
      infoMap.put(13, tagMap.get("year"));
      return true;
    }

    @Override
    public boolean hasOptions() {
        return true;
    }
    @Override
    public int getBufferSize(int bufferSize) {
        return bufferSize;
    }
}
