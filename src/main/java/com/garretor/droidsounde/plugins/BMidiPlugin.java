/*
 * Plays MIDI files through BASSMIDI, and a set of other formats through the BASS zxtune plugin,
 * handing decoded 16-bit samples to the player on request. canHandle sorts files by their
 * upper-cased extension and stores it in a static field that load reads again, so canHandle must
 * run before load. load initialises BASS and creates a decode-only stream kept in songRef. For
 * MIDI it also attaches mix-time syncs for looping and tempo, and a soundfont. getSoundData,
 * getIntInfo and getDetailedInfo read that stream and the channel info captured at the end of
 * load. unload frees the device, the plugins and the shared soundfont.
 */
package com.garretor.droidsounde.plugins;

import android.os.Environment;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BMidiPlugin extends DroidSoundPlugin {

	/**
	 * Soundfont handle shared by every instance; load frees the previous handle before recording
	 * the one now attached to the stream, and unload frees it again.
	 */
	private static int font;

	/**
	 * BASS stream handle; zero means nothing is loaded, which unload checks before freeing
	 * anything.
	 */
	private int songRef;
	/**
	 * Filled at the end of a successful load; getDetailedInfo and getIntInfo dereference it, so
	 * they need load to have succeeded first.
	 */
	private BASS.BASS_CHANNELINFO cinfo;

	static {
		// The native libraries are loaded once, when the class is initialised, before any BASS
		// call can run.
		System.loadLibrary("bass");
		System.loadLibrary("bassmidi");
		System.loadLibrary("basszxtune");
	}

	/**
	 * Byte offset of the MThd tag passed to the MIDI stream, so bytes before the header are not
	 * parsed as MIDI.
	 */
	private int midiOffset;

	boolean rewind;
	/**
	 * Multiplier SetTempo applies to the file's tempo; 1 leaves it unchanged, e.g. 500000 * 1.0 is
	 * sent back as 500000.
	 */
	float temposcale = 1;
	/**
	 * Tempo read from tick 0, kept so SetTempo(false) can rescale it without querying the stream
	 * again.
	 */
	int miditempo;

	boolean SincInterpolation; // sinc interpolation?
	boolean Effects; // disable effects?
	boolean UseDecaySeek; // use decay sustain/release phases when seeking?
	boolean UseDecayEnd; // use decay sustain/release phases when finished?
	boolean UseNoCrop; // don't crop notes?

	/**
	 * Set by canHandle and load; only decides which plugin name getDetailedInfo reports.
	 */
	boolean isMidiExtension;

	/**
	 * Shared output buffer of 96000 bytes; a request of samples*2 bytes must fit, so a call can
	 * ask for at most 48000 samples.
	 */
	static ByteBuffer buffer = ByteBuffer.allocate(96000);

	/**
	 * Upper-case extension written by canHandle and read by load and getDetailedInfo; because it
	 * is static it reflects whichever file was checked last.
	 */
	private static String extension = "";

	/**
	 * Registered in load for tempo events and for position changes, so after a seek or a tempo
	 * event the tick-0 tempo is read again and rescaled.
	 */
	BASS.SYNCPROC TempoSync = new BASS.SYNCPROC() {
		public void SYNCPROC(int h, int c, int d, Object u) {
			BMidiPlugin.this.SetTempo(true);
		}
	};

	// synchronizers
	BASS.SYNCPROC LoopSync = new BASS.SYNCPROC() {
		public void SYNCPROC(int h, int c, int d, Object u) { // loop to the "loopstart" marker, or the start
			// Registered both on the loopend marker position and on the stream end as a mix-time
			// sync, so the jump is made while getSoundData is decoding.
			BASSMIDI.BASS_MIDI_MARK mark = new BASSMIDI.BASS_MIDI_MARK();
			if (BMidiPlugin.this.FindMarker(c, "loopstart", mark)) { // found loop mark, go
															// there this time
				BASS.BASS_ChannelSetPosition(c, mark.pos, 16384);
			} else
				BASS.BASS_ChannelSetPosition(c, 0, 16384);
		}
	};

	/**
	 * Extensions decoded by BASSMIDI, accepted only when the MidiPlugin.player preference is 1.
	 */
	private static final Set<String> MIDI_EXTENSIONS = new HashSet<String>(
			Arrays.asList("SYX", "XMI", "RMI", "KAR", "MID", "MIDS", "HMI",
					"HMP", "MUS", "LDS"));

	/**
	 * Extensions opened through the zxtune plugin, accepted whatever the player preference is.
	 */
	private static final Set<String> OTHER_EXTENSIONS = new HashSet<String>(
			Arrays.asList("AS0", "ASC", "AY", "CHI", "COP", "DMM", "DST", "FTC",
					"GTR", "PSC", "PSG", "PSM", "PT1", "PT2", "PT3", "SQD",
					"SQT", "ST1", "S", "ST3", "STC", "STP", "STR", "TF0",
					"TFC", "TFD", "TFE", "TS", "TXT", "VTX", "M", "SNG"));

	/**
	 * Subset of the zxtune extensions whose header must pass scanMagic before load opens the file.
	 */
	private static final Set<String> OTHER_EXTENSIONS_CHKMAGIC = new HashSet<String>(
			Arrays.asList("COP", "SNG", "PSM"));

	// returns the stream offset for a recognised header, or -1 to reject the file
	private int scanMagic(FileSource fs) {
		// Each pattern is tested in turn against the first 32 bytes, and a later match overwrites
		// an earlier one. If nothing matches, or the file cannot be opened or read, -1 is returned
		// and load rejects the file.
		int offset = -1;

		try {
			FileInputStream filereader = new FileInputStream(
					fs.getFile().getPath());
			byte[] buffer = new byte[32];
			filereader.read(buffer, 0, 32);
			filereader.close();
			if ((buffer[0] & 0xff) == 'P' && (buffer[1] & 0xff) == 'S'
					&& (buffer[19] & 0xff) == 'M' && (buffer[20] & 0xff) == ' ')
				offset = -1;

			if ((buffer[0] & 0xff) == 1 && (buffer[1] & 0xff) == 0xFF
					&& (buffer[19] & 0xff) == 1 && (buffer[20] & 0xff) == 0xFF)
				offset = 0;

			if ((buffer[0] & 0xff) == 'C' && (buffer[1] & 0xff) == 'r'
					&& (buffer[2] & 0xff) == '=' && (buffer[3] & 0xff) == 194
					&& (buffer[4] & 0xff) == '#')
				offset = 0;

			// This pattern makes BASS open the stream 1203 bytes into the file instead of at its
			// start.
			if ((buffer[0] & 0xff) == '!' && (buffer[1] & 0xff) == 179
					&& (buffer[2] & 0xff) == 132 && (buffer[3] & 0xff) == 195
					&& (buffer[4] & 0xff) == 239)
				offset = 1203;
			if ((buffer[10] & 0xff) == 'E' && (buffer[11] & 0xff) == 'T'
					&& (buffer[12] & 0xff) == 'r' && (buffer[13] & 0xff) == 'a'
					&& (buffer[14] & 0xff) == 'c')
				offset = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return offset;
	}

	private int scanmidiOffset(FileSource fs) {
		// Searches the first 48 bytes for the four-byte MThd tag; the last start tried is 44, the
		// last index where all four bytes fit, e.g. a tag at byte 0 returns 0.
		int offset = -1;

		try {
			FileInputStream filereader = new FileInputStream(
					fs.getFile().getPath());
			// Seek the 'MThd' identifier.
			byte[] buffer = new byte[48];
			filereader.read(buffer, 0, 48);
			filereader.close();
			int i;
			for (i = 0; i + 3 < 48; i++) {
				if ((buffer[i] & 0xff) == 'M' && (buffer[i + 1] & 0xff) == 'T'
						&& (buffer[i + 2] & 0xff) == 'h'
						&& (buffer[i + 3] & 0xff) == 'd')
					break;
			}
			// When no tag is found the loop exits with i at 45, so this test tells a match from a
			// miss, which stays -1.
			if (i + 3 < 48)
				offset = i;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return offset;

	}

	// set or reset the tempo sync
	void SetTempo(boolean reset) {
		// With reset true the tempo is re-read from tick 0; either way the stored tempo times
		// temposcale is sent as a tempo event at tick 0.
		if (reset) {
			// get the tempo event from the first tick in the stream
			miditempo = BASSMIDI.BASS_MIDI_StreamGetEvent(songRef, 0,
					BASSMIDI.MIDI_EVENT_TEMPO);

		}

		// and set it to the configured scale
		BASSMIDI.BASS_MIDI_StreamEvent(songRef, 0, BASSMIDI.MIDI_EVENT_TEMPO,
				(int) (miditempo * temposcale));

	}

	// find a marker by its text
	boolean FindMarker(int song, String text, BASSMIDI.BASS_MIDI_MARK mark) {
		// Walks marker indices from 0 until BASSMIDI reports no more markers, comparing each
		// marker text lower-cased, so the text argument must already be lower case. On success
		// mark holds the matching marker.
		boolean twice = false;
		int a = 0;
		while (BASSMIDI.BASS_MIDI_StreamGetMark(song, 0, a, mark)) {

			if ((mark.text.toLowerCase(Locale.ENGLISH)).equals(text)) {
				// found it, stop the search
				twice = true;
				break;
			}
			a++;
		}
		return twice;
	}

	@Override
	public String getVersion() {
		return "BASS library v2.4 by Un4seen Dev.";
	}

	@Override
	public boolean canHandle(FileSource fs) {
		boolean canHandle = false;
		// Stored in upper case so the set lookups here and in load compare like with like.
		extension = fs.getExt().toUpperCase();
		boolean override = PlayerActivity.prefs.getBoolean("AdlibPlugin.override", false);
		// LDS is left to another plugin when the AdLib override preference is set.
		if (!extension.equals("LDS") || override == false) {
			isMidiExtension = false;
			if (OTHER_EXTENSIONS.contains(extension))
				canHandle = true;
			else if (!OTHER_EXTENSIONS.contains(extension)) {
				String defPlayer = PlayerActivity.prefs.getString("MidiPlugin.player", "0");
				// Only a player preference of exactly 1 makes this plugin take MIDI; 0 leaves MIDI
				// to EMidiPlugin.
				if (Integer.valueOf(defPlayer) != 0
						&& Integer.valueOf(defPlayer) < 2
						&& MIDI_EXTENSIONS.contains(extension)) {
					canHandle = true;

					isMidiExtension = true;
				}
			}
		}
		return canHandle;
	}

	public void getDetailedInfo(Map<String, Object> list) {

		if (isMidiExtension)
			list.put("plugin", "BASSMIDI");
		else
			list.put("plugin", "BASSZXTUNE");

		list.put("format", extension);

		list.put("frequency", Integer.toString(cinfo.freq) + "Hz");
		// Channel counts other than 1, 2, 4, 6 or 8 leave the channels entry unset.
		if (cinfo.chans == 1)
			list.put("channels", "Mono");
		else if (cinfo.chans == 2)
			list.put("channels", "Stereo");
		else if (cinfo.chans == 4)
			list.put("channels", "Quad");
		else if (cinfo.chans == 6)
			list.put("channels", "5.1");
		else if (cinfo.chans == 8)
			list.put("channels", "7.1");
	}

	@Override
	public int getIntInfo(int which) {
		int info = 0;
		// Keys 14, 11 and 2 return channel count, sample rate and length in milliseconds; any
		// other key returns 0.
		if (which == 14)
			info = cinfo.chans;
		else if (which == 11)
			info = cinfo.freq;
		else if (which == 2) {
			// convert bytes to seconds
			long ln = BASS.BASS_ChannelGetLength(songRef,
					BASS.BASS_POS_BYTE);
			// Adds one second before truncating, then converts to milliseconds, e.g. 61.4 s
			// becomes 62 and then 62000.
			info = (int) (BASS.BASS_ChannelBytes2Seconds(songRef, ln) + 1);
			info = info * 1000;
		}

		return info;
	}

	@Override
	public int getSoundData(short[] target, int samples) {
		// Asks BASS for samples*2 bytes, since each 16-bit sample takes two bytes, and halves the
		// byte count it returns to give a sample count.
		int result = BASS.BASS_ChannelGetData(songRef, buffer,
				samples * 2);
		buffer.order(null).asShortBuffer().get(target);
		return result / 2;
	}

	@Override
	public String getStringInfo(int which) {

		return null;
	}

	@Override
	public boolean load(FileSource fs) {

		// zxtune branch: formats that need a magic check get their stream offset from scanMagic,
		// and all others start at offset 0.
		if (OTHER_EXTENSIONS.contains(extension.toUpperCase())) {
			int resTag = 0;
			if (OTHER_EXTENSIONS_CHKMAGIC.contains(extension.toUpperCase()))
				resTag = scanMagic(fs);
			if (resTag == -1)
				return false;

			// Freeing first lets BASS_Init succeed even if a device from an earlier load is still
			// open.
			BASS.BASS_Free();

			boolean test = BASS.BASS_Init(-1, 44100, 16384);

			if (!test)
				return false;

			// Registers zxtune with BASS so that BASS_StreamCreateFile can decode these formats.
			BASS.BASS_PluginLoad("libbasszxtune.so", 0);

			// BASS_STREAM_DECODE makes the stream pull-only; BASS does not play it, and
			// getSoundData reads it.
			songRef = BASS.BASS_StreamCreateFile(fs.getFile().getPath(),
					resTag, 0, BASS.BASS_SAMPLE_LOOP | BASS.BASS_STREAM_DECODE);

			if (songRef == 0) {
				BASS.BASS_Free();
				return false;
			}
		} else if (MIDI_EXTENSIONS.contains(extension)) {
			isMidiExtension = true;
			SincInterpolation = PlayerActivity.prefs.getBoolean(
					"BASSMidiPlugin.use_interpolation", true);
			Effects = PlayerActivity.prefs.getBoolean("BASSMidiPlugin.disable_effects", false);
			UseDecaySeek = PlayerActivity.prefs.getBoolean("BASSMidiPlugin.use_decayseek",
					false);
			UseDecayEnd = PlayerActivity.prefs.getBoolean("BASSMidiPlugin.use_decayend", false);
			UseNoCrop = PlayerActivity.prefs.getBoolean("BASSMidiPlugin.use_nocrop", false);

			// Flags start as a looping decode stream, and each enabled preference adds one
			// BASSMIDI option.
			int bassflags = BASS.BASS_SAMPLE_LOOP | BASS.BASS_STREAM_DECODE;

			// apply sinc interpolation flag
			bassflags |= SincInterpolation ? BASSMIDI.BASS_MIDI_SINCINTER : 0;
			// apply no-effects flas
			bassflags |= Effects ? BASSMIDI.BASS_MIDI_NOFX : 0;
			// apply no-crop flag
			bassflags |= UseNoCrop ? BASSMIDI.BASS_MIDI_NOCROP : 0;
			// apply decay-on-seek flag
			bassflags |= UseDecaySeek ? BASSMIDI.BASS_MIDI_DECAYSEEK : 0;
			// apply decay-on-end flag
			bassflags |= UseDecayEnd ? BASSMIDI.BASS_MIDI_DECAYEND : 0;

			midiOffset = scanmidiOffset(fs);

			// Without an MThd tag, MidiFile converts the file, the result is written to a
			// temporary file under external storage, and that file is opened in place of the
			// original.
			if (midiOffset == -1) {
				ByteBuffer midi_Buffer = MidiFile.convertMidi(fs);
				if (midi_Buffer == null)
					return false;

				fs.close();

				File file = new File(Environment
						.getExternalStorageDirectory().toString(),
						"/droidsound/tmp/temp.mid");
				try {
					FileOutputStream fs2 = new FileOutputStream(file, false);
					FileChannel fc = fs2.getChannel();
					midi_Buffer.flip();
					fc.write(midi_Buffer);
					fc.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				fs = FileSource.create(file.getPath());
				// midiOffset is still -1 here, so the converted file is read from offset 0.
				midiOffset = midiOffset == -1 ? 0 : midiOffset;
			}

			boolean test = BASS.BASS_Init(-1, 44100, 16384);

			if (!test)
				return false;
			songRef = BASSMIDI.BASS_MIDI_StreamCreateFile(
					fs.getFile().getPath(), midiOffset, 0, bassflags, 44100);

			if (songRef == 0) {
				BASS.BASS_Free();
				return false;
			}
			// see if there's a loop point

			BASSMIDI.BASS_MIDI_MARK mark = new BASSMIDI.BASS_MIDI_MARK();

			// A loopend marker gets a position sync that jumps back through LoopSync; the end sync
			// below loops even when there are no markers.
			if (FindMarker(songRef, "loopend", mark)) {
				BASS.BASS_ChannelSetSync(songRef,
						BASS.BASS_SYNC_POS | BASS.BASS_SYNC_MIXTIME,
						mark.pos, LoopSync, 0);
			}
			// setup looping
			BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_END
					| BASS.BASS_SYNC_MIXTIME, 0, LoopSync, 0);

			// Reads the initial tempo before the tempo syncs are attached.
			SetTempo(true);

			BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_MIDI_EVENT
					| BASS.BASS_SYNC_MIXTIME, BASSMIDI.MIDI_EVENT_TEMPO,
					TempoSync, 0);

			BASS.BASS_ChannelSetSync(songRef, BASS.BASS_SYNC_SETPOS
					| BASS.BASS_SYNC_MIXTIME, 0, TempoSync, 0);
			String soundfont_filename = PlayerActivity.prefs.getString(
					"MidiPlugin.soundfont", "");

			String sfFolder = PlayerActivity.prefs.getString("MidiPlugin.sf2_folder",
					Environment.getExternalStorageDirectory()
							+ "/droidsound/soundfont/");

			// The soundfont path is the folder plus the file name from preferences; if the font
			// cannot be opened, the load fails and the device is freed.
			int newfont = BASSMIDI.BASS_MIDI_FontInit(sfFolder + "/"
					+ soundfont_filename, 0);
			if (newfont == 0) {
				BASS.BASS_Free();
				return false;
			}
			// The same single-entry font list is set as the default (handle 0) and on this stream;
			// a failure in either call aborts the load.
			BASSMIDI.BASS_MIDI_FONT[] sf = new BASSMIDI.BASS_MIDI_FONT[1];

			sf[0] = new BASSMIDI.BASS_MIDI_FONT();
			sf[0].font = newfont;
			// preset -1 applies every preset of the font, with bank 0 as its bank.
			sf[0].preset = -1;
			sf[0].bank = 0;

			// set the default soundfont
			if (!BASSMIDI.BASS_MIDI_StreamSetFonts(0, sf, 1)) {
				BASS.BASS_Free();
				return false;
			}
			// set the stream's soundfont
			if (!BASSMIDI.BASS_MIDI_StreamSetFonts(songRef, sf, 1)) {
				BASS.BASS_Free();
				return false;
			}
			// free old soundfont
			BASSMIDI.BASS_MIDI_FontFree(font);
			// The font now on the stream becomes the shared handle that unload and the next load
			// free.
			if (BASSMIDI.BASS_MIDI_StreamGetFonts(songRef, sf, 1) > 0)
				font = sf[0].font;

			BASSMIDI.BASS_MIDI_FONTINFO finfo = new BASSMIDI.BASS_MIDI_FONTINFO();
			BASSMIDI.BASS_MIDI_FontGetInfo(newfont, finfo);

		}
		// Both branches end here, capturing the sample rate and channel count that the info
		// methods report.
		cinfo = new BASS.BASS_CHANNELINFO();
		BASS.BASS_ChannelGetInfo(songRef, cinfo);

		return true;

	}

	public void unload() {
		// The device, the plugins and the shared font are freed only while a stream is loaded.
		if (songRef != 0) {
			BASS.BASS_Free();
			BASS.BASS_PluginFree(0);
			BASSMIDI.BASS_MIDI_FontFree(font);

		}
		songRef = 0;
	}

	public boolean loadInfo(FileSource fs) {
		return true;
	}
}
