/*
 * Drives the whole player under Robolectric. Each test writes small songs into the music folder,
 * starts the activity through Launcher, taps rows in the file browser or presses buttons, and then
 * waits with TestSongs.until for the shared PlayState to report the expected song and state. The
 * bytes the shadowed AudioTrack receives are gathered into one buffer, so tests can compare them
 * with the samples TestSongs generates. The tests use songState 2 for playing, 1 after pause and 0
 * after stop or the end of the queue. setUp must finish before any test reads state or browser,
 * and tearDown undoes its listener and launch.
 */
package com.garretor.droidsounde;

import static com.garretor.droidsounde.TestSongs.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import androidx.preference.PreferenceManager;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garretor.droidsounde.playlistview.PlayListView;
import com.garretor.droidsounde.service.AndroidAutoService;
import com.garretor.droidsounde.service.PlayQueue;
import com.garretor.droidsounde.service.PlayerService;
import com.garretor.droidsounde.service.RemoteControlReceiver;
import com.garretor.droidsounde.service.WidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/** Playback through the player service as the activity binds it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every PCM byte written to any shadow AudioTrack during one test, in write order; tests
     * compare its start or its tail with expected samples.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Registered with ShadowAudioTrack in setUp and removed in tearDown, so it collects audio only
     * for the test that created it.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private PlayState state;
    private PlayListView browser;

    @Before
    public void setUp() throws Exception {
        // The NSF's second argument is its subtune count, which the subtune test reads back as
        // "[01/03]"; the WAV titles "First" and "Second" are what the title view must show.
        TestSongs.nsf(new File(TestSongs.music(), "m.nsf"), 3, "Three songs");
        TestSongs.wav(new File(TestSongs.music(), "x1.wav"), 2, "First");
        TestSongs.wav(new File(TestSongs.music(), "x2.wav"), 2, "Second");
        ShadowAudioTrack.addAudioDataListener(listener);
        // The NSF override lets the NSF plugin claim m.nsf. The fixed sort preference gives the
        // order m.nsf, x1.wav, x2.wav, which the queue tests rely on when they expect x2.wav to be
        // last and m.nsf to follow it when the list loops. It is committed before the launch so
        // the activity reads it at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("NSFPlugin.fmt_override_nsf", true).putString("sorting_pref", "3").commit();
        controller = Launcher.start();
        activity = controller.get();
        state = PlayerActivity.getState();
        browser = activity.findViewById(R.id.play_list);
        // The browser fills in asynchronously, so nothing may be tapped until all three rows are
        // listed.
        until(() -> row("m.nsf") >= 0 && row("x1.wav") >= 0 && row("x2.wav") >= 0, 10);
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(listener);
        Launcher.stop(controller);
    }

    /**
     * Searches the rows by file name and returns -1 when the file is absent, which the waits treat
     * as not scanned yet.
     */
    private int row(String name) {
        for (int i = 0; i < browser.getRowCount(); i++) {
            if (browser.getFileInfo(i).name.equals(name)) return i;
        }
        return -1;
    }

    private void tap(String name) {
        // Goes through the list's item click, the same path a user's tap takes, and so queues the
        // listed files and starts the chosen one.
        browser.performItemClick(null, row(name), 0);
    }

    private void playing(String name) throws InterruptedException {
        // Waits for songState 2 with the named file as the current song; a file name alone is not
        // enough, because a song can be current while it is paused.
        until(() -> state.songState == 2 && state.songFile != null && state.songFile.getName().equals(name), 5);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wavPlaysItsSamplesThenTheQueueMovesOnAndEnds() throws Exception {
        // x1.wav must play its own samples, then the queue moves on to x2.wav, and after that last
        // song the player stops.
        tap("x1.wav");
        playing("x1.wav");
        assertEquals("First", text(R.id.title_text));
        assertEquals("00:02", text(R.id.total_text));
        // Writing is asynchronous, so it waits until 4000 bytes have arrived before comparing that
        // prefix with the reference PCM.
        until(() -> played.size() >= 4000, 5);
        byte[] expected = TestSongs.pcm(1);
        assertArrayEquals(Arrays.copyOf(expected, 4000), Arrays.copyOf(played.toByteArray(), 4000));
        until(() -> text(R.id.title_text).equals("Second"), 5);
        // x2.wav is last in the sorted order, so the queue runs out; state falls back to 0 and
        // isStopped is set.
        until(() -> state.songState == 0, 8);
        assertTrue(state.isStopped);
    }

    @Test
    public void fadeOutSilencesTheEndOfASong() throws Exception {
        // A fade of length "1" is set before the song starts, so it covers the end of the 2-second
        // x2.wav.
        PlayerActivity.prefs.edit().putBoolean("fadeout", true).putString("fade_length", "1").apply();
        tap("x2.wav");
        playing("x2.wav");
        until(() -> state.songState == 0, 8);
        byte[] all = played.toByteArray();
        int loud = 0;
        // The last 400 bytes hold 200 little-endian 16-bit values; the loop keeps the largest
        // absolute value, which must stay under 500 out of 32767.
        for (int i = all.length - 400; i < all.length; i += 2) {
            // The low byte is masked to unsigned and the high byte is sign-extended by the shift.
            // For example, bytes 0x10 and 0xFF give 0xFFFFFF10, which the cast turns into -240, so
            // the value counted is 240.
            loud = Math.max(loud, Math.abs((short) ((all[i] & 0xff) | all[i + 1] << 8)));
        }
        assertTrue("the last samples are faded, peak " + loud, loud < 500);
    }

    @Test
    public void shaderBackgroundRunsWhilePlaying() throws Exception {
        // Turns on the visualizer and the GLSL background, with glsl_mode "1", before playback
        // starts.
        PlayerActivity.prefs.edit().putBoolean("use_visualizer", true).putBoolean("glsl_bg_enabled", true)
                .putString("glsl_mode", "1").apply();
        tap("x1.wav");
        playing("x1.wav");
        // Robolectric's Visualizer has no capture size range, so the bars can't start here; the
        // shader background, read from the bundled shaders, does.
        until(() -> activity.findViewById(R.id.glslView_background).getVisibility() == View.VISIBLE, 5);
        // Only the shader background runs, so the bars view reports that it is not playing.
        assertFalse(((DSEVisualizer) activity.findViewById(R.id.visualizerView)).isPlaying());
    }

    @Test
    public void pauseResumeStopAndSeek() throws Exception {
        tap("x1.wav");
        playing("x1.wav");
        assertNotNull("playing in the foreground", shadowOf(PlayerService.getPlayerService()).getLastForegroundNotification());
        activity.findViewById(R.id.pause_button).performClick();
        until(() -> state.songState == 1, 5);
        // After the pause no bytes may be written: the buffer size must stay the same over half a
        // second of idling.
        int written = played.size();
        Launcher.idle(0.5);
        assertEquals(written, played.size());
        activity.findViewById(R.id.play_button).performClick();
        until(() -> state.songState == 2, 5);
        SeekBar seek = activity.findViewById(R.id.song_seek);
        // setProgress alone does not seek. Calling onStopTrackingTouch does what releasing the
        // thumb does, and the later wait checks that the bar stays at or beyond 800 as playback
        // updates it.
        seek.setProgress(800);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        until(() -> seek.getProgress() >= 800, 5);
        activity.findViewById(R.id.stop_button).performClick();
        until(() -> state.songState == 0 && state.isStopped, 5);
        assertTrue(shadowOf(PlayerService.getPlayerService()).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousSongAndSubtunes() throws Exception {
        tap("m.nsf");
        playing("m.nsf");
        assertEquals("Three songs", text(R.id.title_text));
        assertEquals("[01/03]", text(R.id.songs_text));
        // A short press on forward changes the subtune and not the file: subTune 1 shows as
        // "[02/03]", so the index starts at 0 while the display starts at 1.
        activity.findViewById(R.id.fwd_button).performClick();
        until(() -> state.subTune == 1 && text(R.id.songs_text).equals("[02/03]"), 5);
        activity.findViewById(R.id.back_button).performClick();
        until(() -> text(R.id.songs_text).equals("[01/03]"), 5);
        // Tapping the subtune counter opens a list of the three subtunes, found by its view id
        // name.
        activity.findViewById(R.id.songs_text).performClick();
        Launcher.idle(0.3);
        ListView subtunes = (ListView) Launcher.find("subtunesView");
        assertEquals(3, subtunes.getAdapter().getCount());
        // Position 2 picks the third subtune, which state reports as subTune 2.
        subtunes.performItemClick(null, 2, 2);
        until(() -> state.subTune == 2, 5);

        // A long press moves between files in the queue: forward from m.nsf to x1.wav, and back
        // returns to m.nsf.
        activity.findViewById(R.id.fwd_button).performLongClick();
        playing("x1.wav");
        activity.findViewById(R.id.back_button).performLongClick();
        playing("m.nsf");
    }

    @Test
    public void shuffleAndRepeatModes() throws Exception {
        tap("m.nsf");
        playing("m.nsf");
        // Shuffle is turned on synchronously: shuffleState is 1 and the "shuffle" preference is
        // stored at once.
        activity.findViewById(R.id.shuffle_button).performClick();
        assertEquals(1, state.shuffleState);
        assertTrue(PlayerActivity.prefs.getBoolean("shuffle", false));
        PlayQueue queue = state.currentQueue;
        // Each next() moves the queue on. The two songs it gives must differ from each other and
        // from the current m.nsf.
        String a = queue.next().getName(), b = queue.next().getName();
        assertNotEquals(a, b);
        assertFalse("shuffle plays each song once", a.equals("m.nsf") || b.equals("m.nsf"));

        tap("x2.wav");
        playing("x2.wav");
        // One press on repeat sets loopMode 1, and after 1.5 seconds x2.wav must still be the
        // playing song.
        activity.findViewById(R.id.repeat_button).performClick();
        assertEquals(1, state.loopMode);
        Launcher.idle(1.5);
        playing("x2.wav");

        // Shuffle goes off again, and a second press on repeat sets loopMode 2, in which the whole
        // list repeats.
        activity.findViewById(R.id.shuffle_button).performClick();
        activity.findViewById(R.id.repeat_button).performClick();
        assertEquals(2, state.loopMode);
        // Tapping x2.wav again starts it from the beginning, so it reaches its end and the list
        // wraps to m.nsf.
        tap("x2.wav");
        playing("x2.wav");
        // the list loops: after its last song the first one plays
        playing("m.nsf");
    }

    /** Ends the program and starts it again. */
    private void restart() throws Exception {
        // Every cached reference is fetched again after the new launch, because the old activity,
        // state and browser belong to the stopped program.
        Launcher.stop(controller);
        controller = Launcher.start();
        activity = controller.get();
        state = PlayerActivity.getState();
        browser = activity.findViewById(R.id.play_list);
        until(() -> row("x2.wav") >= 0, 10);
    }

    @Test
    public void shuffleIsOnAgainAfterARestart() throws Exception {
        // Shuffle is turned on before anything plays; after the restart the stored preference has
        // to bring shuffleState back to 1.
        activity.findViewById(R.id.shuffle_button).performClick();
        restart();
        assertEquals(1, state.shuffleState);
        tap("x1.wav");
        playing("x1.wav");
        // in order the queue would end after x2.wav; shuffled, both other songs come
        assertNotNull(state.currentQueue.next());
        assertNotNull(state.currentQueue.next());
    }

    /** Puts a song into the music folder and scans it, as the settings' rescan does. */
    private void add(String name, byte[] data) throws Exception {
        TestSongs.write(new File(TestSongs.music(), name), data);
        // Writing the file is not enough for it to appear; the song database has to scan it, and
        // the row shows up asynchronously.
        state.songDatabase.scan(false, null);
        until(() -> row(name) >= 0, 5);
    }

    @Test
    public void aCueSheetPlaysUntilAnotherSongStarts() throws Exception {
        // The sheet plays x1.wav as two tracks, the second starting at 00:01:00, and the first
        // track's title "One" must be shown. Tapping another file must then replace the sheet's
        // track.
        add("c.cue", ("FILE \"x1.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"One\"\n    INDEX 01 00:00:00\n"
                + "  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 01 00:01:00\n").getBytes());
        tap("c.cue");
        playing("c.cue");
        assertEquals("One", text(R.id.title_text));
        tap("x2.wav");
        playing("x2.wav");
        until(() -> text(R.id.title_text).equals("Second"), 5);
    }

    @Test
    public void aGsfPlaysForTheLengthOfItsTag() throws Exception {
        // The tag's length=1:05 becomes the total "01:05", and the elapsed time must move past
        // 00:00 once audio is written.
        add("g.gsf", TestSongs.psf(0x22, "title=Gsf Song\nlength=1:05\n"));
        tap("g.gsf");
        playing("g.gsf");
        assertEquals("Gsf Song", text(R.id.title_text));
        assertEquals("01:05", text(R.id.total_text));
        until(() -> played.size() > 0 && !text(R.id.seconds_text).equals("00:00"), 5);
    }

    @Test
    public void playQueueDialogFiltersPlaysAndRemoves() throws Exception {
        tap("m.nsf");
        playing("m.nsf");
        // The queue dialog is reached through the overflow sheet, and each step idles so the
        // dialog can lay out.
        activity.findViewById(R.id.more_vert_button).performClick();
        Launcher.idle(0.3);
        Launcher.find("sheet_queue").performClick();
        Launcher.idle(0.3);
        ListView items = (ListView) Launcher.find("playqueue_items");
        // All three songs that tapping m.nsf queued are listed.
        assertEquals(3, items.getAdapter().getCount());
        ((EditText) Launcher.find("playqueue_search")).setText("on");
        Launcher.idle(0.3);
        assertEquals(2, items.getAdapter().getCount());
        items.performItemClick(null, 1, 1);
        playing("x2.wav");
        ((EditText) Launcher.find("playqueue_search")).setText("");
        Launcher.idle(0.3);
        ((android.view.ViewGroup) items.getAdapter().getView(0, null, items)).getChildAt(4).performClick();
        assertEquals(2, state.currentQueue.getQueueSize());
    }

    @Test
    public void songInfoShowsTheDetails() throws Exception {
        tap("x1.wav");
        playing("x1.wav");
        activity.findViewById(R.id.more_vert_button).performClick();
        Launcher.idle(0.3);
        Launcher.find("sheet_info").performClick();
        Launcher.idle(0.3);
        String meta = ((TextView) Launcher.find("metaText")).getText().toString();
        // The song info for x1.wav must name the BASS decoder and an 8000Hz rate.
        assertTrue(meta, meta.contains("BASS") && meta.contains("8000Hz"));
    }

    @Test
    public void ringtoneIsAWavOfTheAskedLengthFadingOut() throws Exception {
        // Calls the browser's long-click listener directly to open the file's action sheet, which
        // holds the ringtone entry.
        browser.getOnItemLongClickListener().onItemLongClick(browser, null, row("x2.wav"), 0);
        Launcher.idle(0.3);
        Launcher.find("sheet_ringtone").performClick();
        Launcher.idle(0.3);
        ((EditText) Launcher.find("tone_name")).setText("tone");
        ((SeekBar) Launcher.find("tone_length")).setProgress(1);
        ((SeekBar) Launcher.find("fade_length")).setProgress(1);
        Launcher.find("rt_buttonOK").performClick();
        File tone = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES + "/tone.wav");
        until(() -> tone.length() == 44 + TestSongs.RATE * 4, 5);
        byte[] wav = Files.readAllBytes(tone.toPath());
        // The first frame after the header must equal the first frame of the source PCM, and the
        // final 16-bit sample must be faded to below 50.
        assertArrayEquals(Arrays.copyOfRange(TestSongs.pcm(1), 0, 4), Arrays.copyOfRange(wav, 44, 48));
        assertTrue(Math.abs((short) ((wav[wav.length - 2] & 0xff) | wav[wav.length - 1] << 8)) < 50);
    }

    @Test
    public void widgetMediaSessionAndMediaButtonsControlThePlayer() throws Exception {
        tap("m.nsf");
        playing("m.nsf");
        // The widget's play and pause actions reach the running player through intents started on
        // WidgetService.
        Robolectric.buildService(WidgetService.class, new Intent("widget_pause_song")).create().startCommand(0, 1);
        until(() -> state.songState == 1, 5);
        Robolectric.buildService(WidgetService.class, new Intent("widget_play_song")).create().startCommand(0, 1);
        until(() -> state.songState == 2, 5);

        // The media session commands map onto the queue m.nsf, x1.wav, x2.wav. Queue item 2 is
        // x2.wav, media id "queue:0" is m.nsf, and "next" from m.nsf is x1.wav.
        MediaSession.Callback session = sessionCallback(Robolectric.buildService(AndroidAutoService.class).create().get());
        session.onPause();
        until(() -> state.songState == 1, 5);
        session.onPlay();
        until(() -> state.songState == 2, 5);
        session.onSkipToQueueItem(2);
        playing("x2.wav");
        session.onPlayFromMediaId("queue:0", null);
        playing("m.nsf");
        session.onSkipToNext();
        playing("x1.wav");

        // A PREVIOUS media key sent to the receiver while x1.wav plays must return to m.nsf.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        new RemoteControlReceiver().onReceive(activity, button);
        playing("m.nsf");
    }

    /** The callback the system's media session service hands transport commands to. */
    private static MediaSession.Callback sessionCallback(AndroidAutoService auto) throws ReflectiveOperationException {
        // Gets at the callback by reflection. AndroidAutoService keeps its MediaSessionCompat in a
        // static field, read here with a null target. The framework session's private mCallback
        // holds a wrapper whose own mCallback is the Callback, so this depends on the private
        // field names of the Android classes Robolectric runs.
        Field handler = MediaSession.class.getDeclaredField("mCallback");
        handler.setAccessible(true);
        Field compat = AndroidAutoService.class.getDeclaredField("session");
        compat.setAccessible(true);
        Object h = handler.get(((MediaSessionCompat) compat.get(null)).getMediaSession());
        Field callback = h.getClass().getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (MediaSession.Callback) callback.get(h);
    }

    @Test
    public void unsupportedFileAndEmptyQueue() throws Exception {
        // With an empty queue, neither playList nor playNext may start anything, and state stays
        // at 0.
        state.currentQueue.clear();
        state.playerServiceConnection.playList();
        state.playerServiceConnection.playNext();
        Launcher.idle(0.5);
        assertEquals(0, state.songState);
        // A 16-byte file with an unknown extension, queued by hand, must fail with a toast naming
        // the file and must leave the player stopped.
        File bad = TestSongs.write(new File(TestSongs.music(), "bad.xyz"), new byte[16]);
        state.currentQueue.add(bad.getPath(), "bad", "", -1, -1, 0, 0, 16);
        state.currentQueue.setCurrent(0);
        state.playerServiceConnection.playList();
        until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().toString().contains("bad.xyz"), 5);
        assertEquals(0, state.songState);
    }

    @Test
    public void mp3OggAndFlacPlayWithTheirTags() throws Exception {
        // Each row holds a resource file name under /songs, its expected title and its expected
        // subtitle of the form composer, "arr.", artist. The FLAC composer carries an accented
        // letter, so non-ASCII tag text is checked too.
        String[][] songs = {{"song.mp3", "Mp3 Song", "Mp3 Composer arr. Mp3 Artist"},
                {"song.ogg", "Ogg Song", "Ogg Composer arr. Ogg Artist"},
                {"song.flac", "Flac Song", "Flac Composér arr. Flac Artist"}};
        for (String[] song : songs) {
            try (var in = getClass().getResourceAsStream("/songs/" + song[0])) {
                Files.copy(in, new File(TestSongs.music(), song[0]).toPath());
            }
        }
        // The copied files are scanned directly, and the browser is rescanned so their rows exist
        // before they are tapped.
        state.songDatabase.scanSimple(TestSongs.music().getPath());
        browser.rescan();
        assertTrue(row("song.flac") >= 0);
        for (String[] song : songs) {
            tap(song[0]);
            playing(song[0]);
            until(() -> text(R.id.title_text).equals(song[1]), 5);
            assertEquals(song[2], text(R.id.subtitle_text));
            assertEquals("00:02", text(R.id.total_text));
            // Waiting for "00:01" confirms that each decoder advances the elapsed time, not only
            // that it loads.
            until(() -> text(R.id.seconds_text).equals("00:01"), 5);
        }
    }
}
