/*
 * Exercises the plugin layer without the user interface. Files are written into the player's mods
 * directory, FileIdentifier.canHandle lists the plugins that claim a name, and open() builds a
 * fresh instance of each candidate in turn, keeping the first whose canHandle and load accept the
 * source. Tests then read the title, length, subtunes and detailed info, pull one buffer of
 * samples, and unload. Several tests change preferences through pref() before opening, to switch
 * which plugin takes an extension. The activity is started before each test so that prefs and
 * modsDir exist.
 */
package com.garretor.droidsounde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garretor.droidsounde.Tests.PluginTester;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Songs identified, loaded and played through the plugins, as the player does it. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private ActivityController<PlayerActivity> app;
    private File root;

    @Before
    public void start() {
        app = Launcher.start();
        // put() writes every test file into this directory, the one the player browses.
        root = PlayerActivity.getState().modsDir;
    }

    @After
    public void stop() throws ReflectiveOperationException {
        Launcher.stop(app);
    }

    private String put(String name, byte[] data) throws IOException {
        return TestSongs.write(new File(root, name), data).getPath();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** s followed by zeros up to n bytes. */
    private static byte[] padded(String s, int n) {
        // ByteBuffer.allocate zero-fills, so padded("HVL\1", 512) is those four bytes followed by
        // 508 zeros; a string longer than n makes put throw.
        return ByteBuffer.allocate(n).put(bytes(s)).array();
    }

    private static void pref(String key, Object value) {
        // Booleans are stored as booleans and anything else as its string, so
        // pref("MIDIPlugin.player", 1) stores "1". commit writes synchronously, so the next open
        // sees the value.
        if (value instanceof Boolean) PlayerActivity.prefs.edit().putBoolean(key, (Boolean) value).commit();
        else PlayerActivity.prefs.edit().putString(key, value.toString()).commit();
    }

    /** As the player opens a song: the plugins that claim its name, then the first that loads it. */
    private static DroidSoundPlugin open(String path) throws ReflectiveOperationException {
        List<DroidSoundPlugin> candidates = FileIdentifier.canHandle(path);
        // A null from canHandle means no plugin claims the extension; open also returns null when
        // every candidate rejects the file or fails to load it.
        if (candidates == null) return null;
        FileSource source = FileSource.create(path);
        for (DroidSoundPlugin c : candidates) {
            // The listed candidates are used only for their class; each attempt loads into a new
            // instance made with the no-argument constructor.
            DroidSoundPlugin p = c.getClass().getDeclaredConstructor().newInstance();
            if (p.canHandle(source) && p.load(source)) return p;
        }
        return null;
    }

    /**
     * Reduces a load to the simple class name of the plugin that took the file, or null, and
     * unloads it so that no loaded plugin outlives the check.
     */
    private static String played(String path) throws ReflectiveOperationException {
        DroidSoundPlugin p = open(path);
        if (p == null) return null;
        p.unload();
        return p.getClass().getSimpleName();
    }

    /** What the player reads when a song starts: title, length, subtunes and the detailed info. */
    private static Map<String, Object> info(DroidSoundPlugin p) {
        Map<String, Object> info = new HashMap<>();
        // Indexes 0, 2 and 6 give title, length and subtune count; getDetailedInfo then adds its
        // own keys, such as composer, format or game, to the same map.
        info.put("title", p.getStringInfo(0));
        info.put("length", p.getIntInfo(2));
        info.put("subtunes", p.getIntInfo(6));
        p.getDetailedInfo(info);
        return info;
    }

    private static int samples(DroidSoundPlugin p) {
        // Plugins that decode to floats are read through the float call and the others through
        // shorts; the returned sample count only has to be positive.
        return p.hasFloatData() ? p.getSoundDataf(new float[4096], 4096) : p.getSoundData(new short[4096], 4096);
    }

    @Test
    public void playsAFileOfEachPluginFamily() throws Exception {
        // Four arbitrary bytes followed by zeros, for plugins that accept any content. Rows whose
        // plugin checks a header get one instead: an MDX title line, SNDH tags, a MIDI MThd chunk
        // or the HVL magic.
        byte[] any = padded("\1\2\3\4", 512);
        Object[][] table = {
                {"a.sap", any, "ASAPPlugin", null}, {"a.sop", any, "AdPlugin", null},
                {"a.wma", any, "FFMPlugin", null}, {"a.fur", any, "FurnacePlugin", null},
                {"a.gbs", any, "GBSPlayPlugin", null}, {"a.hvl", padded("HVL\1", 512), "HivelyPlugin", null},
                {"a.kss", any, "KSSPlugin", null}, {"a.kt", any, "KlysPlugin", null},
                {"a.mdx", padded("Mdx Song\r\n\u001a\0", 512), "MDXPlugin", "Mdx Song"},
                {"a.ncsf", any, "NCSFPlugin", null}, {"a.org", any, "OrgaPlugin", null},
                {"a.mod", any, "PlayPTModPlugin", null}, {"a.ptcop", any, "PxtPlugin", null},
                {"a.sndh", padded("\0\0\0\0\0\0\0\0\0\0\0\0SNDHTITLSndh Song\0HDNS", 512), "SNDHPlugin", "Sndh Song"},
                {"a.snsf", any, "SNSFPlugin", null}, {"a.ym", any, "STSoundPlugin", null},
                {"a.v2m", any, "V2Plugin", null}, {"a.mid", padded("MThd\0\0\0\6\0\0\0\1\0\140", 64), "MIDIPlugin", null},
        };
        for (Object[] row : table) {
            String path = put((String) row[0], (byte[]) row[1]);
            DroidSoundPlugin p = open(path);
            assertNotNull(path, p);
            assertEquals(path, row[2], p.getClass().getSimpleName());
            Map<String, Object> info = info(p);
            // The fourth column is checked only where it is non-null, for formats whose fixture
            // carries a title.
            if (row[3] != null) assertEquals(path, row[3], info.get("title"));
            assertTrue(path, samples(p) > 0);
            p.unload();
        }
    }

    @Test
    public void playsTheTracksOfACueSheet() throws Exception {
        TestSongs.wav(new File(root, "a.wav"), 1, "Wav");
        DroidSoundPlugin p = open(put("a.cue", bytes("PERFORMER \"Band\"\nFILE \"a.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"One\"\n"
                + "    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 01 00:00:03\n")));
        // The sheet's WAV is played by MP3Plugin, and the sheet gives it two subtunes.
        assertEquals("MP3Plugin", p.getClass().getSimpleName());
        assertEquals(2, p.getIntInfo(6));
        assertEquals("One", p.getStringInfo(0));
        // "Band" comes from the sheet-level PERFORMER line, not from a track.
        assertEquals("Band", p.getStringInfo(1));
        // Track 1 runs from 00:00:00 to 00:00:03, that is 3 frames or 40 ms, and track 2 has the
        // remaining 960 ms; 40 + 960 = 1000 ms, the one-second WAV.
        assertEquals(40, p.getIntInfo(2));
        assertTrue(p.setTune(1));
        assertEquals("Two", p.getStringInfo(8));
        assertEquals(960, p.getIntInfo(2));
        // the second track starts 3 frames (40 ms, 320 samples) into the file
        float[] got = new float[2];
        p.getSoundDataf(got, 2);
        ByteBuffer pcm = ByteBuffer.wrap(TestSongs.pcm(1)).order(ByteOrder.LITTLE_ENDIAN);
        // Sample frame 320 starts at byte 320 * 4; its first 16-bit value, divided by 32768, must
        // equal the first float the second track returns.
        assertEquals(pcm.getShort(320 * 4) / 32768f, got[0], 1e-4f);
        p.unload();
    }

    @Test
    public void readsTagsAndSubtunes() throws Exception {
        DroidSoundPlugin gsf = open(put("a.gsf", TestSongs.psf(0x22, "title=Gsf Song\nartist=Gsf Man\nlength=1:05\nfade=5\n")));
        assertEquals("Gsf Song", gsf.getStringInfo(0));
        assertEquals("Gsf Man", gsf.getStringInfo(1));
        // The length is the tag plus its fade: length=1:05 is 65000 ms, and fade=5 adds 5000,
        // giving 70000.
        assertEquals(70000, gsf.getIntInfo(2));

        Map<String, Object> info = info(open(put("a.s98", TestSongs.s98("S98 Song", "S98 Man"))));
        assertEquals("S98 Song", info.get("title"));
        assertEquals("S98 Man", info.get("composer"));
        assertEquals("S98v3", info.get("format"));

        // The VGM preference is set before opening so that the VGM file is read through vgmplay.
        pref("VGMPlugin.use_vgmplay", true);
        String path = put("a.vgm", TestSongs.vgm("Vgm Song", "Vgm Game", "Vgm Man", "1990"));
        info = info(open(path));
        assertEquals("Vgm Song", info.get("title"));
        assertEquals("Vgm Man", info.get("composer"));
        assertEquals("Vgm Game", info.get("game"));
        // The first candidate's loadInfo reads the tags without loading the song, including the
        // year at index 4.
        DroidSoundPlugin tags = FileIdentifier.canHandle(path).get(0);
        assertTrue(tags.loadInfo(FileSource.create(path)));
        assertEquals("Vgm Song", tags.getStringInfo(0));
        assertEquals("1990", tags.getStringInfo(4));

        pref("NSFPlugin.fmt_override_nsf", true);
        // The NSF plugin needs the override preference to claim .nsf; composer "Composer" and
        // "1990 Maker" come from the TestSongs.nsf fixture.
        DroidSoundPlugin p = open(TestSongs.nsf(new File(root, "a.nsf"), 3, "Nsf Song").getPath());
        assertEquals(3, p.getIntInfo(6));
        assertEquals(3, p.getSongMap().size());
        assertEquals("Nsf Song", p.getStringInfo(0));
        assertEquals("Composer", p.getStringInfo(1));
        assertEquals("1990 Maker", p.getStringInfo(4));
        // a playlist beside it: a title ending in its length, and a length in seconds.fraction
        pref("NSFPlugin.use_playlist", true);
        // Each line gives file::type, subtune index, title and length. "7" becomes 7000 ms and
        // "3.0" becomes 3000 ms, and the title "Seven 7" keeps its trailing number.
        put("a.m3u", "a.nsf::NSF,0,Seven 7,7,\na.nsf::NSF,1,Three,3.0,\n".getBytes());
        p = open(new File(root, "a.nsf").getPath());
        assertEquals("Seven 7", p.getSongMap().get(0).subtunetitle);
        assertEquals(7000, p.getSongMap().get(0).subtunelength);
        assertEquals(3000, p.getSongMap().get(1).subtunelength);
    }

    @Test
    public void overlappingExtensionsGoWherePrefsAndHeadersSay() throws Exception {
        // The .m extension is split by header bytes between AdPlugin and PMDPlugin; a header that
        // neither accepts loads nothing.
        assertEquals("AdPlugin", played(put("a.m", padded("\1\1\0\0\0\7", 64))));
        assertEquals("PMDPlugin", played(put("b.m", padded("\0\u0018\0", 64))));
        assertNull(played(put("c.m", padded("\1\2\3\4\5\6", 64))));
        byte[] imf = padded("", 64);
        // A '0' at byte 63 is accepted by AdPlugin as an IMF, but putting "IM10" at bytes 60 to 63
        // marks the other .imf format, and then no plugin loads the file.
        imf[63] = '0';
        assertEquals("an AdLib IMF", "AdPlugin", played(put("a.imf", imf)));
        System.arraycopy("IM10".getBytes(), 0, imf, 60, 4);
        assertNull("an Imago Orpheus module", played(put("b.imf", imf)));
        pref("NSFPlugin.fmt_override_nsf", true);
        // A .snsf with a "PSF#" header goes to SNSFPlugin.
        assertEquals("SNSFPlugin", played(put("a.snsf", padded("PSF#", 64))));

        String mid = put("a.mid", padded("MThd\0\0\0\6\0\0\0\1\0\140", 64));
        String lds = put("a.lds", padded("LDS", 64));
        // By default .lds goes to the MIDI plugin; the Adlib override moves it to AdPlugin.
        assertEquals("MIDIPlugin", played(lds));
        pref("AdlibPlugin.override", true);
        assertEquals("AdPlugin", played(lds));
        // Player "1" plus a soundfont file in the soundfont folder beside the mods directory makes
        // BASSMIDIPlugin take the .mid.
        pref("MIDIPlugin.player", 1);
        pref("BASSMIDIPlugin.soundfont", "a.sf2");
        put("../soundfont/a.sf2", padded("RIFF\0\0\0\0sfbk", 64));
        assertEquals("BASSMIDIPlugin", played(mid));

        String mdx = put("a.mdx", padded("Mdx Song\r\n\u001a\0", 512));
        assertEquals("MDXPlugin", played(mdx));
        // MDXPlugin.player "1" hands the same .mdx to MDX2Plugin.
        pref("MDXPlugin.player", 1);
        assertEquals("MDX2Plugin", played(mdx));

        String wav = TestSongs.wav(new File(root, "a.wav"), 1, "Wav").getPath();
        assertEquals("MP3Plugin", played(wav));
        // WAV goes to MP3Plugin unless both the general FFmpeg override switch and its WAV switch
        // are on.
        pref("ffmplugin.enable_overrides", true);
        pref("ffmplugin.override_wav", true);
        assertEquals("FFMPlugin", played(wav));
    }

    @Test
    public void failsOnUnknownMissingOrIncompleteFiles() throws Exception {
        // An unknown extension gets no candidates at all, while known extensions whose files are
        // absent have candidates but none loads.
        assertNull(FileIdentifier.canHandle(put("a.xyz", padded("", 64))));
        for (String name : new String[] {"none.mod", "none.wav", "none.mdx", "none.gsf"}) {
            assertNull(name, open(new File(root, name).getPath()));
        }
        // a minigsf whose library is missing
        assertNull(open(put("a.minigsf", TestSongs.psf(0x22, "_lib=none.gsflib\ntitle=x\n"))));
        // every plugin's library loads, so the list holds every plugin
        assertEquals(29, DroidSoundPlugin.getPluginList().size());
    }

    @Test
    public void pluginTesterRunsOverItsFiles() throws IOException {
        // The tester reads the device's /sdcard/TestMusic; a song of a float-sample plugin is read as shorts.
        File sndh = TestSongs.write(new File("/sdcard/TestMusic/Vectronix.sndh"), TestSongs.sndh("Vectronix", "Maker", "1990"));
        try {
            assertTrue(new PluginTester().run_tests());
        } finally {
            sndh.delete();
            sndh.getParentFile().delete();
        }
        // The last line the tester logs must be "Test done", with a line for the SNDH song and its
        // plugin, and a failure line for an S98 path that this test never writes.
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("PluginTester");
        assertEquals("Test done", log.get(log.size() - 1).msg);
        assertTrue(log.stream().anyMatch(l -> l.msg.startsWith("Vectronix.sndh -- SNDHPlugin -- ")));
        assertTrue(log.stream().anyMatch(l -> l.msg.equals("Test failed: /sdcard/TestMusic/01_ys_01.s98")));
    }
}
