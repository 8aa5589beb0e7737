/*
 * Builds the PlayState shared by every part of the app on first creation and keeps a static handle
 * to the live instance. Other classes reach the lists through static helpers, which do nothing
 * once that instance is gone. Taps on playable rows fill state.currentQueue and start playback
 * through PlayerServiceConnection, which is bound to PlayerService for the activity's lifetime. A
 * long press records the row's view, position and song in the state before showing a bottom sheet.
 * The public action methods the sheets call read that record back through selected(), so it must
 * stay valid until the action runs. A broadcast receiver handles exit, folder re-reads and
 * connection failures.
 */
package com.garretor.droidsounde;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.garretor.droidsounde.database.ParseAR;
import com.garretor.droidsounde.database.ParseHVSC;
import com.garretor.droidsounde.database.ParseIceCast;
import com.garretor.droidsounde.database.ParseInternetRadio;
import com.garretor.droidsounde.database.ParseRKO;
import com.garretor.droidsounde.database.ParseSC;
import com.garretor.droidsounde.database.SongDatabase;
import com.garretor.droidsounde.playlistview.FileInfo;
import com.garretor.droidsounde.playlistview.PlayListView;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.garretor.droidsounde.service.PlayQueue;
import com.garretor.droidsounde.service.PlayerService;
import com.garretor.droidsounde.utils.AsxFile;
import com.garretor.droidsounde.utils.AsyncDownloader;
import com.garretor.droidsounde.utils.M3UParser;
import com.garretor.droidsounde.utils.PlsFile;
import com.garretor.droidsounde.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The main screen: the file browser, the play screen, the search page and the playlists, the
 * long-press sheets of their rows and the menus.
 */
public class PlayerActivity extends AppCompatActivity {
    public static final String VERSION_NAME = "1.0";
    public static final String BUILD_NUMBER = "100";
    /**
     * Public so other components can send it; the receiver quits the app when it arrives.
     */
    public static final String EXIT_APP = "com.garretor.droidsounde.EXIT_APP";
    private static final String REQUERY = "com.garretor.droidsounde.REQUERY";
    private static final String FAILED_SERVER_CONN = "com.garretor.droidsounde.FAILED_SERVER_CONN";
    private static final String SMB_ERROR1 = "com.garretor.droidsounde.SMB_ERROR1";
    /** The search pages of the online tune databases; the station directories build their own. */
    private static final String AR_SEARCH = "https://www.amigaremix.com/remixes/search?q=";
    /**
     * As with the other search pages, the query is appended URL-encoded.
     */
    private static final String RKO_SEARCH = "https://remix.kwed.org/index.php?page=1&search=";
    private static final String HVSC_SEARCH = "https://www.hvsc.c64.org/api/v1/sids?search=";

    /**
     * Static and assigned first thing in onCreate; FileExplorer and other classes read it, so it
     * is null until the activity has been created once.
     */
    public static SharedPreferences prefs;
    public static Typeface UI_typeface1;
    public static FloatingActionButton playlistsButton;

    /**
     * Static, so it outlives a re-created activity; onCreate builds it only when it is null, which
     * keeps the database and the queue across re-creation.
     */
    private static PlayState state;
    /**
     * The live instance. onDestroy clears it only if it still points to this object, because a
     * newer instance may already have replaced it.
     */
    private static PlayerActivity current;
    /** Whether the browser's sort order changes on a long click rather than a normal one. */
    private static boolean clickDelay;

