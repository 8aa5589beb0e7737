/*
 * Plays MIDI-family files through the native midiplayer library, which renders with one of several
 * synth engines. canHandle accepts only the listed extensions. load reads the settings and picks
 * an engine, falling back to OPNMIDI when its soundfont or ROM files are missing. It then fixes
 * the sample rate, opens a native song with N_init and configures the chosen engine with its set
 * call. The songRef handle is shared by playback, tune selection, seeking and unload. midiPlugin,
 * extension and frequency are kept for the info methods.
 */
package com.garretor.droidsounde.plugins;

import android.os.Environment;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MIDIPlugin extends DroidSoundPlugin {

	private long songRef;
	private int frequency;
	/**
	 * Display name of the engine chosen in load, reported by getDetailedInfo; it stays empty until
	 * a load.
	 */
	private String midiPlugin = "";
	private String extension = "";

	/**
	 * Upper-case extensions, compared with exact case in canHandle.
	 */
	private static final Set<String> EXTENSIONS = new HashSet<String>(Arrays.asList(new String[] { "SYX", "XMI", "RMI",
			"KAR", "MID", "MIDS", "HMI", "HMP", "MUS", "LDS", "MIDI", }));

	/**
	 * Engine ids as stored in the MIDIPlugin.player setting; each value is also passed as the type
	 * argument of its set call in load.
	 */
	private static final int PLUGIN_OPNMIDI = 0;
	private static final int PLUGIN_BASSMIDI = 1;
	private static final int PLUGIN_ADLMIDI = 2;
	private static final int PLUGIN_FMMIDI = 3;
	private static final int PLUGIN_MUNT_32 = 4;
	private static final int PLUGIN_NUCLEAR = 5;

	static
	{
		System.loadLibrary("midiplayer");
	}

	@Override
	public String getVersion()
	{
		return "MIDI libraries by Alpha Dev/Beta Dev/Gamma Dev";
	}

	@Override
	public boolean canHandle(FileSource source)
	{
		extension = source.getExt();
		boolean useAdlForZXAgdlibplugin_overrideds = PlayerActivity.prefs.getBoolean("AdlibPlugin.override", false);
		// .lds is left to the Adlib plugin when it overrides
		if (extension.equals("LDS") && useAdlForZXAgdlibplugin_overrideds)
			return false;
		if (EXTENSIONS.contains(extension))
			return true;
		return false;
	}

	@Override
	public void getDetailedInfo(Map<String, Object> info)
	{
		info.put("plugin", midiPlugin);
		info.put("format", extension);
		info.put("frequency", frequency + "Hz");
		info.put("channels", "Stereo");
	}

	@Override
	public String getStringInfo(int id)
	{
		// Always returns null, so no title or other text is reported.
		return null;
	}

	@Override
	public int getIntInfo(int id)
	{
		switch (id)
		{
		case 11:
			return frequency;
		default:
			return N_getIntInfo(songRef, id);
		}
	}

	@Override
	public int getSoundData(short[] buffer, int buf_size)
	{
		return N_getSoundData(songRef, buffer, buf_size);
	}

	@Override
	public int getSoundDataf(float[] buffer, int buf_size)
	{
		return 0;
	}

	@Override
	public boolean hasOptions()
	{
		return true;
	}
	
	@Override
	public boolean loadInfo(FileSource source)
	{
		return true;
	}

	@Override
	public boolean load(FileSource source)
	{
		frequency = 44100;

// MUNT OPTIONS
		int muntGmSet = Utils.getInt("MUNTMIDI.gm_set", "0", 10);
		int muntDacMode = Utils.getInt("MUNTMIDI.dacmode", "0", 10);
		int muntAoMode = Utils.getInt("MUNTMIDI.aomode", "1", 10);
		int muntPartials = Utils.getInt("MUNTMIDI.partials", "256", 10);
		// The MT-32 partial count is clamped to 32..256, so 16 becomes 32 and 512 becomes 256.
		if (muntPartials > 256)
		{
			muntPartials = 256;
		}
		else if (muntPartials < 32)
		{
			muntPartials = 32;
		}
		boolean muntUseSuperMode = PlayerActivity.prefs.getBoolean("MUNTMIDI.super_mode", false);
		boolean muntUseReverb = PlayerActivity.prefs.getBoolean("MUNTMIDI.use_reverb", false);
		boolean muntReverbCompatible = PlayerActivity.prefs.getBoolean("MUNTMIDI.reverb_compatible", false);
		boolean muntReverbOverridden = PlayerActivity.prefs.getBoolean("MUNTMIDI.reverb_overridden", false);
		String muntSysEx = PlayerActivity.prefs.getString("MUNTMIDI.select_sysex", "");
		String muntOptionsSysEx = Environment.getExternalStorageDirectory() + "/droidsound/mt32/" + muntSysEx;
// BASSMIDI OPTIONS
		String sf2File = PlayerActivity.prefs.getString("BASSMIDIPlugin.soundfont", "");
		String sf2Folder = PlayerActivity.prefs.getString("MIDIPlugin.sf2_folder", Environment.getExternalStorageDirectory() + "/droidsound/soundfont/");
// OTHER COMMON OPTIONS
		int midiPlayer = Integer.parseInt(PlayerActivity.prefs.getString("MIDIPlugin.player", "0"));

		// When this option is on and the file is outside an archive, the first .sf2 file met in
		// its directory listing replaces the configured soundfont and folder.
		if (PlayerActivity.prefs.getBoolean("BASSMIDIPlugin.use_cwd_sf2", false) && !source.isInArchive())
		{
			Set<String> list = source.getFileList();
			for (String name : list)
			{
			String lname = name.toLowerCase(Locale.US);
				if (lname.endsWith(".sf2"))
				{
					sf2Folder = source.getParentPath();
					sf2File = name;
					break;
				}
			}
		}
		// A BASSMIDI choice falls back to OPNMIDI when the soundfont folder is null or the named
		// file is missing from a non-empty folder. It also falls back, just below, when no
		// soundfont name is set at all.
		if (midiPlayer == PLUGIN_BASSMIDI && sf2File.length() > 1)
		{
			if (sf2Folder == null)
			{
				midiPlayer = PLUGIN_OPNMIDI;
			}
			else if (!sf2Folder.isEmpty())
			{
				if (new File(sf2Folder, sf2File).exists())
				{
					return false;
				}
				midiPlayer = PLUGIN_OPNMIDI;
			}
		}
		if (midiPlayer == PLUGIN_BASSMIDI && sf2File.isEmpty())
		{
			midiPlayer = PLUGIN_OPNMIDI;
		}
		// ADLMIDI and Nuclear start at 49716 Hz, while FMMIDI and OPNMIDI keep 44100 Hz. A
		// non-zero MIDIPlugin.sample_rate setting later overrides any of these.
		if (midiPlayer == PLUGIN_ADLMIDI)
		{
			midiPlugin = "ADLMIDI";
			frequency = 49716;
		}
		else if (midiPlayer == PLUGIN_FMMIDI)
		{
			midiPlugin = "FMMIDI";
		}
		else if (midiPlayer == PLUGIN_NUCLEAR)
		{
			midiPlugin = "Nuclear";
			frequency = 49716;
		}
		else if (midiPlayer == PLUGIN_OPNMIDI)
		{
			midiPlugin = "OPNMIDI";
		}
		else if (midiPlayer == PLUGIN_MUNT_32)
		{
			String mt32defaultPath = Environment.getExternalStorageDirectory() + "/droidsound/mt32";

			// All four ROM files must be in the mt32 folder; if any one is missing, the engine
			// becomes OPNMIDI.
			if (!new File(mt32defaultPath, "CM32L_CONTROL.ROM").exists()) 
				midiPlayer = PLUGIN_OPNMIDI;
			if (!new File(mt32defaultPath, "CM32L_PCM.ROM").exists()) 
				midiPlayer = PLUGIN_OPNMIDI;
			if (!new File(mt32defaultPath, "MT32_CONTROL.ROM").exists()) 
				midiPlayer = PLUGIN_OPNMIDI;
			if (!new File(mt32defaultPath, "MT32_PCM.ROM").exists()) 
				midiPlayer = PLUGIN_OPNMIDI;

			if (midiPlayer == PLUGIN_OPNMIDI)
			{
				midiPlugin = "OPNMIDI";
			}
			// The Munt rate depends on the analog output mode: 32000 Hz by default, 48000 for mode
			// 2 and 96000 for mode 3.
			if (midiPlayer != PLUGIN_OPNMIDI)
			{
				frequency = 32000;
				midiPlugin = "MT-32 (Munt)";
				if (muntAoMode == 2)
					frequency = 48000;
				if (muntAoMode == 3)
					frequency = 96000;
			}
		}
		String root = Environment.getExternalStorageDirectory() + "/droidsound/";
		String midiroot = root;
		// Only Munt gets the mt32 folder as its root; every other engine uses the droidsound
		// folder.
		if (midiPlayer == PLUGIN_MUNT_32)
			midiroot = Environment.getExternalStorageDirectory() + "/droidsound/mt32/";
// SYNTH OPTIONS
		int synth_flags = 0;
		// Each option sets its own bit (1, 2 or 4), so with all three defaults true the flags are
		// 7.
		synth_flags += PlayerActivity.prefs.getBoolean("MIDISynthPlugin.device_track_exclusion", true) ? 1 : 0;
		synth_flags += PlayerActivity.prefs.getBoolean("MIDISynthPlugin.disable_instrument_changes", true) ? 2 : 0;
		synth_flags += PlayerActivity.prefs.getBoolean("MIDISynthPlugin.disable_bank_changes", true) ? 4 : 0;
		
// ADLIB OPTIONS
		int adl_bank = Utils.getInt("MIDISynthPlugin.adl_bank", "1", 10);
		int adl_chips = Utils.getInt("MIDISynthPlugin.adl_chips_count", "2", 10);
		// Only an upper bound of 100 chips is applied here.
		if (adl_chips > 100) adl_chips = 100;
		int adl_chips_4op = Utils.getInt("MIDISynthPlugin.adl_chips_count_4op", "-1", 10);
		int adl_emu = Utils.getInt("MIDISynthPlugin.adl_emulator", "2", 10);
		int adl_auto_arp = Utils.getInt2("MIDISynthPlugin.adl_auto_arpeggio", 0, 10);
		int adl_modscale = Utils.getInt2("MIDISynthPlugin.adl_scale_modulators", -1, 10);
		int adl_brightness = Utils.getInt2("MIDISynthPlugin.adl_full_range_brightness", 0, 10);
		int adl_hvib = Utils.getInt2("MIDISynthPlugin.adl_hvibrato", -1, 10);
		int adl_htre = Utils.getInt2("MIDISynthPlugin.adl_htremolo", -1, 10);
		boolean adl_panning = PlayerActivity.prefs.getBoolean("MIDISynthPlugin.adl_panning", false);
		
		boolean adl_use_custom_bank = PlayerActivity.prefs.getBoolean("MIDISynthPlugin.adl_use_custom_wopl", false);
		// A custom bank is signalled by bank -1 together with the custom bank path; without it the
		// path stays empty.
		if (adl_use_custom_bank) adl_bank = -1;
		String adl_custom_bank = PlayerActivity.prefs.getString("MIDISynthPlugin.select_wopl", "");
		String adl_path = Environment.getExternalStorageDirectory() + "/droidsound/wopl/" + adl_custom_bank;
		String adl_custom_path = "";
		if (adl_use_custom_bank) adl_custom_path = adl_path;
// OPN OPTIONS

		boolean opn_use_custom_bank = PlayerActivity.prefs.getBoolean("MIDISynthPlugin.opn_use_custom_wopl", false);
		String opn_custom_bank = PlayerActivity.prefs.getString("MIDISynthPlugin.select_opn_wopl", "");
		String opn_path = Environment.getExternalStorageDirectory() + "/droidsound/opn_wopl/" + opn_custom_bank;
		String opn_custom_path = "";
		if (opn_use_custom_bank) opn_custom_path = opn_path;

		int opn_chips = Utils.getInt("MIDISynthPlugin.opn_chip_count", "4", 10);
		int opn_emulator = Utils.getInt("MIDISynthPlugin.opn_emulator", "0", 10);
		int opn_bank = Utils.getInt("MIDISynthPlugin.opn_bank", "0", 10);
		int opn_auto_arp = Utils.getBoolean("MIDISynthPlugin.opn_auto_arpeggio", false) ? 1 : 0;
		int opn_modscale = Utils.getBoolean("MIDISynthPlugin.opn_scale_modulators", false) ? 1 : 0;
		int opn_brightness = Utils.getBoolean("MIDISynthPlugin.opn_full_range_brightness", false) ? 1 : 0;
		boolean opn_panning= Utils.getBoolean("MIDISynthPlugin.opn_panning", false);
// NUCLEAR OPTIONS
		int nuc_panning = PlayerActivity.prefs.getBoolean("MIDISynthPlugin.nuclear_panning", false) ? 1 : 0;
		int nuc_bank = Utils.getInt("MIDISynthPlugin.nuclear_preset", "0", 10);
		int nuc_preset = 0;
		int nuc_mode = 0;

		// Nuclear settings map to a mode and preset. Values 0..5 give mode 0 with the same preset,
		// 6 gives mode 1 preset 0, and above 6 gives mode 2 with the value minus 7, so 9 becomes
		// mode 2 preset 2.
		if (nuc_bank == 6)
		{
			nuc_preset = 0;
			nuc_mode = 1;
		}
		if (nuc_bank > 6)
		{
			nuc_preset = nuc_bank - 7;
			nuc_mode = 2;
		}
		if (nuc_bank < 6)
		{
			nuc_preset = nuc_bank;
			nuc_mode = 0;
		}

		// The loop-mode preference is what the native side receives as its loop count.
		int loopCount = PlayerActivity.prefs.getInt("loopmode", 0);

		File file = source.getFile();
		if (file == null)
		{
			return false;
		}

		String path = file.getPath();
		
		int freq = 0;
		String sampleStr = Utils.getString("MIDIPlugin.sample_rate", "0");
		// A non-zero sample rate setting replaces the engine's rate, so it is also the rate that
		// getIntInfo and seekTo use.
		if (!sampleStr.equals("0"))
		{
			freq = Integer.parseInt(sampleStr);
			frequency = freq;
		}
		
		// The fixed 1 is the asyncRender argument, and a zero handle stops load before any engine
		// is configured.
		songRef = N_init(path, source.getExt(), 1, midiroot, loopCount, frequency);

		if (songRef == 0)
		{
			return false;
		}

		// Only these five engines get a set call, and each call's type argument repeats that
		// engine's constant value.
		if (midiPlayer == PLUGIN_ADLMIDI)
		{
			setADLMIDI(songRef, 2, synth_flags, adl_bank, adl_chips, adl_panning, adl_chips_4op, adl_emu, adl_custom_path, adl_htre, adl_hvib, adl_auto_arp, adl_brightness, adl_modscale);
		}
		else if (midiPlayer == PLUGIN_FMMIDI)
		{
			setFMMIDI(songRef, 3, synth_flags);
		}
		else if (midiPlayer == PLUGIN_MUNT_32)
		{
			setMUNT32(songRef, 4, synth_flags, muntGmSet, muntDacMode, muntAoMode, muntPartials, 
					muntUseSuperMode, muntUseReverb, muntReverbCompatible, muntReverbOverridden, muntOptionsSysEx);
		}
		else if (midiPlayer == PLUGIN_NUCLEAR)
		{
			setMIDISYNTH(songRef, 5, synth_flags, nuc_mode, nuc_preset, nuc_panning);
		}
		else if (midiPlayer == PLUGIN_OPNMIDI)
		{
			setOPNMIDI(songRef, 0, synth_flags, opn_emulator, opn_chips, opn_bank, opn_panning, 0, opn_custom_path, opn_auto_arp, opn_modscale, opn_brightness);
		}
		
		return true;
	}

	@Override
	public boolean setTune(int tune)
	{
		// Without a loaded song this returns false and makes no native call.
		if (songRef != 0)
		{
			return N_setTune(songRef, tune);
		}
		return false;
	}
	
	@Override
	public void unload()
	{
		if (songRef != 0)
		{
			N_unload(songRef);
		}
		songRef = 0;
	}
	
	@Override
	public boolean canSeek()
	{
		return true;
	}

	@Override
	public double seekTo(int msec)
	{
		if (songRef != 0)
		{
			// Milliseconds become a sample position, so 2500 ms at 44100 Hz is 110250. The long
			// cast keeps msec times rate from overflowing an int past about 48 seconds at 44100
			// Hz. A zero result from N_seek returns the position in seconds; anything else returns
			// 0.
			if (N_seek(songRef, (long) msec * frequency / 1000) == 0)
				return (double) msec / 1000.0;
		}
		return 0.0;
	}

	@Override
	public int getBufferSize(int buf_size)
	{
		return buf_size;
	}

	public native long N_init(String filePath, String oFileName, int asyncRender, String midiRoot, int loopCount, int sampleRate);

	public native long setADLMIDI(long songRef, int type, int synth_flags, int ad_bank, int ad_chips, boolean ad_panning, int ad_chips_4op, int ad_emulator, String ad_custom_bank, int ad_tremolo, int ad_vibrato, int ad_arpeggio, int ad_full_brightness, int ad_scalemodulators);

	public native long setMIDISYNTH(long songRef, int type, int synth_flags, int nuc_mode, int nuc_preset, int nuc_panning);

	public native long setOPNMIDI(long songRef, int type, int synth_flags,	int opn_emulator, int opn_chips, int opn_bank, boolean opn_panning, int arg8, String opn_bank2, int opn_auto_arp, int opn_scalemod, int opn_brightness);

	public native long setFMMIDI(long songRef, int type, int synth_flags);

	public native long setMUNT32(long songRef, int type, int synth_flags, int muntGmSet, int muntDacMode, int muntAoMode, int muntPartials, 
			boolean muntUseSuperMode, boolean muntUseReverb, boolean muntReverbCompatible, boolean muntReverbOverridden, String muntOptionsSysEx);

	public native int N_getIntInfo(long songRef, int id);

	public native void N_unload(long songRef);

	public native int N_getSoundData(long songRef, short[] buffer, int needs);

	public native boolean N_setTune(long songRef, int tune);

	public native long N_seek(long songRef, long sample);
}
