/*
 * Robolectric tests that drive a launched PlayerActivity through its song scan, its folder
 * browser, its search page, its playlists page and the long-press sheets on their rows. Each test
 * starts from the same small music folder built by setUp. The tests check results in two places:
 * the rows each PlayListView shows, and the shared PlayState's database and queue. Most steps act
 * through the UI and then idle or poll with until, so the asynchronous work they start has
 * finished before anything is asserted. tearDown stops the activity after every test.
 */
package com.garretor.droidsounde;

import static com.garretor.droidsounde.TestSongs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garretor.droidsounde.playlistview.FileInfo;
import com.garretor.droidsounde.playlistview.PlayListView;
import com.garretor.droidsounde.service.ScanProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The song database, the browser pages, the playlists and the long-press sheets. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Controller of the activity launched in setUp, handed back to Launcher.stop in tearDown.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    /**
     * Shared player state read through PlayerActivity.getState(); the queue, song database and
     * progress dialog that the tests assert on all hang off it.
     */
    private PlayState state;
    /**
     * The three list views found by id: the folder browser, the playlists page and the search
     * results.
     */
    private PlayListView browser, playlists, search;
    private File music;

    /**
     * Builds the music folder: two songs under Rock, one at the top, an empty folder, and a zip
     * holding one nested and one top-level entry. It then launches the activity and waits until
     * the first scan has listed the root.
     */
    @Before
    public void setUp() throws Exception {
        music = TestSongs.music();
        TestSongs.wav(new File(music, "Rock/a.wav"), 1, "Alpha");
        TestSongs.wav(new File(music, "Rock/b.wav"), 1, "Beta");
        TestSongs.wav(new File(music, "top.wav"), 1, "Top");
        new File(music, "Empty").mkdirs();
        // Each zip entry gets a three-letter header followed by 64 zero characters, so the
        // archive's entries are not empty files.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(music, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("dir/in.hvl"));
            zip.write(("HVL" + new String(new char[64])).getBytes());
            zip.putNextEntry(new ZipEntry("song.ahx"));
            zip.write(("THX" + new String(new char[64])).getBytes());
        }
        controller = Launcher.start();
        activity = controller.get();
        state = PlayerActivity.getState();
        browser = activity.findViewById(R.id.play_list);
        playlists = activity.findViewById(R.id.playlists);
        search = activity.findViewById(R.id.search_list);
        // Waits, with a limit of 10 passed to until, for both a top-level file and a folder to
        // appear, so every test starts after the first scan has filled the root.
        until(() -> names(browser).contains("top.wav") && names(browser).contains("Rock"), 10);
    }

    @After
    public void tearDown() throws Exception {
        Launcher.stop(controller);
    }

    /**
     * Reads the name of every row in display order; the other helpers and most assertions compare
     * these lists.
     */
    private static List<String> names(PlayListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getRowCount(); i++) names.add(list.getFileInfo(i).name);
        return names;
    }

    /**
     * Fails with the current row names when the name is absent, so a later click never lands on
     * index -1.
     */
    private static int row(PlayListView list, String name) {
        int i = names(list).indexOf(name);
        assertTrue("no row " + name + " in " + names(list), i >= 0);
        return i;
    }

    /**
     * Clicks the row by position as a user tap would, then idles so the folder change or playback
     * it starts can happen before the next step.
     */
    private void open(PlayListView list, String name) throws InterruptedException {
        list.performItemClick(null, row(list, name), 0);
        Launcher.idle(0.2);
    }

    /**
     * Long-presses the row to open its action sheet, then finds the action by its view name and
     * clicks it. It idles after each step so the sheet has shown and the action has run.
     */
    private void sheet(PlayListView list, String name, String action) throws InterruptedException {
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, name), 0);
        Launcher.idle(0.3);
        Launcher.find(action).performClick();
        Launcher.idle(0.3);
    }

    @Test
    public void scanShowsProgressAndTheBrowserListsFoldersFirst() throws Exception {
        // Idles first so the progress dialog from the startup scan is among the shown dialogs; a
        // dialog counts as the scan progress when it holds the progress text view.
        Launcher.idle(0.5);
        boolean progressShown = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progressShown |= d.findViewById(R.id.progress_dialog_text) != null;
        }
        assertTrue("scan progress shown", progressShown);
        List<String> root = names(browser);
        // Both the Rock folder and pack.zip must come before top.wav, so a zip archive is sorted
        // with the folders.
        assertTrue(root.toString(), root.indexOf("Rock") < root.indexOf("top.wav") && root.indexOf("pack.zip") < root.indexOf("top.wav"));
        open(browser, "Rock");
        assertEquals(List.of("..", "a.wav", "b.wav"), names(browser));
        open(browser, "..");
        open(browser, "Empty");
        // An empty folder still shows the parent entry and nothing else.
        assertEquals(List.of(".."), names(browser));
        // Back from Empty returns to the root, where pack.zip is then opened.
        activity.onBackPressed();
        open(browser, "pack.zip");
        // Inside the archive, the entry dir/in.hvl shows as a folder named dir, and it sorts ahead
        // of the top-level song.ahx.
        assertEquals(List.of("..", "dir", "song.ahx"), names(browser));
        open(browser, "dir");
        assertEquals(List.of("..", "in.hvl"), names(browser));
    }

    @Test
    public void cancellingAScanClosesItsProgress() throws Exception {
        // Starts the scan service directly with a "check" intent; the assertion after it needs the
        // service to have shown state.progressDialog.
        Robolectric.buildService(ScanProgressDialog.class, new Intent("check")).create().startCommand(0, 1);
        assertTrue(state.progressDialog.isShowing());
        state.progressDialog.findViewById(R.id.progress_dialog_cancel).performClick();
        assertFalse(state.progressDialog.isShowing());
    }

    @Test
    public void favouriteStarRatesTheSongPlaying() throws Exception {
        open(browser, "top.wav");
        // Waits until the title view shows the WAV's title, so the star acts on a song that is
        // actually playing.
        until(() -> "Top".contentEquals(((android.widget.TextView) activity.findViewById(R.id.title_text)).getText()), 5);
        activity.findViewById(R.id.favourite).performClick();
        until(() -> {
            // The rating is read from browser rows, so the browser is rescanned on each poll to
            // pick up the stored value.
            browser.rescan();
            return browser.getFileInfo(row(browser, "top.wav")).rating == 1;
        }, 5);
        activity.showPage(3);
        // A rating of 1 places the song in Favorites.plist, with its title taken from the song's
        // tags.
        open(playlists, "Favorites.plist");
        assertEquals(List.of("top.wav"), names(playlists));
        assertEquals("Top", playlists.getFileInfo(0).title);
        activity.findViewById(R.id.favourite).performClick();
        // A second click on the star clears the rating; the poll checks the database directly, and
        // the playlist is rescanned after it to show the entry gone.
        until(() -> state.songDatabase.getRating(state, music.getPath(), "top.wav", -1) == 0, 5);
        playlists.rescan();
        assertEquals(List.of(), names(playlists));
    }

    @Test
    public void scanStoresTheTagsThePluginsRead() throws Exception {
        File tags = new File(music, "Tags");
        TestSongs.write(new File(tags, "a.mp3"), TestSongs.id3("Night Groove", "Otto Brass", "1994"));
        TestSongs.write(new File(tags, "b.sndh"), TestSongs.sndh("Atari Tune", "Ste Man", "1991"));
        TestSongs.write(new File(tags, "c.s98"), TestSongs.s98("S98 Song", "S98 Man"));
        TestSongs.write(new File(tags, "d.vgm"), TestSongs.vgm("Vgm Song", "Vgm Game", "Vgm Man", "1990/04/01"));
        TestSongs.write(new File(tags, "e.gsf"), TestSongs.psf(0x22, "title=Gsf Song\nartist=Gsf Man\nyear=2002\n"));
        TestSongs.write(new File(tags, "f.mod"), new byte[64]);
        TestSongs.wav(new File(tags, "g.wav"), 1, "Wave Song");
        // The preference is committed before the scan starts, so the scan of d.vgm reads it.
        PlayerActivity.prefs.edit().putBoolean("VGMPlugin.use_vgmplay", true).commit();
        state.songDatabase.scan(false, null);
        until(() -> names(browser).contains("Tags"), 5);
        open(browser, "Tags");
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < browser.getRowCount(); i++) {
            FileInfo f = browser.getFileInfo(i);
            // The key is title|composer, and the date is added only when its last four digits are
            // zero. For example, 19940000 % 10000 is 0, so "|19940000" is appended. The c.s98
            // expectation has no date part, so the date stored for it is not a multiple of 10000.
            rows.put(f.name, f.title + "|" + f.composer + (f.date % 10000 == 0 ? "|" + f.date : ""));
        }
        assertEquals(rows.toString(), "Night Groove|Otto Brass|19940000", rows.get("a.mp3"));
        assertEquals("Atari Tune|Ste Man|19910000", rows.get("b.sndh"));
        assertEquals("S98 Song|S98 Man", rows.get("c.s98"));
        // The VGM date string 1990/04/01 is kept as its year only, 19900000.
        assertEquals("Vgm Song|Vgm Man|19900000", rows.get("d.vgm"));
        assertEquals("Gsf Song|Gsf Man|20020000", rows.get("e.gsf"));
        assertEquals("a song without tags keeps its file name", "f.mod|", rows.get("f.mod"));
        assertEquals("Wave Song|Maker", rows.get("g.wav"));

        activity.showPage(2);
        ((EditText) activity.findViewById(R.id.search_text)).setText("Groove");
        activity.findViewById(R.id.search_button).performClick();
        assertEquals(List.of("a.mp3"), names(search));
    }

    @Test
    public void browserSheetAddsQueuesRescansAndDeletes() throws Exception {
        open(browser, "Rock");
        // The single add and the add-all both go to Favorites, the active playlist here. The list
        // checked below is therefore a.wav, a.wav, b.wav: a duplicate entry is kept, not merged.
        sheet(browser, "a.wav", "sheet_add_to_playlist");
        Launcher.back();
        sheet(browser, "b.wav", "sheet_add_all_to_playlist");
        Launcher.back();
        activity.showPage(3);
        open(playlists, "Favorites.plist");
        assertEquals(List.of("a.wav", "a.wav", "b.wav"), names(playlists));

        // The queue is emptied first so its size counts only what this test adds.
        state.currentQueue.clear();
        sheet(browser, "a.wav", "sheet_add_to_queue");
        assertEquals(1, state.currentQueue.getQueueSize());
        sheet(browser, "b.wav", "sheet_new_queue");
        // A new queue both starts the chosen song and replaces the queue, leaving one entry.
        until(() -> state.songState == 2 && state.songFile.getName().equals("b.wav"), 5);
        assertEquals(1, state.currentQueue.getQueueSize());

        activity.showPage(0);
        sheet(browser, "a.wav", "sheet_delete_file");
        // Deleting needs the alert's positive button; only after that is the file removed from
        // disk.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> !names(browser).contains("a.wav"), 5);
        assertFalse(new File(music, "Rock/a.wav").exists());

        open(browser, "..");
        TestSongs.wav(new File(music, "Rock/c.wav"), 1, "Gamma");
        TestSongs.wav(new File(music, "Rock/Live/d.wav"), 1, "Delta");
        // Files added after the first scan appear only after the Rock row's rescan action.
        sheet(browser, "Rock", "sheet_rescan");
        open(browser, "Rock");
        // The rescanned Rock lists the new subfolder Live ahead of the files, and no longer lists
        // the deleted a.wav.
        until(() -> names(browser).equals(List.of("..", "Live", "b.wav", "c.wav")), 5);
        open(browser, "Live");
        assertEquals(List.of("..", "d.wav"), names(browser));

        open(browser, "..");
        sheet(browser, "Live", "sheet_delete_file");
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> !names(browser).contains("Live"), 5);
        // Live still held d.wav, so the assertion shows that a folder delete also removes what is
        // inside it.
        assertFalse(new File(music, "Rock/Live").exists());
    }

    @Test
    public void searchSheetGoesToTheFolderAndQueues() throws Exception {
        activity.showPage(2);
        ((EditText) activity.findViewById(R.id.search_text)).setText("");
        activity.findViewById(R.id.search_button).performClick();
        // An empty search text must leave the result list with zero rows.
        assertEquals("an empty search runs nothing", 0, search.getRowCount());
        ((EditText) activity.findViewById(R.id.search_text)).setText("Bet");
        activity.findViewById(R.id.search_button).performClick();
        // "Bet" finds b.wav through its title Beta.
        assertEquals(List.of("b.wav"), names(search));
        state.currentQueue.clear();
        sheet(search, "b.wav", "sheet_add_to_queue");
        assertEquals(1, state.currentQueue.getQueueSize());
        sheet(search, "b.wav", "sheet_goto_artist");
        // The go-to action switches the browser to the folder that holds the result.
        assertEquals(new File(music, "Rock").getPath(), browser.getCurrentPath());
    }

    @Test
    public void playlistsAreCreatedFilledActivatedClearedAndDeleted() throws Exception {
        activity.showPage(3);
        activity.findViewById(R.id.playlist_fab).performClick();
        Launcher.idle(0.3);
        ((EditText) Launcher.find("playlist_title")).setText("Mix");
        Launcher.find("add").performClick();
        Launcher.idle(0.3);
        assertTrue(names(playlists).contains("Mix.plist"));
        activity.findViewById(R.id.playlist_fab).performClick();
        Launcher.idle(0.3);
        ((EditText) Launcher.find("playlist_title")).setText("mix");
        Launcher.find("add").performClick();
        Launcher.idle(0.3);
        // "mix" clashes with the existing "Mix", so the name check ignores case. The refused
        // dialog is still showing afterwards and is closed by back.
        assertTrue("a second playlist of the same title is refused", Launcher.find("playlist_title").isShown());
        Launcher.back();

        String mix = "Mix.plist";
        sheet(playlists, mix, "sheet_set_active_playlist");
        assertEquals("Mix", state.songDatabase.getActivePlaylist().getTitle());
        activity.showPage(0);
        open(browser, "Rock");
        // With Mix active, add-all from Rock fills Mix rather than Favorites.
        sheet(browser, "a.wav", "sheet_add_all_to_playlist");
        Launcher.back();
        activity.showPage(3);
        open(playlists, mix);
        assertEquals(List.of("a.wav", "b.wav"), names(playlists));
        // Deleting a row inside a playlist removes only the entry, not the file on disk.
        sheet(playlists, "a.wav", "sheet_delete_file");
        assertEquals(List.of("b.wav"), names(playlists));
        // The sheet is still showing after the single delete, so its delete-all action is clicked
        // directly; it leaves the playlist with zero rows.
        Launcher.find("sheet_delete_all_files").performClick();
        Launcher.idle(0.3);
        assertEquals(0, playlists.getRowCount());
        Launcher.back();
        activity.onBackPressed();
        // Deleting the active playlist itself makes Favorites active again.
        sheet(playlists, mix, "sheet_delete_file");
        assertFalse(names(playlists).contains(mix));
        assertEquals("Favorites", state.songDatabase.getActivePlaylist().getTitle());
    }

    @Test
    public void m3uImportAndQueueCopyMakePlaylists() throws Exception {
        // The list file sits beside the music folder, so its first two lines name the songs
        // through the music folder's name. The third line names a file that does not exist, which
        // is why the assertion below uses containsAll and not an exact list.
        File m3u = TestSongs.write(new File(music.getParentFile(), "list.m3u"), "dsroot/top.wav\ndsroot/Rock/b.wav\nnothere.wav\n".getBytes());
        assertTrue(state.songDatabase.addM3UPlaylist("Imported", m3u.getPath()));
        assertFalse("a missing list imports nothing", state.songDatabase.addM3UPlaylist("None", new File(music, "no.m3u").getPath()));
        // The import went straight to the database, so the playlists view is refreshed by hand
        // before it is opened.
        PlayerActivity.updatePlaylistsView();
        open(playlists, "Imported.plist");
        assertTrue(names(playlists).containsAll(List.of("top.wav", "b.wav")));

        open(playlists, "top.wav");
        // A queue must be playing before the more-actions sheet can offer to copy it into a new
        // playlist.
        until(() -> state.songState == 2, 5);
        activity.findViewById(R.id.more_vert_button).performClick();
        Launcher.idle(0.3);
        Launcher.find("sheet_queue").performClick();
        Launcher.idle(0.3);
        Launcher.find("new_playlist").performClick();
        Launcher.idle(0.3);
        ((EditText) Launcher.find("playlist_title")).setText("FromQueue");
        Launcher.find("add").performClick();
        // The copy is checked through the database entries of FromQueue.plist; at least two
        // entries must arrive.
        until(() -> state.songDatabase.getPlaylistEntries(Playlist.getPlaylist(new File(PlayerActivity.getPlaylistsDir(), "FromQueue.plist"))).getCount() >= 2, 5);
    }

    @Test
    public void newFolderAndFileSystemBrowserAreAddedToTheBrowser() throws Exception {
        // A folder outside the music root, reached only through a file-system browser entry.
        File outside = new File(music.getParentFile(), "elsewhere");
        TestSongs.wav(new File(outside, "far.wav"), 1, "Far");
        activity.findViewById(R.id.browser_fab).performClick();
        Launcher.idle(0.3);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The second item of the browser button's list asks for a path. The entry it adds is named
        // after the folder with an .fsb_source suffix.
        items.performItemClick(null, 1, 1);
        Launcher.idle(0.3);
        ((EditText) Launcher.find("editTextFolderName")).setText(outside.getPath());
        Launcher.find("ok").performClick();
        until(() -> names(browser).contains("elsewhere.fsb_source"), 5);
        open(browser, "elsewhere.fsb_source");
        assertTrue(names(browser).toString(), names(browser).contains("far.wav"));

        activity.onBackPressed();
        activity.findViewById(R.id.browser_fab).performClick();
        Launcher.idle(0.3);
        // The first item opens the folder creator, whose picked path is set through the private
        // field below.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Launcher.idle(0.3);
        // The picker starts at "/", whose Android entries (/storage, /sdcard) don't lead to
        // Robolectric's storage folder, so the folder the user would have opened is set here.
        Field opened = FolderCreatorDialog.class.getDeclaredField("selected_path");
        opened.setAccessible(true);
        opened.set(activity.getSupportFragmentManager().findFragmentByTag("FolderCreator_fragment"), music.getPath());
        Launcher.find("ok").performClick();
        Launcher.idle(0.3);
        ((EditText) Launcher.find("editTextFolderName")).setText("Made");
        Launcher.find("folder_creator_input_ok").performClick();
        // The new folder must appear in the browser and also exist on disk inside the picked path.
        until(() -> names(browser).contains("Made"), 5);
        assertTrue(new File(music, "Made").isDirectory());
    }

    @Test
    public void aSongWhoseFileIsGoneIsNotPlayed() throws Exception {
        // The row is still listed after the file is gone. Opening it must show a toast and leave
        // songState at 0.
        new File(music, "top.wav").delete();
        open(browser, "top.wav");
        until(() -> ShadowToast.getTextOfLatestToast() != null, 5);
        assertEquals(0, state.songState);
    }
}
