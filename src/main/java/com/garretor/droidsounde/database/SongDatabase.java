package com.garretor.droidsounde.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.garretor.droidsounde.FileIdentifier;
import com.garretor.droidsounde.PlayState;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.Playlist;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.garretor.droidsounde.service.ScanProgressDialog;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.M3UParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The song database: the music folder scanned into the FILES table, the MODLAND collection,
 * ratings, volume levels and the index of the playlists, whose entries live in .plist files in
 * the playlists folder. Folder cursors are taken from the table or from the source a path belongs
 * to: file-system browsers and archives, the ModLand collection, or a network server.
 */
public class SongDatabase {
    private static final String TAG = SongDatabase.class.getSimpleName();
    private static final String DB_NAME = "songs.db";
    private static final int DB_VERSION = 1;
    private static final String FAVORITES = "Favorites.plist";
    /** A year in a tag: "1990", "(c) 1991 Maker", "1991/03/15". */
    private static final Pattern YEAR = Pattern.compile("\\b(19|20)\\d\\d\\b");

    /**
     * ORDER BY terms, indexed by the "sorting_pref" value: title, date (newest first), composer,
     * file name, size. Each begins with TYPE, so folders (256) come before archives (258) and
     * songs (264). They name only columns that both FILES and MODLAND have.
     */
    public static String[] sortOrder = {
            "TYPE, TITLE COLLATE NOCASE",
            "TYPE, DATE DESC, TITLE COLLATE NOCASE",
            "TYPE, COMPOSER COLLATE NOCASE, TITLE COLLATE NOCASE",
            "TYPE, FILENAME COLLATE NOCASE",
            "TYPE, FILESIZE, TITLE COLLATE NOCASE"
    };

    /** The columns of the folder, search and playlist cursors. */
    public static final String[] COLUMNS = {"_id", "TITLE", "COMPOSER", "FILENAME", "TYPE", "PATH", "DATE",
            "ARCPOS", "RATING", "FORMAT", "SUBTUNE", "FILESIZE", "DATASOURCE"};
    private static final String SELECT_COLUMNS = "SELECT _id, TITLE, COMPOSER, FILENAME, TYPE, PATH, DATE, ARCPOS, "
            + "RATING, FORMAT, SUBTUNE, FILESIZE, DATASOURCE FROM FILES";

