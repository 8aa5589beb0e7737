/*
 * Plays MSX-family sound files through a native library, keeping the native song handle in songRef
 * and passing it back on every playback call. canHandle stores the upper-cased extension in a
 * static field that load and getDetailedInfo read later, so canHandle must run before load. load
 * opens the file natively, applies preferences, and then reads an optional M3U playlist into
 * songMap (keyed by subtune number) and songConv (keyed by the zero-based position the user sees).
 * While those maps are in use, subtune selection, lengths and titles come from them instead of
 * from native code, and unload frees the handle and drops both maps.
 */
package com.garretor.droidsounde.plugins;

import android.os.Environment;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KSSPlugin extends DroidSoundPlugin {
	/**
	 * Static, and overwritten by every canHandle call, so it holds the extension of the most
	 * recently checked file.
	 */
	private static String extension = "";
	private static Map<String, String> tagMap = new HashMap<String, String>();
	private boolean download_meta_files;

	/*
	 * /////// Song info fields
	 */
	private SortedMap<Integer, SubtuneEntry> songMap = new TreeMap<Integer, SubtuneEntry>();
	private SortedMap<Integer, Integer> songConv = new TreeMap<Integer, Integer>();
	/**
	 * Position the user selected, not the subtune number; getIntInfo and getStringInfo translate
	 * it through songConv.
	 */
	private int currentTune;

	@Override
	public String getVersion() {
		return "libKSS v1.2.0 by Hiro Sample";
	}

	static {
		System.loadLibrary("kss");
	}

	private int frequency;

	/**
	 * Opaque handle returned by N_load; 0 means no song is loaded.
	 */
	private long songRef;

	private String songTitle;
	private String songComposer;
	private String songArtist;
	private String songDate;
	private String dumper;
	private String tagger;

	/**
	 * Chip selectors passed as the edsc argument of N_setDevice; load reads one device preference
	 * for each chip.
	 */
	private static final int EDSC_PSG = 0;
	private static final int EDSC_SCC = 1;
	private static final int EDSC_OPLL = 2;
	private static final int EDSC_OPL = 3;

	@Override
	public boolean canHandle(FileSource f) {
		// When the preference is off the method returns before recording an extension.
		if (!PlayerActivity.prefs.getBoolean("KSSPlugin.use_libkss", true)) {
			return false;
		}
		
		extension = f.getExt().toUpperCase();
		
		// The lookup ignores case because the extension was upper-cased before it is checked
		// against the upper-case EXTENSIONS set.
		if (EXTENSIONS.contains(extension)) {
			return true;
		}

		return false;
	}

	private static final Set<String> EXTENSIONS = new HashSet<String>(Arrays.asList("KSS", "MGS", "OPX", "BGM", "BGR", "MPK", "MBM"));
	
	@Override
	public void getDetailedInfo(Map<String, Object> map) {
		map.put("plugin", "KSS");
		map.put("format", extension);
		map.put("channels", "Stereo");
		map.put("frequency", frequency + "Hz");
	}

	@Override
	public int getIntInfo(int what) {
		// frequency
		if (what == 11) {
			return frequency;
		}
		// length of the current subtune
		if (what == 2 && songMap != null) {
			int real_songnum = songConv.get(currentTune).intValue();
			return songMap.get(real_songnum).subtunelength;
		}
		// number of subtunes
		if (what == 6 && songMap != null) {
			return songMap.size();
		}
		return N_getIntInfo(songRef, what);
	}

	@Override
	public int getSoundData(short[] buffer, int len) {
		return N_getSoundData(songRef, buffer, len);
	}

	@Override
	public String getStringInfo(int what) {
		if (songRef != 0) {
			// The native side writes raw bytes into the 512-byte buffer, which are decoded as
			// Shift_JIS; trim also removes the trailing zero bytes, since they decode to
			// characters at or below a space.
			if (what == 0 /* INFO_TITLE */) {
				byte[] data = new byte[512];
				N_getStringInfo(songRef, data, what);
				String str = new String(data, Charset.forName("Shift_JIS")).trim();
				return str;
			}
			// subtune title
			if (what == 8 && songMap != null) {
				int real_songnum = songConv.get(currentTune).intValue();
				return songMap.get(real_songnum).subtunetitle;
			}

		}
		return null;
	}

	@Override
	public boolean setTune(int tuneNo) {
		currentTune = tuneNo;
		if (songMap != null)
		{
			// Example: position 1, songConv gives 7, and songMap(7).subtune is 7, so N_setTune
			// receives 7; without a playlist the position goes to native code unchanged.
			int real_songnum = songConv.get(tuneNo).intValue();
			tuneNo = songMap.get(real_songnum).subtune;
		}
		return N_setTune(songRef, tuneNo);
	}

	@Override
	public boolean hasOptions() {
		return true;
	}

	@Override
	public boolean load(FileSource fileSource) {
		if (fileSource.getFile() == null) {
			return false;
		}

		// checkHeader returns false for a BGM file whose first four bytes are "OggS", so such
		// files are refused before any native call.
		if (extension.equals("BGM")) {
			if (!checkHeader(fileSource)) {
				return false;
			}
		}

		currentTune = 0;
		// The rate is read here, and N_start, getIntInfo code 11 and getDetailedInfo all use it.
		frequency = Utils.getInt("KSSPlugin.frequency", "48000", 10);

		String sdcard = Environment.getExternalStorageDirectory().toString();
		String filename = fileSource.getFile().getPath();

		if (filename.toLowerCase().endsWith(".mbm")) {
			// Make the companion file named by the song available locally
			String romname = getMBKfn(filename);
			if (!romname.isEmpty()) {
				fileSource.getRelative(romname).getFile();
			}
		}

		// The native loader gets the song path, the droidsound/kss folder on external storage and
		// the song's parent path.
		songRef = N_load(filename, sdcard + "/droidsound/kss/", fileSource.getParentPath());

		if (songRef == 0) {
			return false;
		}

		int eof_detect = Utils.getInt("KSSPlugin.vsync", "0", 10);

		// Only a non-zero preference is passed on, as native option 4; zero leaves the native
		// default in place.
		if (eof_detect != 0) {
			N_setOption(songRef, 4, eof_detect);
		}

		// Must be set before processM3U, which reads it to decide whether a remote playlist may be
		// fetched.
		download_meta_files = PlayerActivity.prefs.getBoolean("KSSPlugin.download_additional_files", false);
	
		// Download and parse the M3U file, if needed and allowed
		processM3U(fileSource);

		
		// An empty playlist result becomes null, so the Java-side lookups are skipped and native
		// subtune numbers are used.
		if (songMap != null && songMap.size() == 0) {
			 songMap = null; 
		}

		N_start(songRef, frequency);

		if (songMap != null && songMap.size() > 0)
		{
			// Selects the entry at position 0; its songConv value equals the entry's subtune
			// because parsePlaylist uses the subtune number as the songMap key.
			int realmap_item_1 = songConv.get(0);
			N_setTune(songRef, realmap_item_1);
		}
		
		int psgdevice = Utils.getInt("KSSPlugin.psgdevice", "0", 10);
		N_setDevice(songRef, EDSC_PSG, psgdevice);
		int sccdevice = Utils.getInt("KSSPlugin.sccdevice", "0", 10);
		N_setDevice(songRef, EDSC_SCC, sccdevice);
		int oplldevice = Utils.getInt("KSSPlugin.oplldevice", "0", 10);
		N_setDevice(songRef, EDSC_OPLL, oplldevice);
		int opldevice = Utils.getInt("KSSPlugin.opldevice", "0", 10);
		N_setDevice(songRef, EDSC_OPL, opldevice);

		// songRef is non-zero here, because the zero case returned earlier.
		return (songRef != 0);
	}

	/**
	 * Returns false only when the first four bytes spell "OggS"; a read error, or a short file
	 * that leaves zero bytes in the buffer, gives true.
	 */
	public boolean checkHeader(FileSource fileSource){
		try {
		  FileInputStream in = new FileInputStream(fileSource.getFile().getPath());
		  byte[] buffer = new byte[4];		  
		  in.read(buffer, 0, 4);
		  in.close();
		  
		  if ((buffer[0] & 0xFF) == 'O' && (buffer[1] & 0xFF) == 'g' && (buffer[2] & 0xFF) == 'g' && (buffer[3] & 0xFF) == 'S') {
			  return false;  
		  }
		} catch (IOException e) {
		  e.printStackTrace();
		}
		
		return true;
	}
	
	@Override
	public void unload() {
		// The handle is released only when non-zero, so calling unload twice does nothing native.
		if (songRef != 0) {
			N_unload(songRef);
		}
		songRef = 0;
		if (songMap != null) {
			songConv.clear();
			songMap.clear();
		}
		songMap = null;
		songConv = null;
	} 

	/**
	 * Loads a song.
	 * 
	 * @param file
	 *            /full/path/to/song.ext
	 * @param sdcard
	 *            path of the "droidsound/kss" folder on external storage
	 * @param folder
	 *            parent path of the song
	 */
	public native long N_load(String file, String sdcard, String folder);

	public native void N_start(long songRef, int frequency);

	public native int N_getIntInfo(long songRef, int id);

	public native String N_getStringInfo(long songRef, byte[] buffer, int id);

	/**
	 * Change track if multitrack format is loaded
	 * 
	 * @param trackNo
	 *            zero-based
	 */
	public native boolean N_setTune(long songRef, int trackNo);

	/**
	 * Unload a loaded file, free resources
	 */
	public native void N_unload(long songRef);

	public native int N_getSoundData(long songRef, short[] buf, int len);

	public native boolean N_setOption(long songRef, int option, int value);

	// edsc: 0 - PSG, 1 - SCC, 2 - OPLL, 3 - OPL
	public native boolean N_setDevice(long songRef, int edsc, int choice);
	
	@Override
	public boolean loadInfo(FileSource fs) {
		return true;
	}
	
	@Override
	public int getSoundDataf(float[] buffer, int len) {
		return 0;
	}

	/**
	 * Replaces both maps with empty ones and looks for a playlist named after the song with its
	 * extension text changed to m3u, e.g. "game.kss" becomes "game.m3u". It first tries that file
	 * directly, then, for local files only, scans the folder or archive listing and parses every
	 * file whose name contains that playlist name. Nothing is done when no song is loaded or the
	 * use_playlist preference is off.
	 */
	public int processM3U(FileSource fs) {
		if (songRef != 0 && PlayerActivity.prefs.getBoolean("KSSPlugin.use_playlist", true)) {								
			songMap = new TreeMap<Integer, DroidSoundPlugin.SubtuneEntry>();
			songConv = new TreeMap<Integer, Integer>();	
			String fileName = fs.getName();
			FileSource m3uFile = fs.getRelative(fileName.replace(fs.getExt().toLowerCase(Locale.US), "m3u"));
			
			// A reference containing "://" is remote, and it is fetched only when
			// download_meta_files is true.
			if (download_meta_files || !m3uFile.getReference().contains("://")) {
			
				File m3u = m3uFile.getFile();
				
				if (m3u != null && m3u.exists()) {		
					int lastNum = parsePlaylist(m3u, fileName, 0);

					// The method returns early only when parsePlaylist returns more than zero;
					// otherwise it goes on to scan the listing.
					if (lastNum > 0)
						return lastNum;			
				}
			}
			
			// Remote or .mega_source files stop here, so the listing scan runs only for local
			// folders and archives.
			if (fs.getPath().contains(".mega_source") || fs.getReference().toLowerCase(Locale.US).contains("://")) {
				return 0;
			}
				
			Set<String> files;
			if (fs.isInArchive()) {
				String path = fs.getParentPath();
				String ext = fs.getArchiveExtension();

				// Keeps only the part of the parent path after the archive extension, e.g. with
				// extension ZIP, "/x/pack.zip/sub" gives "/sub", and the leading slash is then
				// dropped to give "sub".
				if (path.endsWith("/")) {
					path = path.substring(path.toUpperCase(Locale.US).indexOf(ext) + ext.length() + 1);
				} else {
					path = path.substring(path.toUpperCase(Locale.US).indexOf(ext) + ext.length());
				}

				files = fs.getFileList(path.startsWith("/") ? path.substring(1) : path);
			} else {
				files = fs.getFileList();
			}
			
			if (files != null) {
				// Names are sorted, so matching playlists are parsed in name order, and each one
				// appends to the same maps.
				SortedSet<String> tm = new TreeSet<String>(files);
				Iterator<String> flIter = tm.iterator();
				
		    	while(flIter.hasNext()) {
		    		String filename = flIter.next();
		    		if (filename.contains(fileName.replace(fs.getExt().toLowerCase(Locale.US), "m3u"))){
		    			File other = fs.getRelative(new File(filename).getName()).getFile();
		    			
						if (other != null && other.exists()) {		
							parsePlaylist(other, fileName, 0);																		
						}
		    		}
		    	}		    				
			}
		}
		return 0;
	}
	
	/**
	 * Reads at most 65535 bytes of the playlist, decodes them as Shift_JIS and splits them into
	 * lines. Tag lines set the song metadata fields, and lines that start with the song's name and
	 * hold a "::" entry add one subtune each to songMap and songConv. Returns the last position
	 * key used, lastNum when no entry matched, or -1 when nothing could be read.
	 */
	public int parsePlaylist(File playlist, String baseFilename, int lastNum){
		int lastKeyInt = lastNum;
		
		byte[] buffer = new byte[65535];
		String [] lines = null;
		try {
			FileInputStream in = new FileInputStream(playlist.getPath());		  	  
			in.read(buffer);	  
			
			String buf = new String(buffer, "Shift_JIS");
			
			lines = buf.trim().split("\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if (lines == null || lines.length == 0) {
			return -1;
		}
		
		int linenum = 0;
        for (String line : lines) 
        {
            line = line.trim();
            
            if(line.length() > 0) {
    			// Only the first tag found on a line is used; values take characters 0x20 to 0x80,
    			// so a value ends at the first character outside that range.
    			if (line.contains("@TITLE")) {
    				Pattern ok = Pattern.compile( "@TITLE\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE );
    				Matcher okmatch = ok.matcher( line );
    				if (okmatch.find()) {
    					songTitle = okmatch.group(1);					
    				}
    				
    			} else if (line.contains("@COMPOSER")) {
    				Pattern ok = Pattern.compile( "@COMPOSER\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE );
    				Matcher okmatch = ok.matcher( line );
    				if (okmatch.find()) {
    					songComposer = okmatch.group(1);							
    				}
    				
    			} else if (line.contains("@ARTIST")) {
    				Pattern ok = Pattern.compile( "@ARTIST\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE );
    				Matcher okmatch = ok.matcher( line );
    				if (okmatch.find()) {
    					songArtist = okmatch.group(1);	
    				}
    			} else if (line.contains("@DATE")) {
    				Pattern ok = Pattern.compile( "@DATE\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE );
    				Matcher okmatch = ok.matcher( line );
    				if (okmatch.find()) {
    					songDate = okmatch.group(1);					
    				}
    			} else if (line.contains("(c)")) {
    				Pattern ok = Pattern.compile( "(c)\\s*(\\d\\d\\d\\d)", Pattern.CASE_INSENSITIVE );
    				Matcher okmatch = ok.matcher( line );
    				if (okmatch.find()) {
    					songDate = okmatch.group(2);
    				}    				
    			} else if (line.contains("@TAGGE")) {
    				// The \w after TAGGE accepts one more word character, so @TAGGER matches;
    				// @DUMPER and @RIPPER below both set dumper.
    				Pattern ok = Pattern.compile( "@TAGGE\\w\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE );
    				Matcher okmatch = ok.matcher( line );
    				if (okmatch.find()) {
    					tagger = okmatch.group(1);										
    				}
    			} else if (line.contains("@DUMPE")) {
    				Pattern ok = Pattern.compile( "@DUMPE\\w\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE );
    				Matcher okmatch = ok.matcher( line );
    				if (okmatch.find()) {
    					dumper = okmatch.group(1);							
    				}
    			} else if (line.contains("@RIPPE")) {
    				Pattern ok = Pattern.compile( "@RIPPE\\w\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE );
    				Matcher okmatch = ok.matcher( line );
    				if (okmatch.find()) {
    					dumper = okmatch.group(1);						
    				}
    			} 
    			    				
    			// The last three characters of the file name are dropped, so "game.kss" gives the
    			// prefix "game.".
    			if (line.startsWith(baseFilename.substring(0, baseFilename.length() - 3))) {
    				// Example line "game.kss::KSS,$0A,Stage 1,2:30,": group 2 is "$0A" and group 3
    				// is "Stage 1,2:30,".
    				Pattern pat = Pattern.compile( "::(\\w+),(\\$?[0-9a-f]+),(.*)", Pattern.CASE_INSENSITIVE );
    				Matcher matcher = pat.matcher( line );
  					if (matcher.find()) {
  						String songnum = matcher.group(2);
  						String rest = matcher.group(3);
  						
  						// The length is tried as a plain number first, then as x.y, then as m:s,
  						// then as h:m:s; each form must follow a comma, and the later forms must
  						// be followed by a comma or dot.
  						Pattern pat3 = Pattern.compile( "[\\x20-\\x80],(\\d*),", Pattern.CASE_INSENSITIVE );
  						Matcher matcher3 = pat3.matcher(rest);
  	  					String time = null;
  	  					if (matcher3.find()) {
  	  						time = matcher3.group(1);
  	  					}
  						
  	  					if (time == null || time.isEmpty())
  	  					{
	  	  					pat3 = Pattern.compile( "[\\x20-\\x80],((\\d*)\\.(\\d*))[,\\.]", Pattern.CASE_INSENSITIVE );
	  						matcher3 = pat3.matcher(rest);
	  	  					if (matcher3.find()) {
	  	  						time = matcher3.group(1);
	  	  					}
  	  					}
  	  					
  						if (time == null || time.isEmpty())
  	  					{
	  	  					pat3 = Pattern.compile( "[\\x20-\\x80],((\\d*):(\\d*))[,\\.]", Pattern.CASE_INSENSITIVE );
	  						matcher3 = pat3.matcher(rest);
	  	  					if (matcher3.find()) {
	  	  						time = matcher3.group(1);
	  	  					}
  	  					}
  						
  						if (time == null || time.isEmpty())
  	  					{
  	  						pat3 = Pattern.compile( "[\\x20-\\x80],((\\d*):(\\d*):(\\d*))[,\\.]", Pattern.CASE_INSENSITIVE );
  	  						matcher3 = pat3.matcher(rest);
  		  					if (matcher3.find()) {  	  						
  		  						time = matcher3.group(1);
  		  					}
  	  					}
  						
  	  					if (time != null && !time.isEmpty())
	  	  				{
  	  						// Cuts the title just before the comma that precedes the length, so
  	  						// "Stage 1,2:30," becomes "Stage 1".
  	  						rest = rest.substring(0, matcher3.start(1) - 1);
	  	  				}
  						  						 								
  						int real_songnum = 0;
  						
  						if (songnum.contains("$"))
  						{
  							// A leading "$" marks hexadecimal, so "$0A" gives subtune 10; a number
  							// without it is read as decimal.
  							real_songnum = Integer.parseInt(songnum.substring(1), 16);
  						}
  						else
  						{
  							real_songnum = Integer.parseInt(songnum, 10); 			
  						}
  						
  						int songlen_m3u;
  						
  						if (time != null && time.contains(":")){
  							int times = 0;
  							int seconds = 0;
  										
  							// For h:m:s only the last two groups are used as minutes and seconds;
  							// for "2:30" the result is 2*60+30 = 150 seconds.
  							if (time.split(":").length > 2){
  								// h:m:s
  								times = Integer.parseInt(matcher3.group(3));
  								seconds = Integer.parseInt(matcher3.group(4));
  							}else{
  								// m:s
  								times = Integer.parseInt(matcher3.group(2));
  								seconds = Integer.parseInt(matcher3.group(3));
  							}							
  							songlen_m3u = times * 60 + seconds;


  						} else if (time != null && time.contains(".")){
  							int times = 0;
  							int seconds = 0;
  										
  							// m.xx
  							times = Integer.parseInt(matcher3.group(2));
  							// A non-zero fraction rounds the whole part up, e.g. "3.50" gives 4
  							// and "3.00" gives 3.
  							seconds = Integer.parseInt(matcher3.group(3)) > 0 ? times + 1 : times;							
  							songlen_m3u = seconds;
  						} else if (time != null && !time.isEmpty()) {
  							songlen_m3u = Integer.parseInt(time);
  						} else {
  							// Entries with no length get 180 seconds.
  							songlen_m3u = 180; /* Some default to avoid inf loop */
  						}

  						// Stored in milliseconds, e.g. 150 becomes 150000.
  						songlen_m3u *= 1000;
  								
  						SubtuneEntry song = new SubtuneEntry();
  						song.subtune = real_songnum;
						song.subtunetitle = rest.replace("\\", "");
						
						String cis = checkFormat(lines, song.subtunetitle);
						
						// A non-empty result from checkFormat replaces the title taken from the
						// entry line.
						if (!cis.isEmpty()){
							song.subtunetitle = cis;
						}
						
						song.subtunelength = songlen_m3u;
						// Index of the entry among the matching lines of this file; it starts at 0
						// on every call.
						song.subtune_order = linenum;  		 						
	  					
  						// A repeated subtune number replaces the earlier entry, while songConv
  						// still gains a new position, so both positions point to the same entry.
  						songMap.put(real_songnum, song);
  						
  						// Positions continue after the largest existing key, so a second playlist
  						// appends: the first entry takes lastNum (0 from the callers), and the
  						// next takes 0+1 = 1.
  						if (!songConv.isEmpty()) {
								lastKeyInt = songConv.lastKey().intValue() + 1;
						}
  							
  						songConv.put(lastKeyInt, real_songnum);
  					  						                            
  						linenum++;  							
  					}
  				}
            }
        }          

        return lastKeyInt;
	}
	
	@Override
	public SortedMap getSongMap() {
		return songMap;
	}

	@Override
	public SortedMap<Integer, Integer> getSongConv() {
		return songConv;
	}
}
