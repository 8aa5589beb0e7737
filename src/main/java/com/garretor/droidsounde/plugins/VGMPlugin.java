/*
 * Plays VGM and VGZ files through the native vgmplay library, one song handle at a time. load
 * reads playback and per-chip emulation-core preferences, parses GD3 tags from the file data into
 * tagMap, opens the song natively, sets each chip's core with N_setChip and then starts playback.
 * getSoundData then pulls samples through a direct little-endian buffer while songRef is nonzero.
 * loadInfo fills infoMap for getStringInfo without opening a song, and unload releases the native
 * handle and nulls tagMap. extension, infoMap and tagMap are static, so every instance shares
 * them.
 */
package com.garretor.droidsounde.plugins;

import android.os.Environment;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class VGMPlugin extends DroidSoundPlugin {
	/**
	 * Uppercased extension of the last source checked by canHandle, reported as the format by
	 * getDetailedInfo.
	 */
	private static String extension="";
	/**
	 * Tag values keyed by the info index loadInfo assigns them, read back by getStringInfo.
	 */
	private static HashMap<Integer, String> infoMap=new HashMap<Integer, String>();
	/**
	 * GD3 tags by name, replaced on each load or loadInfo and set to null by unload; it can also
	 * be null when parsing yields nothing, which getDetailedInfo checks.
	 */
	private static HashMap<String, String> tagMap=new HashMap<String, String>();
	/**
	 * Output sample rate in Hz chosen in load and reported through getIntInfo key 11 and
	 * getDetailedInfo.
	 */
	private int frequency;

    static {
        // The native methods below resolve only after this library is loaded, so it is loaded when
        // the class is first initialized.
        System.loadLibrary("vgmplay");
    }
    
    /**
     * Native handle returned by N_load; zero means no song is open, and it is passed to every
     * other native call.
     */
    private long songRef;

    /**
     * Returns a nonzero handle on success; load passes the working directory path, with a trailing
     * slash, as the second argument.
     */
    public native long N_load(String path, String playerRef, int loopCount, int sampleRate, int resampleMode, 
    		int vsyncRate, int chipSmplRate, int chipSmplMode, int loopModel, int nonLoopedLooping);
    public native void N_unload(long playerRef);
    public native int N_getIntInfo(long playerRef, int key);
    public native int N_start(long playerRef);
    public native int N_getSoundData(long playerRef, short [] buffer, int size);
    /**
     * Returns the number of 16-bit samples written into the direct buffer, or -1; getSoundData
     * copies only that many.
     */
    public native int N_getSoundData2(long playerRef, ByteBuffer buffer, int size);
    public native int N_setChip(long playerRef, int Chip, int chnSetting, int val);
    
    /**
     * Setting indices for N_setChip's chnSetting argument; load uses EMUCORE to pick a core and
     * SPECIALFLAGS for the Nuked YM2612 type.
     */
    private static class CHIP_SETTING {
    	public static final int CHNCNT = 0x00;
    	public static final int CHN1 = 0x01;
    	public static final int CHN2 = 0x02;
    	public static final int CHN3 = 0x03;
    	public static final int DISABLED = 0x04;
    	public static final int EMUCORE = 0x05;
    	public static final int PANNING = 0x06;
    	public static final int SPECIALFLAGS = 0x07;
    }
    
    // Emulation cores identified by four-character codes
    private static class EMU_CORES_4CC {
    	public static final int FCC_EMU_ = 0x454D5500;
    	public static final int FCC_GPGX = 0x47504758;
    	public static final int FCC_MAME = 0x4D414D45;
    	public static final int FCC_NUKE = 0x4E554B45;
    	public static final int FCC_NSFP = 0x4E534650;
    	public static final int FCC_ADLE = 0x4144_4C45;
    	public static final int FCC_MAXM = 0x4D41_584D;
    	public static final int FCC_VBEL = 0x5642_454C;
    	public static final int FCC_GENS = 0x4745_4E53;
    	public static final int FCC_OOTK = 0x4F4F_544B;
    	public static final int FCC_OMSX = 0x4F4D_5358;
    	public static final int FCC_CTR_ = 0x4354_5200;
    	public static final int FCC_MEDN = 0x4D45_444E;
    	public static final int FCC_NRS_ = 0x4E52_5300;
    }

    
    /**
     * Chip identifiers passed as N_setChip's Chip argument.
     */
    public static class CHIP {
    	public static final int SN76496   = 0x00;	// Texas Instruments SN76496
    	public static final int YM2413    = 0x01;	// Yamaha YM2413
    	public static final int YM2612    = 0x02;	// Yamaha YM2612
    	public static final int YM2151    = 0x03;	// Yamaha YM2151
    	public static final int SegaPCM   = 0x04;	// Sega PCM
    	public static final int RF5C68    = 0x05;	// Ricoh RF5C68
    	public static final int YM2203    = 0x06;	// Yamaha YM2203 (OPN)
    	public static final int YM2608    = 0x07;	// Yamaha YM2608 (OPNA)
    	public static final int YM2610    = 0x08;	// Yamaha YM2610 (OPNB)
    	public static final int YM3812    = 0x09;	// Yamaha YM3812
    	public static final int YM3526    = 0x0A;	// Yamaha YM3526
    	public static final int Y8950     = 0x0B;	// Yamaha Y8950
    	public static final int YMF262    = 0x0C;	// Yamaha YMF262 (OPL3)
    	public static final int YMF278B   = 0x0D;	// Yamaha YMF278B (OPL4)
    	public static final int YMF271    = 0x0E;	// Yamaha YMF271 (OPX)
    	public static final int YMZ280B   = 0x0F;	// Yamaha YMZ280B
    	public static final int RF5C164   = 0x10;	// Ricoh RF5C164
    	public static final int PWM       = 0x11;	// Sega PWM
    	public static final int AY8910    = 0x12;	// AY8910 and compatibles
    	public static final int GameBoy   = 0x13;	// Game Boy sound
    	public static final int NES       = 0x14;	// Nintendo NES
    	public static final int MultiPCM  = 0x15;	// Sega MultiPCM
    	public static final int UPD7759   = 0x16;	// uPD7759
    	public static final int OKIM6258  = 0x17;	// OKIM6258
    	public static final int OKIM6295  = 0x18;	// OKIM6295
    	public static final int K051649   = 0x19;	// K051649
    	public static final int K054539   = 0x1A;	// K054539
    	public static final int HuC6280   = 0x1B;	// HuC6280
    	public static final int C140      = 0x1C;	// C140
    	public static final int K053260   = 0x1D;	// K053260
    	public static final int Pokey     = 0x1E;	// Atari Pokey
    	public static final int QSound    = 0x1F;	// QSound
    	public static final int SCSP      = 0x20;	// SCSP
    	public static final int WSwan     = 0x21;	// Bandai WonderSwan
    	public static final int VSU       = 0x22;	// Virtual Boy VSU
    	public static final int SAA1099   = 0x23;	// Philips SAA1099
    	public static final int ES5503    = 0x24;	// Ensoniq ES5503
    	public static final int ES5506    = 0x25;	// Ensoniq ES5506
    	public static final int X1_010    = 0x26;	// Seta X1-010
    	public static final int C352      = 0x27;	// Namco C352
    	public static final int GA20      = 0x28;	// Irem GA20
    };

	@Override
	public String getVersion() {
		return "libvgm 0.51.0 by Valley Bell";
	}

	@Override
	public boolean canHandle(FileSource source) {
		// Returns false whenever the use_vgmplay preference is off, which is its default, before
		// the source is examined.
		if(!PlayerActivity.prefs.getBoolean("VGMPlugin.use_vgmplay", false)) return false;
		// Recorded before the extension test, so format reflects the last source checked, which is
		// not necessarily the one loaded.
		extension=source.getExt().toUpperCase();
		return (source.getExt().equals("VGM")||source.getExt().equals("VGZ"));
	}

	@Override
	public void getDetailedInfo(Map<String, Object> info) {
		// Defaults are written first and then overwritten from tagMap; system_name and game are
		// removed so earlier values in the map do not survive when the tags lack them.
		info.put("plugin", "VGMPlay");
		info.put("format", extension);
		info.put("frequency", frequency+"Hz");
		info.put("channels", "Stereo");
		info.put("copyright","");
		info.put("composer","-");
		info.remove("system_name");
		info.remove("game");
		if(tagMap!=null) {
			if(tagMap.containsKey("ReleaseDate")) info.put("copyright", tagMap.get("ReleaseDate"));
			// GameNameE is reported both as the game and as the album.
			if(tagMap.containsKey("GameNameE")) {
				info.put("game", tagMap.get("GameNameE"));
				info.put("album", tagMap.get("GameNameE"));
			}
			if(tagMap.containsKey("AuthorNameE")) info.put("composer", tagMap.get("AuthorNameE"));
			if(tagMap.containsKey("SystemNameE")) info.put("system_name", tagMap.get("SystemNameE"));
			if(tagMap.containsKey("TrackNameE")) info.put("title", tagMap.get("TrackNameE"));
		}
	}

	@Override
	public boolean hasOptions() {
		return true;
	}

	@Override
	public int getIntInfo(int key) {
		// 2: length, 11: frequency
		if(key==2) 
			return N_getIntInfo(songRef, key);
		// Frequency comes from the rate chosen in load rather than from the native player; every
		// other key, length included, goes to the native handle.
		if(key==11) return frequency;
		return N_getIntInfo(songRef, key);
	}

	@Override
	public boolean load(FileSource source) {
		File file=source.getFile();
		if(file==null) return false;
		// Preferences are read through Utils.getInt with string defaults; the output and chip
		// sample rates both default to 48000.
		int vsyncRate=Utils.getInt("VGMPlugin.vsync_rate", "0", 10);
		frequency=Utils.getInt("VGMPlugin.sample_rate", "48000", 10);// 48khz
		int resampleMode=Utils.getInt("VGMPlugin.resample_mode", "0", 10);
		int chipSmplRate=Utils.getInt("VGMPlugin.chip_smpl_rate", "48000", 10);
		int chipSmplMode=Utils.getInt("VGMPlugin.chip_smpl_mode", "0", 10);
		int chipCustomSmplRate=Utils.getInt("VGMPlugin.custom_chip_smpl_rate", "0", 10);
		int customSampleRate=Utils.getInt("VGMPlugin.custom_sample_rate", "0", 10);
		// Custom rates override the chosen ones only within 11025 to 96000 Hz: a custom sample
		// rate of 44100 replaces 48000, while 0 (the default) or 8000 leaves it unchanged.
		if(chipCustomSmplRate>=11025 && chipCustomSmplRate<=96000) chipSmplRate=chipCustomSmplRate;
		if(customSampleRate>=11025 && customSampleRate<=96000) frequency=customSampleRate;
		// Sent to the native side as 1 or 0.
		int nonLoopedLooping = Utils.getBoolean("VGMPlugin.nonlooped_looping", false) ? 1 : 0;
		int loopCount=Utils.getInt("VGMPlugin.loop_count", "1", 10);
		if(loopCount == 0) { // a loop count of 0 is played as 1
			loopCount = 1;
		}
		// Player loop mode 2 sets loopCount to 0, the value otherwise remapped to 1 above; the
		// mode itself is also passed natively as loopModel.
		int loopModel = PlayerActivity.getState().loopMode;
		if(loopModel == 2)
			loopCount = 0;
		
		// Tags are parsed from the in-memory data before the native load, so getDetailedInfo can
		// use them once load returns.
		tagMap = GD3Parser.getTags(source.getDataBuffer());
		
		//Working directory handed to the native player.
		File localPath = new File(Environment.getExternalStorageDirectory(), "/droidsound/vgmplay"); 
		// Creates the vgmplay directory when absent; File.mkdir creates only the final path level.
		if(!localPath.exists())
			localPath.mkdir();
		localPath = new File(Environment.getExternalStorageDirectory(), "/droidsound/vgmplay/"); 
		
		// The native side receives the directory with a trailing slash appended.
		String uTemp = localPath.getPath() + "/";
		this.songRef=N_load(file.getPath(), uTemp, loopCount, frequency, resampleMode, vsyncRate, chipSmplRate, chipSmplMode, loopModel, nonLoopedLooping);
		// Chip cores are configured only after a successful load and before N_start is called.
		if(this.songRef!=0) {
			int chip_id;
			int chip_setting;
			int chip_mode;
			
			// An unknown setting keeps the core chosen for the previous chip.
			chip_id=CHIP.SN76496;
			// Setting 0 picks the MAME core and 1 the MAXM core; any other value sends 0 as the
			// core.
			chip_setting = Utils.getInt("VGMPlugin.SN76496_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAXM;
			 else
				 chip_mode = 0;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			chip_id=CHIP.YM2413;
			chip_setting = Utils.getInt("VGMPlugin.YM2413_emucore", "0", 10);
			 // For example, with SN76496 set to 1 and YM2413 set to 3, both chips are sent the
			 // MAXM core.
			 if(chip_setting == 0)
					 chip_mode = EMU_CORES_4CC.FCC_EMU_;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 else if(chip_setting == 2)
				 chip_mode = EMU_CORES_4CC.FCC_NUKE;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			chip_id=CHIP.YM2612;
			chip_setting = Utils.getInt("VGMPlugin.YM2612_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_GPGX;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_NUKE;
			 else if(chip_setting == 2)
				 chip_mode = EMU_CORES_4CC.FCC_GENS;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			 // chip_setting still holds the YM2612 core choice at this point. A value of 1 means
			 // Nuked, whose type is sent as setting SPECIALFLAGS. This check must stay before
			 // chip_setting is reused.
			 if(chip_setting == 1) {
				 // The Nuked type is read from its own preference and sent unchanged as the
				 // SPECIALFLAGS value.
				 chip_setting = Utils.getInt("VGMPlugin.YM2612_nukedtype", "0", 10);
				 N_setChip(songRef, chip_id, CHIP_SETTING.SPECIALFLAGS, chip_setting);				 
			 }
			 
			chip_id=CHIP.YM2203;
			chip_setting = Utils.getInt("VGMPlugin.YM2203_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_EMU_;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			chip_id=CHIP.YM2608;
			// YM2608 defaults to setting 1, the MAME core, whereas YM2203 and YM2610 default to
			// EMU_.
			chip_setting = Utils.getInt("VGMPlugin.YM2608_emucore", "1", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_EMU_;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			chip_id=CHIP.YM2610;
			chip_setting = Utils.getInt("VGMPlugin.YM2610_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_EMU_;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			chip_id=CHIP.YM3812;
			chip_setting = Utils.getInt("VGMPlugin.YM3812_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_ADLE;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 else if(chip_setting == 2)
				 chip_mode = EMU_CORES_4CC.FCC_NUKE;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			 
			 // ADLE is the default core for the YMF262 too
			 chip_id=CHIP.YMF262;
			 chip_setting = Utils.getInt("VGMPlugin.YMF262_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_ADLE;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 else if(chip_setting == 2)
				 chip_mode = EMU_CORES_4CC.FCC_NUKE;
			 
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			chip_id=CHIP.AY8910;
			chip_setting = Utils.getInt("VGMPlugin.AY8910_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_EMU_;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			chip_id=CHIP.NES;
			chip_setting = Utils.getInt("VGMPlugin.NES_APU_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_NSFP;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			chip_id=CHIP.QSound;
			chip_setting = Utils.getInt("VGMPlugin.qsound_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_CTR_;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			chip_id=CHIP.SAA1099;
			chip_setting = Utils.getInt("VGMPlugin.saa1099_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_VBEL;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			
			chip_id=CHIP.HuC6280;
			// HuC6280 also defaults to setting 1, so MAME is chosen over OOTK unless the user
			// changes it.
			chip_setting = Utils.getInt("VGMPlugin.c6280_emucore", "1", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_OOTK;
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_MAME;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
			 
			 
			// YM2151 is configured last; its default 0 selects MAME, and 1 selects NUKE.
			chip_id=CHIP.YM2151;
			chip_setting = Utils.getInt("VGMPlugin.YM2151_emucore", "0", 10);
			 if(chip_setting == 0)
				 chip_mode = EMU_CORES_4CC.FCC_MAME; 
			 else if(chip_setting == 1)
				 chip_mode = EMU_CORES_4CC.FCC_NUKE;
			 N_setChip(songRef, chip_id, CHIP_SETTING.EMUCORE, chip_mode);
		}

		// N_start's return value is not checked, so the result of load depends only on N_load.
		if(songRef!=0) {
			N_start(songRef);
		}
		
		return songRef!=0;
	}
	
	@Override
	public int getSoundData(short[] buffer, int size) {
		int len;
		ByteBuffer bb;
		// A new direct buffer of size*2 bytes is allocated on each call and read as little-endian
		// shorts; for example, size 4096 takes 8192 bytes.
		bb=ByteBuffer.allocateDirect(size*2).order(ByteOrder.LITTLE_ENDIAN);
		len=N_getSoundData2(songRef, bb, size);
		// Copies len samples into buffer from index 0; on -1 the buffer is left as it was and -1
		// is returned.
		if(len!=-1) bb.asShortBuffer().get(buffer, 0, len);
		return len;
	}
	
	@Override
	public String getStringInfo(int key) {
		// Returns null for keys that loadInfo did not set or when no tags were found.
		return infoMap.get(key);
	}

	@Override
	public boolean loadInfo(FileSource source) {
		File file=source.getFile();
		if(file==null) return false;
		// Cleared first so that a file without tags keeps no values from the previous file.
		infoMap.clear();
		// Tags are read from the file path here, whereas load parses the data buffer; the result
		// also replaces the shared tagMap.
		if((tagMap=GD3Parser.getTags(file.getPath()))!=null) {
			infoMap.put(0,tagMap.get("TrackNameE"));
			infoMap.put(5,tagMap.get("GameNameE"));
			//Release date
			infoMap.put(4,tagMap.get("ReleaseDate"));
			//Composer information
			infoMap.put(1,tagMap.get("AuthorNameE"));
		}
		// Returns true whenever a file is present, even when it has no tags.
		return true;
	}

	@Override
	public int getSoundDataf(float[] buffer, int size) {
		
		return 0;
	}

	@Override
	public void unload() {
		// Resetting the handle to zero makes a second unload call skip the native release.
		if(songRef!=0) {
			N_unload(songRef);
			songRef=0;
		}
		
		// Leaves tagMap null, which getDetailedInfo checks before reading it.
		if(tagMap != null) {
			tagMap.clear();
			tagMap = null;			
		}
	}
}
