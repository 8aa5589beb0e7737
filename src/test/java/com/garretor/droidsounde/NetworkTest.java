package com.garretor.droidsounde;

import static com.garretor.droidsounde.NetworkShares.PASSWORD;
import static com.garretor.droidsounde.NetworkShares.USER;
import static com.garretor.droidsounde.TestSongs.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;
import androidx.preference.PreferenceManager;

import com.garretor.droidsounde.playlistview.PlayListView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Folders of FTP, FTPS, SFTP, SMB and HTTP servers opened from link files in the music folder,
 * their songs downloaded and played, and stations streamed from PLS and M3U links, against the
 * servers of NetworkShares on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private PlayState state;
    private PlayListView browser;

    @BeforeClass
    public static void servers() throws Exception {
        NetworkShares.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        NetworkShares.stop();
    }

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(listener);
        if (controller != null) Launcher.stop(controller);
    }

    /** Puts link files (name, URL) into the music folder's Network folder and starts the program. */
    private void start(String... links) throws Exception {
        for (int i = 0; i < links.length; i += 2) {
            TestSongs.write(new File(TestSongs.music(), "Network/" + links[i] + ".m3u"), ("#EXTM3U\n" + links[i + 1] + "\n").getBytes());
        }
        controller = Launcher.start();
        activity = controller.get();
        state = PlayerActivity.getState();
        browser = activity.findViewById(R.id.play_list);
        until(() -> row("Network") >= 0, 10);
    }

    /** Goes back up to the music folder, then into Network, and taps a link there. */
    private void openLink(String name) throws Exception {
        activity.showPage(0);
        while (!browser.getCurrentPath().equals(state.modsDir.getPath())) activity.onBackPressed();
        tap("Network");
        until(() -> row(name + ".m3u") >= 0, 5);
        tap(name + ".m3u");
    }

    private int row(String name) {
        for (int i = 0; i < browser.getRowCount(); i++) {
            // SMB names its folders with a trailing "/".
            if (browser.getFileInfo(i).name.replaceAll("/$", "").equals(name)) return i;
        }
        return -1;
    }

    private void tap(String name) {
        browser.performItemClick(null, row(name), 0);
    }

    private static String url(String scheme, int port) {
        return scheme + "://" + USER + ":" + PASSWORD + "@127.0.0.1:" + port + "/";
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * Opens the link to the root of a server, then its Folder, plays Folder/song.wav (downloaded
     * first, then played from the local copy), and goes back up to the root.
     */
    private void browseAndPlay(String link) throws Exception {
        browseAndPlay(link, () -> { });
    }

    /** The same, running whileDownloading until the song plays. */
    private void browseAndPlay(String link, Runnable whileDownloading) throws Exception {
        File local = new File(Environment.getExternalStorageDirectory(), "droidsound/tmp/song.wav");
        local.delete();
        openLink(link);
        until(() -> row("Folder") >= 0 && row("top.wav") >= 0, 10);
        String root = browser.getCurrentPath();
        tap("Folder");
        until(() -> row("song.wav") >= 0, 10);
        assertEquals(-1, row("top.wav"));
        SongFile before = state.songFile;
        tap("song.wav");
        until(() -> {
            whileDownloading.run();
            return state.songState == 2 && state.songFile != before && state.songFile.getPath().equals(local.getPath());
        }, 10);
        assertEquals("Remote song", state.currentPlugin.getStringInfo(0));
        assertArrayEquals(Files.readAllBytes(new File(NetworkShares.root, "Folder/song.wav").toPath()), Files.readAllBytes(local.toPath()));
        activity.showPage(0);
        activity.onBackPressed();
        until(() -> row("top.wav") >= 0, 10);
        assertEquals(root.substring(0, root.length() - 1), browser.getCurrentPath());
    }

    @Test
    public void ftp() throws Exception {
        start("ftp", url("ftp", NetworkShares.ftp));
        browseAndPlay("ftp");
    }

    /** Implicit TLS (ftps://) and explicit TLS (ftpes://). */
    @Test
    public void ftps() throws Exception {
        start("ftps", url("ftps", NetworkShares.ftps), "ftpes", url("ftpes", NetworkShares.ftpes));
        browseAndPlay("ftps");
        browseAndPlay("ftpes");
    }

    @Test
    public void sftp() throws Exception {
        start("sftp", url("sftp", NetworkShares.sftp));
        browseAndPlay("sftp");
        // The server's key, met for the first time, is stored; later connections are checked against it.
        String knownHosts = Files.readString(new File(Environment.getExternalStorageDirectory(), "droidsound/known_hosts").toPath());
        assertTrue(knownHosts.startsWith("[127.0.0.1]:" + NetworkShares.sftp + " "));
    }

    @Test
    public void smb() throws Exception {
        start("smb", url("smb", NetworkShares.smb) + "music/");
        browseAndPlay("smb");
    }

    /**
     * An HTTP folder's index page, read with the folder cache off; the song is sent without a
     * Content-Length, and the download shows its notification while it runs.
     */
    @Test
    public void http() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cache_network_folders", false).commit();
        NetworkShares.unsized = true;
        start("web", "http://127.0.0.1:" + NetworkShares.http + "/share/");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        CountDownLatch shown = new CountDownLatch(1);
        NetworkShares.hold = shown;
        try {
            browseAndPlay("web", () -> {
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    if ("song.wav".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) shown.countDown();
                }
            });
        } finally {
            NetworkShares.hold = null;
            NetworkShares.unsized = false;
        }
        assertEquals(0, shown.getCount());
    }

    /** Stations streamed by NetRadio from links to a PLS and an M3U served over HTTP. */
    @Test
    public void stationsFromPlsAndM3uLinks() throws Exception {
        String base = "http://127.0.0.1:" + NetworkShares.http;
        start("Pls station", base + "/station.pls", "M3u station", base + "/station.m3u");
        for (String name : new String[]{"Pls station", "M3u station"}) {
            String station = base + (name.startsWith("Pls") ? "/station.pls" : "/station.m3u");
            if (state.songState != 0) {
                activity.findViewById(R.id.stop_button).performClick();
                until(() -> state.songState == 0, 5);
            }
            played.reset();
            openLink(name);
            until(() -> state.songState == 2 && state.songFile.getPath().equals(station), 10);
            assertEquals("NetRadio", state.currentPluginName);
            until(() -> played.size() >= 4000, 10);
            assertArrayEquals(Arrays.copyOf(TestSongs.pcm(1), 4000), Arrays.copyOf(played.toByteArray(), 4000));
        }
    }

    /**
     * A login the SMB server refuses, an FTP server that isn't there (a closed port) and a song
     * gone from an FTP folder after it was listed.
     */
    @Test
    public void refusedLoginUnreachableHostAndMissingFile() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        start("refused", "smb://" + USER + ":wrong@127.0.0.1:" + NetworkShares.smb + "/",
                "unreachable", "ftp://127.0.0.1:" + closed + "/", "ftp", url("ftp", NetworkShares.ftp));
        openLink("refused");
        until(() -> toast().equals("Connection failed"), 10);
        assertEquals(-1, row("Folder"));

        ShadowToast.reset();
        openLink("unreachable");
        until(() -> toast().equals("Connection failed"), 10);
        assertEquals(-1, row("Folder"));

        ShadowToast.reset();
        openLink("ftp");
        until(() -> row("Gone") >= 0, 10);
        tap("Gone");
        until(() -> row("lost.wav") >= 0, 10);
        assertTrue(new File(NetworkShares.root, "Gone/lost.wav").delete());
        tap("lost.wav");
        until(() -> toast().equals("Remote file not found"), 10);
        assertEquals(0, state.songState);
    }
}
