/*
 * Plays files through the native adplugin library. canHandle filters by extension, and LDS is
 * accepted only when a preference allows it. load first copies the bundled database to external
 * storage, then checks a magic header for ambiguous extensions. It fetches a companion file for
 * dual-file formats and opens a native handle at 49716 Hz with the chip type from preferences.
 * Other calls use that handle, and unload frees it.
 */
package com.garretor.droidsounde.plugins;

import android.os.Environment;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdPlugin extends DroidSoundPlugin {
	static {
		System.loadLibrary("adplugin");
	}

	private static final Set<String> SUPPORTED_FORMATS = new HashSet<>(
			Arrays.asList("A2M", "ADL", "AMD", "BAM", "CFF", "CMF", "D00",
					"DFM", "DMO", "DRO", "DTM", "HSC", "HSP", "IMF", "KSM",
					"LAA", "LDS", "M", "MAD", "MKJ", "MSC", "MTK", "RAD",
					"RAW", "RIX", "ROL", "AS3M", "SA2", "SAT", "SCI", "SOP",
					"SNG", "WLF", "XAD", "XMS", "XSM", "HSQ", "SQX", "SDB",
					"HA2", "AGD"));

	/**
	 * Maps an extension to the companion file that is looked up next to the song; for SCI, load
	 * builds the name from the song's own name instead.
	 */
	static final Map<String, String> SUPPORTED_FORMATS_DUAL_FILE = new HashMap<>();

	static {
		SUPPORTED_FORMATS_DUAL_FILE.put("ROL", "standard.bnk");
		SUPPORTED_FORMATS_DUAL_FILE.put("KSM", "insts.dat");
		SUPPORTED_FORMATS_DUAL_FILE.put("SCI", "xxxpatch.003");
	}

	/**
	 * Files with these extensions are loaded only if checkHeader accepts their first bytes.
	 */
	private static final Set<String> SUPPORTED_FORMATS_CHECK_MAGIC = new HashSet<>(
			Arrays.asList("M", "RAW", "IMF", "SNG"));

	private String extension = "";

	private int frequency;

	/**
	 * Native song handle, where zero means none is open; load sets it and unload clears it.
	 */
	private long songRef = 0;

	public native int N_getIntInfo(long songRef, int what);

	public native int N_getSoundData(long songRef, short buf[], int len);

	public native String N_getStringInfo(long songRef, int what);

	public native long N_load(String moduleFile, String adlibDb, int chipType, int freq, int loop);

	public native boolean N_setTune(long songRef, int tune);

	public native void N_unload(long songRef);

	/**
	 * The asset is copied only when the file is missing, so later loads reuse the extracted copy.
	 */
	private static void getadlib_db() {
		File sdcard = Environment.getExternalStorageDirectory();
		String path = sdcard.toString() + "/droidsound/adplug.db";
		/* Extract DB */
		File f = new File(path);
		if (f.exists()) {
			return;
		}

		try {
			InputStream is;

			is = getContext().getAssets().open("adplug.db");
			FileOutputStream os = new FileOutputStream(f);

			byte[] buffer = new byte[16384];
			int i = 0, readsize;

			// read returns -1 at end of stream, which ends the loop; a zero-length read writes
			// nothing.
			while (i >= 0) {
				readsize = is.read(buffer);
				i = readsize;
				if (readsize <= 0)
					continue;
				os.write(buffer, 0, readsize);
			}

			os.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean checkHeader(FileSource file) {
		try {
			FileInputStream fin;
			fin = new FileInputStream(file.getFile().getPath());
			// Only the first 64 bytes are examined; bytes past the end of a shorter file stay
			// zero.
			byte[] buf = new byte[64];
			fin.read(buf,0,64);
			fin.close();

			boolean matched = false;

			if (file.getExt().equals("M")) {
				if (buf[2] == 0 && (buf[3] & 0xff) == 0 && buf[4] == 0
						&& buf[5] == 7)
					matched = true;
			}

			else if (file.getExt().equals("RAW")) {
				if (buf[0] == 'R' && (buf[1] & 0xff) == 'A' && buf[2] == 'W'
						&& buf[3] == 'A' && buf[4] == 'D')
					matched = true;
			} else if (file.getExt().equals("SNG")) {
				if ((buf[0] == 'F' && buf[1] == 'M' && buf[2] == 'C' && buf[3] == '!')
						|| (buf[0] == 'O' && (buf[1] & 0xff) == 'b'
								&& buf[2] == 's' && buf[3] == 'M'))
					matched = true;
			} else if (file.getExt().equals("IMF")) {
                // Here the result is inverted: an IMF file matches unless bytes 60 to 63 read
                // "IM10".
                matched = !(buf[60] == 'I' && (buf[61] & 0xff) == 'M' 
                       && buf[62] == '1' && buf[63] == '0');
			} else if (file.getExt().equals("DTM")) {
				if (buf[0] == 'D' && buf[1] == '.'
						&& buf[2] == 'T' && buf[3] == '.')
					matched = false;
			}
			// If an IOException occurs, for example because the file cannot be opened, the trace
			// is printed and false is returned.
			return matched;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public AdPlugin(){
		super();
	}

	@Override
	public String getVersion() {
		return "AdPlug library v2.3.3.858 by Karl Muster et al.";
	}

	@Override
	public boolean canHandle(FileSource source) {
		// The extension is compared exactly as getExt returns it, against entries that are all
		// upper case.
		extension = source.getExt();

		// LDS is refused unless the "AdlibPlugin.override" preference is true.
		boolean override = PlayerActivity.prefs.getBoolean("AdlibPlugin.override", false);

		if (extension.equals("LDS") && !override) {
			return false;
		}

		if (SUPPORTED_FORMATS.contains(extension)) {
			return true;
		}

		return false;
	}

	@Override
	public void getDetailedInfo(Map<String, Object> info) {
		info.put("plugin", "AdPlug");
		info.put("format", extension);
		info.put("channels", "Stereo");
		info.put("frequency", frequency + "Hz");
	}

	@Override
	public int getIntInfo(int what) {
		/* Frequency check */
		if (what == 11) {
			// Returns the rate stored by load, or zero before any load.
			return frequency;
		}
		/* Channels check */
		if (what == 14) {
			// Always reports two channels, without asking the native side.
			return 2;
		}
		/* General case */
		else {
			return N_getIntInfo(songRef, what);
		}
	}

	@Override
	public int getSoundData(short[] buffer, int samples) {
		return N_getSoundData(songRef, buffer, samples);
	}

	@Override
	public int getSoundDataf(float[] buffer, int samples) {
		return 0;
	}

	@Override
	public String getStringInfo(int what) {
		// Always null; no native string query is made.
		return null;
	}

	@Override
	public boolean load(FileSource source) {
		if(source.getFile() == null) {
			return false;
		}

		// The database must exist on disk before N_load is given its path below.
		getadlib_db();

		frequency = 49716;

		// extension holds the value stored by the most recent canHandle call.
		if (SUPPORTED_FORMATS_CHECK_MAGIC.contains(extension)) {
			if (!checkHeader(source))
				return false;
		}

		String secondFile = null;

		if(SUPPORTED_FORMATS_DUAL_FILE.containsKey(extension)) {
			secondFile = SUPPORTED_FORMATS_DUAL_FILE.get(extension);

			if(secondFile != null && secondFile.contains("patch.003")) {
				// For example, a song named "abcsong.sci" gives "abcpatch.003"; the name must be
				// at least three characters long.
				secondFile = source.getName().substring(0, 3) + "patch.003";
			}

			// The File returned is not used; only the call's effect on the companion source
			// matters.
			FileSource second = source.getRelative(secondFile);

			/* Load missing instrument */
			second.getFile();
		}

		File sdcard = Environment.getExternalStorageDirectory();
		String fullPath = sdcard.toString() + "/droidsound/adplug.db";

		// The chip type is stored as a string preference with default "0"; a non-numeric value
		// makes parseInt throw.
		int chipType = Integer.parseInt(PlayerActivity.prefs.getString("AdlibPlugin.adlibcore",
				"0"));

		// The rate passed matches frequency above, and 1 goes in as the loop argument.
		songRef = N_load(source.getFile().getPath(), fullPath, chipType, 49716, 1);

		if (songRef != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean loadInfo(FileSource file) {
		// No metadata is read and no handle is opened, yet success is reported.
		return true;
	}

	@Override
	public void unload() {
		if (songRef != 0) {
			N_unload(songRef);
		}
		songRef = 0;
	}

	@Override
	public boolean setTune(int tune) {
		return N_setTune(songRef, tune);
	}

	@Override
	public int getBufferSize(int frames) {
		// The frames count is returned unchanged as the buffer size.
		return frames;
	}

	@Override
	public boolean hasOptions() {
		// Reports that the plugin has options, such as the override and chip-type preferences read
		// above.
		return true;
	}
}
