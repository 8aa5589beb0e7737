package com.garretor.droidsounde;

import com.garretor.droidsounde.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A playlist kept in a .plist file: plain UTF-8 text, one entry per line with the fields path,
 * subtune, title, composer, date, archive position and file size separated by tabs. Empty lines
 * and lines starting with "#" are skipped. There is one Playlist object per file.
 */
public class Playlist {
    private static final String TAG = Playlist.class.getSimpleName();
    private static final Map<String, Playlist> playlists = new HashMap<>();

    public static class Entry {
        public String path;
        public int subtune = -1;
        public String title = "";
        public String composer = "";
        public long date;
        public long arcpos = -1;
        public long filesize = -1;
    }

    private final File file;
    private final List<Entry> entries = new ArrayList<>();
    private boolean dirty;

    private Playlist(File file) {
        this.file = file;
        read();
    }

    /**
     * The playlist of a .plist file, read from the file the first time it is asked for.
     */
    public static synchronized Playlist getPlaylist(File plistFile) {
        String key = plistFile.getAbsolutePath();
        Playlist pl = playlists.get(key);
        if (pl == null) {
            pl = new Playlist(plistFile);
            playlists.put(key, pl);
        }
        return pl;
    }

    /**
     * Writes every playlist whose entries changed since it was last written.
     */
    public static synchronized void flushAll() {
        for (Playlist pl : playlists.values()) {
            pl.flush();
        }
    }

    /** Drops the playlist of a file, e.g. after the file was deleted. */
    public static synchronized void forget(File plistFile) {
        playlists.remove(plistFile.getAbsolutePath());
    }

    /** The file name without ".plist". */
    public String getTitle() {
        String name = file.getName();
        return name.toLowerCase(Locale.US).endsWith(".plist") ? name.substring(0, name.length() - 6) : name;
    }

    public File getFile() {
        return file;
    }

    public synchronized List<Entry> getEntries() {
        return new ArrayList<>(entries);
    }

    public synchronized void add(Entry entry) {
        entries.add(entry);
        dirty = true;
    }

    public synchronized void remove(int index) {
        if (index >= 0 && index < entries.size()) {
            entries.remove(index);
            dirty = true;
        }
    }

    public synchronized void clear() {
        entries.clear();
        dirty = true;
    }

    /** Writes the file when the entries changed. */
    public synchronized boolean flush() {
        return !dirty || write();
    }

    /** Reads the entries from the file again, dropping unwritten changes. */
    public synchronized void read() {
        entries.clear();
        dirty = false;
        if (!file.exists()) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                Entry e = new Entry();
                e.path = f[0];
                if (f.length > 1) e.subtune = (int) number(f[1], -1);
                if (f.length > 2) e.title = f[2];
                if (f.length > 3) e.composer = f[3];
                if (f.length > 4) e.date = number(f[4], 0);
                if (f.length > 5) e.arcpos = number(f[5], -1);
                if (f.length > 6) e.filesize = number(f[6], -1);
                entries.add(e);
            }
        } catch (IOException e) {
            Log.e(TAG, "can't read %s: %s", file.getPath(), e.toString());
        }
    }

    /** Writes all entries to the file. */
    public synchronized boolean write() {
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Entry e : entries) {
                w.write(field(e.path) + "\t" + e.subtune + "\t" + field(e.title) + "\t" + field(e.composer) + "\t"
                        + e.date + "\t" + e.arcpos + "\t" + e.filesize + "\n");
            }
            dirty = false;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "can't write %s: %s", file.getPath(), e.toString());
            return false;
        }
    }

    private static String field(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    private static long number(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
