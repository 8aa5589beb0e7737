/*
 * Drives the search page, the Modland browser and the settings' update check against the local
 * HTTP server that StandIns.start() runs before each test. The tests check the rows shown, the
 * paths behind them and the toasts. Each test acts through the UI, then polls with Launcher.idle
 * or until, mostly for up to 10 s, for the expected state. serveData edits a copy of the server's
 * data folder and names it in the standins.data property, which tearDown clears so the next test
 * gets the default data.
 */
package com.garretor.droidsounde;

import static com.garretor.droidsounde.TestSongs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.garretor.droidsounde.database.SongDatabase;
import com.garretor.droidsounde.playlistview.FileInfo;
import com.garretor.droidsounde.playlistview.PlayListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import standins.StandIns;

/**
 * The online directories, the ModLand collection and the update check, answered by the stand-in
 * server (stubs/server) from its data files (stubs/server/data).
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSourcesTest {
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    /** Where the stand-in serves the stations' playlists and streams. */
    private String local;

    @Before
    public void setUp() throws Exception {
        // The URL records the server's port; the stations' expected paths are built from it.
        local = "http://localhost:" + StandIns.start();
        controller = Launcher.start();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so a later test does not inherit data replaced by serveData.
        System.clearProperty("standins.data");
        Launcher.stop(controller);
    }

    /** Serves from a copy of the data with these files replaced ("" drops a file). */
    private static void serveData(String... nameAndText) throws Exception {
        // A new directory per call, filled with a flat copy of every file in stubs/server/data.
        File dir = Files.createTempDirectory("standins").toFile();
        for (File f : new File("stubs/server/data").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        for (int i = 0; i < nameAndText.length; i += 2) {
            File f = new File(dir, nameAndText[i]);
            // Empty text removes the file, so serveData("rko.tsv", "") leaves the RKO data absent.
            if (nameAndText[i + 1].isEmpty()) f.delete();
            else Files.writeString(f.toPath(), nameAndText[i + 1]);
        }
        System.setProperty("standins.data", dir.getPath());
    }

    /** Picks the source in the search dialog and searches for the text on the search page. */
    private void search(int source, String text) throws Exception {
        // Page 2 holds the search results, the list that getPlaylistView(2) returns.
        activity.showPage(2);
        activity.findViewById(R.id.search_more_button).performClick();
        // Idling lets the dialog appear, so Launcher.find can reach its views.
        Launcher.idle(0.1);
        ((Spinner) Launcher.find("search_source")).setSelection(source);
        Launcher.idle(0.1);
        Launcher.find("set_search_settings").performClick();
        ((EditText) activity.findViewById(R.id.search_text)).setText(text);
        activity.findViewById(R.id.search_button).performClick();
    }

    /** Waits until the list shows these rows ("title | composer" of a song), then checks them. */
    private static void listed(PlayListView list, String... rows) throws Exception {
        List<String> want = List.of(rows);
        // Polls every 50 ms for up to 10 s until the rows match in content and order; with no rows
        // given it waits for an empty list.
        for (long end = System.currentTimeMillis() + 10000; !rows(list).equals(want) && System.currentTimeMillis() < end; ) {
            Launcher.idle(0.05);
        }
        // Asserts again after the wait, so a timeout fails with the differing lists.
        assertEquals(want, rows(list));
    }

    private static List<String> rows(PlayListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getRowCount(); i++) {
            FileInfo f = list.getFileInfo(i);
            // Shows the title, or the name when the title is empty, and appends " | composer" only
            // when type is 264 and composer is not empty, giving "Harbour Lights | Mira Lund"
            // while folder rows such as "Composers" stay bare.
            rows.add((f.title.isEmpty() ? f.name : f.title) + (f.type != 264 || f.composer.isEmpty() ? "" : " | " + f.composer));
        }
        return rows;
    }

    private static void tap(PlayListView list, String title) {
        for (int i = 0; i < list.getRowCount(); i++) {
            // Matches the title exactly and taps the first such row; if there is none, the error
            // lists the rows that were there.
            if (list.getFileInfo(i).title.equals(title)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(list));
    }

    @Test
    public void eachOnlineDirectoryListsTheMatchingEntries() throws Exception {
        // Every search reuses this list; listed waits until the new results replace the old ones.
        PlayListView found = PlayerActivity.getPlaylistView(2);
        search(2, "harbour");
        listed(found, "Harbour Lights | Mira Lund", "Harbour Lights (Night Mix) | Mira Lund");
        assertEquals("https://www.amigaremix.com/listen/11/Harbour_Lights_Ekberg.mp3", found.getPath(0));
        search(3, "pyramid");
        listed(found, "Pyramid Sunset | Kai Ahola", "Pyramid Sunset (Orchestral) | Kai Ahola", "Pyramid Sunset (Club) | Kai Ahola");
        assertEquals("https://remix.kwed.org/files/RKOfiles/Ahola_Pyramid_Sunset_Club.mp3", found.getPath(2));
        search(4, "harbour");
        listed(found, "Harbour Lights | Mira Lund", "Harbour Lights (Preview) | Mira Lund");
        assertEquals("https://hvsc.de/download/sids/4101", found.getPath(0));
        search(5, "chip");
        listed(found, "Chip Channel | chiptune 8bit [128K]", "SID Hour | chiptune c64");
        // Sources 5 and 7 give paths on the local server, so those entries point at local.
        assertEquals(local + "/chip_128", found.getPath(0));
        search(6, "chip");
        listed(found, "Amiga Power Radio | Chiptune [128K]", "Lounge Chip FM | Chiptune [96K]");
        assertEquals("https://yp.shoutcast.com/sbin/tunein-station.m3u?id=101", found.getPath(0));
        search(7, "chiptune");
        listed(found, "Tracker Radio | chiptune tracker [128K]", "Bitwave | chiptune 8bit [96K]", "C64 Live | chiptune c64 [160K]");
        assertEquals(local + "/bitwave/listen.m3u", found.getPath(1));
        PlayState state = PlayerActivity.getState();
        tap(found, "Bitwave");
        // Tapping the station from source 7 must start NetRadio playing.
        until(() -> state.songState == 2 && "NetRadio".equals(state.currentPluginName), 10);
    }

    @Test
    public void aSearchWithoutMatchesOrAgainstAFailingServerListsNothing() throws Exception {
        PlayListView found = PlayerActivity.getPlaylistView(2);
        search(4, "frozen");
        listed(found, "Frozen Keep | Per Sandvik");
        // A search with no matches must clear the list, not keep the earlier results.
        search(4, "nothing like this");
        listed(found);
        search(3, "frozen");
        listed(found, "Frozen Keep | Per Sandvik");
        // After rko.tsv is dropped, the same search on source 3 that matched above must list
        // nothing.
        serveData("rko.tsv", "");
        search(3, "frozen");
        listed(found);
    }

    @Test
    public void theModlandTreeIsImportedAndBrowsed() throws Exception {
        PlayListView browser = PlayerActivity.getPlaylistView(0);
        until(() -> rows(browser).contains("Modland"), 10);
        tap(browser, "Modland");
        listed(browser, "Composers", "Paths");
        tap(browser, "Composers");
        tap(browser, "A");
        listed(browser, "Anna Keller", "Arvid Holm");
        tap(browser, "Anna Keller");
        // Each format folder shows its count of songs by that composer in parentheses.
        listed(browser, "Fasttracker 2 (1)", "Protracker (2)");
        tap(browser, "Protracker (2)");
        listed(browser, "river run.mod | Anna Keller", "tin soldiers.mod | Anna Keller");
        // modlandUrl turns the row's path into a download URL with spaces percent-encoded.
        assertEquals("https://ftp.modland.com/pub/modules/Protracker/Anna%20Keller/river%20run.mod",
                SongDatabase.modlandUrl(browser.getPath(0)));
        PlayState state = PlayerActivity.getState();
        browser.performItemClick(null, 0, 0);
        // The song is downloaded into the tmp folder and played from there.
        until(() -> state.songState == 2 && state.songFile.getPath().endsWith("/tmp/river run.mod"), 10);
        activity.showPage(0);
        // Four steps back lead from Protracker (2) through Anna Keller, A and Composers to the
        // Modland top.
        for (int i = 0; i < 4; i++) activity.onBackPressed();
        listed(browser, "Composers", "Paths");
        tap(browser, "Paths");
        listed(browser, "AHX", "Fasttracker 2", "Protracker");
        tap(browser, "Protracker");
        listed(browser, "Anna Keller", "Bo Lind");
        tap(browser, "Bo Lind");
        listed(browser, "night owl.mod | Bo Lind");
        // Source 1 searches the imported Modland tree.
        search(1, "owl");
        listed(PlayerActivity.getPlaylistView(2), "night owl.mod | Bo Lind");
    }

    /** Opens the settings and taps "Check for update", then the dialog's button. */
    private Button checkForUpdate() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.settings);
        Launcher.idle(0.2);
        // The settings screen is shown in the settings_root container.
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_root);
        settings.findPreference("check_for_updates").performClick();
        Launcher.idle(0.2);
        // The dialog's one button first runs the check, and its text then changes to the download
        // action.
        Button button = (Button) Launcher.find("update_check_button");
        button.performClick();
        return button;
    }

    private static void toast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10);
    }

    @Test
    public void theUpdateCheckFindsTheNewerVersionAndDownloadsIt() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Button button = checkForUpdate();
        toast("Update available!");
        assertEquals(activity.getString(R.string.download_update), button.getText().toString());
        button.performClick();
        toast("Download completed, check Downloads dir");
        // The APK goes to the public Downloads folder; exactly one file with this version prefix
        // and .apk suffix must be there.
        File[] apks = downloads.listFiles((d, name) -> name.startsWith("droidsounde_1_1_0_") && name.endsWith(".apk"));
        assertEquals(1, apks.length);
        try (ZipFile apk = new ZipFile(apks[0])) {
            // The downloaded file is checked as a zip whose release.txt starts with its version.
            assertTrue(new String(apk.getInputStream(apk.getEntry("assets/release.txt")).readAllBytes()).startsWith("version=1.1.0\n"));
        }
    }

    @Test
    public void theUpdateCheckReadsAVersionFileThatArrivesInManyReads() throws Exception {
        StringBuilder releases = new StringBuilder("version\tplatform\tfile\n1.1.0\t32\tdroidsounde_1_1_0_32.apk\n");
        // 400 extra rows for other platforms lengthen the file well past the one row for platform
        // 32.
        for (int i = 0; i < 400; i++) releases.append("1.1.0\tother").append(i).append("\tdroidsounde_1_1_0_other.apk\n");
        serveData("updates.tsv", releases.toString());
        checkForUpdate();
        toast("Update available!");
    }

    @Test
    public void theUpdateCheckFindsNoNewerVersion() throws Exception {
        // The file lists only 1.0.100, for platforms 32 and 64, which must be reported as no
        // update.
        serveData("updates.tsv", "version\tplatform\tfile\n1.0.100\t32\tdroidsounde_1_0_100_32.apk\n1.0.100\t64\tdroidsounde_1_0_100_64.apk\n");
        checkForUpdate();
        toast("No updates");
    }

    @Test
    public void theUpdateCheckReportsAFailingServer() throws Exception {
        // With updates.tsv removed, the check must end in the error toast.
        serveData("updates.tsv", "");
        checkForUpdate();
        toast("URL error");
    }
}