    private static final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SongDatabase scan");
        t.setDaemon(true);
        return t;
    });
    /** Raised by stopScanning; a scan stops when it differs from the value it started with. */
    private static final AtomicInteger scanGeneration = new AtomicInteger();
    /** The ModLand listing (allmods.txt, zipped) and the folder its paths lie under. */
    private static final String MODLAND_LISTING = "https://ftp.modland.com/pub/documents/allmods.zip";
    private static final String MODLAND_FILES = "https://ftp.modland.com/pub/modules/";
    private static final String MODLAND_ROOT = "/mnt/MLDB";
    private static final AtomicBoolean modlandImporting = new AtomicBoolean();

    private final Context context;
    private final SharedPreferences prefs;
    private final SQLiteDatabase db;
    private final FileSystemSource fileSystemSource = new FileSystemSource();
    private final ModDBSource modDBSource = new ModDBSource();
    private FtpSongSource ftpSongSource;
    private FtpsSongSource ftpsSongSource;
    private SftpSongSource sftpSongSource;
    private SmbSongSource smbSongSource;
    private HttpSongSource httpSongSource;
    private ScanCallback scanCallback;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE FILES (_id INTEGER PRIMARY KEY AUTOINCREMENT, PATH TEXT NOT NULL, "
                    + "FILENAME TEXT NOT NULL, TITLE TEXT, COMPOSER TEXT, DATE INTEGER DEFAULT 0, TYPE INTEGER, "
                    + "RATING INTEGER DEFAULT 0, SUBTUNE INTEGER DEFAULT -1, ARCPOS INTEGER DEFAULT -1, "
                    + "FILESIZE INTEGER DEFAULT -1, FORMAT TEXT, DATASOURCE INTEGER DEFAULT 4, "
                    + "MODIFIED INTEGER DEFAULT 0, UNIQUE (PATH, FILENAME))");
            db.execSQL("CREATE INDEX FILES_PATH ON FILES (PATH)");
            db.execSQL("CREATE TABLE MODLAND (_id INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, COMPOSER TEXT, "
                    + "FILENAME TEXT, TYPE INTEGER, PATH TEXT, DATE INTEGER DEFAULT 0, ARCPOS INTEGER DEFAULT -1, "
                    + "RATING INTEGER DEFAULT 0, FORMAT TEXT, FILESIZE INTEGER DEFAULT -1)");
            db.execSQL("CREATE INDEX MODLAND_PATH ON MODLAND (PATH)");
            db.execSQL("CREATE INDEX MODLAND_COMPOSER ON MODLAND (COMPOSER)");
            db.execSQL("CREATE INDEX MODLAND_FORMAT ON MODLAND (FORMAT)");
            db.execSQL("CREATE TABLE RATINGS (PATH TEXT, FILENAME TEXT, SUBTUNE INTEGER, RATING INTEGER, "
                    + "PRIMARY KEY (PATH, FILENAME, SUBTUNE))");
            db.execSQL("CREATE TABLE VOLUMES (PATH TEXT, FILENAME TEXT, LEVEL REAL, PRIMARY KEY (PATH, FILENAME))");
            db.execSQL("CREATE TABLE PLUGIN_VOLUMES (PLUGIN TEXT PRIMARY KEY, LEVEL REAL)");
            db.execSQL("CREATE TABLE RG_INFO (PATH TEXT, FILENAME TEXT, TRACK_GAIN REAL, TRACK_PEAK REAL, "
                    + "ALBUM_GAIN REAL, ALBUM_PEAK REAL, PRIMARY KEY (PATH, FILENAME))");
            db.execSQL("CREATE TABLE PLAYLISTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT UNIQUE COLLATE NOCASE, "
                    + "FILENAME TEXT)");
            db.execSQL("CREATE TABLE UADEDB (KEY TEXT PRIMARY KEY, VALUE TEXT)");
            db.execSQL("CREATE TABLE HVSC (PATH TEXT PRIMARY KEY, FILE TEXT)");
        }

        /** Any other version, e.g. the -1 that setVersion writes, recreates every table. */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : new String[]{"FILES", "MODLAND", "RATINGS", "VOLUMES", "PLUGIN_VOLUMES", "RG_INFO",
                    "PLAYLISTS", "UADEDB", "HVSC"}) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Opens the database, registers the .plist files of the playlists folder and scans the music
     * folder when the table is empty or "rescan on start" (autorescan_db) is set.
     */
    public SongDatabase(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        db = new Helper(context).getWritableDatabase();
        checkPlaylists(false);
        boolean empty;
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM FILES", null)) {
            empty = !c.moveToFirst() || c.getInt(0) == 0;
        }
        if (empty || prefs.getBoolean("autorescan_db", false)) {
            scan(false, null);
        }
    }

    /** Receives the scan progress: the folder and the entries done, then -1 when a scan ends. */
    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    /** The music folder: the state's modsDir, else the "modsDir" preference. */
    public String getRoot() {
        PlayState state = PlayerActivity.getState();
        if (state != null && state.modsDir != null) return trimSlash(state.modsDir.getPath());
        String dir = prefs.getString("modsDir", null);
        if (dir != null) return trimSlash(dir);
        return Environment.getExternalStorageDirectory().getPath() + "/droidsound/dsroot";
    }

    private static String trimSlash(String p) {
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /**
     * The path as the table stores it: without a trailing slash, and a path into the music
     * folder spelled as the music folder is.
     */
    private String toDbPath(String path) {
        String p = trimSlash(path);
        String root = getRoot();
        if (p.equals(root) || p.startsWith(root + "/")) return p;
        try {
            String canonRoot = new File(root).getCanonicalPath();
            String canon = new File(p).getCanonicalPath();
            if (canon.equals(canonRoot)) return root;
            if (canon.startsWith(canonRoot + "/")) return root + canon.substring(canonRoot.length());
        } catch (IOException e) {
            Log.d(TAG, "no canonical path for %s", p);
        }
        return p;
    }

    private boolean isUnderRoot(String dbPath) {
        return dbPath.startsWith(getRoot() + "/");
    }

    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private int sortIndex(int sorting) {
        return sorting >= 0 && sorting < sortOrder.length ? sorting : 0;
    }

    /** The sortOrder index the "sorting_pref" preference holds. */
    private int prefSortIndex() {
        try {
            return sortIndex(Integer.parseInt(prefs.getString("sorting_pref", "0")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------------------------------
    // scanning

    /** Stops the running scan and the ones waiting. */
    public static void stopScanning() {
        scanGeneration.incrementAndGet();
    }

    /**
     * Scans a folder tree (the music folder when dir is null) in the background, with progress
     * shown through ScanProgressDialog. Rows of changed, new and gone entries are updated; full
     * rewrites every row. The playlists folder is read into the playlist index instead.
     */
    public void scan(boolean full, String dir) {
        startScan(dir, full, false);
    }

    /** Drops the rows of a folder tree and scans it again. */
    public void rescan(String dir) {
        startScan(dir, true, true);
    }

    /**
     * Updates the rows of one folder at once, without its subfolders and without progress.
     */
    public void scanSimple(String dir) {
        String path = toDbPath(dir != null ? dir : getRoot());
        registerFolder(path);
        syncFolder(new File(path), path, false);
    }

    private void startScan(String dir, final boolean full, final boolean recreate) {
        final String path = toDbPath(dir != null ? dir : getRoot());
        final int generation = scanGeneration.get();
        scanExecutor.execute(() -> runScan(path, full, recreate, generation));
    }

    private boolean cancelled(int generation) {
        return generation != scanGeneration.get();
    }

    private void runScan(String path, boolean full, boolean recreate, int generation) {
        if (cancelled(generation)) return;
        if (isPlaylistsDir(path)) {
            checkPlaylists(full);
            notifyScan(path, -1);
            return;
        }
        Log.d(TAG, "scanning %s", path);
        progress("check", 0, null);
        int done = 0;
        try {
            if (recreate) deleteTree(path);
            registerFolder(path);
            List<String> folders = new ArrayList<>();
            collectFolders(path, folders, generation);
            int lastPercent = -1;
            for (int i = 0; i < folders.size() && !cancelled(generation); i++) {
                String folder = folders.get(i);
                done += syncFolder(new File(folder), folder, full);
                int percent = (i + 1) * 100 / folders.size();
                if (percent != lastPercent) {
                    progress("update", percent, new File(folder).getName());
                    lastPercent = percent;
                }
                notifyScan(folder, done);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "scan of %s failed: %s", path, e.toString());
        } finally {
            progress("terminate", 0, null);
            notifyScan(path, -1);
        }
    }

    /** The folder and every folder below it, breadth first, each real folder once. */
    private void collectFolders(String top, List<String> out, int generation) {
        Set<String> visited = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(top);
        while (!queue.isEmpty() && !cancelled(generation)) {
            String folder = queue.poll();
            File f = new File(folder);
            try {
                if (!visited.add(f.getCanonicalPath())) continue;
            } catch (IOException e) {
                continue;
            }
            out.add(folder);
            String[] names = f.list();
            if (names == null) continue;
            for (String name : names) {
                File child = new File(f, name);
                if (!name.equals(".thumbnails") && child.isDirectory() && child.canRead()) {
                    queue.add(folder + "/" + name);
                }
            }
        }
    }

    private void notifyScan(String dir, int done) {
        ScanCallback cb = scanCallback;
        if (cb != null) cb.notifyScan(dir, done);
    }

    private void progress(String action, int percent, String path) {
        Intent intent = new Intent(context, ScanProgressDialog.class);
        intent.setAction(action);
        if (path != null) {
            intent.putExtra("PERCENT", percent);
            intent.putExtra("PATH", path);
        }
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // A service can't be started while the app is in the background.
            Log.d(TAG, "no progress shown: %s", e.toString());
        }
    }

    /**
     * The row type of a directory entry: 256 for folders and source markers, 258 for archives,
     * 264 for songs and playlist files, 0 for anything else.
     */
    private static int classify(File f, String name) {
        if (name.equals(".thumbnails") || !f.canRead()) return 0;
        if (f.isDirectory()) return 256;
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".fsb_source") || lower.endsWith(".db_source")) return 256;
        if (lower.contains("csdbdump.zip")) return 0;
        if (FileIdentifier.hasArchiveExtension(name)) return 258;
        if (FileIdentifier.canHandle(name) != null) return 264;
        if (FileIdentifier.hasPlaylistExtension(name)) return 264;
        return 0;
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toUpperCase(Locale.US);
    }

    /** A file date as yyyyMMdd, so the year reads as yyyy0000 does. */
    private static long dateOf(long millis) {
        return millis <= 0 ? 0 : Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis)));
    }

    private ContentValues rowValues(String path, String name, int type, File f, int rating) {
        ContentValues v = new ContentValues();
        v.put("PATH", path);
        v.put("FILENAME", name);
        String title = name;
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".fsb_source") || lower.endsWith(".db_source")) title = name.substring(0, name.lastIndexOf('.'));
        v.put("TITLE", title);
        v.put("COMPOSER", "");
        v.put("TYPE", type);
        v.put("DATE", f != null ? dateOf(f.lastModified()) : 0);
        v.put("RATING", rating);
        v.put("SUBTUNE", -1);
        v.put("ARCPOS", -1);
        v.put("FILESIZE", type == 256 || f == null ? -1 : f.length());
        v.put("FORMAT", type == 256 ? "" : extensionOf(name));
        v.put("DATASOURCE", 4);
        v.put("MODIFIED", f != null ? f.lastModified() : 0);
        if (type == 264 && f != null && !FileIdentifier.hasPlaylistExtension(name)) readTags(f, v);
        return v;
    }

    /**
     * Puts the title, composer and year (as yyyy0000) that the song's plugin reads from its tags
     * into its row, as the first plugin that takes the song for playing reads them; what it reads
     * none of stays as it is.
     */
    private static void readTags(File f, ContentValues v) {
        List<DroidSoundPlugin> candidates = FileIdentifier.canHandle(f.getName());
        if (candidates == null) return;
        FileSource source = FileSource.create(f.getPath());
        try {
            for (DroidSoundPlugin c : candidates) {
                DroidSoundPlugin p = c.getClass().getDeclaredConstructor().newInstance();
                if (!p.canHandle(source) || !p.loadInfo(source)) continue;
                String title = p.getStringInfo(0), composer = p.getStringInfo(1);
                Matcher year = YEAR.matcher(p.getStringInfo(13) + " " + p.getStringInfo(4));
                p.unload();
                if (title != null && !title.trim().isEmpty()) v.put("TITLE", title.trim());
                if (composer != null && !composer.trim().isEmpty()) v.put("COMPOSER", composer.trim());
                if (year.find()) v.put("DATE", Long.parseLong(year.group()) * 10000);
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.d(TAG, "no tags read from %s: %s", f.getPath(), e.toString());
        } finally {
            source.close();
        }
    }

    /**
     * Brings the rows of one folder in line with its entries; returns the number of entries.
     */
    private int syncFolder(File folder, String path, boolean full) {
        Map<String, long[]> existing = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT FILENAME, TYPE, FILESIZE, MODIFIED FROM FILES WHERE PATH=?", new String[]{path})) {
            while (c.moveToNext()) {
                existing.put(c.getString(0), new long[]{c.getLong(1), c.getLong(2), c.getLong(3)});
            }
        }
        Map<String, Integer> ratings = ratingsOf(path);
        String[] names = folder.list();
        Set<String> seen = new HashSet<>();
        db.beginTransaction();
        try {
            if (names != null) {
                for (String name : names) {
                    File f = new File(folder, name);
                    int type = classify(f, name);
                    if (type == 0) continue;
                    seen.add(name);
                    long[] old = existing.get(name);
                    long size = type == 256 ? -1 : f.length();
                    if (!full && old != null && old[0] == type && old[1] == size && old[2] == f.lastModified()) continue;
                    if (old != null && old[0] == 256 && type != 256) deleteTree(path + "/" + name);
                    Integer rating = ratings.get(name);
                    db.insertWithOnConflict("FILES", null, rowValues(path, name, type, f, rating != null ? rating : 0),
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            for (Map.Entry<String, long[]> e : existing.entrySet()) {
                if (seen.contains(e.getKey())) continue;
                db.delete("FILES", "PATH=? AND FILENAME=?", new String[]{path, e.getKey()});
                if (e.getValue()[0] == 256) deleteTree(path + "/" + e.getKey());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return seen.size();
    }

    /** Removes the rows of a folder and of everything below it. */
    private void deleteTree(String path) {
        db.delete("FILES", "PATH=? OR PATH LIKE ? ESCAPE '\\'", new String[]{path, escapeLike(path) + "/%"});
    }

    /** Adds the rows of a folder in the music folder and of its parents, where missing. */
    private void registerFolder(String path) {
        String root = getRoot();
        File f = new File(path);
        while (isUnderRoot(path) && f.isDirectory()) {
            String parent = path.substring(0, path.lastIndexOf('/'));
            db.insertWithOnConflict("FILES", null, rowValues(parent, f.getName(), 256, f, 0), SQLiteDatabase.CONFLICT_IGNORE);
            if (parent.equals(root)) break;
            path = parent;
            f = new File(path);
        }
    }

    /** Adds or replaces the row of one file in the music folder. */
    private void registerFile(File file) {
        String path = toDbPath(file.getParent());
        if (!path.equals(getRoot()) && !isUnderRoot(path)) return;
        int type = classify(file, file.getName());
        if (type == 0) return;
        registerFolder(path);
        Integer rating = ratingsOf(path).get(file.getName());
        db.insertWithOnConflict("FILES", null, rowValues(path, file.getName(), type, file, rating != null ? rating : 0),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    private boolean isPlaylistsDir(String path) {
        try {
            return new File(path).getCanonicalPath().equals(new File(PlayerActivity.getPlaylistsDir()).getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /** Rescan on start on or off. */
    public void setRescan(boolean enabled) {
        prefs.edit().putBoolean("autorescan_db", enabled).apply();
    }

    /** Stores a database version; any other than the current one recreates the tables at the next start. */
    public void setVersion(int version) {
        db.setVersion(version);
    }

    /** Whether a folder of the music folder has its row. */
    public boolean isPathInDB(String path) {
        if (path == null) return false;
        String p = toDbPath(path);
        if (p.equals(getRoot())) return true;
        int slash = p.lastIndexOf('/');
        if (slash < 0) return false;
        try (Cursor c = db.rawQuery("SELECT 1 FROM FILES WHERE PATH=? AND FILENAME=? AND TYPE=256",
                new String[]{p.substring(0, slash), p.substring(slash + 1)})) {
            return c.moveToFirst();
        }
    }

    /** Adds the row of a folder just made, so the browser shows it before a scan. */
    public void createFolder(File dir) {
        registerFolder(toDbPath(dir.getPath()));
    }

    /**
     * Writes an .m3u holding the URL and adds its row; false when it can't be written.
     */
    public boolean createLink(File m3u, String url) {
        File dir = m3u.getParentFile();
        if (dir != null) dir.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(m3u), StandardCharsets.UTF_8)) {
            w.write("#EXTM3U\n" + url + "\n");
        } catch (IOException e) {
            Log.e(TAG, "can't write %s: %s", m3u.getPath(), e.toString());
            return false;
        }
        registerFile(m3u);
        return true;
    }

    /**
     * Makes a file-system browser: a "<folder name>.fsb_source" file in the music folder whose
     * first line is the folder it shows ("Filesystem.fsb_source" for "/").
     */
    public void createFileSystemBrowser(String canonicalPath) {
        String name = new File(canonicalPath).getName();
        if (name.isEmpty()) name = "Filesystem";
        File marker = new File(getRoot(), name + ".fsb_source");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(marker), StandardCharsets.UTF_8)) {
            w.write(canonicalPath + "\n");
        } catch (IOException e) {
            Log.e(TAG, "can't write %s: %s", marker.getPath(), e.toString());
            return;
        }
        registerFile(marker);
    }

    // ------------------------------------------------------------------------------------------
    // cursors

    /**
     * The rows of a folder: from the network source of a URL, from FileSystemSource for
     * file-system browsers and archives, from ModDBSource for the ModLand collection, the entries
     * of a .plist playlist, else the table rows of a music folder. Table rows come folders first
     * in the order of sortOrder[sorting], after a ".." row in every folder below the music folder.
     */
    public Cursor getFilesInPath(String path, int sorting) {
        if (path == null || path.isEmpty()) path = getRoot();
        int sort = sortIndex(sorting);
        String lower = path.toLowerCase(Locale.US);
        Cursor c = null;
        boolean network = true;
        if (lower.startsWith("sftp://")) {
            if (sftpSongSource == null) sftpSongSource = new SftpSongSource(context);
            c = sftpSongSource.getFilesInPath(context, path, sort);
        } else if (lower.startsWith("ftps://") || lower.startsWith("ftpes://")) {
            if (ftpsSongSource == null) ftpsSongSource = new FtpsSongSource(context);
            c = ftpsSongSource.getFilesInPath(context, path, sort);
        } else if (lower.startsWith("ftp://")) {
            if (ftpSongSource == null) ftpSongSource = new FtpSongSource(context);
            c = ftpSongSource.getFilesInPath(context, path, sort);
        } else if (lower.startsWith("smb://")) {
            if (smbSongSource == null) smbSongSource = new SmbSongSource(context);
            c = smbSongSource.getFilesInPath(context, path, sort);
        } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
            if (httpSongSource == null) httpSongSource = new HttpSongSource(context);
            c = httpSongSource.getFilesInPath(context, path, sort);
        } else {
            network = false;
        }
        if (network) {
            // Cached cursors are handed out again; start them at the top.
            if (c != null) c.moveToPosition(-1);
            return c;
        }
        if (lower.contains(".fsb_source") || isInArchive(path)) {
            return fileSystemSource.getCursorFromPath(new File(path), db, sort, 0);
        }
        if (path.contains("Modland.db_source") || path.startsWith("/mnt/MLDB")) {
            importModland();
            return modDBSource.getCursorFromPath(new File(path), db, sort, 0);
        }
        if (lower.endsWith(".plist")) {
            return getPlaylistEntries(Playlist.getPlaylist(new File(path)));
        }
        String p = toDbPath(path);
        MatrixCursor out = new MatrixCursor(COLUMNS);
        if (isUnderRoot(p)) {
            out.addRow(new Object[]{-1, "..", "", "..", 256, null, 0, -1, 0, "", -1, -1, 4});
        }
        try (Cursor rows = db.rawQuery(SELECT_COLUMNS + " WHERE PATH=? ORDER BY " + sortOrder[sort], new String[]{p})) {
            copyRows(rows, out);
        }
        return out;
    }

    /**
     * Fills the empty MODLAND table from the ModLand listing in the background, then broadcasts
     * REQUERY, or FAILED_SERVER_CONN when the listing can't be read.
     */
    private void importModland() {
        try (Cursor c = db.rawQuery("SELECT 1 FROM MODLAND LIMIT 1", null)) {
            if (c.moveToFirst()) return;
        }
        if (!modlandImporting.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            boolean done;
            try {
                done = readModlandListing();
            } finally {
                modlandImporting.set(false);
            }
            context.getApplicationContext().sendBroadcast(new Intent(done ? "com.garretor.droidsounde.REQUERY"
                    : "com.garretor.droidsounde.FAILED_SERVER_CONN"));
        }, "ModLand import");
        t.setDaemon(true);
        t.start();
    }

    private boolean readModlandListing() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(MODLAND_LISTING).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return false;
            }
            try (ZipInputStream zip = new ZipInputStream(conn.getInputStream())) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (e.getName().toLowerCase(Locale.US).endsWith(".txt")) {
                        importModlandLines(new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8)));
                        return true;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "ModLand listing not read: %s", e.toString());
        }
        return false;
    }

    /**
     * Each "size<TAB>Format/Composer/file" line gives a song row below /mnt/MLDB and a row for
     * each of its folders not seen before; nothing is kept unless the whole listing is read.
     */
    private void importModlandLines(BufferedReader listing) throws IOException {
        Set<String> folders = new HashSet<>();
        db.beginTransaction();
        try {
            for (String line = listing.readLine(); line != null; line = listing.readLine()) {
                int tab = line.indexOf('\t');
                String[] parts = line.substring(tab + 1).trim().split("/");
                if (tab < 0 || parts.length < 2) continue;
                long size;
                try {
                    size = Long.parseLong(line.substring(0, tab).trim());
                } catch (NumberFormatException e) {
                    size = -1;
                }
                String folder = MODLAND_ROOT;
                for (int i = 0; i < parts.length - 1; i++) {
                    if (folders.add(folder + "/" + parts[i])) {
                        db.insert("MODLAND", null, modlandValues(folder, parts[i], 256, "", parts[0], -1));
                    }
                    folder += "/" + parts[i];
                }
                db.insert("MODLAND", null, modlandValues(folder, parts[parts.length - 1], 264,
                        parts.length > 2 ? parts[1] : "", parts[0], size));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues modlandValues(String path, String name, int type, String composer, String format, long size) {
        ContentValues v = new ContentValues();
        v.put("PATH", path);
        v.put("FILENAME", name);
        v.put("TITLE", name);
        v.put("COMPOSER", composer);
        v.put("TYPE", type);
        v.put("FORMAT", format);
        v.put("FILESIZE", size);
        return v;
    }

    /**
     * The ModLand file URL of a song path /mnt/MLDB/<Format>/<Composer>/<file>, each part
     * percent-encoded.
     */
    public static String modlandUrl(String mldbPath) {
        String rel = mldbPath.startsWith(MODLAND_ROOT + "/") ? mldbPath.substring(MODLAND_ROOT.length() + 1) : mldbPath;
        StringBuilder url = new StringBuilder(MODLAND_FILES);
        for (String part : rel.split("/")) {
            if (part.isEmpty()) continue;
            if (url.charAt(url.length() - 1) != '/') url.append('/');
            url.append(Uri.encode(part));
        }
        return url.toString();
    }

    /** An archive file, or a path inside one. */
    private static boolean isInArchive(String path) {
        File f = new File(path);
        if (f.isDirectory()) return false;
        if (FileIdentifier.hasArchiveExtension(f.getName())) return true;
        String upper = path.toUpperCase(Locale.US);
        for (String ext : FileIdentifier.ARCHIVE_EXTENSIONS) {
            if (upper.contains("." + ext + "/")) return true;
        }
        return false;
    }

    private static void copyRows(Cursor rows, MatrixCursor out) {
        while (rows.moveToNext()) {
            Object[] row = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                switch (rows.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row[i] = rows.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row[i] = rows.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        row[i] = null;
                        break;
                    default:
                        row[i] = rows.getString(i);
                }
            }
            out.addRow(row);
        }
    }

    /**
     * The songs of the table whose fields named in the state's search_items (TITLE, COMPOSER,
     * DATE, FILENAME; TITLE when none) contain the query.
     */
    public Cursor search(String query) {
        return search(SELECT_COLUMNS, query);
    }

    /** The same search over the ModLand collection. */
    public Cursor searchModland(String query) {
        return search("SELECT _id, TITLE, COMPOSER, FILENAME, TYPE, PATH, DATE, ARCPOS, RATING, FORMAT, "
                + "-1 AS SUBTUNE, FILESIZE, 4 AS DATASOURCE FROM MODLAND", query);
    }

    private Cursor search(String select, String query) {
        List<String> fields = new ArrayList<>();
        PlayState state = PlayerActivity.getState();
        if (state != null && state.search_items != null) {
            for (String item : state.search_items) {
                if (item.equals("TITLE") || item.equals("COMPOSER") || item.equals("DATE") || item.equals("FILENAME"))
                    fields.add(item);
            }
        }
        if (fields.isEmpty()) fields.add("TITLE");
        StringBuilder where = new StringBuilder();
        String[] args = new String[fields.size()];
        String pattern = "%" + escapeLike(query == null ? "" : query) + "%";
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) where.append(" OR ");
            where.append(fields.get(i)).append(" LIKE ? ESCAPE '\\'");
            args[i] = pattern;
        }
        MatrixCursor out = new MatrixCursor(COLUMNS);
        try (Cursor rows = db.rawQuery(select + " WHERE TYPE=264 AND (" + where + ") ORDER BY "
                + sortOrder[prefSortIndex()] + " LIMIT 10000", args)) {
            copyRows(rows, out);
        }
        return out;
    }

    // ------------------------------------------------------------------------------------------
    // ratings

    /**
     * The key ratings are stored under: a local folder without the storage root, a symlink to
     * it in front, and everything up to "/dsroot" (as PlayScreen.getRating spells it), so the
     * absolute, storage-relative and dsroot-relative forms meet. URLs stay as they are.
     */
    static String ratingKey(String dir) {
        if (dir == null) return "";
        if (dir.contains(":/")) return dir;
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        String p = dir.replace(sdPath, "");
        String[] parts = p.split("/");
        if (parts.length > 1 && !parts[1].isEmpty()) {
            try {
                if (new File("/" + parts[1]).getCanonicalPath().equals(sdPath)) {
                    p = p.substring(parts[1].length() + 1);
                }
            } catch (IOException e) {
                Log.d(TAG, "no canonical path for %s", parts[1]);
            }
        }
        int idx = p.indexOf("/dsroot");
        if (idx >= 0) p = p.substring(idx + 7);
        return trimSlash(p);
    }

    /** The song ratings (subtune -1) of one folder, by file name. */
    private Map<String, Integer> ratingsOf(String path) {
        Map<String, Integer> map = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT FILENAME, RATING FROM RATINGS WHERE PATH=? AND SUBTUNE=-1",
                new String[]{ratingKey(path)})) {
            while (c.moveToNext()) map.put(c.getString(0), c.getInt(1));
        }
        return map;
    }

    /** The rating of a song (subtune -1) or subtune; 0 when it has none. */
    public int getRating(PlayState state, String dir, String fileName, int subtune) {
        try (Cursor c = db.rawQuery("SELECT RATING FROM RATINGS WHERE PATH=? AND FILENAME=? AND SUBTUNE=?",
                new String[]{ratingKey(dir), fileName, String.valueOf(subtune)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Rates the song playing (its subtune when it has several, as PlayScreen.getRating reads it)
     * and sets the RATING of its table rows. path is used when dir is null.
     */
    public void addRating(PlayState state, float rating, String path, String dir, String fileName) {
        if (dir == null) dir = path;
        int subtune = state != null ? state.subTune : -1;
        int count = state != null ? state.subTuneCount : 0;
        if (count <= 1 && dir != null && dir.contains(":/")) subtune = -1;
        if (count <= 1 && subtune == 0) subtune = -1;
        String key = ratingKey(dir);
        int value = Math.round(rating);
        if (value == 0) {
            db.delete("RATINGS", "PATH=? AND FILENAME=? AND SUBTUNE=?", new String[]{key, fileName, String.valueOf(subtune)});
        } else {
            ContentValues v = new ContentValues();
            v.put("PATH", key);
            v.put("FILENAME", fileName);
            v.put("SUBTUNE", subtune);
            v.put("RATING", value);
            db.insertWithOnConflict("RATINGS", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (subtune == -1) setRowRating(key, fileName, value);
        // A favourite stands in the Favorites playlist; unmarking it takes it out.
        Playlist favorites = Playlist.getPlaylist(playlistFile(FAVORITES));
        List<Playlist.Entry> entries = favorites.getEntries();
        for (int i = entries.size() - 1; i >= 0; i--) {
            Playlist.Entry e = entries.get(i);
            if (e.path.equals(dir + "/" + fileName) && e.subtune == subtune) favorites.remove(i);
        }
        if (value != 0) {
            favorites.add(entryOf(dir, fileName, state != null ? state.songTitle : null, state != null ? state.songComposer : null, subtune));
        }
        favorites.flush();
    }

    /** Sets RATING on the table rows a rating key stands for. */
    private void setRowRating(String key, String fileName, int rating) {
        ContentValues v = new ContentValues();
        v.put("RATING", rating);
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        db.update("FILES", v, "FILENAME=? AND PATH IN (?,?,?)", new String[]{fileName, key, getRoot() + key, sdPath + key});
        db.update("MODLAND", v, "FILENAME=? AND PATH=?", new String[]{fileName, key});
    }

    /** Removes every rating. */
    public void removeRatings() {
        db.delete("RATINGS", null, null);
        ContentValues v = new ContentValues();
        v.put("RATING", 0);
        db.update("FILES", v, null, null);
        db.update("MODLAND", v, null, null);
    }

    /** Writes the song ratings into the RATING of the table rows again. */
    public void updateRatings() {
        ContentValues v = new ContentValues();
        v.put("RATING", 0);
        db.update("FILES", v, null, null);
        db.update("MODLAND", v, null, null);
        try (Cursor c = db.rawQuery("SELECT PATH, FILENAME, RATING FROM RATINGS WHERE SUBTUNE=-1", null)) {
            while (c.moveToNext()) setRowRating(c.getString(0), c.getString(1), c.getInt(2));
        }
    }

    // ------------------------------------------------------------------------------------------
    // volume levels and ReplayGain

    /** The volume of a song in dB, 0 when none was set. */
    public float getvolumeLevel(String dir, String fileName) {
        try (Cursor c = db.rawQuery("SELECT LEVEL FROM VOLUMES WHERE PATH=? AND FILENAME=?",
                new String[]{dir == null ? "" : dir, fileName == null ? "" : fileName})) {
            return c.moveToFirst() ? c.getFloat(0) : 0f;
        }
    }

    /** The volume of a plugin in dB, 0 when none was set. */
    public float getvolumeLevelPlugin(String plugin) {
        try (Cursor c = db.rawQuery("SELECT LEVEL FROM PLUGIN_VOLUMES WHERE PLUGIN=?", new String[]{plugin == null ? "" : plugin})) {
            return c.moveToFirst() ? c.getFloat(0) : 0f;
        }
    }

    public void addvolumeLevel(String dir, String fileName, float dB) {
        ContentValues v = new ContentValues();
        v.put("PATH", dir == null ? "" : dir);
        v.put("FILENAME", fileName == null ? "" : fileName);
        v.put("LEVEL", dB);
        db.insertWithOnConflict("VOLUMES", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addvolumeLevelPlugin(String plugin, float dB) {
        ContentValues v = new ContentValues();
        v.put("PLUGIN", plugin == null ? "" : plugin);
        v.put("LEVEL", dB);
        db.insertWithOnConflict("PLUGIN_VOLUMES", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Forgets every song and plugin volume. */
    public void reset_volumelevels() {
        db.delete("VOLUMES", null, null);
        db.delete("PLUGIN_VOLUMES", null, null);
    }

    /** Empties the ReplayGain table. */
    public void reset_rg_info() {
        db.delete("RG_INFO", null, null);
    }

    // ------------------------------------------------------------------------------------------
    // playlists

    private File playlistFile(String fileName) {
        return new File(PlayerActivity.getPlaylistsDir(), fileName);
    }

    private String playlistFileName(String title) {
        try (Cursor c = db.rawQuery("SELECT FILENAME FROM PLAYLISTS WHERE TITLE=?", new String[]{title})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String titleOf(String fileName) {
        return fileName.toLowerCase(Locale.US).endsWith(".plist") ? fileName.substring(0, fileName.length() - 6) : fileName;
    }

    /**
     * Adds a playlist; false when its title is empty or taken (in any case).
     */
    public boolean createPlaylist(File plist) {
        String name = plist.getName();
        if (!name.toLowerCase(Locale.US).endsWith(".plist")) return false;
        String title = titleOf(name);
        if (title.trim().isEmpty()) return false;
        if (playlistFileName(title) != null) return false;
        ContentValues v = new ContentValues();
        v.put("TITLE", title);
        v.put("FILENAME", name);
        if (db.insert("PLAYLISTS", null, v) < 0) return false;
        File file = playlistFile(name);
        if (!file.exists()) Playlist.getPlaylist(file).write();
        return true;
    }

    /**
     * One row per playlist: _id, PATH (the playlists folder), FILENAME (the .plist file), TYPE
     * (256), TITLE, then the other columns of COLUMNS.
     */
    public Cursor getPlaylists() {
        return db.rawQuery("SELECT _id, ? AS PATH, FILENAME, 256 AS TYPE, TITLE, '' AS COMPOSER, 0 AS DATE, "
                + "-1 AS ARCPOS, 0 AS RATING, '' AS FORMAT, -1 AS SUBTUNE, -1 AS FILESIZE, 4 AS DATASOURCE "
                + "FROM PLAYLISTS ORDER BY TITLE COLLATE NOCASE", new String[]{PlayerActivity.getPlaylistsDir()});
    }

    /**
     * Removes a playlist and its file; the active one falls back to Favorites.
     */
    public boolean deletePList(File plist) {
        String name = plist.getName();
        File file = playlistFile(name);
        int rows = db.delete("PLAYLISTS", "FILENAME=?", new String[]{name});
        boolean deleted = file.delete();
        Playlist.forget(file);
        if (name.equals(prefs.getString("active_playlist", FAVORITES))) {
            prefs.edit().putString("active_playlist", FAVORITES).apply();
        }
        return rows > 0 || deleted;
    }

    /** Makes a playlist the one songs are added to. */
    public void setActivePlaylist(File plist) {
        String name = plist.getName();
        if (playlistFileName(titleOf(name)) == null && !createPlaylist(plist)) return;
        prefs.edit().putString("active_playlist", name).apply();
    }

    /** The playlist songs are added to; Favorites unless another was made active. */
    public Playlist getActivePlaylist() {
        String name = prefs.getString("active_playlist", FAVORITES);
        String known = playlistFileName(titleOf(name));
        if (known == null) {
            name = FAVORITES;
            if (playlistFileName(titleOf(name)) == null) createPlaylist(playlistFile(name));
        } else {
            name = known;
        }
        return Playlist.getPlaylist(playlistFile(name));
    }

    private static Playlist.Entry entryOf(String path, String filename, String title, String composer, int subtune) {
        Playlist.Entry e = new Playlist.Entry();
        if (filename == null || filename.isEmpty()) e.path = path;
        else if (path == null || path.isEmpty()) e.path = "/" + filename;
        else e.path = path + "/" + filename;
        e.title = title != null && !title.isEmpty() ? title : (filename != null ? filename : "");
        e.composer = composer != null ? composer : "";
        e.subtune = subtune;
        return e;
    }

    private static String text(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    private static long number(Cursor c, String column, long fallback) {
        String s = text(c, column);
        if (s == null) return fallback;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Appends the song rows of a cursor (read by column name; folders, archives and ".." rows are
     * skipped) to a playlist and writes its file.
     */
    public boolean addAllToPlaylist(Playlist pl, Cursor rows) {
        if (pl == null || rows == null) return false;
        rows.moveToPosition(-1);
        while (rows.moveToNext()) {
            long type = number(rows, "TYPE", 264);
            String path = text(rows, "PATH");
            String filename = text(rows, "FILENAME");
            if (type == 256 || type == 258 || "..".equals(filename)) continue;
            if ((path == null || path.isEmpty()) && (filename == null || filename.isEmpty())) continue;
            Playlist.Entry e = entryOf(path, filename, text(rows, "TITLE"), text(rows, "COMPOSER"),
                    (int) number(rows, "SUBTUNE", -1));
            e.date = number(rows, "DATE", 0);
            e.arcpos = number(rows, "ARCPOS", -1);
            e.filesize = number(rows, "FILESIZE", -1);
            pl.add(e);
        }
        return pl.flush();
    }

    /** Copies the play queue rows into a playlist; queuePos is not needed for that. */
    public boolean addToPlaylist(Playlist pl, Cursor rows, int queuePos) {
        return addAllToPlaylist(pl, rows);
    }

    /** Appends one song to a playlist and writes its file. */
    public boolean addToPlaylist(Playlist pl, String path, String filename, String title, String composer, int subtune) {
        if (pl == null) return false;
        pl.add(entryOf(path, filename, title, composer, subtune));
        return pl.flush();
    }

    public void removeFromPlaylist(Playlist pl, int index) {
        pl.remove(index);
        pl.flush();
    }

    public void clearPlaylist(Playlist pl) {
        pl.clear();
        pl.flush();
    }

    /**
     * The entries of a playlist in order, _id being the index; for a URL PATH is the URL and
     * FILENAME is empty.
     */
    public Cursor getPlaylistEntries(Playlist pl) {
        MatrixCursor out = new MatrixCursor(COLUMNS);
        List<Playlist.Entry> entries = pl.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            Playlist.Entry e = entries.get(i);
            String path;
            String filename;
            if (e.path.contains("://") || e.path.lastIndexOf('/') < 0) {
                path = e.path;
                filename = "";
            } else {
                path = e.path.substring(0, e.path.lastIndexOf('/'));
                filename = e.path.substring(e.path.lastIndexOf('/') + 1);
            }
            int rating = getRating(null, path, filename, e.subtune);
            out.addRow(new Object[]{i, e.title, e.composer, filename, 264, path, e.date, e.arcpos, rating,
                    extensionOf(filename), e.subtune, e.filesize, e.filesize != -1 ? 8 : 4});
        }
        return out;
    }

    /**
     * Imports an .m3u as the playlist of that title (its entries replaced when it exists).
     * Relative entries are taken from the .m3u's folder; #EXTINF descriptions become titles.
     */
    public boolean addM3UPlaylist(String title, String m3uFullPath) {
        if (title == null || title.trim().isEmpty() || m3uFullPath == null) return false;
        File m3u = new File(m3uFullPath);
        if (!m3u.canRead()) return false;
        String name = playlistFileName(title);
        if (name == null) {
            name = title + ".plist";
            if (!createPlaylist(playlistFile(name))) return false;
        }
        Playlist pl = Playlist.getPlaylist(playlistFile(name));
        pl.clear();
        M3UParser parser = new M3UParser(m3u);
        for (int i = 0; i < parser.getMediaCount(); i++) {
            String media = parser.getMedia(i).replace('\\', '/');
            if (!media.contains("://") && !media.startsWith("/")) {
                media = new File(m3u.getParentFile(), media).getPath();
            }
            Playlist.Entry e = new Playlist.Entry();
            e.path = media;
            String description = parser.getDescription(i);
            e.title = description != null && !description.isEmpty() ? description : media.substring(media.lastIndexOf('/') + 1);
            pl.add(e);
        }
        return pl.write();
    }

    /** Writes the playlists to their files: all of them, or those changed. */
    public void flushPlaylists(boolean all) {
        try (Cursor c = db.rawQuery("SELECT FILENAME FROM PLAYLISTS", null)) {
            while (c.moveToNext()) {
                Playlist pl = Playlist.getPlaylist(playlistFile(c.getString(0)));
                if (all) pl.write();
                else pl.flush();
            }
        }
    }

    /**
     * Brings the playlist index in line with the .plist files of the playlists folder; force
     * reads the entries of every playlist from its file again. Favorites always exists.
     */
    public void checkPlaylists(boolean force) {
        File dir = new File(PlayerActivity.getPlaylistsDir());
        dir.mkdirs();
        File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.US).endsWith(".plist"));
        Set<String> present = new HashSet<>();
        if (files != null) {
            for (File f : files) {
                present.add(f.getName());
                if (playlistFileName(titleOf(f.getName())) == null) {
                    ContentValues v = new ContentValues();
                    v.put("TITLE", titleOf(f.getName()));
                    v.put("FILENAME", f.getName());
                    db.insertWithOnConflict("PLAYLISTS", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                }
                if (force) Playlist.getPlaylist(f).read();
            }
        }
        List<String> gone = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT FILENAME FROM PLAYLISTS", null)) {
            while (c.moveToNext()) {
                if (!present.contains(c.getString(0))) gone.add(c.getString(0));
            }
        }
        for (String name : gone) {
            db.delete("PLAYLISTS", "FILENAME=?", new String[]{name});
            Playlist.forget(playlistFile(name));
        }
        if (playlistFileName(titleOf(FAVORITES)) == null) createPlaylist(playlistFile(FAVORITES));
    }

    // ------------------------------------------------------------------------------------------
    // UADE and HVSC data

    /**
     * Reads the UADE meta-info files unpacked from uadedb.zip (the files of droidsound/uadedb/, or
     * droidsound/uadedb.* beside the zip) into the UADEDB table, in the background: one entry a
     * line, a key and its value separated by the first tab, "=" or space; "#" lines are skipped.
     */
    public void doUADEDB() {
        scanExecutor.execute(() -> {
            File base = new File(Environment.getExternalStorageDirectory(), "droidsound");
            List<File> files = new ArrayList<>();
            File[] inDir = new File(base, "uadedb").listFiles(File::isFile);
            if (inDir != null) for (File f : inDir) files.add(f);
            File[] beside = base.listFiles((d, name) -> name.toLowerCase(Locale.US).startsWith("uadedb.")
                    && !name.toLowerCase(Locale.US).endsWith(".zip"));
            if (beside != null) for (File f : beside) if (f.isFile()) files.add(f);
            if (files.isEmpty()) {
                Log.d(TAG, "no UADE database files in %s", base.getPath());
                return;
            }
            int count = 0;
            db.beginTransaction();
            try {
                db.delete("UADEDB", null, null);
                for (File f : files) {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = r.readLine()) != null) {
                            line = line.trim();
                            if (line.isEmpty() || line.startsWith("#")) continue;
                            int cut = -1;
                            for (char sep : new char[]{'\t', '=', ' '}) {
                                cut = line.indexOf(sep);
                                if (cut > 0) break;
                            }
                            ContentValues v = new ContentValues();
                            v.put("KEY", cut > 0 ? line.substring(0, cut).trim() : line);
                            v.put("VALUE", cut > 0 ? line.substring(cut + 1).trim() : "");
                            db.insertWithOnConflict("UADEDB", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                            count++;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "can't read %s: %s", f.getPath(), e.toString());
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Log.d(TAG, "UADE database: %d entries", count);
        });
    }

    /**
     * Replaces the HVSC path table: HVSC path (e.g. "/MUSICIANS/H/Hubbard_Rob/Commando.sid") to the
     * local file.
     */
    public void setHVSCPaths(Map<String, String> paths) {
        db.beginTransaction();
        try {
            db.delete("HVSC", null, null);
            for (Map.Entry<String, String> e : paths.entrySet()) {
                ContentValues v = new ContentValues();
                v.put("PATH", e.getKey());
                v.put("FILE", e.getValue());
                db.insertWithOnConflict("HVSC", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
