/*
 * Runs the file layer on a started app: songs read through zip, 7z and LHA archives addressed as
 * folders, the browser's listing of archive contents, missing archives and entries, the file cache
 * limit, the PLS, M3U, ASX and CUE parsers, and the assets unpacked at first start. Before each
 * test Launcher starts the player activity and its service, and after it stops them and drops
 * their shared state, so files written with put() land in the music folder of a freshly started
 * app.
 */
package com.garretor.droidsounde;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.garretor.droidsounde.file.FileCache;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.AsxFile;
import com.garretor.droidsounde.utils.CueFile;
import com.garretor.droidsounde.utils.FilterParser;
import com.garretor.droidsounde.utils.M3UParser;
import com.garretor.droidsounde.utils.PlsFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Songs in archives, archive listings, playlists and the assets unpacked at first start. */
@RunWith(RobolectricTestRunner.class)
public class FileSourcesTest {
    /** dir/song.mod and dir/other.pdx, made with 7-Zip (LZMA2). */
    private static final String SEVEN_Z = "N3q8ryccAARndIqTwgAAAAAAAAAhAAAAAAAAAPNjJfDgBD4AQV0AKBEHVW8dsqnhtRP7E/imnhXpUel1sfJkzdguCZtQ68fC90lbHBfHxNwIgMb4o3bVEVPW/653hjXWP/z4fcSVBgAAAACBMweuD9JnHT1AwJDS/31pTY+Y3l1pyHJd3HqAv2BAoDa1YO6LJJ7MAkrU6uL3/KgLa89yOZ68334hQYsZejX/X+BrtV7u+FFOULSDISa8W4WEiF6oUk//u4ZsdqKzVwrshOiZ5gshzqShd9agDT9IBYWvQAAAABcGSQEJeQAHCwEAASMDAQEFXQAQAAAMgI4KAW0bUs0AAA==";
    /** dir/song.mod packed with lh5 under a level-2 header, then dir\other.pdx stored (lh0) under a level-0 header. */
    private static final String LHA = "MQAtbGg1LUIAAAA4BAAAf5MhayACSV0ABQAA+60LAAFzb25nLm1vZAcAAmRpcv8AAAAsSm6NT/R2gHSkyqtACJPwKMNU/9T15P6kb6dtIAAIBu+zzMy95vRYRULqKufNk75UAqIVIKmFUCqhTXjXjXn94CPvLWxoMC0HAAAABwAAANOaj10gAA1kaXJcb3RoZXIucGR4T3dQRFhCQU5LAA==";
    /**
     * The content of dir/other.pdx in every archive, compared byte for byte once extracted.
     */
    private static final byte[] PDX = "PDXBANK".getBytes(StandardCharsets.US_ASCII);

    private ActivityController<PlayerActivity> app;
    private File root;

    @Before
    public void start() {
        app = Launcher.start();
        // The music folder of the state that Launcher.start set up; every put() writes under it.
        root = PlayerActivity.getState().modsDir;
    }

    @After
    public void stop() throws ReflectiveOperationException {
        Launcher.stop(app);
    }

