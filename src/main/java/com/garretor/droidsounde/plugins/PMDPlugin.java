/*
 * Plays PMD music files through a native library, passing it the song path and the PCM sample
 * files the song refers to. canHandle records the upper-cased extension; load checks the file
 * header, opens a native handle in songRef, and asks the native side for the PPZ, PPS and P86
 * sample names. It then reads extra file lists from a local SQLite table, loads each sample found
 * beside the song, and starts playback with the user's volume and mode settings. getSoundData,
 * getIntInfo and getStringInfo all read through the same songRef, and unload stops it and resets
 * it to zero.
 */
package com.garretor.droidsounde.plugins;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.ArcFileSource;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * PMD plugin.
 */
public class PMDPlugin extends DroidSoundPlugin {
	/**
	 * Native handle returned by N_init. Zero means no song is open, and every native call takes
	 * this value.
	 */
	private long songRef;
	/**
	 * Song path passed to the native info calls. Both loadInfo and load set it.
	 */
	private String filetoload = "";
	/**
	 * Upper-cased extension from the most recent canHandle call, reported by getDetailedInfo as
	 * the format.
	 */
	private String extension = "";
	private int frequency;
	private Map<String, String> tagMap = new HashMap<>();
	private static final Set<String> PCM_EXTENSIONS = new HashSet<>(Arrays.asList("PPS", "PPC", "P86", "PZI", "PVI", "PPZ"));
	/**
	 * Song extensions accepted by canHandle, compared after upper-casing.
	 */
	private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList("M", "M2", "MZ", "MS", "MP", "M26", "M86", "LSP"));

	/**
	 * Names in the song's folder or archive listing. load fills this and clears it when it
	 * finishes.
	 */
	private Set<String> filesList;
	/**
	 * Sample names already sent to the native side during one load, so the same file is never
	 * loaded twice. It is cleared at the end of load.
	 */
	private Set<String> loaded_pcm_files = new HashSet<>();
	/**
	 * Codes that select a sample slot in N_getStringInfo and N_loadPCMFile.
	 */
	private static final int INFO_PPSFILENAME = 1000;
	private static final int INFO_PPCFILENAME = 1001;
	private static final int INFO_P86FILENAME = 1002;
	private static final int INFO_PPZFILENAME = 1003;
	/**
	 * Codes for N_setOption. The VOLDOWN codes take a level read from preferences; the others take
	 * a 0/1 flag.
	 */
	private static final int SET_FM_VOLDOWN = 3000;
	private static final int SET_SSG_VOLDOWN = 3001;
	private static final int SET_ADPCM_VOLDOWN = 3002;
	private static final int SET_RHYTHM_VOLDOWN = 3003;
	private static final int SET_PPZ_VOLDOWN = 3004;
	private static final int SET_FMCALC55K = 3005;
	private static final int SET_PPS_USE = 3006;
	private static final int SET_SSG_RHYTHM = 3007;
	static {
		System.loadLibrary("pmd");
	}
	/**
	 * Static buffers shared by all instances. checkFromDb fills them with one entry per matching
	 * database row, up to 32, and leaves null after the last row.
	 */
	private static String[] additional_files = new String[32];
	private static String[] songOptions = new String[32];

	public PMDPlugin() {
	}

	@Override
	public String getVersion () {
		return "PMD v0.52 library by Example Dev";
	}

	// Every matching PCM type is loaded; the last match gives the result
	private int loadPCMFile(FileSource fs, int pindex) {
		String path = fs.getPath ();
		int result = 0;
		if (!path.isEmpty() && path.contains (".ppz") || path.contains (".PPZ")) {
			result = N_loadPCMFile(songRef, INFO_PPZFILENAME, path, 0);
		}
		if (!path.isEmpty() && path.contains (".pps") || path.contains (".PPS")) {
			result = N_loadPCMFile(songRef, INFO_PPSFILENAME, path, 0);
		}
		if (!path.isEmpty() && path.contains (".ppc") || path.contains (".PPC")) {
			result = N_loadPCMFile(songRef, INFO_PPCFILENAME, path, 0);
		}
		if (!path.isEmpty() && path.contains (".p86") || path.contains (".P86")) {
			result = N_loadPCMFile(songRef, INFO_P86FILENAME, path, 0);
		}
		if (!path.isEmpty() && path.contains (".pzi") || path.contains (".PZI")) {
			// Only this branch forwards pindex, so several PZI files from one list go to slots 0,
			// 1, 2 and so on. The other types always use slot 0.
			result = N_loadPCMFile(songRef, INFO_PPZFILENAME, path, pindex);
		}
		if (!path.isEmpty() && path.contains (".pvi") || path.contains (".PVI")) {
			result = N_loadPCMFile(songRef, INFO_PPZFILENAME, path, 0);
		}
		return result;
	}

	/**
	 * load matches sample names against this listing exactly, with case.
	 */
	public Set<String> getFileList(FileSource fs) {
		Set<String> filesList = fs.getFileList ();
		return filesList;
	}

	/**
	 * Looks up the trimmed name as a LIKE pattern in the HOOT table, taking up to 32 rows ordered
	 * by FILENAME. Each row's ADDITIONAL_FILES and OPTIONS values are copied into the static
	 * arrays at the row's position. Returns false before touching the arrays when the database
	 * file is missing, and true otherwise, even when no row matches.
	 */
	private boolean checkFromDb(String filename) {
               final String DATABASE_PATH = Environment.getExternalStorageDirectory ().toString () + "/droidsound" + "/hoot.hootdb";
               final String TABLE_NAME = "HOOT";
		final String[] queryColumns = {
			"_id",
			"ARCHIVE_NAME",
			"FILENAME",
			"OPTIONS",
			"ADDITIONAL_FILES"
		};
		String order_by = "FILENAME";
		String limit = "32";

		String selection = "FILENAME" + (" LIKE ?");
		// Specify arguments in placeholder order.
		String[] selectionArgs = {
			filename.trim()
		};

		boolean is_db_available = new File (DATABASE_PATH).exists ();
		if (!is_db_available)
			return false;

		SQLiteDatabase dx = SQLiteDatabase.openDatabase (DATABASE_PATH, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		// Clearing stops rows from an earlier song from surviving, because load stops reading
		// additional_files at the first null entry.
		Arrays.fill (additional_files, null);
		Arrays.fill (songOptions, null);
		Cursor cs = dx.query (
			TABLE_NAME,
			queryColumns,
			selection,
			selectionArgs,
			null, //null if no need grouping
			null, //null if no need filtering after grouping
			order_by,
			limit);
		cs.moveToFirst ();
		int count = cs.getCount ();
		cs.moveToFirst ();
		// The row limit keeps count at 32 or less, which matches the array size.
		for (int i = 0; i < count; i++) {
			int index = cs.getColumnIndex ("ADDITIONAL_FILES");
			if (index != -1)
				additional_files[i] = cs.getString (index);
			int optionIndex = cs.getColumnIndex ("OPTIONS");
			if (optionIndex != -1)
				songOptions[i] = cs.getString (optionIndex);
			cs.moveToNext ();
		}
		dx.close ();
		return true;
	}

	 /**
	  * Accepts the file if its first four bytes equal the first signature, or if bytes 1 and 2
	  * equal either of the two byte pairs; in those two cases bytes 0 and 3 are not checked. Any
	  * I/O error returns false.
	  */
	 private boolean checkHeader(FileSource fs){
		try {
			FileInputStream fi = new FileInputStream (fs.getFile ().getPath ());
			byte[] se = { 0x4D, 0x44, 0x52, 0x56 };
			byte[] se1 = { 0x18, 0x00 };
			byte[] se2 = { 0x1A, 0x00 };

			byte[] h = new byte[4];

			// If the file is shorter than four bytes, the unread bytes of h stay zero.
			fi.read(h, 0, 4);

			fi.close ();

			if (((h[0] & 0xFF) == se[0]) &&
					((h[1] & 0xFF) == se[1]) &&
					((h[2] & 0xFF) == se[2]) &&
					((h[3] & 0xFF) == se[3])) {
				return true;
			} else if (((h[1] & 0xFF) == se1[0]) &&
				(h[2] == se1[1])) {
				return true;
			} else if (((h[1] & 0xFF) == se2[0]) &&
				(h[2] == se2[1])) {
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace ();
		} catch (IOException e) {
			e.printStackTrace ();
		}
		return false;
	}

	@Override
	public boolean canHandle(FileSource fs) {
		// canHandle also stores the extension as a side effect, so getDetailedInfo reports the
		// last file checked.
		String tmp = fs.getExt ().toUpperCase();
		extension = tmp;
		return EXTENSIONS.contains (tmp);
	}

	@Override
	public void getDetailedInfo(Map<String, Object> map) {
		map.put ("plugin", "PMD");
		map.put ("channels", "Stereo");
		map.put ("format", extension);
		map.put ("frequency", String.valueOf(frequency) + "Hz");
		// Comment, arranger and composer come from string codes 27, 36 and 20.
		map.put ("comment", getStringInfo (27));
		map.put ("arranger", getStringInfo (36));
		map.put ("composer", getStringInfo (20));
	}

	public native long N_init(String path);
	public native int N_load(long songRef, String path, String dirpath, int usevsq1, int sampleRate, int loops);
		// Reset/init functions
	public native void N_stop(long songRef);
	public native int N_setOption(long songRef, int option, long value);
		/*** Update execution ***/
	public native void N_start(long songRef);
		/*** Get information ***/
	public native int N_getIntInfo(long songRef, int option, String filename);
	public native String N_getStringInfo(long songRef, int option, byte[] str, String filename);
	public native int N_getSoundData(long songRef, short[] data, int offset);

	@Override
	public int getSoundData(short[] data, int offset) {
		return N_getSoundData(songRef, data, offset);
	}

	@Override
	public int getSoundDataf(float[] data, int offset) {
		return 0;
	}

	/* Loading functions */
	public native int N_loadPCMFile(long songRef, int filename, String pcm_path, int index);

	@Override
	public int getIntInfo(int type) {
			// Code 11 returns the rate chosen in load without calling native code; every other
			// code goes to the native side.
			if (type == 11) return frequency;
			return N_getIntInfo(songRef, type, filetoload);
	}

	@Override
	public String getStringInfo(int type) {
		// The native side fills a 2048-byte buffer, and its return value is ignored. trim strips
		// trailing zero bytes as well as spaces, because it removes every character at or below
		// space.
		byte[] data = new byte[2048];
		N_getStringInfo (songRef, type, data, filetoload);
		String result = "";
		try {
			result = new String (data, "Shift_JIS").trim ();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace ();
		}
		return result;
	}

	@Override
	public boolean loadInfo(FileSource fs) {
		// Archive entries are written into the app cache directory under the entry name so the
		// native side can open them by path. Plain files are used where they are.
		File f;
		if (fs instanceof ArcFileSource) {
			try {
				File cacheDir = context.getCacheDir ();
				f = new File (cacheDir, fs.getName ());
				// Rejects a name whose canonical path resolves outside the cache directory, for
				// example one containing "../".
				if (!f.getCanonicalPath ().startsWith (cacheDir.getCanonicalPath () + File.separator))
					return false;
				RandomAccessFile raf = new RandomAccessFile (f.getPath (), "rw");
				raf.write (fs.getDataBuffer ());
				// The cache copy is deleted when the JVM exits.
				f.deleteOnExit ();
			} catch (IOException e) {
				return false;
			}
		} else {
			f = fs.getFile ();
		}
		String androidPath = Environment.getExternalStorageDirectory ().toString () + '/' + "droidsound/pmd";
		filetoload = f.getPath ();
		songRef = N_init(androidPath);
		return true;
	}

	@Override
	public boolean load(FileSource fs) {
		int useP86;
		int loops = 0;

		// The header check runs before any native call, so a file that fails it never creates a
		// handle.
		if (!checkHeader(fs))
			return false;

		String androidPath = Environment.getExternalStorageDirectory ().toString ();
		filetoload = fs.getFile ().getPath ();
		// Sample rate preference, default 55466. getIntInfo(11) and getDetailedInfo also report
		// this value.
		frequency = Utils.getInt ("PMDPlugin.frequency", "55466", 10);
		int pindex = 0;
		// Order of the first pass: PPZ, then PPS, then P86.
		int pcm_files[] = { INFO_PPZFILENAME, INFO_PPSFILENAME, INFO_P86FILENAME };

		loops = Utils.getInt ("PMDPlugin.loop_count", "1", 10);
		// A loop count of 0 is treated as 1.
		if (loops == 0) loops = 1;

			useP86 = PlayerActivity.prefs.getBoolean("PMDPlugin.use_p86", false) ? 1 : 0;
		filetoload = fs.getFile ().getPath ();
		songRef = N_init(androidPath + "/droidsound/pmd");
		// Zero means init failed; load returns false before any database or sample work.
		if (songRef == 0) {
			/* If error occured */
			N_stop(songRef);
			return false;
		}

		// When the database exists, this fills additional_files and songOptions for this song's
		// name. The boolean result is not used.
		checkFromDb (fs.getName ());
		filesList = getFileList (fs);

		byte[] fnret = new byte[2048];
		byte[] ppzfnret = new byte[2048];
		byte[] ppsfnret = new byte[2048];

		// Each buffer receives the sample name, or a comma-separated list of names, that the song
		// refers to for that slot type.
		N_getStringInfo(songRef, INFO_PPZFILENAME, ppzfnret, filetoload);
		N_getStringInfo(songRef, INFO_PPSFILENAME, ppsfnret, filetoload);
		N_getStringInfo(songRef, INFO_P86FILENAME, fnret, filetoload);
		byte[] ret = null;
		String ff = null;
		FileSource relfs = null;
		String[] flist = null;
		boolean found = false;
		boolean is_pcm_found = false;

		for (int i = 0; i < pcm_files.length; i++) {
			int j = pcm_files[i];
			if (j == INFO_PPZFILENAME) {
				ret = ppzfnret;
			}
			if (j == INFO_PPSFILENAME) {
				ret = ppsfnret;
			}
			if (j == INFO_P86FILENAME) {
				ret = fnret;
			}

			// Decoded as UTF-8 and trimmed. A comma splits the text into several candidates, and
			// flist is reset after use so the next type does not reuse it.
			String name0 = new String(ret, StandardCharsets.UTF_8);

			name0 = name0.trim ();

			if (name0.contains (",")) {
				flist = name0.split (",");
			}

			// Only for the P86 list with P86 mode on, a .PPC name is rewritten to .P86. For
			// example "SONG.PPC" becomes "SONG.P86". P86 mode stays on only if that name is in the
			// listing, and the rewritten name is then the one loaded.
			if (useP86 == 1 && j == INFO_P86FILENAME) {
				String secondletter;
				String finalChange = "";
				String s = name0;
				if (s.toUpperCase(Locale.US).endsWith (".PPC")) {
					finalChange = s.substring (s.lastIndexOf ("."));
					secondletter = finalChange.substring (finalChange.length () - 2, finalChange.length ());
					finalChange = finalChange.replace (finalChange.substring (finalChange.length () - 2, finalChange.length ()), "86");
					s = s.replace (finalChange.replace ("86", secondletter), finalChange);
					finalChange = s;
				} else
					finalChange = s;
				for (String entry : filesList) {
					if (entry.equals (finalChange)) {
						found = true;
						break;
					}
				}
				if (!found)
					useP86 = 0;
				else
					name0 = finalChange;
			}

			// With a list, each name that is in the listing and not yet loaded goes to consecutive
			// slots starting at 0, and pindex then resets to 0.
			if (flist != null) {
				int flen = flist.length;
				for (int k = 0; k < flen; k++) {
					String tmp = flist[k];
					if (!loaded_pcm_files.contains (tmp) &&
						filesList.contains (tmp)) {
						ff = tmp;
						relfs = fs.getRelative(ff);
						relfs.getFile ();
						loadPCMFile (relfs, pindex);
						pindex++;
						loaded_pcm_files.add (ff);
					}
				}
				pindex = 0;
				flist = null;
			} else {
				// For a single name, loading a .P86 file turns P86 mode on. Loading a .P86 or .PPC
				// file sets is_pcm_found, which blocks further sample loads from the database
				// pass.
				if (!loaded_pcm_files.contains (name0) &&
					filesList.contains (name0)) {
					ff = name0;
					relfs = fs.getRelative(ff);
					relfs.getFile ();
					loadPCMFile (relfs, pindex);
					pindex++;
					loaded_pcm_files.add (ff);
					if (ff.toUpperCase(Locale.US).endsWith (".P86"))
							useP86 = 1;
					if (ff.toUpperCase(Locale.US).endsWith (".P86") ||
							ff.toUpperCase(Locale.US).endsWith (".PPC"))
						is_pcm_found = true;
				}
			}
		}

		// Database pass: each row holds comma-separated name=value pairs, and pairs whose value is
		// -1 are skipped. For example, "A.PPC=0,B.P86=-1" loads A.PPC if it is in the listing and
		// ignores B.P86. The pass stops at the first null or empty row.
		for (int i = 0; i < additional_files.length; i++) {
			if (additional_files[i] == null || additional_files[i].equals("") ||
				additional_files[i].isEmpty ())
				break;
			String[] entry = additional_files[i].split (",");
			for (String file : entry) {
				String[] ft = file.split ("=");
				if (ft[1].equals ("-1"))
					continue;
				String ft0 = ft[0].trim ();
				// P86 names are skipped while P86 mode is off.
				if (useP86 == 0 && ft0.toUpperCase(Locale.US).contains (".P86"))
					continue;
				// The same .PPC to .P86 rewrite as in the first pass, applied only while no .P86
				// or .PPC file has been loaded.
				if (useP86 == 1 && ft0.toUpperCase(Locale.US).contains (".PPC") &&
						!is_pcm_found) {
					String secondletter = "";
					String finalChange = "";
					String s = ft0;
					if (s.toUpperCase(Locale.US).endsWith (".PPC")) {
						finalChange = s.substring (s.lastIndexOf ("."));
						secondletter = finalChange.substring (finalChange.length () - 2, finalChange.length ());
						finalChange = finalChange.replace (finalChange.substring (finalChange.length () - 2, finalChange.length ()), "86");
						s = s.replace (finalChange.replace ("86", secondletter), finalChange);
						finalChange = s;
					} else
						finalChange = s;
					for (String en : filesList) {
						if (en.equals (finalChange)) {
							found = true;
							break;
						}
					}
					if (!found)
						useP86 = 0;
					else
						ft0 = finalChange;
				}
				if (!loaded_pcm_files.contains (ft0) &&
					filesList.contains (ft0) &&
					!is_pcm_found) {
					ff = ft0;
					relfs = fs.getRelative(ff);
					relfs.getFile ();
					// pindex is not advanced here, so these calls use the value it held after the
					// first pass.
					loadPCMFile (relfs, pindex);
					loaded_pcm_files.add (ff);
					if (ff.toUpperCase(Locale.US).endsWith (".P86"))
							useP86 = 1;
					if (ff.toUpperCase(Locale.US).endsWith (".P86") ||
							ff.toUpperCase(Locale.US).endsWith (".PPC"))
						is_pcm_found = true;
				}
			}
		}

		// relfs holds the most recent relative source opened.
		if (relfs != null) {
			relfs.close ();
		}
		// Hands the native side the song, the data folder, the final P86 flag, the rate and the
		// loop count.
		N_load(songRef, filetoload, androidPath + "/droidsound/pmd/", useP86, frequency, loops);
		// The ADPCM level is sent whenever P86 mode is on, even when it is zero. The other levels
		// are sent only when they are above zero.
		if (useP86 == 1) {
			int voldown = Utils.getInt ("PMDPlugin.adpcm_voldown", "0", 10);
			N_setOption (songRef, SET_ADPCM_VOLDOWN, voldown);
		}
		int voldown = Utils.getInt ("PMDPlugin.fm_voldown", "0", 10);
		if (voldown > 0) N_setOption (songRef, SET_FM_VOLDOWN, voldown);
		voldown = Utils.getInt ("PMDPlugin.ssg_voldown", "0", 10);
		if (voldown > 0) N_setOption (songRef, SET_SSG_VOLDOWN, voldown);
		voldown = Utils.getInt ("PMDPlugin.ppz_voldown", "0", 10);
		if (voldown > 0) N_setOption (songRef, SET_PPZ_VOLDOWN, voldown);
		voldown = Utils.getInt ("PMDPlugin.rhythm_voldown", "0", 10);
		if (voldown > 0) N_setOption (songRef, SET_RHYTHM_VOLDOWN, voldown);
		boolean use_pps = PlayerActivity.prefs.getBoolean("PMDPlugin.use_pps", false);
		// These three flags are always sent as 0 or 1.
		N_setOption (songRef, SET_PPS_USE, use_pps ? 1 : 0);
		boolean use_ssg_rhythm = PlayerActivity.prefs.getBoolean("PMDPlugin.use_ssg_rhythm", false);
		N_setOption (songRef, SET_SSG_RHYTHM, use_ssg_rhythm ? 1 : 0);
		boolean use_fm55k = PlayerActivity.prefs.getBoolean("PMDPlugin.use_fmcalc55k", false);
		N_setOption (songRef, SET_FMCALC55K, use_fm55k ? 1 : 0);

		N_start(songRef);

		// Per-song bookkeeping is cleared so the next load starts empty.
		loaded_pcm_files.clear ();
		filesList.clear ();

		// Success depends only on the handle being nonzero.
		return songRef != 0;
	}

	@Override
	public void unload() {
		// Stops native playback only for a live handle, then sets songRef to zero so later calls
		// see no song.
		if (songRef != 0) {
			N_stop(songRef);
		}
		songRef = 0;
	}

	@Override
	public boolean hasOptions() {
		return true;
	}
}
