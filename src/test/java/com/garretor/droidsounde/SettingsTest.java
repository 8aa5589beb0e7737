/*
 * Exercises the settings screen of the player activity under Robolectric: setUp writes two short
 * wavs, waits for the scan to list them, opens settings from the menu and keeps the
 * SettingsFragment. Helpers click a preference by key, fetch a DialogFragment's dialog by tag,
 * press the positive button of either a platform or an AppCompat AlertDialog, and pick a named row
 * in a list dialog. Tests then check the stored preferences, rows read from the song database
 * directly through SQLite, files under the data folder, wake locks and the sleep timer. Timers are
 * driven by idling the main looper for set durations.
 */
package com.garretor.droidsounde;

import static com.garretor.droidsounde.PlayerActivity.prefs;
import static com.garretor.droidsounde.TestSongs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.garretor.droidsounde.database.SongDatabase;
import com.garretor.droidsounde.file.FileCache;
import com.garretor.droidsounde.playlistview.PlayListView;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.rarepebble.colorpicker.ColorPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen, opened from the menu, and what its entries do. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Tag under which androidx preference screens show their edit and list dialogs, used to reach
     * the file cache size and sorting dialogs.
     */
    private static final String PREF_DIALOG = "androidx.preference.PreferenceFragment.DIALOG";
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private SettingsFragment settings;
    private File music, ds;

    @Before
    public void setUp() throws Exception {
        music = TestSongs.music();
        // The folder above the music folder is the app's data folder, where fonts, backgrounds,
        // shaders, sf2 and the media store folder list live.
        ds = music.getParentFile();
        // a.wav is longer but titled "Zed", z.wav shorter but titled "Alpha", so sorting by file
        // name, title or size puts different songs first.
        TestSongs.wav(new File(music, "a.wav"), 0.2, "Zed");
        TestSongs.wav(new File(music, "z.wav"), 0.1, "Alpha");
        controller = Launcher.start();
        activity = controller.get();
        // z.wav is written last, so once it is in the database the scan has listed both files.
        until(() -> names().contains("z.wav"), 10);
        shadowOf(activity).clickMenuItem(R.id.settings);
        Launcher.idle(0.2);
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_root);
    }

    @After
    public void tearDown() throws Exception {
        Launcher.stop(controller);
    }

    private SongDatabase db() {
        return PlayerActivity.getState().songDatabase;
    }

    /**
     * File names the song database holds for the music folder, read from the FILENAME column; the
     * cursor is closed after reading.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        try (Cursor c = db().getFilesInPath(music.getPath(), 0)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("FILENAME")));
        }
        return names;
    }

    private void click(String key) throws InterruptedException {
        settings.findPreference(key).performClick();
        Launcher.idle(0.2);
    }

    private Dialog dialog(String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Some screens build platform AlertDialogs and others AppCompat ones, so the positive button
     * is reached through whichever class the dialog is.
     */
    private static void ok(Dialog d) throws InterruptedException {
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle(0.2);
    }

    private static void tap(Dialog d, int id) throws InterruptedException {
        d.findViewById(id).performClick();
        Launcher.idle(0.2);
    }

    /** Opens a selector, picks the row of that name and presses OK; gives the rows it listed. */
    private List<String> choose(String key, String tag, String name) throws InterruptedException {
        click(key);
        AlertDialog d = (AlertDialog) dialog(tag);
        ListView list = d.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString());
        int i = rows.indexOf(name);
        assertTrue(name + " not in " + rows, i >= 0);
        list.performItemClick(list.getChildAt(i), i, i);
        ok(d);
        return rows;
    }

    private static String pref(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Reads the first column of the first row as a long, for queries that give a single value such
     * as a rating or a COUNT.
     */
    private static long number(SQLiteDatabase sql, String query) {
        try (Cursor c = sql.rawQuery(query, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void fileCacheSizeTakesDigitsOnlyTrimsAndFlushes() throws Exception {
        // FileCache keeps its folder in a private field, read by reflection to plant copies in the
        // real cache folder.
        Field root = FileCache.class.getDeclaredField("root");
        root.setAccessible(true);
        File cache = (File) root.get(FileCache.getInstance());
        File[] copies = new File[3];
        for (int i = 0; i < 3; i++) {
            copies[i] = TestSongs.write(new File(cache, "c" + i), new byte[600_000]);
            // Modification times grow with the index, so c0 is the oldest copy and c2 the newest.
            copies[i].setLastModified(1_000_000L * (i + 1));
        }
        click("FileCache.fcsize");
        Dialog d = dialog(PREF_DIALOG);
        EditText edit = d.findViewById(android.R.id.edit);
        assertEquals("100", edit.getText().toString());
        edit.setText("");
        // Real key events pass through the field's input filter, unlike setText, so a digit and a
        // letter are typed to check that only the digit is kept.
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A}) {
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("the letter is refused", "1", edit.getText().toString());
        ok(d);
        assertEquals("1", pref("FileCache.fcsize"));
        // At 1 MB only one 600,000-byte copy fits, so trimming removes the two older copies and
        // keeps c2.
        assertFalse("1 MB keeps the newest copy only", copies[0].exists() || copies[1].exists());
        assertTrue(copies[2].exists());
        click("flush_filecache");
        assertFalse(copies[2].exists());
        click("FileCache.fcsize");
        d = dialog(PREF_DIALOG);
        ((EditText) d.findViewById(android.R.id.edit)).setText("");
        ok(d);
        // Confirming an empty field must leave the stored size at "1".
        assertEquals("an empty size is refused", "1", pref("FileCache.fcsize"));
    }

    @Test
    public void databaseEntriesActOnPlaylistsRatingsVolumesAndScans() throws Exception {
        Playlist fav = db().getActivePlaylist();
        db().addToPlaylist(fav, music.getPath(), "a.wav", "Zed", "", -1);
        // With the playlist file gone, flushing must write it again from the database, including
        // a.wav.
        assertTrue(fav.getFile().delete());
        click("playlist.flush");
        assertTrue(new String(Files.readAllBytes(fav.getFile().toPath())).contains("a.wav"));
        // A second playlist file copied in place must be picked up by reindexing, with "Extra"
        // read from column 4 of the playlist rows.
        Files.copy(fav.getFile().toPath(), new File(fav.getFile().getParentFile(), "Extra.plist").toPath());
        click("playlist.reindex");
        List<String> titles = new ArrayList<>();
        try (Cursor c = db().getPlaylists()) {
            while (c.moveToNext()) titles.add(c.getString(4));
        }
        assertTrue(titles.toString(), titles.contains("Extra"));

        // A separate connection to songs.db lets the test change and read columns outside the
        // app's own SongDatabase calls.
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(activity.getDatabasePath("songs.db").getPath(), null, 0)) {
            String rating = "SELECT RATING FROM FILES WHERE FILENAME='a.wav'";
            db().addRating(null, 4, null, music.getPath(), "a.wav");
            // The rating is zeroed in the table directly, so "ratings_update" must bring back the
            // 4 added just before.
            sql.execSQL("UPDATE FILES SET RATING=0");
            click("ratings_update");
            assertEquals(4, number(sql, rating));
            click("ratings_reset");
            // A sum of 0 requires both the table column and the rating given by SongDatabase to
            // read 0 after the reset.
            assertEquals(0, number(sql, rating) + db().getRating(null, music.getPath(), "a.wav", -1));
            db().addvolumeLevel(music.getPath(), "a.wav", 3f);
            db().addvolumeLevelPlugin("NSFPlugin", 2f);
            click("volume_level_reset");
            assertEquals(0f, db().getvolumeLevel(music.getPath(), "a.wav") + db().getvolumeLevelPlugin("NSFPlugin"), 0f);
            // A replay gain row is inserted directly; the reset must leave the RG_INFO table
            // empty.
            sql.execSQL("INSERT INTO RG_INFO VALUES ('p', 'a.wav', -6, 1, -6, 1)");
            click("rg.reset_infos");
            assertEquals(0, number(sql, "SELECT COUNT(*) FROM RG_INFO"));

            // A plain scan, then a full one after its confirmation.
            TestSongs.wav(new File(music, "new.wav"), 0.1, "New");
            click("rescan_pref");
            // Confirming the scan dialog as shown runs a plain scan, which must add new.wav.
            ok(ShadowAlertDialog.getLatestAlertDialog());
            until(() -> names().contains("new.wav"), 10);
            TestSongs.wav(new File(music, "full.wav"), 0.1, "Full");
            click("rescan_pref");
            AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
            // Row 0 selects the full scan, which asks for a further confirmation with the
            // recreate_confirm text before running.
            scan.getListView().performItemClick(null, 0, 0);
            ok(scan);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.recreate_confirm), shadowOf(confirm).getMessage().toString());
            ok(confirm);
            until(() -> names().contains("full.wav"), 10);

            // Reset: preferences emptied, defaults back, the database recreated at the next start.
            prefs.edit().putString("UI_font1", "x").commit();
            click("reset_sharedpreferences");
            ok(ShadowAlertDialog.getLatestAlertDialog());
            // The reset removes a value that was set and brings defaults back, e.g.
            // "default_length" reads "180" again.
            assertFalse(prefs.contains("UI_font1"));
            assertEquals("180", pref("default_length"));
            // A version of -1 on this connection is what marks the database for recreation at the
            // next start.
            assertEquals(-1, sql.getVersion());
        }
    }

    @Test
    public void appearanceSelectorsAndColoursStoreTheChoice() throws Exception {
        // The files only need to exist; one byte each is enough for the selectors to list them.
        TestSongs.write(new File(ds, "fonts/Sans.ttf"), new byte[1]);
        TestSongs.write(new File(ds, "fonts/SansMono.ttf"), new byte[1]);
        TestSongs.write(new File(ds, "backgrounds/sky.png"), new byte[1]);
        // The regular font selector lists Sans.ttf alone and the mono one lists SansMono.ttf
        // alone, so each filters the fonts folder; the full path is stored.
        assertEquals(List.of("Sans.ttf"), choose("font_selector", "FontSelector_fragment", "Sans.ttf"));
        assertEquals(new File(ds, "fonts/Sans.ttf").getPath(), pref("UI_font1"));
        assertEquals(List.of("SansMono.ttf"), choose("font_selector_meta_mono", "FontSelector_meta_mono_fragment", "SansMono.ttf"));
        assertEquals(new File(ds, "fonts/SansMono.ttf").getPath(), pref("UI_font1_meta_mono"));
        click("font_selector_reset");
        assertNull(pref("UI_font1"));
        // Shaders are read from the data folder, so the test picks whichever bundled ".glsl" file
        // comes first.
        String[] shaders = new File(ds, "shaders").list((dir, n) -> n.endsWith(".glsl"));
        assertTrue("the bundled shaders are there", shaders.length > 0);
        choose("glsl_shader_selector", "GLSLSelector_fragment", shaders[0]);
        assertEquals(shaders[0], pref("GLSL_Shader"));
        click("glsl_shader_selector");
        // Pressing OK without tapping a row must keep the shader chosen before.
        ok(dialog("GLSLSelector_fragment"));
        assertEquals("OK with no row tapped keeps the choice", shaders[0], pref("GLSL_Shader"));
        choose("playscreen.bg_image_selector", "PlayScreen_bg_image_fragment", "sky.png");
        assertEquals("sky.png", pref("playscreen.background_image"));
        choose("mediastore_folders", "MediaStoreFolderCreatorDialog_fragment", "droidsound/");
        // Choosing a folder writes it, followed by a newline, to mediastorefolders.dat in the data
        // folder.
        assertEquals("droidsound/\n", new String(Files.readAllBytes(new File(ds, "mediastorefolders.dat").toPath())));

        click("GradientCreator");
        Dialog gradient = dialog("Gradient_Creator");
        tap(gradient, R.id.startColorButton);
        // The start colour button opens its own picker dialog, which is the latest dialog shown.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ColorPickerView) picker.findViewById(R.id.colorPicker)).setColor(0xFF112233);
        tap(picker, R.id.ok);
        tap(gradient, R.id.ok);
        assertEquals(0xFF112233, prefs.getInt("gradient.startColor", 0));

        click("item_hilight_bg");
        AlertDialog colour = ShadowAlertDialog.getLatestAlertDialog();
        ((ColorPickerView) colour.<ViewGroup>findViewById(android.R.id.custom).getChildAt(0)).setColor(0x80FF0000);
        ok(colour);
        assertEquals(0x80FF0000, prefs.getInt("item_hilight_bg", 0));
    }

    @Test
    public void pluginEntriesMixerFolderPickerAboutAndUpdates() throws Exception {
        click("NSFPlugin.channel_mixer");
        ViewGroup rows = dialog("NSFPlugin_Channel_Mixer_fragment").findViewById(R.id.channelItemsRoot);
        // Row 3 of the NSF channel mixer starts checked; one click gives a mask of 8, which is 1
        // shifted left by 3, the bit matching that row.
        CheckBox noise = rows.getChildAt(3).findViewById(R.id.channelMuted);
        assertTrue(noise.isChecked());
        noise.performClick();
        assertEquals("NOISE muted", 8, prefs.getInt("NSFPlugin.mask", 0));

        File sf2 = new File(ds, "sf2");
        TestSongs.write(new File(sf2, "piano.sf2"), new byte[1]);
        click("BASSMIDIPlugin.select_sf2_folder");
        Dialog explorer = dialog("FileExplorerDialog_fragment");
        ListView list = explorer.findViewById(R.id.list);
        TextView path = explorer.findViewById(R.id.path);
        // Walks the explorer from wherever it opens: up through "../" until it reaches the data
        // folder, then into "sf2", each step clicking the row with that label.
        while (!path.getText().toString().equals(sf2.getPath())) {
            String step = path.getText().toString().equals(ds.getPath()) ? "sf2" : "../";
            int i = 0;
            while (!list.getItemAtPosition(i).toString().equals(step)) i++;
            list.performItemClick(null, i, i);
        }
        tap(explorer, R.id.button_select_folder);
        // The folder is saved under "MIDIPlugin.sf2_folder" and the soundfont list is refilled
        // from it, showing only piano.sf2.
        assertEquals(sf2.getPath(), pref("MIDIPlugin.sf2_folder"));
        ListPreference soundfont = settings.findPreference("BASSMIDIPlugin.soundfont");
        assertEquals("[piano.sf2]", Arrays.toString(soundfont.getEntries()));

        PreferenceGroup about = settings.findPreference("about_prefs");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < about.getPreferenceCount(); i++) {
            Preference p = about.getPreference(i);
            shown.add(p.getTitle() + " " + p.getSummary());
        }
        // Every plugin that reports a version must appear in the about group as its class name
        // followed by that version; at least one must.
        int plugins = 0;
        for (DroidSoundPlugin p : DroidSoundPlugin.getPluginList().values()) {
            if (p.getVersion() == null) continue;
            assertTrue(shown.toString(), shown.contains(p.getClass().getSimpleName() + " " + p.getVersion()));
            plugins++;
        }
        assertTrue(plugins > 0);

        click("check_for_updates");
        assertTrue(dialog("updater_fragment").isShowing());
    }

    @Test
    public void wakeLocksAndSleepTimer() throws Exception {
        for (String key : new String[]{"useWakelock", "usePartialWakelock"}) {
            // Each key is clicked on and off; the lock must still be held after 10 seconds of
            // idling and released by the second click.
            click(key);
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(key, lock.isHeld());
            click(key);
            assertFalse(key, lock.isHeld());
        }

        // 0:00 stops a running timer, a new time replaces it, and 2 minutes end the app when they
        // have passed.
        Preference timer = settings.findPreference("sleep_timer");
        setTimer(1);
        // Setting 0:00 cancels the 1-minute timer, so 2 idle minutes later the activity is still
        // running.
        setTimer(0);
        assertEquals("Off", timer.getSummary().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(activity.isFinishing());
        setTimer(1);
        setTimer(2); // replaces the 1-minute timer
        assertEquals("2 minutes remaining", timer.getSummary().toString());
        // The 2-minute timer fires between 110 and 130 seconds, so only the second idle finishes
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(activity.isFinishing());
    }

    /**
     * Only the minute field of the picker is set; the hour is left as the dialog shows it.
     */
    private void setTimer(int minutes) throws InterruptedException {
        click("sleep_timer");
        Dialog d = dialog("SleepTimerTag");
        ((TimePicker) d.findViewById(R.id.timePicker)).setMinute(minutes);
        tap(d, R.id.timer_ok);
    }

    @Test
    public void sortingChoiceAndClickModeActOnTheBrowser() throws Exception {
        click("sorting_pref");
        ListView choices = ((androidx.appcompat.app.AlertDialog) dialog(PREF_DIALOG)).getListView();
        // Row 3 of the sorting list is chosen, stored as the value "3".
        choices.performItemClick(choices.getChildAt(3), 3, 3);
        Launcher.idle(0.2);
        assertEquals("3", pref("sorting_pref"));
        // Clicking this entry changes how the browser path reacts to a click and a long click,
        // which the rest of the test checks.
        click("sorting_click");
        Launcher.back();
        Launcher.idle(0.2);
        PlayListView browser = activity.findViewById(R.id.play_list);
        // With sorting value "3" the browser lists a.wav first.
        assertEquals("by file name", "a.wav", firstSong(browser));
        View path = activity.findViewById(R.id.browser_path);
        path.performClick();
        Launcher.idle(0.2);
        assertEquals("a plain click keeps the order", "3", pref("sorting_pref"));
        path.performLongClick();
        Launcher.idle(0.2);
        // A long click on the path must change the order so that z.wav, the shorter file, comes
        // first.
        assertEquals("a long click sorts by size", "z.wav", firstSong(browser));
    }

    /**
     * Skips rows until one has type 264 and gives its name; it gives no -1 when no row matches.
     */
    private static String firstSong(PlayListView list) {
        int i = 0;
        while (list.getFileInfo(i).type != 264) i++;
        return list.getFileInfo(i).name;
    }
}
