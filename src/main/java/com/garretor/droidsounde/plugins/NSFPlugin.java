/*
 * Plays NES sound files through a native library whose player handle is kept in songRef. load
 * reads preferences, passes each one to the native player as a named option, and loads the file.
 * It then builds the subtune tables, either from a companion .m3u playlist (processM3U,
 * parsePlaylist) or from the subtitle list the native side reports (collectSubtuneInfo). songMap
 * maps a subtune index to its entry and songConv maps a playback sequence number to a subtune
 * index; getIntInfo, getStringInfo and setTune consult these before falling back to native
 * queries. unload frees the handle and zeroes songRef, which the info and tune methods check
 * before doing anything.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NSFPlugin extends DroidSoundPlugin {

	/**
	 * Native player handle; 0 means nothing is loaded, and getDetailedInfo, getIntInfo,
	 * getStringInfo and setTune return early in that case.
	 */
	private long songRef;
	/**
	 * Subtune entries keyed by subtune index, taken from playlist lines or from native order
	 * 0..n-1.
	 */
	private SortedMap<Integer, DroidSoundPlugin.SubtuneEntry> songMap = new TreeMap<Integer, DroidSoundPlugin.SubtuneEntry>();
	/**
	 * Playback sequence number to subtune index; it stays empty when subtunes come from the native
	 * side, and setTune then passes numbers through unchanged.
	 */
	private SortedMap<Integer, Integer> songConv = new TreeMap<Integer, Integer>();
	/**
	 * Sequence number last accepted by setTune, used to look up the current entry's length and
	 * title.
	 */
	private int currentTune;
	private String songTitle;
	private String songArtist;
	private String songComposer;
	private String songDate;
	private String tagger;
	private String dumper;
	private String devices;
	private int currentSubTune;
	private static final Set<String> SUPPORTED_FORMATS;
	/**
	 * Static, so it is shared by all instances and overwritten by each canHandle call.
	 */
	private static String extension = "";
	/**
	 * Output sample rate in Hz; load sets it, and getIntInfo and getDetailedInfo report it.
	 */
	private int frequency;
	private boolean stereo_sound;
	/**
	 * When true, a playlist beside a remote ("://") source is fetched as well; local playlists are
	 * read regardless.
	 */
	private boolean download_meta_files;

	
	/**
	 * Acts only when a native handle exists and the use_playlist preference is on. Otherwise it
	 * returns 0 and leaves the maps for the native fallback in load.
	 */
	public int  processM3U(FileSource fsrc) {

		if (songRef != 0 && PlayerActivity.prefs.getBoolean("NSFPlugin.use_playlist", false)) {

			// Fresh maps, so entries from an earlier song cannot mix with this playlist's.
			songMap = new TreeMap<Integer, DroidSoundPlugin.SubtuneEntry>();
			songConv = new TreeMap<Integer, Integer>();
			String sourceName = fsrc.getName();
			// Replaces the lowercased extension text in the name, e.g. "Game.nsf" with extension
			// "NSF" becomes "Game.m3u".
			String m3uName = sourceName.replace(fsrc.getExt().toLowerCase(Locale.US), "m3u");
			FileSource m3uSrc = fsrc.getRelative(m3uName);
			File m3uFile = null;

			if ((download_meta_files == true || !m3uSrc.getReference().contains("://"))) {
				m3uFile =  m3uSrc.getFile();

				if (m3uFile != null && m3uFile.exists()) {
					// parsePlaylist returns the last sequence number it assigned, so a playlist
					// with three tracks gives 2 and returns here. A single track gives 0 and -1
					// means unreadable; both fall through to the directory scan.
					int retval = parsePlaylist(m3uFile, sourceName, 0);
					if (retval > 0) {
						return retval;
					}
				}
			}
			
			/* Scan the file list only for local sources, not for remote ones */
			if (
				fsrc.getPath().contains(".mega_source") == false 
				  && 
				fsrc.getReference().toLowerCase(Locale.US).contains("://") == false
			) {
				// Fallback: parse every file in the source's directory whose path contains the
				// playlist name.
				Set<String> fileList;
				String entryName = "";
				String subdir;

				if (fsrc.isInArchive()) {
					subdir = fsrc.getParentPath();
					String extension = fsrc.getArchiveExtension();
					if (subdir.endsWith("/")) {
						// The archive extension is searched for in the upper-cased parent path and
						// everything through it is dropped. E.g. "/x/pack.ZIP/sub/" with "ZIP"
						// gives index 8, and substring(8+3+1) is "sub/".
						subdir = subdir.substring(subdir.toUpperCase(Locale.US).indexOf(extension) + extension.length() + 1);
					} else {
						subdir = subdir.substring(subdir.toUpperCase(Locale.US).indexOf(extension) + extension.length());
					}
					// Without a trailing slash the cut keeps the separator, e.g. "/sub", so it is
					// removed here.
					if (subdir.startsWith("/"))
						subdir = subdir.substring(1);
					fileList = fsrc.getFileList(subdir);

				} else {
					fileList = fsrc.getFileList();
				}

				
				if (fileList != null) {
					// Sorting fixes the order in which several matching playlists are parsed; each
					// one appends to songConv after the previous one's last key.
					SortedSet<String> ssFileList = new TreeSet<String>(fileList);
					
					for (String string : ssFileList) {
						entryName = string;
						if (entryName.contains(m3uName)) {
							entryName = new File(entryName).getName();
							FileSource newSource = fsrc.getRelative(entryName);
							File fTmp = newSource.getFile();

							if (fTmp != null && fTmp.exists()) {
								parsePlaylist(fTmp, sourceName, 0);
							}
						}
					}
				}
			}
		}
		
		// Returns 0 even when the scan added entries; callers see the result through songMap and
		// songConv.
		return 0;
	}
	
	private int parsePlaylist(
			File f,
			String sourceName,
			int song_sequence
	) {
			// A single read into a 64 KiB buffer. Unfilled bytes stay zero, and the outer trim
			// strips them because trim removes characters up to a space.
			byte[] buffer = new byte[65535];
			String[] lines = null;
			
			try (FileInputStream in = new FileInputStream(f.getPath())) {
				in.read(buffer);
				// Splitting on "\n" leaves "\r" on CRLF lines; the per-line trim below removes it.
				lines = new String(buffer, "Shift_JIS").trim().split("\n");
			} catch (IOException e) {			
				e.printStackTrace();
			}
			
			// An IOException leaves lines null, which is reported as -1.
			if (lines == null || lines.length == 0)
				return -1;
			
			int order = 0;
			for (int i = 0; i < lines.length; i++) {

				String line = lines[i].trim();
				if (line.length() <= 0) {
					continue;
				}
				
				/*
				 * Lines are either tags (@TITLE, @ARTIST, @COMPOSER, @DATE,
				 * @TAGGER, @DUMPER, @RIPPER) or track entries of the form
				 * file::format,index,title,length,...
				 */

				if (line.contains("@TITLE")) {
					// The contains checks are case-sensitive but the patterns are not. The
					// captured value stops at the first character outside 0x20-0x80, so non-ASCII
					// text is cut off there.
					Pattern p = Pattern.compile("@TITLE\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(line);
					if (m.find()) {
						songTitle = m.group(1);
					}
				
				} else if (line.contains("@COMPOSER")) {
					Pattern p = Pattern.compile("@COMPOSER\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(line);
					if (m.find()) {
						songComposer = m.group(1);
					}
				
				} else if (line.contains("@ARTIST")) {
					Pattern p = Pattern.compile("@ARTIST\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(line);
					if (m.find()) {
						songArtist = m.group(1);
					}
				
				} else if (line.contains("@DATE")) {
					Pattern p = Pattern.compile("@DATE\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(line);
					if (m.find()) {
						songDate = m.group(1);
					}
				
				} else if (line.contains("TAGGE")) {
					// \w accepts any final letter after "TAGGE"; the dumper and ripper branches
					// below work the same way.
					Pattern p = Pattern.compile("@TAGGE\\w\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(line);
					if (m.find()) {
						tagger = m.group(1);
					}
				} else if (line.contains("DUMPE")) {
					Pattern p = Pattern.compile("@DUMPE\\w\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(line);
					if (m.find()) {
						dumper = m.group(1);
					}
				
				} else if (line.contains("RIPPE")) {
					Pattern p = Pattern.compile("@RIPPE\\w\\s*([\\x20-\\x80]+)\\s*", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(line);
					if (m.find()) {
						// Ripper tags write into the same dumper field, so whichever of the two
						// comes later wins.
						dumper = m.group(1);
					}
				}

				// Track lines start with the source name minus its last three characters, e.g.
				// "Game.nsf" gives the prefix "Game.". Tag lines fall through to this test as
				// well.
				if (line.startsWith(sourceName.substring(0, sourceName.length() -3))) {

					// Groups are format, index (decimal or "$" hex) and the rest. E.g.
					// "Game.nsf::NSF,$0A,Stage 1,1:30,,5" gives index "$0A" and rest "Stage
					// 1,1:30,,5".
					Pattern p = Pattern.compile("::(\\w+),(\\$?[0-9a-f ]+),(.*)", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(line);
					String index;
					String dance;
					String startStr;
					int start;
					int duration;
					
					if (m.find()) {
						index = m.group(2).trim();
						dance = m.group(3);						
						
						/* try the length formats in order of precedence */
						p = Pattern.compile("[\\x20-\\x80],(\\d*),", Pattern.CASE_INSENSITIVE);
						m = p.matcher(dance);						
						if (m.find()) {
							// \d* can match nothing. In the example, ",," matches with an empty
							// group, so the dotted and colon forms are tried next.
							startStr = m.group(1);
						}
						else {
							startStr = null;
						}
						
						if (startStr == null || startStr.isEmpty()) {
							p = Pattern.compile("[\\x20-\\x80],((\\d*)\\.(\\d*))[,\\.]", Pattern.CASE_INSENSITIVE);
							m = p.matcher(dance);						
							if (m.find()) {
								startStr = m.group(1);
							}
						}
						if (startStr == null || startStr.isEmpty()) {
							// In the example, "1,1:30," matches with group 1 "1:30", group 2 "1"
							// and group 3 "30".
							p = Pattern.compile("[\\x20-\\x80],((\\d*):(\\d*))[,\\.]", Pattern.CASE_INSENSITIVE);
							m = p.matcher(dance);						
							if (m.find()) {
								startStr = m.group(1);
							}
						}
						if (startStr == null || startStr.isEmpty()) {
							// Tried last because the two-part pattern fails when a third colon
							// field follows: the character after the minutes is ':' rather than
							// ',' or '.'.
							p = Pattern.compile("[\\x20-\\x80],((\\d*):(\\d*):(\\d*))[,\\.]", Pattern.CASE_INSENSITIVE);
							m = p.matcher(dance);						
							if (m.find()) {
								startStr = m.group(1);
							}
						}

						
						// cut the length and everything after it from the title
						if (startStr != null && !startStr.isEmpty()) {
							// m still holds whichever pattern matched, and the character before
							// the length is the comma. In the example, start(1) is 8, which leaves
							// the title "Stage 1".
							dance = dance.substring(0, m.start(1) - 1);
						}
						
						int intIndex = -1;
						if (index.contains("$")) {
							index = index.substring(1);
							// "$0A" loses its "$" and parses as hex 10. Plain digits parse as
							// decimal.
							intIndex = Integer.parseInt(index, 16);
						} else {
							intIndex = Integer.parseInt(index, 10);
						}
						

						if (startStr != null && startStr.contains(":")) {
							if (startStr.split(":").length > 2) {
								// Three fields use only the minute and second groups, e.g.
								// "0:01:30" gives 90. Two fields give minutes*60+seconds, e.g.
								// "1:30" gives 90.
								duration = Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
							} else {
								duration = Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
							}
						} else if (startStr != null && startStr.contains(".")) {
							int seconds = Integer.parseInt(m.group(2));
							// Any nonzero fraction rounds up, e.g. "1.5" gives 2 seconds and "1.0"
							// gives 1.
							duration = Integer.parseInt(m.group(3)) > 0 ? seconds + 1 : seconds;
						} else {
							
							if (startStr != null && !startStr.isEmpty()) {
								duration = Integer.parseInt(startStr);
							} else {
								// No length on the line means 180 seconds.
								duration = 180;
							}
						}
						// Despite its name, start holds the length in milliseconds, e.g. 90 gives
						// 90000.
						start = duration * 1000;

						SubtuneEntry subtune = new SubtuneEntry();
						subtune.subtune = intIndex;
												
						subtune.subtunetitle = dance.replace("\\", "");

						// A non-empty result from checkFormat replaces the title.
						String name = checkFormat(lines, subtune.subtunetitle);
						if (!name.isEmpty()) {
								subtune.subtunetitle = name;
						}			
						
						subtune.subtunelength = start;
						subtune.subtune_order = order;
						// A repeated index overwrites the earlier entry, while songConv still
						// gains a new sequence slot for it.
						songMap.put(intIndex, subtune);
						
						if (!songConv.isEmpty()) {
							// Sequence numbers continue from the highest existing key, so only the
							// very first track uses the song_sequence argument.
							song_sequence = songConv.lastKey() + 1;
						}
						songConv.put(song_sequence, intIndex);
						order++;
					}
				}
			}
			
			
			// This is the last sequence number assigned, or the argument unchanged if no track
			// lines matched.
			return song_sequence;
	}

	static {
		// Runs once at class initialisation, so the native methods below are bound before any
		// instance calls them.
		System.loadLibrary("nsfplug");
		SUPPORTED_FORMATS = new HashSet<String>(Arrays.asList("NSF", "NSFE" ));
	}

	public native long N_init();
	public native String N_getStringInfo(long obj, int what);
	public native int N_getIntInfo(long obj, int what);
	/**
	 * The returned handle replaces the one passed in; 0 signals failure.
	 */
	public native long N_load(long obj, String data, int freq, int length);
	public native void N_unload(long obj);
	public native int N_getSubtitles(long obj, byte[] data);
	public native int N_getSoundData(long obj, short[] data, int size);
	public native boolean N_setTune(long obj, int what);
	public native boolean N_setOption(long obj, String option, int data);
	public native long N_loadBuffer(long obj, ByteBuffer buffer, int bufferlen, int freq, int songlen);
	public native boolean N_seekTo(long obj, int pos);
	

	@Override
	public String getVersion() {
		return "NSFPlug v2.5 by Sam Keller et al.";
	}

	@Override
	public boolean canHandle(FileSource source) {
		// A file is claimed only when the matching override preference is set. Because "NSFE"
		// contains "NSF", the nsf override alone also accepts NSFE files.
		boolean use_nsf = PlayerActivity.prefs.getBoolean("NSFPlugin.fmt_override_nsf", false);
		boolean use_nsfe = PlayerActivity.prefs.getBoolean("NSFPlugin.fmt_override_nsfe", false);
		
		extension = source.getExt();
		
		if( extension.contains("NSF") && use_nsf)
			return true;
		else if ( extension.contains("NSFE") && use_nsfe)
			return true;
		
		return false;
	}

	@Override
	public void getDetailedInfo(Map<String, Object> info) {
		if (songRef == 0) return;
		
		info.put("plugin", "NSFPlug");
		
		// The rate is the one load chose, not a value queried from the native player.
		info.put("frequency", frequency + "Hz");
		info.put("channels", stereo_sound ? "Stereo" : "Mono");
	
		if (songDate != null && !songDate.isEmpty()) {
			info.put("copyright", songDate);
		}			
		if (tagger != null && !tagger.isEmpty()) {
			info.put("tagger", tagger);
		}
		if (dumper != null && !dumper.isEmpty()) {
			info.put("dumper", dumper);
		}
		if (devices != null && !devices.isEmpty()) {
			info.put("devices", devices);
		}
	}

	@Override
	public int getIntInfo(int what) {
		if (songRef == 0)
			return 0;
		
		// The length comes from the playlist entry for the current sequence number when both maps
		// are filled. With native-collected subtunes songConv is empty, so this goes to the native
		// query.
		if ( what == 2 ) { // song length
			if (songMap != null && songConv != null && songConv.size() > 0 && songMap.size() > 0) {
				int idx = songConv.get(currentTune);
			
				return  songMap.get(idx).subtunelength;
			}
			else {
				return N_getIntInfo(songRef, what);
			}
		} else if ( what == 7 ) {
			return N_getIntInfo(songRef, what);
		} else if ( what == 6 ) { // number of subtunes
			// songMap has an entry after either playlist or native collection, so the native count
			// is only a last resort.
			if (songMap != null && songMap.size() > 0 ) {
				return songMap.size();
			} else {
				return N_getIntInfo(songRef, what);
			}
		} else if ( what == 11 ) { // frequency
			return frequency;
		} else if ( what == 14 ) { // channels
			// Derived from the NCH preference passed at load time.
			return stereo_sound ? 2 : 1;
		} else {
			return N_getIntInfo(songRef, what);
		}
	}

	@Override
	public int getSoundData(short[] data, int size) {
		// Delegates with no songRef check, so it relies on a successful load first.
		return N_getSoundData(songRef, data, size);
	}

	@Override
	public String getStringInfo(int what) {
	
		if (songRef == 0)
			return null;
		
		if (what == 3) { // type
			return "Nintendo NES";
		} else if (what == 8) { // subtune title
			// Map titles are used only when each entry has one sequence slot. After
			// collectSubtuneInfo songConv is empty, the sizes differ, and the native title is
			// used.
			if (songMap != null && songConv != null 
					&& songConv.size() == songMap.size()
					) {
				
				Integer idx = songConv.get(currentTune);
				
				if (idx != null && songMap.containsKey(idx)) {
					return songMap.get(idx).subtunetitle;
				} else {
					return "Unknown" ;
				}
			} else {
				return N_getStringInfo(songRef, what);
			}
		} else if (what == 1) {
			String tmpTitle = N_getStringInfo(songRef, what);
			// A native title containing "<?>" is reported as "Unknown".
			if (tmpTitle.contains("<?>")) {
				return "Unknown";
			} else {
				return tmpTitle;
			}
		} else {
			return N_getStringInfo(songRef, what);
		}
	}

	/**
	 * The native side writes alternating title and length lines into an 8 KiB buffer, and entry i
	 * reads parts[2i] and parts[2i+1]. A length of -1 becomes the default_length setting in
	 * milliseconds, e.g. "180" gives 180000. Keys are 0..n-1 and songConv stays empty.
	 */
	private void collectSubtuneInfo() {
		int n = N_getIntInfo(songRef, 6);
		byte[] data = new byte[8192];
		N_getSubtitles(songRef, data);
		String[] parts = new String(data).split("\n");
		int default_length = 1000 * Utils.getInt("default_length", "180", 10);
		for(int i = 0; i < n; i++) {
			SubtuneEntry t = new SubtuneEntry();
			t.subtune_order = i;
			t.subtune = i;
			t.subtunetitle = parts[i * 2 + 0];
			int l = Integer.parseInt(parts[i * 2 + 1]);
			if (l == -1) {
				l = default_length;
			}
			t.subtunelength = l;
			songMap.put(i, t);
		}
	}

	@Override
	public boolean load(FileSource source) {
		// Resets per-song state before a new handle is created. The order that follows matters:
		// options are set on the initialised handle, then the file is loaded, then metadata is
		// read, then the playlist is parsed, and finally the native fallback runs.
		currentTune = 0;
		frequency = 44100;
		songMap.clear();
		songConv.clear();
		songRef = N_init();

		// The string preferences are parsed as base-10 integers, with the quoted defaults.
		int region = Utils.getInt("NSFPlugin.region", "0", 10);
		int lpf = Utils.getInt("NSFPlugin.lpf", "112", 10);
		int hpf = Utils.getInt("NSFPlugin.hpf", "164", 10);
		int stop_sec = Utils.getInt("NSFPlugin.stop_sec", "3", 10);
		int quality = Utils.getInt("NSFPlugin.quality", "10", 10);
		int irq_enable = PlayerActivity.prefs.getBoolean("NSFPlugin.irq_enable", true) ? 1 : 0;
		int vsync_adjust = PlayerActivity.prefs.getBoolean("NSFPlugin.vsync_adjust", false) ? 1 : 0;
		stereo_sound = PlayerActivity.prefs.getBoolean("NSFPlugin.nch", true);
		int loop_num = Utils.getInt("NSFPlugin.loop_num", "2", 10);
		int detect_alt = PlayerActivity.prefs.getBoolean("NSFPlugin.detect_alt", false) ? 1 : 0;
		int APU1_OPTION0 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU1_OPTION0", true) ? 1 : 0;
		int APU1_OPTION1 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU1_OPTION1", true) ? 1 : 0;
		int APU1_OPTION2 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU1_OPTION2", true) ? 1 : 0;
		int APU1_OPTION3 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU1_OPTION3", false) ? 1 : 0;
		int APU1_OPTION4 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU1_OPTION4", false) ? 1 : 0;
		int APU2_OPTION0 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU2_OPTION0", true) ? 1 : 0;
		int APU2_OPTION1 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU2_OPTION1", true) ? 1 : 0;
		int APU2_OPTION2 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU2_OPTION2", true) ? 1 : 0;
		int APU2_OPTION3 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU2_OPTION3", false) ? 1 : 0;
		int APU2_OPTION4 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU2_OPTION4", true) ? 1 : 0;
		int APU2_OPTION5 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU2_OPTION5", true) ? 1 : 0;
		int APU2_OPTION6 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU2_OPTION6", true) ? 1 : 0;
		int APU2_OPTION7 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU2_OPTION7", false) ? 1 : 0;
		int APU2_OPTION8 = PlayerActivity.prefs.getBoolean("NSFPlugin.APU2_OPTION8", false) ? 1 : 0;
		int MMC5_OPTION0 = PlayerActivity.prefs.getBoolean("NSFPlugin.MMC5_OPTION0", true) ? 1 : 0;
		int MMC5_OPTION1 = PlayerActivity.prefs.getBoolean("NSFPlugin.MMC5_OPTION1", true) ? 1 : 0;
		int N163_OPTION0 = PlayerActivity.prefs.getBoolean("NSFPlugin.N163_OPTION0", false) ? 1 : 0;
		int N163_OPTION1 = PlayerActivity.prefs.getBoolean("NSFPlugin.N163_OPTION1", false) ? 1 : 0;
		int N163_OPTION2 = PlayerActivity.prefs.getBoolean("NSFPlugin.N163_OPTION2", false) ? 1 : 0;
		int FDS_OPTION0 = Utils.getInt("NSFPlugin.FDS_OPTION0", "2000", 10);
		int FDS_OPTION1 = PlayerActivity.prefs.getBoolean("NSFPlugin.FDS_OPTION1", false) ? 1 : 0;
		int FDS_OPTION2 = PlayerActivity.prefs.getBoolean("NSFPlugin.FDS_OPTION2", false) ? 1 : 0;
		int VRC7_OPTION0 = PlayerActivity.prefs.getBoolean("NSFPlugin.VRC7_OPTION0", false) ? 1 : 0;

		// Pan and volume for 32 channels, keyed like "CHANNEL_05_PAN"; both default to 128.
		for(int i = 0; i < 32; i++) {
			String prefKey_pan = String.format("CHANNEL_%02d_PAN", i);
			String prefKey_vol = String.format("CHANNEL_%02d_VOL", i);
			int chan_pan = Utils.getInt("NSFPlugin." + prefKey_pan, 128);
			int chan_vol = Utils.getInt("NSFPlugin." + prefKey_vol, 128);
			N_setOption(songRef, prefKey_pan, chan_pan);
			N_setOption(songRef, prefKey_vol, chan_vol);
		}
		// A stored high-pass value of 0 is replaced by 256.
		if (hpf == 0) hpf = 256;
		int master_vol = Utils.getInt("NSFPlugin.master_vol", "128", 10);
		int apu1_vol = Utils.getInt("NSFPlugin.apu1_vol", "128", 10);
		int apu2_vol = Utils.getInt("NSFPlugin.apu2_vol", "128", 10);
		int b5_vol = Utils.getInt("NSFPlugin.5b_vol", "128", 10);
		int mmc5_vol = Utils.getInt("NSFPlugin.mmc5_vol", "128", 10);
		int n163_vol = Utils.getInt("NSFPlugin.n163_vol", "128", 10);
		int vrc6_vol = Utils.getInt("NSFPlugin.vrc6_vol", "128", 10);
		int vrc7_vol = Utils.getInt("NSFPlugin.vrc7_vol", "128", 10);
		int fds_vol = Utils.getInt("NSFPlugin.fds_vol", "128", 10);
		int channel_mask = Utils.getInt("NSFPlugin.mask", 0);
		// Replaces the 44100 set above, defaulting to 48000, before it is passed to N_load.
		frequency = Utils.getInt("NSFPlugin.frequency", "48000", 10);
		N_setOption(songRef, "APU1_VOLUME", apu1_vol);
		N_setOption(songRef, "APU2_VOLUME", apu2_vol);
		N_setOption(songRef, "5B_VOLUME", b5_vol);
		N_setOption(songRef, "MMC5_VOLUME", mmc5_vol);
		N_setOption(songRef, "N163_VOLUME", n163_vol);
		N_setOption(songRef, "VRC6_VOLUME", vrc6_vol);
		N_setOption(songRef, "VRC7_VOLUME", vrc7_vol);
		N_setOption(songRef, "FDS_VOLUME", fds_vol);
		N_setOption(songRef, "DETECT_ALT", detect_alt);
		N_setOption(songRef, "LOOP_NUM", loop_num);
		N_setOption(songRef, "REGION", region);
		N_setOption(songRef, "HPF", hpf);
		N_setOption(songRef, "LPF", lpf);
		N_setOption(songRef, "MASTER_VOLUME", master_vol);
		N_setOption(songRef, "NCH", stereo_sound ? 2 : 1);
		N_setOption(songRef, "VSYNC_ADJUST", vsync_adjust);
		N_setOption(songRef, "QUALITY", quality);
		N_setOption(songRef, "IRQ_ENABLE", irq_enable);
		N_setOption(songRef, "MMC5_OPTION0", MMC5_OPTION0);
		N_setOption(songRef, "MMC5_OPTION1", MMC5_OPTION1);
		N_setOption(songRef, "APU1_OPTION0", APU1_OPTION0);
		N_setOption(songRef, "APU1_OPTION1", APU1_OPTION1);
		N_setOption(songRef, "APU1_OPTION2", APU1_OPTION2);
		N_setOption(songRef, "APU1_OPTION3", APU1_OPTION3);
		N_setOption(songRef, "APU1_OPTION4", APU1_OPTION4);
		N_setOption(songRef, "APU2_OPTION0", APU2_OPTION0);
		N_setOption(songRef, "APU2_OPTION1", APU2_OPTION1);
		N_setOption(songRef, "APU2_OPTION2", APU2_OPTION2);
		N_setOption(songRef, "APU2_OPTION3", APU2_OPTION3);
		N_setOption(songRef, "APU2_OPTION4", APU2_OPTION4);
		N_setOption(songRef, "APU2_OPTION5", APU2_OPTION5);
		N_setOption(songRef, "APU2_OPTION6", APU2_OPTION6);
		N_setOption(songRef, "APU2_OPTION7", APU2_OPTION7);
		N_setOption(songRef, "APU2_OPTION8", APU2_OPTION8);
		N_setOption(songRef, "N163_OPTION0", N163_OPTION0);
		N_setOption(songRef, "N163_OPTION1", N163_OPTION1);
		N_setOption(songRef, "N163_OPTION2", N163_OPTION2);		
		N_setOption(songRef, "FDS_OPTION0", FDS_OPTION0);
		N_setOption(songRef, "FDS_OPTION1", FDS_OPTION1);
		N_setOption(songRef, "FDS_OPTION2", FDS_OPTION2);	
		N_setOption(songRef, "VRC7_OPTION0", VRC7_OPTION0);	
		// Auto-stop is first set off, then turned on with STOP_SEC only for a positive stop_sec;
		// with the default of 3 it is enabled.
		N_setOption(songRef, "AUTO_STOP", 0);
		N_setOption(songRef, "PLAY_ADVANCE", 1);
		N_setOption(songRef, "MASK", channel_mask);
		if (stop_sec > 0) {
			N_setOption(songRef, "AUTO_STOP", 1);
			N_setOption(songRef, "STOP_SEC", stop_sec);
		}

		songRef = N_load(songRef, source.getFile().getPath(), frequency, -1000);

		if (songRef != 0) {
			// A returned "n/a" is blanked so getDetailedInfo skips it. Any playlist dumper or
			// ripper tag parsed later overrides this.
			dumper = N_getStringInfo(songRef, 41);
			if (dumper.equals("n/a")) {
				dumper = "";
			}
			devices = N_getStringInfo(songRef, 37);
		}
		
		// Called even after a failed load; it checks songRef itself.
		processM3U(source);
		
		
		if (songRef != 0) {
			if (songMap == null || songMap.isEmpty()) {
				// Native subtune info is used only when no playlist produced entries.
				collectSubtuneInfo();
			}
		}
		return songRef != 0;
	}

	@Override
	public boolean setTune(int n) {
		if (songRef == 0)
			return false;
	
		boolean result = false;
		if (songConv != null && !songConv.isEmpty()) {
			// Maps a sequence number to a playlist index and passes the index minus one, e.g.
			// sequence 0 mapped to index 1 selects native tune 0. An unmapped n returns false.
			Integer converted = songConv.get(n);
			if (converted != null) {
				result = N_setTune(songRef, converted - 1);
			}
		} else {
			result = N_setTune(songRef, n);
		}
		
		if (result)
			currentTune = n;

		return result;
	}

	@Override
	public void unload() {
		if (songRef != 0) N_unload(songRef);
		// Zeroing the handle makes the guarded info and tune methods return early afterwards.
		songRef = 0;
	}

	@Override
	public boolean loadInfo(FileSource source) {
		songRef = N_init();
		// The whole source is copied into a direct little-endian buffer sized by getLength, so the
		// data buffer must hold exactly that many bytes.
		ByteBuffer songData = ByteBuffer.allocateDirect((int) source.getLength()).order(ByteOrder.LITTLE_ENDIAN);
		songData.put(source.getDataBuffer());
		int default_length = Utils.getInt("default_length", "180", 10);
		@SuppressWarnings("unused")
		int master_vol = Utils.getInt("NSFPlugin.master_vol", "128", 10);
		// Passes the current frequency field, which only load assigns, and the default length in
		// milliseconds.
		songRef = N_loadBuffer(songRef, songData, (int) source.getLength(), frequency, default_length * 1000);
		return songRef != 0;
	}

	@Override
	public boolean hasOptions() {
		return true;
	}

	@Override
	public SortedMap<Integer, SubtuneEntry> getSongMap() {
		// Returns the live map object; load clears it and processM3U may replace it.
		return songMap;
	}

	@Override
	public SortedMap<Integer, Integer> getSongConv() {
		return songConv;
	}

	@Override
	public int getSoundDataf(float[] data, int size) {
		// Float output is not produced: this reports 0 samples, and hasFloatData reports false.
		return 0;
	}

	@Override
	public boolean hasFloatData() {
		return false;
	}
}
