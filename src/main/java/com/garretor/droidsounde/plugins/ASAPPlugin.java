/*
 * Connects the plugin interface to the native asap library. canHandle records the upper-cased
 * extension, and load or loadInfo opens a native song handle kept in songRef. Info, tune and
 * sound-data calls pass that handle straight through, and unload releases it and resets it to
 * zero.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.file.FileSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ASAPPlugin extends DroidSoundPlugin {
	static {
		System.loadLibrary("asap");
	}

	private static final String TAG = "ASAPPlugin";

	/**
	 * This field is static, so getDetailedInfo reports whatever extension the most recent
	 * canHandle call stored, on any instance.
	 */
	private static String extension = "";

	private static final Set<String> EXTENSIONS = new HashSet<String>(
			Arrays.asList("SAP", "CMC", "CM3", "CMR", "CMS", "DMC", "DLT",
					"MPT", "MPD", "RMT", "TMC", "TM8", "TM2"));

	private int frequency;

	/**
	 * Native song handle, where zero means nothing is open; load or loadInfo sets it and unload
	 * clears it.
	 */
	private long songRef;

	public native int N_getIntInfo(long songRef, int what);

	public native int N_getSoundData(long songRef, short buffer[], int len);

	public native String N_getStringInfo(long songRef, int what);

	public native long N_load(String filename);

	public native long N_loadBuffer(String filename, ByteBuffer buffer, int len);

	public native boolean N_setTune(long songRef, int tune);

	public native void N_unload(long songRef);

	@Override
	public boolean canHandle(FileSource source) {
		// Upper-casing lets a source ending in "sap" match the "SAP" entry.
		extension = source.getExt().toUpperCase();
		if (EXTENSIONS.contains(extension)) {
			return true;
		}
		return false;
	}

	@Override
	public String getVersion() {
		return "ASAP library v6.0.3 by Jon Sample";
	}

	@Override
	public void getDetailedInfo(Map<String, Object> info) {
		info.put("plugin", "ASAP");
		info.put("format", extension);
		info.put("frequency", frequency + "Hz");
		// Query code 14 gives the channel count; any count other than 1 or 2 leaves "channels" out
		// of the map.
		int channels = N_getIntInfo(songRef, 14);
		if (channels == 1) {
			info.put("channels", "Mono");
		} else if (channels == 2) {
			info.put("channels", "Stereo");
		}
	}

	@Override
	public int getIntInfo(int what) {
		// Code 11 is answered here with a fixed 44100, the same value load stores in frequency;
		// every other code goes to the native side.
		if (what == 11) {
			return 44100;
		}
		return N_getIntInfo(songRef, what);
	}

	@Override
	public int getSoundData(short[] buffer, int samples) {
		return N_getSoundData(songRef, buffer, samples);
	}

	@Override
	public String getStringInfo(int what) {
		// Without an open handle no native call is made and the result is null.
		if (songRef != 0) {
			return N_getStringInfo(songRef, what);
		}
		return null;
	}

	@Override
	public boolean load(FileSource source) {

		frequency = 44100;
		File moduleFile = source.getFile();
		if (moduleFile != null) {
			songRef = N_load(moduleFile.getPath());
		}

		if (songRef != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean setTune(int tune) {
		return N_setTune(songRef, tune);
	}

	@Override
	public boolean loadInfo(FileSource source) {

		// A direct buffer gives native code access to its memory. The length is cast to int, and
		// that same int is passed as the length to N_loadBuffer.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect((int) source.getLength())
				.order(ByteOrder.LITTLE_ENDIAN);

		byteBuf.put(source.getDataBuffer());

		songRef = N_loadBuffer(source.getPath(), byteBuf, (int) source.getLength());

		return (songRef != 0);
	}

	@Override
	public void unload() {
		if (songRef != 0) {
			N_unload(songRef);
		}
		// Zeroing after the release makes a repeated unload, or a later getStringInfo, skip the
		// freed handle.
		songRef = 0;
	}

	@Override
	public int getSoundDataf(float[] buffer, int samples) {
		// Float output is not produced here; zero samples are always reported.
		return 0;
	}
}
