/*
 * Plays KT files through a native library at a fixed 44100 Hz, keeping the native handle in
 * songRef and passing it back on every call. canHandle stores the file's extension for
 * getDetailedInfo, load opens the song, and unload frees the handle. Native info code 101 gives
 * the track count and code 100 gives a newline-separated instrument list.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.file.FileSource;

import java.util.Map;

public class KlysPlugin extends DroidSoundPlugin {
	private long songRef;
	private String extension;
	private int frequency;
	private String TAG = "KlysPlugin";
	
	private int freq;
	@Override
	public String getVersion() {
		return "KlysTrak+ library by Sample Coder";
	}

	static {
		System.loadLibrary("klysplugin");
	}

	@Override
	public boolean loadInfo(FileSource fileSource) {
		return true;
	}	
	
	@Override
	public boolean canHandle(FileSource fileSource) {
		extension = fileSource.getExt();
		// The comparison is case-sensitive, so only an extension returned exactly as "KT" is
		// accepted.
		return extension.equals("KT");
	}

	@Override
	public void getDetailedInfo(Map<String, Object> map) {
		// Details are added only while a song is loaded, so the map stays untouched otherwise.
		if (songRef != 0) {
			// 101: number of tracks, 100: instrument list
			int totalNum = N_getIntInfo(songRef, 101);
			String instrumentList = N_getStringInfo(songRef, 100);		
			
			map.put("plugin", "KlysTrak");
			map.put("format", extension);
			map.put("tracks", totalNum);
			map.put("channels", "Stereo");
			map.put("frequency", Integer.toString(freq) + "Hz");
			
			if (instrumentList != null && instrumentList.length() > 0 )
			{
				// The instrument list is split at newlines and stored as an array of names.
				map.put("instruments", instrumentList.split("\\n"));
			}
		}
	}

	@Override
	public int getIntInfo(int what) {
		// frequency
		if (what == 11) {
			return freq;
		}
		return N_getIntInfo(songRef, what);
	}

	@Override
	public int getSoundData(short[] shorts, int len) {
		return N_getSoundData(songRef, shorts, len);
	}

	@Override
	public String getStringInfo(int what) {
		if (songRef != 0)
		{
			// title
			if (what == 0)
			{
				return N_getStringInfo(songRef, what);			
			}	
		}
		
		return null;
	}

	@Override
	public boolean load(FileSource fileSource) {
		
		// The same rate is passed to the native loader and reported for code 11 and in the
		// details.
		freq = 44100;
		songRef = N_load(fileSource.getFile().getPath(), freq);

		return (songRef != 0);
	}

	@Override
	public void unload() {
		if (songRef != 0) {
			N_unload(songRef);
		}
		songRef = 0;
	}

	public native long N_load(String file, int freq);

	public native int N_getIntInfo(long songRef, int id);
	public native String N_getStringInfo(long songRef, int id);
	public native int N_getSoundData(long songRef, short [] buf, int len);

	public native void N_unload(long songRef);

	@Override
	public int getBufferSize(int n) {
		// The requested size is returned unchanged.
		return n;
	}

	@Override
	public int getSoundDataf(float[] buffer, int len) {
		return 0;
	}
}