    /** The song the archives hold: 1080 bytes of repeated lines, so lh5 packs it with matches. */
    private static byte[] song() {
        StringBuilder b = new StringBuilder();
        // Each line is 27 ASCII bytes ("M.K." plus three digits, " song data pattern ", a
        // newline), so 40 lines make 1080; the digits repeat every 7 lines, giving the packer
        // repeats to match.
        for (int i = 0; i < 40; i++) b.append(String.format("M.K.%03d song data pattern \n", i % 7));
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private File put(String name, byte[] data) throws IOException {
        return TestSongs.write(new File(root, name), data);
    }

    private File put(String name, String text) throws IOException {
        return put(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** x.zip, x.7z and x.lha in the music folder, each holding dir/song.mod and dir/other.pdx. */
    private void putArchives() throws IOException {
        // The zip is built here with java.util.zip, while the 7z and LHA bytes come from the
        // constants above.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("dir/song.mod"));
            z.write(song());
            z.putNextEntry(new ZipEntry("dir/other.pdx"));
            z.write(PDX);
        }
        put("x.zip", zip.toByteArray());
        put("x.7z", Base64.getDecoder().decode(SEVEN_Z));
        put("x.lha", Base64.getDecoder().decode(LHA));
    }

    @Test
    public void readsASongInsideZip7zAndLhaArchives() throws IOException {
        putArchives();
        for (String arc : new String[] {"x.zip", "x.7z", "x.lha"}) {
            // The archive stands as a folder in the path, so one reference form reaches the entry
            // in each format.
            FileSource fs = FileSource.create(root + "/" + arc + "/dir/song.mod");
            assertEquals(arc, "MOD", fs.getExt());
            assertEquals(arc, song().length, fs.getLength());
            assertArrayEquals(arc, song(), fs.getDataBuffer());
            // native loaders get a local copy; companions come from the same archive folder
            assertArrayEquals(arc, song(), Files.readAllBytes(fs.getFile().toPath()));
            assertArrayEquals(arc, PDX, fs.getRelative("other.pdx").getDataBuffer());
            // getFileList names the files beside the song in its archive folder, without the
            // folder prefix.
            assertEquals(arc, Set.of("song.mod", "other.pdx"), fs.getFileList());
            fs.close();
        }
    }

    @Test
    public void listsAnArchiveAsTheBrowserDoes() throws IOException {
        putArchives();
        for (String arc : new String[] {"x.zip", "x.7z", "x.lha"}) {
            // The root of an archive lists the parent row and its one folder.
            assertEquals(arc, List.of("..", "dir"), rows(root + "/" + arc, "FILENAME"));
            // only files a plugin plays are listed
            Cursor c = PlayerActivity.getState().songDatabase.getFilesInPath(root + "/" + arc + "/dir", 0);
            // Two rows, song.mod being the second; other.pdx gets none.
            assertEquals(arc, 2, c.getCount());
            c.moveToPosition(1);
            assertEquals(arc, "song.mod", c.getString(c.getColumnIndex("FILENAME")));
            assertEquals(arc, song().length, c.getLong(c.getColumnIndex("FILESIZE")));
            // Rebuilds the reference from the row's PATH and FILENAME columns and reads it back,
            // so a listed row leads to the same bytes.
            String path = c.getString(c.getColumnIndex("PATH")) + "/" + c.getString(c.getColumnIndex("FILENAME"));
            assertArrayEquals(arc, song(), FileSource.create(path).getDataBuffer());
        }
    }

    /**
     * Reads one column of every row of the browser listing for path, in cursor order.
     */
    private static List<String> rows(String path, String column) {
        Cursor c = PlayerActivity.getState().songDatabase.getFilesInPath(path, 0);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex(column)));
        return out;
    }

    @Test
    public void missingArchivesAndEntriesGiveNoContent() throws IOException {
        putArchives();
        // Each reference fails at a different step: an absent zip, an absent entry in a zip, an
        // absent entry at a 7z's root, an absent LHA file, and an absent entry in an LHA.
        for (String ref : new String[] {"none.zip/dir/song.mod", "x.zip/dir/none.mod", "x.7z/none.mod", "none.lha/a.mod", "x.lha/dir/none.mod"}) {
            FileSource fs = FileSource.create(root + "/" + ref);
            assertNull(ref, fs.getDataBuffer());
            assertNull(ref, fs.getFile());
        }
        // For an absent archive the listing is no cursor at all rather than an empty one.
        assertNull(PlayerActivity.getState().songDatabase.getFilesInPath(root + "/none.zip", 0));
        // a folder that only has an archive's name holds plain files
        put("music.zip/a.mod", PDX);
        assertArrayEquals(PDX, FileSource.create(root + "/music.zip/a.mod").getDataBuffer());
    }

    @Test
    public void keepsTheFileCacheWithinItsLimit() throws IOException {
        putArchives();
        // With a limit of 0, caching the second extracted file evicts the first, while the newest
        // stays on disk until emptyfileCache.
        FileCache.getInstance().setLimitSize(0);
        try {
            File first = FileSource.create(root + "/x.zip/dir/song.mod").getFile();
            File second = FileSource.create(root + "/x.zip/dir/other.pdx").getFile();
            assertFalse(first.exists());
            assertTrue(second.exists());
            FileCache.getInstance().emptyfileCache();
            assertFalse(second.exists());
        } finally {
            // Restored in finally so a failed assertion does not leave a zero limit on the shared
            // cache for later tests.
            FileCache.getInstance().setLimitSize(100);
        }
    }

