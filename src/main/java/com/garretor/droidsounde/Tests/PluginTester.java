/*
 * Runs regression checks of audio plugins against fixed test tunes. For each file name in the
 * table, it asks FileIdentifier which plugins can handle that file in a fixed storage folder. Each
 * plugin decodes up to 500 chunks, and the produced PCM is hashed with SHA-1. The hash is joined
 * with the plugin's simple class name and compared with the stored string, so a match also shows
 * the expected plugin produced it. The shared digest must be created by init before test_Plugin
 * runs, and run_tests calls init itself. Results appear only in debug logging.
 */
package com.garretor.droidsounde.Tests;

import com.garretor.droidsounde.FileIdentifier;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.file.RealFileSource;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.garretor.droidsounde.utils.Log;
import com.google.common.io.BaseEncoding;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginTester {

	/**
	 * Maps a test file name to its expected result: the plugin simple class name, " -- ", then the
	 * upper-case hex SHA-1. This format must match the unique_id built in test_Plugin exactly.
	 */
	private final static Map<String, String> TEST_FILES = new HashMap<String, String>();
	/**
	 * A single digest is reused for every file. test_Plugin resets it after each one so one file's
	 * bytes never leak into the next hash.
	 */
	private MessageDigest sha1;

	/**
	 * Fills the static table on each construction. Repeated puts overwrite the same keys, so the
	 * table holds 33 entries however many testers are built.
	 */
	public PluginTester() {
		TEST_FILES.put("01 Theme of Rockman EXE.minigsf","mGBAPlugin -- 31451A6EE61D5BD8ECEA8EB6E5068E19B6C48167");
		TEST_FILES.put("01_ys_01.s98","S98Plugin -- 732F914721576664346B9E4D53CE56D3EC6C7B7C");
		TEST_FILES.put("4-Mat - Eternity.xm","OpenMPTPlugin -- 0F6DB5E8623DAEB7939437F187CA0534CA5A9CC9");
		TEST_FILES.put("AceMan - #reload.ahx","HivelyPlugin -- E5B5DCB5D74812CA3F9BE9CAC99CF0D70C57A384");
		TEST_FILES.put("Artificial Intelligence Bomb.nsfe","NSFPlugin -- B8A40B94FF681F04D219A0CDAC3E0A3897E6E5AB");
		TEST_FILES.put("bgm_cr_002.at3","VGMStreamPlugin -- A9F3AAC4EB439F917D0554226A84761427E962C4");
		TEST_FILES.put("bgm_dlc01_02.msf","VGMStreamPlugin -- D64674C8D140C4E49CF0CDB3FBFED77F28D90180");
		TEST_FILES.put("Castlevania.nsfe","NSFPlugin -- FF5E5EA0855F0A24D431FB3E4DA21433B6F8A299");
		TEST_FILES.put("Chrono Cross (Time of the Dreamwatch).psf","HEPlugin -- B3ED103012A7252685C3433B0009A35A1E8CC79E");
		TEST_FILES.put("Dawe Lowe - International Karate+.dl","UADEPlugin -- 1E21F280FD8BF3B2DEFA46BF713E159AFE0B687B");
		TEST_FILES.put("Duck Tales.nsfe","NSFPlugin -- A519E76A729C89A87146414C5C30DB41204F1A6B");
		TEST_FILES.put("Firefox + Tip - Enigma.mod","OpenMPTPlugin -- BD8842E17BCE9F83E213F80225E173715DD583E6");
		TEST_FILES.put("GALWAY.SOP", "AdPlugin -- 09381075105FFD73FDD81EA9F8560E6DC71BBF60");
		TEST_FILES.put("Ghidorah - Ghidapop.xm","OpenMPTPlugin -- 816475A074A9C592801A56C103BCE2AFDE383629");
		TEST_FILES.put("Gs_01.M","PMDPlugin -- 9CD702B0B120CECD26ACC829BA5CA75AAEDB1285");
		TEST_FILES.put("Gs_01.M2","PMDPlugin -- 6F22C8FB3B6A75DECB969DDBD320747C5493B06E");
		TEST_FILES.put("hybrid.xad","AdPlugin -- AFEF43AB343EC0F199E6D5F6637BB69C3C93B705");
		TEST_FILES.put("inid.bin-000-1c.dsf","HTPlugin -- 91E043A19F30D0AEE2D0F831B30B191064559527");
		TEST_FILES.put("Intensity_200hz.sndh", "SC68Plugin -- 0E6EF55E7724A2CC39F4057922143B4CCE9196DE");
		TEST_FILES.put("JCH - The Alibi.d00","AdPlugin -- 73573F90E4B5607A5766E36C600A3002F5936D9B");
		TEST_FILES.put("Jesper Olsen - aaaaarggghhh.d00","AdPlugin -- 0CAC056BE74F0E81F9F495397E0CB00631ACAA2E");
		TEST_FILES.put("M0d - Incognito Crust.hvl","HivelyPlugin -- A863F63BC94F2D941C8487F9D19EFD5D6781D086");
		TEST_FILES.put("Martin Galway - Ultima Runes of Virtue II.gbs","GMEPlugin -- 825A78BEE23937CB9B39A1189AA9C6A8899DC4B1");
		TEST_FILES.put("Mega Man 2.nsfe","NSFPlugin -- 1EFC7728CD52AAF6D291F799022F784157E3C7C4");
		TEST_FILES.put("n-tune 003.nsf","NSFPlugin -- 5FD47913CAAFE350AEBCA285D527E14CDA9A0988");
		TEST_FILES.put("Nebulah - Diverted Experience.kt","KlysPlugin -- FCCB84ED4F53BE13D015F2FDFA1013DF2B400A43");
		TEST_FILES.put("Purple Motion - Skyrider.s3m","OpenMPTPlugin -- 624B098742B7A98D167F64A2DF4ADF7B1C9D5BCA");
		TEST_FILES.put("RI051.RIX","AdPlugin -- 7D2326FF2108D70C6DA9F7A70C00F8E34F8F9BD4");
		TEST_FILES.put("Sangokushi 2 - Haou no Tairiku (1992-06-10)(-)(Namco).nsfe","NSFPlugin -- E748307C08E7F237AB1DDEE8979687BEA8306F99");
		TEST_FILES.put("sftr.spc","GMEPlugin -- 136A84E3B13388A9E595BD1C9D924804DC6C0B38");
		TEST_FILES.put("sparse01.miniusf","USFPlugin -- 16FB5EE37307DB4A6D4C221DFFA61022AAF21CA4");
		TEST_FILES.put("tora try.nsf","NSFPlugin -- 42EE74548FED2D2D561F5330DBF15B1083322C84");
		TEST_FILES.put("Vectronix.sndh","SC68Plugin -- D42D2BE9CD2C74D693AF22E3FFD39E3EE21AD81B");
	}

	/**
	 * Returns false only when the platform lacks SHA-1, and then sha1 stays null.
	 */
	public boolean init() {
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the plugin's class name plus the digest of its output equals sha1sum.
	 * A failed load returns false before anything is hashed.
	 */
	private boolean test_Plugin(DroidSoundPlugin dsp, FileSource f, String sha1sum) {
		int song_pos;
		final int MAX_SONG_LENGTH_TO_TEST = 500;
		final int BUFFER_SIZE = 8192;
		final int SONGLENGTH = 200000;
		int offset = 0;
		// ByteBuffer defaults to big-endian order, so the hash covers each 16-bit sample written
		// high byte first.
		ByteBuffer out_buffer = ByteBuffer.allocate(SONGLENGTH);
		// The backing array handed to the plugin holds 100000 shorts, far more than the 8192
		// passed as the request size.
		ShortBuffer temp_buf = ShortBuffer.allocate(SONGLENGTH/2);
		short[] temp_array = temp_buf.array();

		if(!dsp.load(f)) {
			Log.d("PluginTester", "song load failed: %s", f.getName());
			return false;
		}
		// song_pos advances only on calls that return samples; an empty or failed read ends the
		// test before the 500 chunks.
		for(song_pos = 0; song_pos < MAX_SONG_LENGTH_TO_TEST;) {
			int samples = dsp.getSoundData(temp_array, BUFFER_SIZE);
			if(samples > 0) {
				// Each chunk is copied to the start of out_buffer through a fresh view. Only the
				// first samples*2 bytes are current, and those are what get hashed; for example,
				// 4096 samples give 8192 bytes.
				out_buffer.asShortBuffer().put(temp_array, offset, samples);
				song_pos ++;
				sha1.update(out_buffer.array(), 0, samples*2);
			} else {
				break;
			}
		}
		dsp.unload();
		byte[] expected = sha1.digest();
		// Upper-case base16 keeps the result comparable with the table's stored hex strings.
		String sha1Hex = BaseEncoding.base16().upperCase().encode(expected);
		
		String unique_id = dsp.getClass().getSimpleName() + " -- " + sha1Hex;
		Log.d("PluginTester", "%s -- %s -- %s", f.getName(), dsp.getClass().getSimpleName(), sha1Hex);
		// Clearing here readies the shared digest for the next file or plugin.
		sha1.reset();
		return unique_id.equals(sha1sum);
	}

	/**
	 * Always returns true, so pass or fail is visible only in the log. A file passes if any
	 * candidate plugin that was not skipped reproduces its expected string.
	 */
	public boolean run_tests() {

		init();
		for(String name : TEST_FILES.keySet()) {
			String sha1sum = TEST_FILES.get(name);
			String source_path = "/sdcard/TestMusic/" + name;
			// Files that no plugin claims (a null list) are skipped without being logged as
			// failures.
			List<DroidSoundPlugin> dsps = FileIdentifier.canHandle(source_path);
			if(dsps == null) {
				continue;
			}
			boolean tested = false;
			for(DroidSoundPlugin dsp: dsps) {
				// ZX and UADE plugins are skipped when another plugin can handle the file
				if(dsp.getClass().getSimpleName().equals("ZXPlugin") && dsps.size() > 1) {
					continue;
				}
				if(dsp.getClass().getSimpleName().equals("UADEPlugin") && dsps.size() > 1) {
					continue;
				}
				// Each candidate is given its own new file source for the same path.
				if(test_Plugin(dsp, new RealFileSource(new File(source_path)), sha1sum)) {
					tested = true; 
				}
			}
			if(!tested) {
				Log.d("PluginTester", "Test failed: %s", source_path);
			}
		}
		Log.d("PluginTester", "Test done");
		return true;
	}

}