    private ViewFlipper flipper;
    private PlayScreen playScreen;
    private PlayerServiceConnection connection;
    private PlayListView browser, searchList, playlistsList;
    private TextView browserPath, playlistsTitle;
    private FloatingActionButton browserButton;
    /**
     * Non-null while the settings page is shown; the back key is routed to it until it is closed.
     */
    private SettingsFragment settingsFragment;
    /** The marker the ModLand tree was entered from, where going up from its root returns. */
    private String modlandMarker;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (EXIT_APP.equals(action)) {
                quit();
            } else if (REQUERY.equals(action)) {
                // Re-reads the folder the browser shows.
                browser.rescan();
            } else if (FAILED_SERVER_CONN.equals(action) || SMB_ERROR1.equals(action)) {
                Toast.makeText(context, "Connection failed", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Null until the first onCreate.
     */
    public static PlayState getState() {
        return state;
    }

    /** The folder the playlists are mirrored to as .plist files. */
    public static String getPlaylistsDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/droidsound/playlists";
    }

    /** The list of page 0 (files), 2 (search) or 3 (playlists). */
    public static PlayListView getPlaylistView(int index) {
        // Index 1 (the play screen) and any other value give null, as does a call made while no
        // activity is live.
        if (current == null) return null;
        return index == 0 ? current.browser : index == 2 ? current.searchList : index == 3 ? current.playlistsList : null;
    }

    /** Shows the results of an online search. */
    public static void setSearchCursor(Cursor c) {
        if (current == null) return;
        // A null cursor means the search failed; the previous results stay on screen.
        if (c == null) {
            Toast.makeText(current, "Search failed", Toast.LENGTH_SHORT).show();
            return;
        }
        current.searchList.setCursor(c);
    }

    public static void updateFileViewCursor() {
        if (current != null) current.browser.rescan();
    }

    public static void updatePlaylistsView() {
        if (current != null) current.playlistsList.rescan();
    }

    public static void updateSearchView() {
        if (current != null) current.searchList.redraw();
    }

    /** Whether the path lies inside an archive. */
    public static boolean useArchive(String path) {
        // Example: "/sd/mods/pack.zip/song.mod" upper-cases to contain ".ZIP/", so it is true.
        // "/sd/mods/pack.zip" alone lacks the trailing slash and is false.
        if (path == null) return false;
        String upper = path.toUpperCase(Locale.US);
        for (String ext : FileIdentifier.ARCHIVE_EXTENSIONS) {
            if (upper.contains("." + ext + "/")) return true;
        }
        return false;
    }

    /** Whether the path is played as a network stream; the state's flag follows it. */
    public static boolean isNetworkStream(String path) {
        boolean stream = path != null && path.contains("://");
        if (state != null) state.isNetRadio = stream;
        return stream;
    }

    /** Maps "…/x.fsb_source/rel" to "<root>/rel", root being the first line of the marker file. */
    public static String translate_fss_sourcePath(String path) {
        int i = path.indexOf(".fsb_source");
        if (i < 0) return path;
        String marker = path.substring(0, i + 11);
        try (BufferedReader r = new BufferedReader(new FileReader(marker))) {
            String root = r.readLine();
            // An empty marker file or a failed read leaves the path unchanged.
            return root == null ? path : root + path.substring(i + 11);
        } catch (IOException e) {
            return path;
        }
    }

    public static void setClickDelay(boolean delay) {
        clickDelay = delay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: everything below, and the static helpers other classes call, read
        // prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Checked before modsDir is written below, so only the very first start counts.
        boolean firstStart = !prefs.contains("modsDir");
        if (state == null) {
            state = new PlayState();
        }
        current = this;
        state.context = this;
        // Assigned on every creation and created on disk if missing, as is the playlists folder.
        state.modsDir = new File(Environment.getExternalStorageDirectory(), "droidsound/dsroot");
        state.modsDir.mkdirs();
        new File(getPlaylistsDir()).mkdirs();
        if (firstStart) {
            prefs.edit().putString("modsDir", state.modsDir.getPath()).apply();
        }
        state.loopMode = prefs.getInt(Constants.LOOPMODE, 0);
        // Party shuffle takes precedence: state 2 if it is on, else 1 for plain shuffle, else 0.
        state.shuffleState = prefs.getBoolean(Constants.PARTY_SHUFFLE, false) ? 2 : prefs.getBoolean(Constants.SHUFFLE, false) ? 1 : 0;
        clickDelay = prefs.getBoolean("sorting_click", false);
        String uiFont = prefs.getString("UI_font1", null);
        // The saved font is used only while its file still exists; otherwise UI_typeface1 keeps
        // its previous value.
        if (uiFont != null && new File(uiFont).exists()) {
            UI_typeface1 = Typeface.createFromFile(uiFont);
        }
        DroidSoundPlugin.setContext(getApplicationContext());
        new Utils(this).extractSystem(firstStart);
        if (state.songDatabase == null) {
            state.songDatabase = new SongDatabase(getApplicationContext());
        }
        // Only the -1 report refreshes the browser, and it is posted to the UI thread because
        // runOnUiThread is used for it.
        state.songDatabase.setScanCallback((dir, done) -> {
            if (done == -1) runOnUiThread(PlayerActivity::updateFileViewCursor);
        });
        if (state.currentQueue == null) {
            state.currentQueue = new PlayQueue();
        }
        // The reused queue takes the shuffle state just read from preferences.
        state.currentQueue.setShuffle(state.shuffleState);
        connection = new PlayerServiceConnection(this);
        state.playerServiceConnection = connection;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        flipper = findViewById(R.id.flipper);
        ViewGroup titles = findViewById(R.id.titles);
        for (int i = 0; i < titles.getChildCount(); i++) {
            // A final copy of the index for the lambda: title child i shows page i.
            final int page = i;
            titles.getChildAt(i).setOnClickListener(v -> showPage(page));
        }
        playScreen = new PlayScreen(state, connection, this);
        ((ViewGroup) findViewById(R.id.play_screen)).addView(playScreen.getView());
        // The setup calls assign browserButton and playlistsButton, which showPage uses, so
        // showPage(0) must come after them.
        setupBrowser();
        setupSearch();
        setupPlaylists();
        showPage(0);

        // BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds it.
        bindService(new Intent(this, PlayerService.class), connection, BIND_AUTO_CREATE);
        requestPermissions();
        IntentFilter filter = new IntentFilter(EXIT_APP);
        filter.addAction(REQUERY);
        filter.addAction(FAILED_SERVER_CONN);
        filter.addAction(SMB_ERROR1);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks for the dangerous permissions the manifest declares that are not granted: recording
     * (the visualizer), notifications and storage.
     */
    private void requestPermissions() {
        // Runtime permissions exist only from API 23; below that, install-time grants apply.
        if (Build.VERSION.SDK_INT < 23) return;
        List<String> missing = new ArrayList<>();
        for (String p : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (PlatformCalls.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        // Only the missing permissions are requested, in one request with code 1; nothing is asked
        // when all are granted.
        if (!missing.isEmpty()) PlatformCalls.requestPermissions(this, missing.toArray(new String[0]), 1);
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and the service binding made in onCreate.
        unregisterReceiver(receiver);
        unbindService(connection);
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Shows page 0 (files), 1 (play screen), 2 (search) or 3 (playlists). */
    public void showPage(int page) {
        // The page number is both the flipper child and the title child index. Only the matching
        // title is marked selected, and each floating button shows only on its own page.
        flipper.setDisplayedChild(page);
        ViewGroup titles = findViewById(R.id.titles);
        for (int i = 0; i < titles.getChildCount(); i++) {
            titles.getChildAt(i).setSelected(i == page);
        }
        if (page == 3) playlistsButton.show();
        else playlistsButton.hide();
        if (page == 0) browserButton.show();
        else browserButton.hide();
    }

    /** The player's song info, on the main thread. */
    public void update(Map<String, Object> info, boolean newSong) {
        playScreen.update(info, newSong);
        if (info.containsKey("length") && state.songSeeker != null) {
            // Both values must be Integers. The length is clamped at 0 so a negative length cannot
            // become the bar's maximum.
            state.songSeeker.setMax(Math.max(0, (Integer) info.get("length")));
        }
        // The position is applied only while seekingSong is 0, so a nonzero seekingSong keeps the
        // bar where it is.
        if (info.containsKey("position") && state.songSeeker != null && state.seekingSong == 0) {
            state.songSeeker.setProgress((Integer) info.get("position"));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the pages

    private void setupBrowser() {
        browser = findViewById(R.id.play_list);
        state.playListView = browser;
        browserPath = findViewById(R.id.browser_path);
        // Every setPath or rescan runs this source; it updates the path label and queries the
        // database with the current sort order.
        browser.setSource(path -> {
            browserPath.setText(path);
            return state.songDatabase.getFilesInPath(path, sortIndex());
        });
        browser.setOnItemClickListener((parent, view, position, id) -> {
            FileInfo f = browser.getFileInfo(position);
            if (f.name.isEmpty()) {
                return; // the row a network folder shows while it is read
            } else if (f.name.equals("..")) {
                goUp();
            } else if (f.type == 264 && FileIdentifier.hasPlaylistExtension(f.name)) {
                playPlaylistFile(browser.getPath(position));
            } else if (f.type == 264) {
                playRows(browser, position);
            } else {
                String path = browser.getPath(position);
                // Remembered so that going up from the ModLand tree's root returns to the folder
                // holding this marker.
                if (path.endsWith("Modland.db_source")) modlandMarker = path;
                browser.setPath(path);
            }
        });
        browserButton = findViewById(R.id.browser_fab);
        browserButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setItems(R.array.new_opts, (d, which) -> {
                    if (which == 0) {
                        FolderCreatorDialog.newInstance().show(getSupportFragmentManager(), "FolderCreator_fragment");
                    } else if (which == 1) {
                        FileSystemBrowser.newInstance().show(getSupportFragmentManager(), "FileSystemBrowser_fragment");
                    } else {
                        new NetRadioDialog(this, state.songDatabase, state).show(getFragmentManager(), "NetRadio_fragment");
                    }
                }).show());
        browser.setOnItemLongClickListener((parent, view, position, id) -> showSheet(0, position, R.layout.bottomsheetdialog_browser, "CustomBottomSheet_browser"));
        browserPath.setOnClickListener(v -> {
            // Without click delay, a normal click cycles the sort order; with it, only a long
            // click does. The long-press handler consumes the event only when it acted.
            if (!clickDelay) nextSortOrder();
        });
        browserPath.setOnLongClickListener(v -> {
            if (clickDelay) nextSortOrder();
            return clickDelay;
        });
        // The browser opens at modsDir, which is also the point where back stops going up.
        browser.setPath(state.modsDir.getPath());
    }

    private void setupSearch() {
        searchList = findViewById(R.id.search_list);
        EditText text = findViewById(R.id.search_text);
        findViewById(R.id.search_button).setOnClickListener(v -> search(text.getText().toString().trim()));
        findViewById(R.id.search_clear).setOnClickListener(v -> {
            text.setText("");
            // A null cursor empties the result list.
            searchList.setCursor(null);
        });
        findViewById(R.id.search_more_button).setOnClickListener(v ->
                new SearchDialog(this, state).show(getFragmentManager(), "SearchDialog_fragment"));
        searchList.setOnItemClickListener((parent, view, position, id) -> {
            FileInfo f = searchList.getFileInfo(position);
            // Only playable rows react to a tap in the search results.
            if (f.type == 264) {
                playRows(searchList, position);
            }
        });
        searchList.setOnItemLongClickListener((parent, view, position, id) -> showSheet(2, position, R.layout.bottomsheetdialog_search, "CustomBottomSheet_search"));
    }

    private void setupPlaylists() {
        playlistsList = findViewById(R.id.playlists);
        state.playlistsListView = playlistsList;
        playlistsTitle = findViewById(R.id.playlists_title);
        playlistsButton = findViewById(R.id.playlist_fab);
        playlistsButton.setOnClickListener(v -> {
            // The button is hidden while the dialog is open; showPage shows it again on page 3.
            playlistsButton.hide();
            PlaylistsDialog.newInstance().show(getSupportFragmentManager(), "PlaylistsDialog_fragment");
        });
        playlistsList.setSource(path -> {
            // Inside a .plist file the rows are its entries; anywhere else they are the playlists,
            // and the title names the active one.
            if (path.endsWith(".plist")) {
                Playlist pl = Playlist.getPlaylist(new File(path));
                playlistsTitle.setText(pl.getTitle());
                return state.songDatabase.getPlaylistEntries(pl);
            }
            playlistsTitle.setText(getString(R.string.playlists) + " (" + state.songDatabase.getActivePlaylist().getTitle() + ")");
            return state.songDatabase.getPlaylists();
        });
        playlistsList.setOnItemClickListener((parent, view, position, id) -> {
            FileInfo f = playlistsList.getFileInfo(position);
            if (f.type == 264) {
                playRows(playlistsList, position);
            } else {
                playlistsList.setPath(playlistsList.getPath(position));
            }
        });
        playlistsList.setOnItemLongClickListener((parent, view, position, id) -> {
            // The sheet layout and tag depend on whether a playlist is open or the list of
            // playlists is shown.
            boolean inside = playlistsList.getCurrentPath().endsWith(".plist");
            return showSheet(3, position, inside ? R.layout.bottomsheetdialog_inside_playlists : R.layout.bottomsheetdialog_playlists,
                    inside ? "CustomBottomSheet_inside_playlist" : "CustomBottomSheet_playlist");
        });
        playlistsList.setPath(getPlaylistsDir());
    }

    private void search(String query) {
        // An empty query only shows the hint; no search runs.
        if (query.isEmpty()) {
            Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // Sources 0 and 1 query the local database directly. Sources 2 to 4 fetch a search URL
        // with the query URL-encoded. Sources 5 to 7 pass the raw query to the station directory
        // parsers. Any other value does nothing.
        switch (state.search_source) {
            case 0: searchList.setCursor(state.songDatabase.search(query)); break;
            case 1: searchList.setCursor(state.songDatabase.searchModland(query)); break;
            case 2: new ParseAR().execute(AR_SEARCH + Uri.encode(query)); break;
            case 3: new ParseRKO().execute(RKO_SEARCH + Uri.encode(query)); break;
            case 4: new ParseHVSC().execute(HVSC_SEARCH + Uri.encode(query)); break;
            case 5: new ParseIceCast().execute(query); break;
            case 6: new ParseSC().execute(query); break;
            case 7: new ParseInternetRadio().execute(query); break;
        }
    }

    /** Records the row a sheet works on and shows the sheet. */
    private boolean showSheet(int view, int position, int layout, String tag) {
        PlayListView list = getPlaylistView(view);
        FileInfo f = list.getFileInfo(position);
        // The ".." row gets no sheet; returning false leaves the long press unconsumed.
        if (f.name.equals("..")) return false;
        state.currentView = view;
        state.position = position;
        state.type = f.type;
        state.datasource = f.datasource;
        state.operationSong = new SongFile(f.getPath(), f.subtune);
        // The title falls back to the file name when the row has none, and the tune count is reset
        // for each new selection.
        state.operationTitle = f.title.isEmpty() ? f.name : f.title;
        state.operationTuneCount = 0;
        new CustomBottomSheet(layout, this, state).show(getSupportFragmentManager(), tag);
        return true;
    }

    /**
     * Queues the playable rows of a list and plays the tapped one; a song of a network share is
     * downloaded first.
     */
    private void playRows(PlayListView list, int position) {
        PlayQueue queue = state.currentQueue;
        queue.clear();
        int start = 0;
        // Only type 264 rows are queued, so a row position can differ from its queue index. For
        // rows [.., dirA, song1, song2], tapping position 3 gives start 1, because start is read
        // before song2 is added.
        for (int i = 0; i < list.getRowCount(); i++) {
            FileInfo f = list.getFileInfo(i);
            if (f.type != 264) continue;
            if (i == position) start = queue.getQueueSize();
            queue.add(f.getPath(), f.title.isEmpty() ? f.name : f.title, f.composer, f.arcposition, f.subtune, f.rating, f.date, f.filesize);
        }
        queue.setCurrent(start);
        String path = list.getPath(position);
        // ModLand database rows are turned into their download URL and fetched first.
        if (path.startsWith("/mnt/MLDB/")) {
            download(SongDatabase.modlandUrl(path));
        } else if (isNetworkStream(path) && list == browser) {
            download(path);
        } else {
            connection.playList();
        }
        // The play screen is shown whichever of the three paths was taken.
        showPage(1);
    }

    /** Downloads a song of a network share next to the cache and plays it from there. */
    private void download(String url) {
        SongFile song = new SongFile(url);
        // The local copy is named after the URL-decoded file name, so a later download of the same
        // name overwrites it.
        File local = new File(Environment.getExternalStorageDirectory(), "droidsound/tmp/" + Uri.decode(song.getName()));
        local.getParentFile().mkdirs();
        AsyncDownloader d = new AsyncDownloader(this);
        String lower = url.toLowerCase(Locale.US);
        // Schemes are matched case-insensitively; any scheme not listed falls through to plain
        // HTTP.
        if (lower.startsWith("sftp://")) d.new downloadSFTP(song).execute(url, local.getPath());
        else if (lower.startsWith("ftps://") || lower.startsWith("ftpes://")) d.new downloadFTPS(song).execute(url, local.getPath());
        else if (lower.startsWith("ftp://")) d.new downloadFTP(song).execute(url, local.getPath());
        else if (lower.startsWith("smb://")) d.new downloadSMB(song).execute(url, local.getPath());
        else if (lower.startsWith("https://")) d.new downloadHTTPS(song).execute(url, local.getPath());
        else d.new downloadHTTP(song).execute(url, local.getPath());
    }

    /** Queues the songs and streams a playlist file names and plays the first. */
    private void playPlaylistFile(String path) {
        File file = new File(path);
        // For "/sd/mix.pls" this gives "PLS". A path with no dot makes lastIndexOf return -1, so
        // the whole path is upper-cased, and such a file is read as M3U.
        String ext = path.substring(path.lastIndexOf('.') + 1).toUpperCase(Locale.US);
        List<String> media;
        // PLS and ASX have their own parsers; every other extension, M3U8 included, goes to the
        // M3U parser.
        if (ext.equals("PLS")) media = new PlsFile(file).getMediaList();
        else if (ext.equals("ASX")) media = new AsxFile(file).getMediaList();
        else media = new M3UParser(file).getMediaList();
        // A link to a folder of a share or web server (its URL ends in "/", any login in the URL)
        // opens that folder in the browser.
        if (media.size() == 1 && media.get(0).contains("://") && media.get(0).endsWith("/")) {
            browser.setPath(media.get(0));
            return;
        }
        PlayQueue queue = state.currentQueue;
        queue.clear();
        for (String m : media) {
            // Relative entries are resolved against the playlist's folder: "songs/a.mod" in
            // "/sd/list.m3u" becomes "/sd/songs/a.mod". URLs and absolute paths are kept as they
            // are.
            String entry = m.contains("://") || m.startsWith("/") ? m : new File(file.getParentFile(), m).getPath();
            // Each entry's title is its file name; the other fields get placeholder values.
            queue.add(entry, new File(entry).getName(), "", -1, -1, 0, 0, -1);
        }
        // An empty playlist clears the queue but starts nothing.
        if (queue.getQueueSize() == 0) return;
        queue.setCurrent(0);
        // Called for its side effect: it sets state.isNetRadio for the first entry before playback
        // starts.
        isNetworkStream(queue.musicNames.get(0));
        connection.playList();
        showPage(1);
    }

    private void goUp() {
        String path = browser.getCurrentPath();
        if (path.equals("/mnt/MLDB")) {
            // Going up from the ModLand root continues from the marker, so the next step lands in
            // the folder that holds it.
            path = modlandMarker;
        }
        // A trailing slash is dropped from URLs so the parent computation below removes a real
        // path segment.
        if (path.contains("://") && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // Above a server's root ("scheme://host") comes the music folder.
        String parent = !path.contains("://") ? new File(path).getParent()
                : path.lastIndexOf('/') > path.indexOf("://") + 2 ? path.substring(0, path.lastIndexOf('/')) : null;
        browser.setPath(parent == null ? state.modsDir.getPath() : parent);
    }

    private void nextSortOrder() {
        // Cycles through the sorting_vals entries and wraps around; with 4 values, index 3 goes
        // back to 0. The browser is then re-read in the new order.
        int next = (sortIndex() + 1) % getResources().getStringArray(R.array.sorting_vals).length;
        prefs.edit().putString("sorting_pref", String.valueOf(next)).apply();
        browser.rescan();
    }

    private static int sortIndex() {
        return Utils.getInt("sorting_pref", "0", 10);
    }

    @Override
    public void onBackPressed() {
        // While settings are open, the fragment gets the back key first; if it does not handle it,
        // the settings page is closed.
        if (settingsFragment != null) {
            if (!settingsFragment.onBackPressed()) closeSettings();
            return;
        }
        // The browser goes up until it reaches modsDir, and an open playlist returns to the list
        // of playlists. Only after that does back leave the activity.
        if (flipper.getDisplayedChild() == 0 && !browser.getCurrentPath().equals(state.modsDir.getPath())) {
            goUp();
        } else if (flipper.getDisplayedChild() == 3 && playlistsList.getCurrentPath().endsWith(".plist")) {
            playlistsList.setPath(getPlaylistsDir());
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // what the sheets call

    private FileInfo selected() {
        // Reads the row recorded by showSheet, so it is correct only while that list is unchanged
        // since the sheet opened.
        return getPlaylistView(state.currentView).getFileInfo(state.position);
    }

    public void addOneItemToActivePlaylist() {
        FileInfo f = selected();
        Playlist active = state.songDatabase.getActivePlaylist();
        // Adds the one selected row to the active playlist and refreshes the playlists page.
        state.songDatabase.addToPlaylist(active, f.path, f.name, f.title, f.composer, f.subtune);
        Toast.makeText(this, "Added to " + active.getTitle(), Toast.LENGTH_SHORT).show();
        updatePlaylistsView();
    }

    public void addAllItemsToActivePlaylist() {
        PlayListView list = getPlaylistView(state.currentView);
        Playlist active = state.songDatabase.getActivePlaylist();
        for (int i = 0; i < list.getRowCount(); i++) {
            FileInfo f = list.getFileInfo(i);
            // Only playable rows of the current list are added; folders are skipped.
            if (f.type == 264) {
                state.songDatabase.addToPlaylist(active, f.path, f.name, f.title, f.composer, f.subtune);
            }
        }
        Toast.makeText(this, "Added to " + active.getTitle(), Toast.LENGTH_SHORT).show();
        updatePlaylistsView();
    }

    /** Rescans the selected folder, archive or source and everything below it, with progress. */
    public void rescan() {
        // Rescans the selected path in the database, then re-reads the browser.
        state.songDatabase.scan(false, selected().getPath());
        browser.rescan();
    }

    /** Deletes the selected file, or folder with its contents, after asking. */
    public void do_del_file() {
        FileInfo f = selected();
        File file = new File(f.getPath());
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.do_del_file) + "\n" + file.getName())
                .setPositiveButton(R.string.ok, (d, w) -> {
                    // deleteQuietly returns false instead of throwing. The parent folder is
                    // rescanned in the database only after a successful delete, while the browser
                    // is re-read either way.
                    if (FileUtils.deleteQuietly(file)) {
                        state.songDatabase.scanSimple(file.getParent());
                    }
                    browser.rescan();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** 0 appends the selection to the queue, 1 starts a new queue with it and plays it. */
    public void new_queue_add_queue(int mode) {
        PlayQueue queue = state.currentQueue;
        // Mode 1 empties the queue first; mode 0 keeps it and appends.
        if (mode == 1) queue.clear();
        FileInfo f = selected();
        List<FileInfo> songs = new ArrayList<>();
        if (f.type == 264) {
            songs.add(f);
        } else {
            // A non-song selection is expanded one level through a list that is never shown. It
            // uses the same source the current page would use, so only playable rows directly
            // inside it are queued.
            PlayListView list = new PlayListView(this, null);
            list.setSource(path -> state.currentView == 3
                    ? state.songDatabase.getPlaylistEntries(Playlist.getPlaylist(new File(path)))
                    : state.songDatabase.getFilesInPath(path, sortIndex()));
            list.setPath(f.getPath());
            for (int i = 0; i < list.getRowCount(); i++) {
                if (list.getFileInfo(i).type == 264) songs.add(list.getFileInfo(i));
            }
        }
        for (FileInfo s : songs) {
            queue.add(s.getPath(), s.title.isEmpty() ? s.name : s.title, s.composer, s.arcposition, s.subtune, s.rating, s.date, s.filesize);
        }
        // Playback starts only in mode 1 and only if something was queued; mode 0 just reports the
        // new queue size.
        if (mode == 1 && queue.getQueueSize() > 0) {
            queue.setCurrent(0);
            connection.playList();
            showPage(1);
        }
        Toast.makeText(this, String.format(Locale.US, "%d items in queue", queue.getQueueSize()), Toast.LENGTH_SHORT).show();
    }

    /** Opens the browser at the folder of the selected row, or of the song playing. */
    public void gotoDir() {
        // On the play screen, or with no selection, the path of the playing song is used;
        // otherwise the selected row's path is used. Being on the play screen always selects the
        // playing song.
        String path = state.currentView == 1 || state.operationSong == null ? state.reference : state.operationSong.getPath();
        if (flipper.getDisplayedChild() == 1) path = state.reference;
        if (path == null) return;
        browser.setPath(new File(path).getParent());
        showPage(0);
    }

    public void set_active_playlist() {
        // Sets the selected playlist as the active one and refreshes the list of playlists.
        state.songDatabase.setActivePlaylist(new File(selected().getPath()));
        updatePlaylistsView();
    }

    public void delete_plist() {
        state.songDatabase.deletePList(new File(selected().getPath()));
        updatePlaylistsView();
    }

    public void removePlaylistEntry() {
        // Removes the entry at the recorded position from the playlist currently open on page 3.
        state.songDatabase.removeFromPlaylist(Playlist.getPlaylist(new File(playlistsList.getCurrentPath())), state.position);
        updatePlaylistsView();
    }

    public void clear_playlist() {
        state.songDatabase.clearPlaylist(Playlist.getPlaylist(new File(playlistsList.getCurrentPath())));
        updatePlaylistsView();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The ids are string resource ids. No framework dialog is built: the work is done through
        // fragments or an AlertDialog, and null is returned.
        if (id == R.string.make_wav) {
            // On the play screen, or with no selection, the ringtone is made from the playing
            // song.
            if (flipper.getDisplayedChild() == 1 || state.operationSong == null) {
                state.operationSong = state.songFile;
            }
            if (state.operationSong != null) {
                new RingToneCreatorDialog(state, new RingToneCreator(this, state)).show(getSupportFragmentManager(), "RingToneCreator_fragment");
            }
        } else if (id == R.string.add_to_plist) {
            choosePlaylistFor(state.operationSong, state.operationTitle);
        }
        return null;
    }

    /** Asks which playlist the song goes to and adds it there. */
    private void choosePlaylistFor(SongFile song, String title) {
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Reads columns 2 and 4 of each playlist row as its file name and title;
        // try-with-resources closes the cursor.
        try (Cursor c = state.songDatabase.getPlaylists()) {
            while (c.moveToNext()) {
                files.add(c.getString(2));
                titles.add(c.getString(4));
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_to_plist)
                .setItems(titles.toArray(new String[0]), (d, which) -> {
                    // The chosen name is resolved inside the playlists folder. The composer saved
                    // is state.songComposer, the playing song's composer as the player reports it.
                    Playlist pl = Playlist.getPlaylist(new File(getPlaylistsDir(), files.get(which)));
                    File f = new File(song.getPath());
                    state.songDatabase.addToPlaylist(pl, f.getParent(), f.getName(), title, state.songComposer, song.getSubtune());
                    updatePlaylistsView();
                })
                .show();
    }

    // ---------------------------------------------------------------------------------------------
    // menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.optionsmenu, menu);
        // The checkbox mirrors the saved visualizer preference.
        menu.findItem(R.id.visualizer_enabled).setChecked(prefs.getBoolean("use_visualizer", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.settings) {
            openSettings();
        } else if (id == R.id.plugin_setting) {
            startActivity(new Intent(this, PluginSettingsActivity.class));
        } else if (id == R.id.effects_setting) {
            DspDialog.newInstance().show(getSupportFragmentManager(), "DspDialog_fragment");
        } else if (id == R.id.visualizer_enabled) {
            // The preference stores the new checked state; turning the visualizer off also removes
            // it from the play screen at once.
            item.setChecked(!item.isChecked());
            prefs.edit().putBoolean("use_visualizer", item.isChecked()).apply();
            if (!item.isChecked()) playScreen.removeVisualizer();
        } else if (id == R.id.search_sort) {
            // Cycles the browser's sort order, the same as clicking the path label.
            nextSortOrder();
        } else if (id == R.id.quit) {
            quit();
        } else {
            // Items not handled here go to the base class, which decides whether they are
            // consumed.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void openSettings() {
        // Shows the settings container and puts a fresh fragment in it; settingsFragment stays set
        // until closeSettings.
        settingsFragment = new SettingsFragment();
        findViewById(R.id.settings_root).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_root, settingsFragment).commit();
    }

    private void closeSettings() {
        // Clears the field after removing the fragment so back handling returns to the pages, then
        // re-reads the browser and the playlists.
        getSupportFragmentManager().beginTransaction().remove(settingsFragment).commit();
        settingsFragment = null;
        findViewById(R.id.settings_root).setVisibility(View.GONE);
        getSupportActionBar().setTitle(R.string.app_name);
        browser.rescan();
        playlistsList.rescan();
    }

    /** Stops playing and ends the app. */
    private void quit() {
        // Playback is stopped before the service is stopped, and finish then leads to onDestroy,
        // which unbinds the service and unregisters the receiver.
        connection.stop();
        stopService(new Intent(this, PlayerService.class));
        finish();
    }
}
