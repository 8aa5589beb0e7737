/*
 * Plays YM files through the native stsound library via JNI, and keeps the native song handle in
 * songRef. canHandle records the uppercased extension that getDetailedInfo later reports. Every
 * info and sample call is passed to native code with that handle. loadInfo opens the song from an
 * in-memory copy while load opens it from the file path, and both overwrite songRef.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class STSoundPlugin extends DroidSoundPlugin {
	private String extension = "";
	private long songRef;
	private int frequency;
	/**
	 * Holds uppercased extensions, matched against the uppercased file extension.
	 */
	private final Set<String> SUPPORTED_FORMATS = new HashSet<String>(Arrays.asList("YM"));
	static {
		System.loadLibrary("stsound");
	}
	
	@Override
	public String getVersion() {
		return "STSound v1.43 library by Sam Placeholder";
	}

	public native int N_getSoundData(long songRef, short[] buffer, int maxSamples);

	@Override
	public int getSoundDataf(float[] buffer, int maxSamples) {
		return 0;
	}

	public native String N_getStringInfo(long songRef, int id);
	public native int N_getIntInfo(long songRef, int id);
	public native long N_load( String path);
	public native long N_loadBuffer(ByteBuffer mem, int size, int freq);
	public native void N_unload(long songRef);

	@Override
	public boolean canHandle(FileSource fs) {
        // With this preference set the plugin declines every file, before the extension is even
        // recorded.
        if(PlayerActivity.prefs.getBoolean("ZXPlugin.override_ym", false)) return false;
		extension  = fs.getExt().toUpperCase();
		return SUPPORTED_FORMATS.contains(extension);
	}

	@Override
	public void getDetailedInfo(Map<String,Object> info) {
		info.put("plugin", "STSound");
		info.put("format", extension);
		info.put("frequency", frequency+"Hz");
	}

	@Override
	public int getIntInfo(int id) {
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
	public boolean load(FileSource fs) {
        // Stored only for display, since the native load is not given a rate.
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
	public boolean loadInfo(FileSource fs) {
		// A direct buffer sized to the full file length lets native code read it by address. The
		// length is also passed separately, since the buffer's position sits at its end after put.
		ByteBuffer bb = ByteBuffer.allocateDirect( (int)fs.getLength()).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(fs.getDataBuffer());

		songRef = N_loadBuffer(bb, (int)fs.getLength(), 44100);
        return songRef != 0;
	}
}