    @Test
    public void parsesPlaylistsAndCueSheets() throws IOException {
        // Title2 is absent, and neither the header line nor NumberOfEntries counts as media.
        PlsFile pls = new PlsFile(put("a.pls", "[playlist]\nFile1=http://h/1.mp3\nTitle1=One\nFile2=http://h/2.ogg\nNumberOfEntries=2\n"));
        assertEquals(List.of("http://h/1.mp3", "http://h/2.ogg"), pls.getMediaList());
        assertEquals("One", pls.getDescription(0));
        // Asked in a different case than the lowercased key it was stored under.
        assertEquals("2", pls.getVariable("NumberOfEntries"));

        // CRLF endings, a blank line between entries, and an EXTINF line only before the first;
        // the number before the comma is left out of the description.
        M3UParser m3u = new M3UParser(put("a.m3u", "#EXTM3U\r\n#EXTINF:123,First\r\nhttp://h/1.mp3\r\n\r\nhttp://h/2.mp3\r\n"));
        assertEquals(List.of("http://h/1.mp3", "http://h/2.mp3"), m3u.getMediaList());
        assertEquals("First", m3u.getDescription(0));
        assertNull(m3u.getDescription(1));

        AsxFile asx = new AsxFile(put("a.asx", "<ASX version=\"3.0\"><ENTRY><TITLE>Radio</TITLE><AUTHOR>Me</AUTHOR>"
                + "<REF HREF=\"http://h/1\"/><REF HREF=\"http://h/2\"/></ENTRY><ENTRY><REF HREF=\"http://h/3\"/></ENTRY></ASX>"));
        // Refs from both ENTRY elements come out as one flat list in document order.
        assertEquals(List.of("http://h/1", "http://h/2", "http://h/3"), asx.getMediaList());
        assertEquals(3, asx.getMediaCount());
        assertEquals("Radio", asx.getTitle());
        assertEquals("Me", asx.getAuthor());
        // A playlist that can't be read gives no media, as PLS and M3U do.
        assertEquals(List.of(), new AsxFile(new File(root, "gone.asx")).getMediaList());

        CueFile cue = new CueFile(put("a.cue", "REM GENRE Chip\nREM DATE 1992\nPERFORMER \"Band\"\nTITLE \"Album\"\n"
                + "FILE \"song.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n"
                + "  TRACK 02 AUDIO\n    TITLE \"Main\"\n    PERFORMER \"Solo\"\n    INDEX 01 01:02:30\n").getPath());
        assertEquals("Band", cue.getPerformer());
        assertEquals("Album", cue.getTitle());
        assertEquals("Chip", cue.getGenre());
        assertEquals(1992, cue.getYear());
        assertEquals(1, cue.getFileCount());
        cue.setFileByName("song.wav");
        assertEquals(2, cue.getTrackCount());
        assertEquals("Main", cue.getTrack(1).title);
        assertEquals("Solo", cue.getTrack(1).performer);
        // The index 01:02:30 is minutes, seconds and frames at 75 per second: 62 s plus 30/75 s is
        // 62.4 s, checked as 62400 in milliseconds.
        assertEquals(62400.0, cue.getTrack(1).offset, 0.01);
    }

    @Test
    public void skipsMalformedPlaylistLines() throws IOException {
        // The unpaired line is dropped, and File2, written first, still comes after File1.
        PlsFile pls = new PlsFile(put("b.pls", "[playlist]\nthis line has no pair\nFile2=http://h/2\nFile1=http://h/1\n"));
        assertEquals(List.of("http://h/1", "http://h/2"), pls.getMediaList());
        // An EXTINF without a comma gives no description, and a lone "#" is not media.
        M3UParser m3u = new M3UParser(put("b.m3u", "#EXTINF:no comma\n#\nhttp://h/1\n"));
        assertEquals(List.of("http://h/1"), m3u.getMediaList());
        assertNull(m3u.getDescription(0));
        // A missing file gives an empty playlist rather than an exception.
        assertEquals(0, new M3UParser(new File(root, "none.m3u")).getMediaCount());
        CueFile cue = new CueFile(put("b.cue", "FILE \"a.wav\" WAVE\n  TRACK 01 AUDIO\n    INDEX 01 xx:00:00\n").getPath());
        // An INDEX time that is not numeric leaves the sheet with no file data.
        assertNull(cue.getFileData());
    }

    @Test
    public void unpacksTheBundledAssetsAtFirstStart() throws Exception {
        // The assets are unpacked under droidsound on external storage during the Launcher.start
        // in the @Before method.
        File ds = new File(Environment.getExternalStorageDirectory(), "droidsound");
        File preset = new File(ds, "eqs/Bass Boost.txt");
        // the preset as the filters dialog imports it: type;freq;gain;q;bandwidth-slope;corner;on
        FilterParser.ParametricEq eq = FilterParser.parse(Files.readAllBytes(preset.toPath()));
        assertEquals(-3, eq.preamp, 0);
        assertEquals(List.of("5;100.0;3.0;1.41;false;false;true"), new ArrayList<>(eq.configs.values()));
        assertTrue(new File(ds, "shaders/plasma.glsl").length() > 0);
        // A radio playlist unpacked into the music folder, checked by the one address it holds.
        assertEquals(List.of("http://localhost:8000/stream"),
                new M3UParser(new File(root, "Network/NetRadio/Local stream.m3u")).getMediaList());
        // a later start leaves the folder as the user left it
        assertTrue(preset.delete());
        // stop clears PlayerActivity's static state, so this start goes through the same startup
        // path a fresh process would.
        Launcher.stop(app);
        app = Launcher.start();
        assertFalse(preset.exists());
    }
}
