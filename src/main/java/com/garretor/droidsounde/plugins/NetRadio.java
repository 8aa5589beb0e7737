/*
 * Plays network audio streams and playlists through the BASS native library as a player plugin,
 * decoding on demand instead of playing through BASS itself. canHandle sets the shared extension
 * field, and load relies on it. load parses any playlist into urls, opens the first reachable URL
 * in initBASS, then waits in Init until enough data is buffered before reading station tags and
 * registering BASS sync callbacks. The callbacks and StatusProc run from BASS and refresh the same
 * song and icy fields that getStringInfo, getIntInfo and getDetailedInfo report. unload removes
 * the syncs and frees the stream and BASS.
 */
package com.garretor.droidsounde.plugins;

import androidx.core.app.NotificationCompat;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.AsxFile;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.M3UParser;
import com.garretor.droidsounde.utils.PlsFile;
import com.garretor.droidsounde.utils.Utils;
import com.un4seen.bass.BASS;
import com.un4seen.bass.TAGS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetRadio extends DroidSoundPlugin {

	private final String TAG = "NetRadio";

	static {

		// The native libraries are loaded before any BASS call, because the BASS_PluginLoad calls
		// below need libbass to be present in the process.
		System.loadLibrary("bass");
		System.loadLibrary("basswv");
		System.loadLibrary("bassflac");
		System.loadLibrary("bassalac");
		System.loadLibrary("bassopus");
		System.loadLibrary("bass_mpc");
		System.loadLibrary("bass_aac");
		System.loadLibrary("basshls");
		System.loadLibrary("bassape");

		// Registers each add-on with BASS so that BASS_StreamCreateURL can decode those formats;
		// the return values are not checked, so an add-on that fails to load only narrows the
		// formats that open.
		BASS.BASS_PluginLoad("libbassalac.so", 0);
		BASS.BASS_PluginLoad("libbasshls.so", 0);
		BASS.BASS_PluginLoad("libbasswv.so", 0);
		BASS.BASS_PluginLoad("libbassflac.so", 0);
		BASS.BASS_PluginLoad("libbassopus.so", 0);
		BASS.BASS_PluginLoad("libbass_mpc.so", 0);
		BASS.BASS_PluginLoad("libbassape.so", 0);
		BASS.BASS_PluginLoad("libbass_aac.so", 0);
	}

	/**
	 * The empty string lets URLs whose path has no dot, such as bare station addresses, pass
	 * canHandle.
	 */
	private final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList(
			"AAC", "WAV", "MP3", "MP2", "MP1", "FLAC", "M4A", "OPUS", "OGG",
			"ALAC", "WV", "APE", ""));
	private final Set<String> PLAYLISTEXTENSIONS = new HashSet<>(Arrays.asList(
			"PLS", "ASX", "M3U", "M3U8"));

	/**
	 * Written by canHandle and read by load and getStringInfo, so canHandle must run on the same
	 * source before load.
	 */
	private String extension = "";
	/**
	 * BASS stream handle; 0 means no open stream, and updateIcyTags and unload test for it.
	 */
	private int chan;

	private String songAuthor;
	private String songArranger;
	private String songComposer;
	private String songTitle;
	private String songGenre;
	private String songAlbum;
	private String songCopyright;
	private String songComment;

	private int frequency;

	private String icyFormat;
	private String icyBitrate;
	private String icyUrl;
	private String icyName;
	private String icyDesc;
	private String icyGenre;

	// asx
	private String asxTitle = "";
	private String asxAuthor = "";

	private BASS.BASS_CHANNELINFO cinfo;

	/**
	 * Buffered-data percentage computed in Init and scaled by getIntInfo(203).
	 */
	private long progress;

	private int notificationId;
	private Utils utils;

	private int h_sync_hls; // for HLS meta tags
	private int h_sync_meta; // for Icy meta
	private int h_sync_ogg; // for Ogg meta
	private int h_sync_end; // for ends of play

	/**
	 * Created lazily by whichever of getSoundData or getSoundDataf runs first, and kept until
	 * unload sets it to null.
	 */
	private ByteBuffer buffer;
	private String type;
	/**
	 * Semicolon-separated KEY=value text produced by TAGS_Read and consumed by parseTags.
	 */
	private String tags;
	/**
	 * Candidate stream URLs tried in order by initBASS; filled from a playlist, or holding only
	 * the source reference.
	 */
	private List<String> urls;

	/**
	 * Set by getIntInfo(2) when the stream length is unknown or zero.
	 */
	private boolean endless;

	private boolean streamMode;

	private int mErrorCode;

	/**
	 * Resets song and icy fields before a new load and after unload; icyUrl, the asx fields and
	 * frequency keep their values.
	 */
	private void clearInfo() {
		songAuthor = null;
		songTitle = null;
		songComposer = null;
		songArranger = null;
		songAlbum = null;
		songCopyright = null;
		songComment = null;
		songGenre = null;
		type = null;
		icyName = null;
		icyBitrate = null;
		icyFormat = null;
		icyGenre = null;
		icyDesc = null;
	}

	/**
	 * Splits tags into KEY=value pairs, skipping entries without a value. The TAGS_Read format
	 * puts the artist under ARRANGER. When both composer and arranger are non-empty they are
	 * joined, for example "Bach arr. Smith"; otherwise songComposer takes the arranger value,
	 * which may be null.
	 */
	private void parseTags() {

		if (tags != null && !tags.isEmpty()) {
			String token[] = tags.split(";");
			for (String element : token) {
				String field[] = element.split("=");
				if (field.length > 1) {
					if (field[0].equals("ARRANGER"))
						songArranger = field[1];
					else if (field[0].equals("TITLE"))
						songTitle = field[1];
					else if (field[0].equals("GENRE"))
						songGenre = field[1];
					else if (field[0].equals("COMPOSER"))
						songComposer = field[1];
					else if (field[0].equals("YEAR"))
						songCopyright = field[1];
					else if (field[0].equals("ALBUM"))
						songAlbum = field[1];
				}
			}
			// set composer to arranger/composer
			if (songComposer != null && songComposer.length() > 0
					&& songArranger != null && songArranger.length() > 0)
				songComposer = songComposer + " arr. " + songArranger;
			else
				songComposer = songArranger;
		}
	}

	/**
	 * Default constructor
	 */
	public NetRadio() {

		super();

	}

	/**
	 * Return Version of bass plugin
	 */
	@Override
	public String getVersion() {
		return "BASS v2.4.16.7 library by Un4seen development";
	}

	/**
	 * Check if file can be handled by this plugin
	 */
	@Override
	public boolean canHandle(FileSource source) {
		// Only http, https and ftp references are accepted, so local files never reach this
		// plugin.
		if (!source.getReference().startsWith("http:")
				&& !source.getReference().startsWith("ftp:")
				&& !source.getReference().startsWith("https:")) {
			return false;
		}

		// take the extension from the path part of the URL
		try {
			URL refUrl = new URL(source.getReference());
			String path = refUrl.getPath();

			if (path.contains("."))
				extension = path.substring(path.lastIndexOf(".") + 1)
						.toUpperCase(Locale.US);
			else
				extension = "";

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		// A playlist extension is accepted here and is resolved into media URLs later in load.
		return (EXTENSIONS.contains(extension) || PLAYLISTEXTENSIONS
				.contains(extension));
	}

	/**
	 * Fills icy fields from header lines matched case-insensitively by prefix; each value is
	 * everything after the prefix, including any leading space.
	 */
	private void extractIcyTags(String[] tags, String et) {

		for (String tag : tags) {
			if (tag.regionMatches(true, 0, "icy-name:", 0, 9)) {
				icyName = tag.substring(9);
			} else if (tag.regionMatches(true, 0, "icy-url:", 0, 8)) {
				icyUrl = tag.substring(8);
			} else if (tag.regionMatches(true, 0, "icy-genre:", 0, 10)) {
				icyGenre = tag.substring(10);
			} else if (tag.regionMatches(true, 0, "icy-description:", 0, 16)) {
				icyDesc = tag.substring(16);
			} else if (tag.regionMatches(true, 0, "icy-br:", 0, 7)) {
				icyBitrate = tag.substring(7);
				// keep only the first run of digits
				Matcher matcher = Pattern.compile("\\d{2,6}",
						Pattern.CASE_INSENSITIVE).matcher(icyBitrate);
				// For "128,64" the first run of two to six digits is 128; a value with no such run
				// leaves icyBitrate null.
				if (matcher.find())
					icyBitrate = matcher.group();
				else
					icyBitrate = null;
			} else if (tag.regionMatches(true, 0, "Content-Type:", 0, 13)) {
				// Set to empty before matching, so an unrecognised content type yields an empty
				// format, which getStringInfo(23) returns instead of falling back to type.
				icyFormat = "";
				tag = tag.substring(13).trim();
				if (tag.equals("audio/mpeg"))
					icyFormat = "MP3";
				else if (tag.equals("audio/aac"))
					icyFormat = "AAC";
				else if (tag.equals("audio/aacp"))
					icyFormat = "AACP";
				else if (tag.equals("audio/ogg"))
					icyFormat = "OGG";
				else if (tag.equals("application/ogg"))
					icyFormat = "OGG";
				else if (tag.equals("audio/opus"))
					icyFormat = "OPUS";
			}
		}

	}

	/**
	 * Reads title and artist from the segment tag text and format and bitrate from the variant
	 * text; fields are left unchanged when a tag kind is absent.
	 */
	private void getHLSTags() {
		// HLS segment EXTINF tags
		String meta = (String) BASS.BASS_ChannelGetTags(chan, 81920);
		// HLS variant stream info tags
		String variants = (String) BASS.BASS_ChannelGetTags(chan, 81921);

		if (meta != null) { // got HLS segment meta data
			int i;

			i = meta.indexOf("title=");
			if (i != -1) {
				// The value starts 7 characters after "title=", skipping the opening quote, and
				// ends at a closing `",`, or at the closing quote when title is the last
				// attribute. For example, title="Song",artist="X" gives Song.
				int end = meta.indexOf("\",", i + 7);
				if (end == -1)
					end = meta.indexOf("\"", i + 7);
				songTitle = meta.substring(i + 7, end);
			}

			i = meta.indexOf("artist=");
			if (i != -1) {
				// The offset of 8 skips artist=" and the value runs to the next quote; the author
				// is also copied into songComposer.
				songAuthor = meta.substring(i + 8, meta.indexOf("\"", i + 8));
				songComposer = songAuthor;
			}
		}
		if (variants != null) { // got HLS master playlist
			if (variants.indexOf("mp4a") != -1)
				icyFormat = "AAC";
			if (variants.indexOf("mp3") != -1)
				icyFormat = "MP3";

			if (variants.indexOf("BANDWIDTH=") != -1) {
				Matcher matcher = Pattern.compile("BANDWIDTH=(\\d+),").matcher(
						variants);
				// For BANDWIDTH=128000, the group is 128000, which getDetailedInfo shows as
				// 128Kbit; a match needs a comma after the digits.
				if (matcher.find())
					icyBitrate = matcher.group(1);
			}
		}
	}

	/**
	 * Extracts Icecast/Shoutcast stream tags
	 */
	private void updateIcyTags() {
		// Without an open stream there are no tags to query.
		if (chan == 0)
			return;

		getHLSTags();

		String[] tags;

		// Sources are read in a fixed order, HLS, ICY, HTTP, MP4, then getMeta, and a later source
		// overwrites any field an earlier one set.
		tags = (String[]) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_ICY);

		// may be shoutcast?
		if (tags != null) {
			extractIcyTags(tags, null);
		}

		// may be icecast?
		tags = (String[]) BASS.BASS_ChannelGetTags(chan,
				BASS.BASS_TAG_HTTP);

		if (tags != null) {
			extractIcyTags(tags, null);
		}

		// MP4 tags
		tags = (String[]) BASS.BASS_ChannelGetTags(chan,
				BASS.BASS_TAG_MP4);

		if (tags != null) {
			extractIcyTags(tags, null);
		}

		// finally get title items
		getMeta();
	}

	/**
	 * Extract title:author pair from Shoutcast or Ogg streams
	 */
	private void getMeta() {
		// Cleared first so a cover saved for an earlier song is not shown if this update finds no
		// image.
		PlayerActivity.getState().coverPath.netradioPath = "";

		// may be shoutcast?
		String meta = (String) BASS.BASS_ChannelGetTags(chan,
				BASS.BASS_TAG_META);

		if (meta != null) {
			int p0 = meta.indexOf("StreamTitle='");
			boolean p1 = meta.contains("';");
			if (p0 >= 0 && p1 == true) {
				// The offset 13 is the length of StreamTitle=' and the title ends at the next ';
				// pair, so StreamTitle='Artist - Song'; gives Artist - Song before the split.
				songTitle = meta.substring(p0 + 13, meta.indexOf("';", p0 + 13));
				// split to artist and title
				String[] songInfo = songTitle.split(" - ");

				// The parts are taken positionally: Artist - Song gives author Artist and title
				// Song.
				if (songInfo.length == 2) {

					songAuthor = songInfo[0];
					songTitle = songInfo[1];
				}

				if (songInfo.length == 3) {
					songAuthor = songInfo[0];
					songTitle = songInfo[1];
					songAlbum = songInfo[2];
				}

				if (songInfo.length == 4) {
					songAuthor = songInfo[0];
					songTitle = songInfo[1];
					songAlbum = songInfo[2];
					songCopyright = songInfo[3];
				}

				if (songInfo.length >= 5) {
					songAuthor = songInfo[0];
					songTitle = songInfo[1];
					songAlbum = songInfo[2];
					songCopyright = songInfo[songInfo.length - 2];
					songGenre = songInfo[songInfo.length - 1];
				}

				// With no separator, the station description stands in as the author.
				if (songInfo.length == 1) {
					songAuthor = icyDesc;
					songTitle = songInfo[0];
					songAlbum = "";
					songCopyright = "";
				}

				// An empty title falls back to the station name.
				if (songTitle != null && songTitle.isEmpty())
					songTitle = icyName;

				Log.d(TAG, "Author: %s Title: %s", songAuthor, songTitle);
			}
		}

		// The ID3v2 tag block is copied into a heap buffer so that its backing array can be
		// scanned and written out.
		ByteBuffer btags = (ByteBuffer) BASS.BASS_ChannelGetTags(chan,
				BASS.BASS_TAG_ID3V2);
		if(btags != null) {
		ByteBuffer result = ByteBuffer.allocate(btags.limit()).order(
				ByteOrder.LITTLE_ENDIAN);
		result.put(btags);
		result.position(0);
		byte[] data = result.array();
		if (data.length > 6) {
			// look for the start of embedded JPEG data
			boolean imgStart = false;
			int i;
			// Looks for the bytes FF D8 FF, which begin a JPEG image, and keeps i at the first
			// match.
			for (i = 0; i < data.length - 3; i++) {
				if (((data[i] & 0xff) == 0xff)
						&& ((data[i + 1] & 0xff) == 0xd8)
						&& ((data[i + 2] & 0xff) == 0xff)) {
					imgStart = true;
					break; // JPEG data
				}
			}

			if (imgStart == true) {
				String ccdir = (new File(context.getCacheDir(), "netradio.jpg"))
						.getPath();
				PlayerActivity.getState().coverPath.netradioPath = ccdir;
				try (FileOutputStream imgf = new FileOutputStream(ccdir)) {
					// Everything from the marker to the end of the tag block is written, so
					// trailing tag bytes after the image end up in the file as well.
					imgf.write(data, i, data.length - i);
				} catch (IOException e) {
					// cover image is optional
				}
			}
			// Returns whenever the tag block is longer than six bytes, found image or not; the Ogg
			// tags are read only when there is no ID3v2 block.
			return;
		}
		}
		else {

			// Get Ogg tags
			String[] tags = (String[]) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_OGG);

			// Keys match case-insensitively; artist also becomes the composer.
			if (tags != null) {
				for (String tag : tags) {
					if (tag.regionMatches(true, 0, "artist=", 0, 7)) {
						songAuthor = tag.substring(7);
						songComposer = tag.substring(7);
					} else if (tag.regionMatches(true, 0, "title=", 0, 6)) {
						songTitle = tag.substring(6);
					} else if (tag.regionMatches(true, 0, "album=", 0, 6)) {
						songAlbum = tag.substring(6);
					} else if (tag.regionMatches(true, 0, "genre=", 0, 6)) {
						songGenre = tag.substring(6);
					}
				}
				if (songTitle != null && songAuthor != null) {
					Log.d(TAG, "Artist: %s", songAuthor);
					return;
				} else if (songTitle != null) {
					Log.d(TAG, songTitle);
				}
			}
		}
	}

	/**
	 * Initialises BASS on the default output device, sets network options, then tries each URL in
	 * urls until one opens. Returns true with chan, tags, cinfo and frequency set; on failure it
	 * replaces the connect notification with an error one and frees BASS.
	 */
	private boolean initBASS(FileSource source) {
		BASS.BASS_SetConfig(50, 1);

		// default device
		if (!BASS.BASS_Init(-1, 44100, 131072)) {
			// A false return here leaves BASS uninitialised, so no stream is created and no
			// notification is shown.
			int errorCode = BASS.BASS_ErrorGetCode();
			Log.d(TAG, "Can't initialize device, error code: %d", errorCode);

			return false;
		}

		// Passive mode is switched on only for ftp references.
		if (source.getReference().startsWith("ftp")) {
			BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PASSIVE, 1);
		}

		// Both the connect and the read timeouts are 3000 ms.
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_TIMEOUT, 3000);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_READTIMEOUT, 3000);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0);
		BASS.BASS_SetConfig(67, 0);
		BASS.BASS_SetConfig(67840, 1);
		BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, null);

		NotificationCompat.Builder notify = utils.createNotification(
				android.R.drawable.stat_notify_sync,
				"Trying to connect remote", "NetRadio", "Connecting...",
				com.garretor.droidsounde.PlayerActivity.class, context, false);
		// A random id keeps this notification separate; the same id is reused for the error
		// notification and cancelled by unload.
		notificationId = new Random(System.currentTimeMillis()).nextInt();
		utils.showNotification(notificationId, notify);

		// A direct stream URL with no playlist result is tried as the only candidate.
		if (urls == null || urls.size() == 0) {
			urls = new ArrayList<>();
			urls.add(source.getReference());
		}

		if (urls != null) {
			for (String u : urls) {

				// BASS_STREAM_DECODE makes a decoding channel, so audio reaches the player only
				// through BASS_ChannelGetData in getSoundData and getSoundDataf;
				// BASS_STREAM_STATUS routes downloaded data to StatusProc.
				int flags = BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS
						| BASS.BASS_STREAM_DECODE;

				// The error code is read straight after the call so it belongs to this attempt,
				// and it is kept in mErrorCode.
				chan = BASS.BASS_StreamCreateURL(u, 0, flags, StatusProc, 1);
				int err = BASS.BASS_ErrorGetCode();
				mErrorCode = err;

				if (chan != 0) {
					// The format string maps each ID3-style tag to a key that parseTags
					// recognises.
					tags = TAGS
							.TAGS_Read(chan,
									"%UTF8(ARRANGER=%ARTI;YEAR=%YEAR;TRACK=%TRCK;TITLE=%TITL;ALBUM=%ALBM;COMPOSER=%COMP;GENRE=%GNRE;COPYRIGHT=%COPY)");
					parseTags();
					cinfo = new BASS.BASS_CHANNELINFO();
					BASS.BASS_ChannelGetInfo(chan, cinfo);
					frequency = cinfo.freq;
					utils.cancelNotification(notificationId);

					return true;
				}

				// stop trying on file open errors or timeouts
				if (err == BASS.BASS_ERROR_FILEOPEN
						|| err == BASS.BASS_ERROR_TIMEOUT)
					break;
				// other errors: try the next url
			}
		}

		// Reached when every URL failed or a file-open or timeout error stopped the loop; chan
		// then holds the last failed handle, which is 0.
		utils.cancelNotification(notificationId);
		NotificationCompat.Builder notifyErr = utils
				.createNotification(android.R.drawable.stat_notify_error,
						"Failed to connect remote", "NetRadio", "Error...",
						com.garretor.droidsounde.PlayerActivity.class, context,

						false);
		utils.showNotification(notificationId, notifyErr);
		BASS.BASS_StreamFree(chan);
		BASS.BASS_Free();

		return false;
	}

	/**
	 * The Runnable is run directly, not on a thread, so load blocks here until polling ends. The
	 * loop exits when progress is at least 75 or the query with mode 4 returns zero.
	 */
	public void Init() {
		// The Runnable is run directly on the calling thread.
		new Runnable() {
			@Override
			public void run() {
				progress = 0; // percents downloaded

				while (progress < 75) {
					progress = BASS.BASS_StreamGetFilePosition(chan, 5); // check
																		// cached
																		// data
					long endPos = BASS.BASS_StreamGetFilePosition(chan,
									BASS.BASS_FILEPOS_END);
					// For 300000 buffered bytes of a 400000-byte end position the result is 75,
					// which ends the loop; an end position of 0 or less gives 0.
					progress = endPos > 0 ? (progress * 100) / endPos : 0; // found %
					// A zero result ends the wait early; the check below then registers syncs only
					// if progress already reached 75.
					if (BASS.BASS_StreamGetFilePosition(chan, 4) == 0)
						break;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// When neither condition holds, no icy tags are read and no syncs exist, so later
				// metadata changes are not picked up.
				if (progress >= 75
						|| BASS.BASS_StreamGetFilePosition(chan, 4) == 1) {

					// get the broadcast name and bitrate
					updateIcyTags();

					// HLS segment change
					h_sync_hls = BASS
							.BASS_ChannelSetSync(
									chan,
									66304,
									0,
									HLSSync,
									0);

					// MetaSync serves both the icy metadata sync and the Ogg change sync, since
					// getMeta reads either kind.
					h_sync_meta = BASS
							.BASS_ChannelSetSync(
									chan,
									BASS.BASS_SYNC_META,
									0,
									MetaSync,
									0);

					h_sync_ogg = BASS
							.BASS_ChannelSetSync(
									chan,
									BASS.BASS_SYNC_OGG_CHANGE,
									0,
									MetaSync,
									0);

					h_sync_end = BASS.BASS_ChannelSetSync(
							chan,
							BASS.BASS_SYNC_END,
							0,
							EndSync,
							0);
				}
			}
		}.run();
	}

	@Override
	public boolean loadInfo(FileSource source) {
		// Only records the type, without any network access.
		type = source.getExt();
		return true;
	}

	/**
	 * Load a file into the player.
	 */
	@Override
	public boolean load(FileSource source) {
		// Resets state, resolves the source into urls, opens the stream and waits for buffering.
		// Returns false when the reference is not usable, the network check fails or no URL opens.
		endless = false;

		PlayerActivity.getState().coverPath.netradioPath = "";

		utils = new Utils(context);
		utils.cancelAllNotifications();

		clearInfo();

		boolean isPlaylist = false;
		M3UParser m3uParser = null;
		PlsFile plsFile = null;
		AsxFile asxFile = null;

		// The extension comes from the preceding canHandle call, not from source.
		if (PLAYLISTEXTENSIONS.contains(extension)) {
			isPlaylist = true;
		} else if (!extension.isEmpty()) {
			// use file extension if playlist is not handled
			type = source.getExt();
		}

		streamMode = true;

		// set default frequency, for presentation when getting intinfo for
		// resampled device
		frequency = 44100;

		if (isPlaylist) {
			// A reference with a query string is read into memory instead of as a file.
			File file = null;
			// try to get the playlist as a file
			if (!source.getReference().contains("?")) {
				file = source.getFile();
			}

			if (file == null) {
				// otherwise read the playlist into memory
				Log.d(TAG, "Trying to read data to memory");
				source.getFileMem();
				byte[] body = source.getBuffer();
				if (body != null) {
					Log.d(TAG, "Got data");

					String ext = source.getExt();

					String name = source.getReference();
					if (name.contains("?")) {
						String ext1 = name.substring(0, name.indexOf("?"));
						ext = ext1.substring(ext1.lastIndexOf(".") + 1)
								.toUpperCase(Locale.US);
					}

					// Only M3U, ASX and PLS get a parser; any other extension, M3U8 included,
					// leaves all three parsers null and urls unchanged.
					switch (ext) {
					case "M3U": {
						m3uParser = new M3UParser(body);
						break;
					}
					case "ASX": {
						asxFile = new AsxFile(body);
						break;
					}
					case "PLS": {
						plsFile = new PlsFile(body);
						break;
					}
					}

				}

			} else {
				// if file is created, pass it
				String et = source.getExt();

				switch (et) {
				case "M3U": {
					m3uParser = new M3UParser(file);
					break;
				}
				case "ASX": {
					asxFile = new AsxFile(file);
					break;
				}
				case "PLS": {
					plsFile = new PlsFile(file);
					break;
				}
				}
			}
		}

		// A parsed playlist overrides any urls kept from an earlier load; the ASX title and author
		// are kept for getStringInfo fallbacks.
		if (isPlaylist || EXTENSIONS.contains(extension)
				|| source.getReference().contains("://")) {

			if (plsFile != null) {
				urls = plsFile.getMediaList();
			}

			if (m3uParser != null) {
				urls = m3uParser.getMediaList();
			}

			if (asxFile != null) {
				urls = asxFile.getMediaList();
				asxTitle = asxFile.getTitle();
				asxAuthor = asxFile.getAuthor();
			}

			boolean isValid = false;
			if (source.getReference().startsWith("http:")
					|| source.getReference().startsWith("ftp:")
					|| source.getReference().startsWith("https:")) {
				isValid = true;

				// probably single url was used in place of m3u
				if ((EXTENSIONS.contains(extension) || extension.isEmpty())) {
					// A direct media or extensionless URL replaces any earlier list with itself;
					// playlist extensions are not in EXTENSIONS, so parsed lists survive this
					// step.
					urls = new ArrayList<>();
					urls.add(0, source.getReference());
				}
			} else if (urls != null) {
				// Without an http, https or ftp reference, the load proceeds only if some playlist
				// entry is an absolute URL.
				for (String u : urls) {
					if (u.contains("://")) {
						isValid = true;
						break;
					}
				}
			}

			if (isValid) {
				if (!utils.checkNetwork())
					return false;

						// The extra free and cancel calls repeat the cleanup initBASS already did
						// on failure.
						if (!initBASS(source)) {
							if (urls != null)
								urls.clear();
							BASS.BASS_StreamFree(chan);
							BASS.BASS_Free();
							utils.cancelNotification(notificationId);
							return false;
						}

						Init();

						// Reports the stream size in bytes; the long is cast to int.
						source.setSize((int) BASS.BASS_StreamGetFilePosition(
								chan, BASS.BASS_FILEPOS_SIZE));
						return true;
			}
		}
		return false;
	}

	/**
	 * Removes every registered sync before freeing the stream, then frees BASS and clears the
	 * buffer and song info so the next load starts fresh.
	 */
	@Override
	public void unload() {
		if (utils != null)
			utils.cancelNotification(notificationId);

		if (urls != null) {
			urls.clear();
		}

		if (chan != 0) {

			if (h_sync_end != 0) {
				BASS.BASS_ChannelRemoveSync(chan, h_sync_end);
			}
			if (h_sync_ogg != 0) {
				BASS.BASS_ChannelRemoveSync(chan, h_sync_ogg);
			}
			if (h_sync_meta != 0) {
				BASS.BASS_ChannelRemoveSync(chan, h_sync_meta);
			}
			if (h_sync_hls != 0) {
				BASS.BASS_ChannelRemoveSync(chan, h_sync_hls);
			}

			// Handles are zeroed so a second unload does not try to remove them again.
			h_sync_hls = 0;
			h_sync_meta = 0;
			h_sync_end = 0;
			h_sync_ogg = 0;
			BASS.BASS_StreamFree(chan);
			BASS.BASS_Free();
		}

		tags = null;
		chan = 0;
		buffer = null;
		clearInfo();
	}

	/**
	 * Pulls 16-bit samples from the decoding channel. The value passed as offset is used as a
	 * sample count: offset * 2 bytes are requested, and the return is the byte count halved, so a
	 * failed call returning -1 gives 0.
	 */
	@Override
	public int getSoundData(short[] data, int offset) {
		if (buffer == null)
			buffer = ByteBuffer.allocate(cinfo.freq * 2);

		// The buffer holds one second of mono 16-bit data, for example 88200 bytes at 44100 Hz.
		int ret = BASS.BASS_ChannelGetData(chan, buffer, offset * 2);
		buffer.order(null).asShortBuffer().get(data);
		return ret / 2;
	}

	/**
	 * As getSoundData, but asks BASS for 32-bit floats: offset * 4 bytes with the float flag,
	 * returning the float count.
	 */
	@Override
	public int getSoundDataf(float[] data, int offset) {
		if (buffer == null)
			buffer = ByteBuffer.allocate(cinfo.freq * 4);

		int ret = BASS.BASS_ChannelGetData(chan,
				buffer, offset * 4 | BASS.BASS_DATA_FLOAT);
		buffer.order(null).asFloatBuffer().get(data);
		return ret / 4;
	}

	@Override
	public boolean hasFloatData() {
		return true;
	}

	@Override
	public String getStringInfo(int e) {
		// Maps the numeric info keys to fields; unknown keys return null.
		switch (e) {
		case 0:
			// for ASX playlists fall back to the playlist title
			if (extension.equals("ASX")) {
				// The ASX title is used only when the stream title is non-null and empty.
				if (songTitle != null && songTitle.isEmpty() && asxTitle != null)
					return asxTitle;
			}
			return songTitle;

		case 1:
			// for ASX playlists fall back to the playlist author
			if (extension.equals("ASX")) {
				// The ASX author replaces a stream author that is empty or just "-".
				if (songAuthor != null && asxAuthor != null)
					if (songAuthor.isEmpty() || songAuthor.equals("-"))
						return asxAuthor;
			}
			return songAuthor;
		case 3:
			return type;
		case 20:
			return songComposer;
		case 17:
			return songGenre;
		case 26:
			return songAlbum;
		case 4:
			return songCopyright;
		case 23:
			// Falls back to the file type when no header has set a format.
			if (icyFormat == null && type != null)
				return type;
			return icyFormat;
		case 24:
			return icyUrl;
		}
		return null;
	}

	@Override
	public boolean isEndless() {
		return endless;
	}

	@Override
	public int getIntInfo(int e) {
		double sec;
		long len;
		switch (e) {
		// Maps 0 to 100 percent onto 1000 to 6000; 40 percent gives ceil(2000) + 1000 = 3000.
		case 203:
			// download progress
			return (int) Math.ceil(progress / 100.0 * 5000.0) + 1000;
		case 2:
			// length in ms, endless streams get a fixed length
			endless = false;
			// Each call recomputes endless, so isEndless reflects the latest length query.
			len = BASS.BASS_ChannelGetLength(chan, BASS.BASS_POS_BYTE);
			if (len != -1) {
				sec = BASS.BASS_ChannelBytes2Seconds(chan, len);
			} else {
				sec = 0;
			}
			if (sec <= 0) {
				endless = true;
				sec = 5280;
			}
			// The double is cast to int before multiplying, so fractions are dropped: 183.7 s
			// gives 183000 ms, and an endless stream gives 5280000.
			return (int) sec * 1000;
		case 11:
			return cinfo.freq;
		case 14:
			return cinfo.chans;
		case 15:
			return 1;
		}

		return 0;
	}

	/**
	 * Fills the info map with only the non-empty fields; later puts for the same key overwrite
	 * earlier ones.
	 */
	@Override
	public void getDetailedInfo(Map<String, Object> info) {
		info.put("plugin", "Streaming");

		info.put("frequency", frequency + "Hz");

		if (songTitle != null && songTitle.length() > 0)
			info.put("title", songTitle);

		if (songAuthor != null && songAuthor.length() > 0)
			info.put("composer", songAuthor);

		// The composer, when present, replaces the author under the same composer key.
		if (songComposer != null && songComposer.length() > 0)
			info.put("composer", songComposer);

		if (songArranger != null && songArranger.length() > 0)
			info.put("arranger", songArranger);

		if (songAlbum != null && songAlbum.length() > 0)
			info.put("album", songAlbum);

		if (songGenre != null && songGenre.length() > 0)
			info.put("genre", songGenre);

		if (songComment != null && songComment.length() > 0)
			info.put("comment", songComment);

		if (icyName != null && icyName.length() > 0)
			info.put("name", icyName);

		if (icyFormat != null)
			info.put("format", icyFormat);

		if (icyDesc != null && icyDesc.length() > 1)
			info.put("description", icyDesc);

		// The station genre overrides the song genre when it has more than one character.
		if (icyGenre != null && icyGenre.length() > 1)
			info.put("genre", icyGenre);

		if (icyBitrate != null && icyBitrate.length() > 0) {
			// Values above 1000 are read as bit/s: 128000 becomes 128Kbit, while 128 stays
			// 128Kbit.
			int br = Integer.parseInt(icyBitrate);
			if (br > 1000)
				br /= 1000; // value given in bit/s
			info.put("bitrate", String.format("%dKbit", br));
		}

		// Only channel counts from 1 to 8 get a label.
		if (cinfo.chans == 1)
			info.put("channels", "Mono");
		else if (cinfo.chans == 2)
			info.put("channels", "Stereo");
		else if (cinfo.chans == 3)
			info.put("channels", "Stereo+LFE");
		else if (cinfo.chans == 4)
			info.put("channels", "Quad");
		else if (cinfo.chans == 5)
			info.put("channels", "5.0");
		else if (cinfo.chans == 6)
			info.put("channels", "5.1");
		else if (cinfo.chans == 7)
			info.put("channels", "7.0");
		else if (cinfo.chans == 8)
			info.put("channels", "7.1");
	}

	/**
	 * Seek within the currently playing stream.
	 */
	@Override
	public double seekTo(int ms) {
		// Converts milliseconds to a byte position, moves the decode position and returns where
		// the channel actually landed in seconds, or 0 if BASS rejects it; 90500 ms asks for 90.5
		// s.
		long pos = BASS.BASS_ChannelSeconds2Bytes(chan, ms / 1000.0);
		if (BASS.BASS_ChannelSetPosition(chan, pos, BASS.BASS_POS_DECODE)) {
			long newPos = BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE);
			return BASS.BASS_ChannelBytes2Seconds(chan, newPos);
		}
		return 0;
	}

	@Override
	public boolean canSeek() {
		// Reports no seek support, so the player is not expected to call seekTo.
		return false;
	}

	@Override
	public boolean hasOptions() {
		return false;
	}

	// ///////////////////////
	// Bass Stuff

	/**
	 * Called when the stream reaches its end. Bass Callback for ends of play
	 */
	private BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
		// Registered for the end sync in Init; it only logs and changes no plugin state.
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			Log.d(TAG, "Playing end");
		}
	};

	/**
	 * Called when receiving a HLS tag. Bass Callback for HLS tags/streaming
	 */
	private BASS.SYNCPROC HLSSync = new BASS.SYNCPROC() {
		// Refreshes title, artist, format and bitrate when a new HLS segment or variant tag
		// arrives.
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			getHLSTags();
		}
	};

	/**
	 * Called when the stream meta tags change. Bass Callback for
	 * Icy and Ogg meta updating.
	 */
	private BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() {
		// Re-reads the title and artist when icy or Ogg metadata changes, which also resets and
		// may replace the cover path.
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			getMeta();
		}
	};

	/**
	 * Download status callback. buffer == null: the download has finished.
	 * length == 0: buffer holds the HTTP/ICY headers, which are parsed for
	 * station info.
	 */
	private BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
		// Passed to BASS_StreamCreateURL, so it can run during initBASS before chan has been
		// assigned.
		@Override
		public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
			if (buffer == null) {
				Log.d(TAG, "Download ended");
				// Here tags is still the field, because the array declared further down shadows it
				// only from that declaration on; tags are re-read only when the earlier read
				// produced an empty string.
				if (tags != null && tags.isEmpty()) {
					tags = TAGS
							.TAGS_Read(chan,
									"%UTF8(ARRANGER=%ARTI;YEAR=%YEAR;TRACK=%TRCK;TITLE=%TITL;ALBUM=%ALBM;COMPOSER=%COMP;GENRE=%GNRE;COPYRIGHT=%COPY)");
					parseTags();
				}
			}
			// Any call carrying audio data, with non-zero length, is ignored.
			if (buffer == null || length != 0)
				return; // no headers

			// parse meta data
			String meta;
			try {
				// The headers are copied and decoded as ISO-8859-1 so that each byte maps to one
				// character; a decoding error skips the header parse.
				CharsetDecoder decoder = Charset.forName("ISO-8859-1")
						.newDecoder();
				ByteBuffer bb = ByteBuffer.allocate(buffer.limit());
				bb.put(buffer);
				bb.position(0);
				meta = decoder.decode(bb).toString();
			} catch (Exception e) {
				return;
			}

			// Header lines arrive separated by NUL characters; the fields set here match
			// extractIcyTags, so whichever of this method or updateIcyTags runs last wins.
			String[] tags = meta.split("\0");
			for (String tag : tags) {
				if (tag.regionMatches(true, 0, "icy-name:", 0, 9)) {
					icyName = tag.substring(9);
				} else if (tag.regionMatches(true, 0, "icy-url:", 0, 8)) {
					icyUrl = tag.substring(8);
				} else if (tag.regionMatches(true, 0, "icy-genre:", 0, 10)) {
					icyGenre = tag.substring(10);
				} else if (tag.regionMatches(true, 0, "Content-Type:", 0, 13)) {
					icyFormat = "";
					tag = tag.substring(13).trim();
					if (tag.equals("audio/mpeg"))
						icyFormat = "MP3";
					else if (tag.equals("audio/aac"))
						icyFormat = "AAC";
					else if (tag.equals("audio/aacp"))
						icyFormat = "AACP";
					else if (tag.equals("audio/ogg"))
						icyFormat = "OGG";
					else if (tag.equals("application/ogg"))
						icyFormat = "OGG";
					else if (tag.equals("audio/opus"))
						icyFormat = "OPUS";
				} else if (tag.regionMatches(true, 0, "icy-description:", 0, 16)) {
					icyDesc = tag.substring(16);
				} else if (tag.regionMatches(true, 0, "icy-br:", 0, 7)) {

					icyBitrate = tag.substring(7);
					// keep only the first run of digits
					Matcher matcher = Pattern.compile("\\d{2,6}",
							Pattern.CASE_INSENSITIVE).matcher(icyBitrate);

					if (matcher.find()) {
						icyBitrate = matcher.group();
					} else {
						icyBitrate = null;
					}
				}
			}

			Log.d(TAG, "downloading...");
		}
	};

}
