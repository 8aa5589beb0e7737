/*
 * Drives the player activity under Robolectric through its effects panel, parametric EQ, plugin
 * settings, search settings, dialog handling on recreation and station links. setUp writes a wav
 * and a small file starting with "HVL", registers an audio listener, starts the activity and waits
 * until the browser lists both files. Every buffer written to a shadow AudioTrack is appended to
 * the shared `played` stream, which recentPeak resets and reads to measure loudness. Tests open
 * screens by menu or button, find widgets by name through Launcher.find, and check PlayState, the
 * song database, preferences or files. tearDown unregisters the listener before stopping the
 * activity.
 */
package com.garretor.droidsounde;

import static com.garretor.droidsounde.TestSongs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.garretor.droidsounde.playlistview.PlayListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The effects panel, the parametric EQ, plugin settings, search settings and station links. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Raw PCM bytes collected from the audio track; the listener appends on the audio side and
     * recentPeak resets and copies on the test thread, so every access locks on this object.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private PlayState state;
    private PlayListView browser;
    private File music;

    @Before
    public void setUp() throws Exception {
        music = TestSongs.music();
        TestSongs.wav(new File(music, "long.wav"), 30, "Long");
        // The ".hvl" name plus this content is enough for the scan to list the file and for
        // playback to start; the plugin test expects it to play at 48000 Hz by default.
        TestSongs.write(new File(music, "tune.hvl"), ("HVL" + new String(new char[64])).getBytes());
        // Registered before the activity starts so no buffer written at launch is missed.
        ShadowAudioTrack.addAudioDataListener(listener);
        controller = Launcher.start();
        activity = controller.get();
        state = PlayerActivity.getState();
        browser = activity.findViewById(R.id.play_list);
        // The scan runs in the background, so tests wait up to 10 for both rows before clicking
        // them.
        until(() -> row("long.wav") >= 0 && row("tune.hvl") >= 0, 10);
    }

    @After
    public void tearDown() throws Exception {
        // The audio listener registry is static on ShadowAudioTrack, so it is removed here or it
        // would keep collecting into this instance's stream.
        ShadowAudioTrack.removeAudioDataListener(listener);
        Launcher.stop(controller);
    }

    /**
     * Linear search of the browser rows by file name; gives -1 while the file is not yet listed,
     * which lets it serve as a wait condition.
     */
    private int row(String name) {
        for (int i = 0; i < browser.getRowCount(); i++) {
            if (browser.getFileInfo(i).name.equals(name)) return i;
        }
        return -1;
    }

    /**
     * A click on the row starts playback; the wait ends only when PlayState reports songState 2
     * for this very file, so a previous song still playing does not satisfy it.
     */
    private void play(String name) throws InterruptedException {
        browser.performItemClick(null, row(name), 0);
        until(() -> state.songState == 2 && state.songFile.getName().equals(name), 5);
    }

    /** The loudest of the last samples written to the audio track. */
    private int recentPeak() throws InterruptedException {
        // Clearing first means only audio rendered after this call is measured, e.g. after a
        // slider or filter change.
        synchronized (played) {
            played.reset();
        }
        // Waits for 8000 bytes, i.e. 4000 16-bit samples.
        until(() -> played.size() >= 8000, 5);
        ByteBuffer b;
        synchronized (played) {
            b = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        }
        int peak = 0;
        // Skips the first 4000 bytes (2000 samples) and takes the largest absolute little-endian
        // 16-bit value of the rest; the `i + 1 < limit` bound keeps getShort from reading past the
        // last full sample.
        for (int i = 4000; i + 1 < b.limit(); i += 2) peak = Math.max(peak, Math.abs(b.getShort(i)));
        return peak;
    }

    @Test
    public void effectsPanelChangesTheVolumeAndStoresItPerSongAndPlugin() throws Exception {
        play("long.wav");
        int full = recentPeak();
        shadowOf(activity).clickMenuItem(R.id.effects_setting);
        Launcher.idle(0.3);
        ((SeekBar) Launcher.find("seekBarPluginVolume")).setProgress(170);
        ((SeekBar) Launcher.find("seekBarSongVolume")).setProgress(140);
        int quieter = recentPeak();
        // The live level must land between 40% and 60% of the unchanged peak, e.g. a full peak of
        // 10000 must drop to between 4000 and 6000.
        assertTrue(full + " -> " + quieter, quieter < full * 0.6 && quieter > full * 0.4);
        Launcher.find("checkBoxForceMono").performClick();
        Launcher.find("buttonEffectsOK").performClick();
        // Slider 140 is stored as -6 dB for this song, and slider 170 as -3 dB under the plugin
        // key "MP3Plugin".
        assertEquals(-6.0f, state.songDatabase.getvolumeLevel(music.getPath(), "long.wav"), 0.01);
        assertEquals(-3.0f, state.songDatabase.getvolumeLevelPlugin("MP3Plugin"), 0.01);
        activity.findViewById(R.id.stop_button).performClick();
        // Stopping and replaying makes the player read the stored song level again instead of
        // keeping the panel's live value.
        play("long.wav");
        assertEquals(-6.0f, state.volume_level_song, 0.01);
        shadowOf(activity).clickMenuItem(R.id.effects_setting);
        Launcher.idle(0.3);
        assertTrue("the panel shows mono on", ((CheckBox) Launcher.find("checkBoxForceMono")).isChecked());
        Launcher.find("buttonEffectsOK").performClick();
        assertTrue(state.enabledDownmix);
        // The panel's OK must not turn untouched sliders into new levels.
        assertEquals("OK with no slider moved keeps the stored levels", -6.0f, state.songDatabase.getvolumeLevel(music.getPath(), "long.wav"), 0.01);
        assertEquals(-3.0f, state.songDatabase.getvolumeLevelPlugin("MP3Plugin"), 0.01);
    }

    @Test
    public void parametricEqFiltersTheSamplesAndLoadsPresets() throws Exception {
        play("long.wav");
        int full = recentPeak();
        shadowOf(activity).clickMenuItem(R.id.effects_setting);
        Launcher.idle(0.3);
        Launcher.find("buttonOpenPEQ").performClick();
        Launcher.idle(0.5);
        Launcher.find("addFilter").performClick();
        Launcher.idle(0.3);
        ((Spinner) Launcher.find("filterType")).setSelection(0);
        Launcher.idle(0.3);
        ((SeekBar) Launcher.find("seekFreq")).setProgress(20);
        Launcher.find("ok").performClick();
        Launcher.idle(0.3);
        assertEquals(1, state.filterPlugin.filters.size());
        assertTrue("the low-pass takes the edge off", recentPeak() < full * 0.9);

        ((EditText) Launcher.find("presetName")).setText("Mine");
        Launcher.find("usePreset").performClick();
        Launcher.idle(0.3);
        // Presets are files in an "eqs" folder next to the music folder; saving "Mine" must create
        // Mine.dseq there.
        File eqs = new File(music.getParentFile(), "eqs");
        assertTrue(new File(eqs, "Mine.dseq").exists());
        ListView presets = (ListView) Launcher.find("eq_list");
        // Indices of the last ".txt" preset row and of the Mine.dseq row, used to load a text
        // preset and then a deleted one.
        int text = -1, mine = -1;
        for (int i = 0; i < presets.getAdapter().getCount(); i++) {
            String name = presets.getAdapter().getItem(i).toString();
            if (name.endsWith(".txt")) text = i;
            if (name.equals("Mine.dseq")) mine = i;
        }
        presets.performItemClick(presets.getAdapter().getView(text, null, presets), text, text);
        Launcher.idle(0.3);
        assertTrue("a text preset is parsed", state.filterPlugin.filters.size() >= 1);
        assertFalse(state.filterPlugin.getPresetName().equals("Mine"));
        // Loading a preset records its name in the "Biquad.Configs" preference so it can be
        // restored later.
        assertTrue(PlayerActivity.prefs.getString("Biquad.Configs", "").contains(state.filterPlugin.getPresetName()));

        Launcher.find("usePreset").performClick();
        Launcher.idle(0.3);
        presets = (ListView) Launcher.find("eq_list");
        // The row view is taken while Mine.dseq still exists, then the file is deleted, so the
        // click targets a listed preset whose file is gone.
        View mineRow = presets.getAdapter().getView(mine, null, presets);
        new File(eqs, "Mine.dseq").delete();
        presets.performItemClick(mineRow, mine, mine);
        assertFalse("a missing preset loads nothing", state.filterPlugin.getPresetName().equals("Mine"));
    }

    @Test
    public void aSavedEqualizerFiltersFromTheStart() throws Exception {
        // The preset string is written before a restart so the player must apply it when playback
        // begins, without the EQ screen being opened.
        PlayerActivity.prefs.edit().putString("Biquad.Configs", "DSEQ Quiet#-20").commit();
        Launcher.stop(controller);
        controller = Launcher.start();
        activity = controller.get();
        state = PlayerActivity.getState();
        browser = activity.findViewById(R.id.play_list);
        until(() -> row("long.wav") >= 0, 10);
        play("long.wav");
        int peak = recentPeak();
        // A 20 dB cut divides the amplitude by 10, so a ramp peaking near 10000 should peak near
        // 1000; 1500 leaves margin.
        assertTrue("the ramp peaks near 10000, 20 dB less is near 1000: " + peak, peak < 1500);
    }

    /** Opens plugin settings from the menu, as Android starts the activity the app asks for. */
    private ActivityController<PluginSettingsActivity> pluginSettings() throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.plugin_setting);
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<PluginSettingsActivity> settings = Robolectric.buildActivity(PluginSettingsActivity.class, started).setup();
        Launcher.idle(0.3);
        return settings;
    }

    @Test
    public void pluginSettingsChangeThePluginsOption() throws Exception {
        // Only checks that the screen opens and closes with no song loaded yet.
        pluginSettings().get().onBackPressed(); // before any song
        play("tune.hvl");
        assertEquals(48000, state.current_samplerate);
        ActivityController<PluginSettingsActivity> settings = pluginSettings();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentByTag(PluginSettingsFragment.class.getName());
        ListPreference rate = fragment.findPreference("Hivelylugin.frequency");
        assertTrue("the playing plugin's screen is shown", rate.isShown());
        // The plugin reads the new rate only when a song is opened, so another song is played
        // first and then tune.hvl again, which must report 22050.
        rate.setValue("22050");
        settings.get().onBackPressed();
        play("long.wav");
        play("tune.hvl");
        assertEquals(22050, state.current_samplerate);
    }

    @Test
    public void searchSettingsChooseTheFieldsSearched() throws Exception {
        // Page 2 is the one holding the search field and its settings button.
        activity.showPage(2);
        activity.findViewById(R.id.search_more_button).performClick();
        Launcher.idle(0.3);
        assertTrue("titles are searched at first", ((CheckBox) Launcher.find("search_radio_titl")).isChecked());
        ((CheckBox) Launcher.find("search_radio_titl")).setChecked(false);
        ((CheckBox) Launcher.find("search_radio_file")).setChecked(true);
        Launcher.find("set_search_settings").performClick();
        // Turning titles off and file names on must leave exactly one searched field, "FILENAME".
        assertEquals(java.util.List.of("FILENAME"), state.search_items);
        ((EditText) activity.findViewById(R.id.search_text)).setText("tune");
        activity.findViewById(R.id.search_button).performClick();
        PlayListView found = activity.findViewById(R.id.search_list);
        // "tune" matches one file name, so the results hold only tune.hvl.
        assertEquals(1, found.getRowCount());
        assertEquals("tune.hvl", found.getFileInfo(0).name);
    }

    @Test
    public void anOpenDialogClosesWhenTheScreenTurns() throws Exception {
        // A long press on a browser row opens a bottom sheet tagged "CustomBottomSheet_browser";
        // after recreation it must not be restored.
        browser.getOnItemLongClickListener().onItemLongClick(browser, null, row("long.wav"), 0);
        Launcher.idle(0.3);
        controller.recreate();
        activity = controller.get();
        Launcher.idle(0.3);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CustomBottomSheet_browser"));

        activity.showPage(2);
        activity.findViewById(R.id.search_more_button).performClick();
        Launcher.idle(0.3);
        controller.recreate();
        activity = controller.get();
        Launcher.idle(0.3);
        // The search dialog is looked up through the platform fragment manager, not the support
        // one, and must likewise be gone after recreation.
        assertNull(activity.getFragmentManager().findFragmentByTag("SearchDialog_fragment"));
    }

    @Test
    public void aStationLinkIsAddedToTheNetworkFolder() throws Exception {
        activity.findViewById(R.id.browser_fab).performClick();
        Launcher.idle(0.3);
        // Row 2 of the floating button's list opens the station link form.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        Launcher.idle(0.3);
        ((EditText) Launcher.find("editText01")).setText("not a url");
        ((EditText) Launcher.find("editText02")).setText("Bad");
        Launcher.find("ok").performClick();
        File netradio = new File(music, "Network/NetRadio");
        // An input that is not a URL must create no link file in Network/NetRadio.
        assertFalse(new File(netradio, "Bad.m3u").exists());

        activity.findViewById(R.id.browser_fab).performClick();
        Launcher.idle(0.3);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        Launcher.idle(0.3);
        ((EditText) Launcher.find("editText01")).setText("http://localhost:8000/radio.pls");
        ((EditText) Launcher.find("editText02")).setText("Radio");
        Launcher.find("ok").performClick();
        // A valid URL is saved as Radio.m3u in Network/NetRadio with the URL inside, and browsing
        // that folder must then list it.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(netradio, "Radio.m3u").toPath())).contains("http://localhost:8000/radio.pls"));
        browser.setPath(netradio.getPath());
        until(() -> row("Radio.m3u") >= 0, 5);
    }
}
