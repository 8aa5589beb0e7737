/*
 * Plays V2M files through the native v2 library via JNI at a fixed 48000 Hz, and keeps the native
 * song handle in songRef from load until unload. Sample, float sample and most info requests are
 * passed to native code with that handle, while loadInfo does no work.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.file.FileSource;

import java.util.Map;

public class V2Plugin extends DroidSoundPlugin {
	private int currentSubTune;
	private int frequency, channels;
	private String extension = "";
	private long songRef;
    static {
    	System.loadLibrary("v2");
    }
    
	@Override
	public boolean setTune(int tune) {
		return false;
	}

	@Override
	public String getVersion() {
		return "V2 library by Farbrausch";
	}

	@Override
	public boolean canHandle(FileSource fs) {
		extension = fs.getExt().toUpperCase();
		return fs.getExt().equals("V2M");
	}

	@Override
	public void getDetailedInfo(Map<String, Object> info) {
		// Nothing is reported until load has produced a nonzero handle.
		if(songRef == 0) return;
		info.put("plugin", "Farbrausch V2");
		info.put("format", extension);
		info.put("frequency", frequency+"Hz");
		info.put("channels", "Stereo");
	}

	@Override
	public int getIntInfo(int id) {
		// output frequency is fixed
		if (id == 11) {
			frequency = 48000;
			return frequency;
		}
		return N_getIntInfo(songRef, id);
	}

	@Override
	public String getStringInfo(int id) {
		return N_getStringInfo(songRef, id);
	}

	@Override
	public int getSoundData(short[] buffer, int maxSamples) {
		return N_getSoundData(songRef, buffer, maxSamples);
	}

	@Override
	public int getSoundDataf(float[] buffer, int maxSamples) {
		return N_getSoundData_float(songRef, buffer, maxSamples);
	}

	@Override
	public boolean hasFloatData() {
		// Advertises float output, which getSoundDataf serves from the native float call.
		return true;
	}

	@Override
	public boolean loadInfo(FileSource fs) {
		// Always succeeds without reading the file.
		return true;
	}

	@Override
	public boolean load(FileSource fs) {
		frequency = 48000;
		songRef = N_load(fs.getFile().getPath(), frequency);
		return songRef != 0;
	}

	@Override
	public void unload() {
		if(songRef != 0)
			N_unload(songRef);
		// Reset so that a second unload skips the native call.
		songRef = 0l;
	}
	
	public native long N_load(String path, int frequency);
	public native int N_getSoundData(long songRef, short[] buffer, int maxSamples);
	public native int N_getSoundData_float(long songRef, float[] buffer, int maxSamples);
	public native void N_unload(long songRef);
	public native int N_getIntInfo(long songRef, int id);
	public native String N_getStringInfo(long songRef, int id);
}
