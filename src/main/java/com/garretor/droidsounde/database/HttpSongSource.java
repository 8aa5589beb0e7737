package com.garretor.droidsounde.database;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.garretor.droidsounde.FileIdentifier;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Lists HTTP directories from their index pages (the folder listings web servers generate) into
 * MatrixCursors, cached per full URL in a static map shared by all instances.
 */
public class HttpSongSource {
    private static final String TAG = HttpSongSource.class.getSimpleName();
    private static final int TIMEOUT = 15000;
    /** "2024-01-31 12:00" or "31-Jan-2024 12:00", the date forms index pages use. */
    private static final Pattern DATE_PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2})|(\\d{2}-[A-Za-z]{3}-\\d{4} \\d{2}:\\d{2})");
    private Context context;
    private static int sorting_mode;
    private static Map<String, CacheEntry> dirMap = new HashMap<>();

    private static class CacheEntry {
        public int status;
        public MatrixCursor cursor;
        public int sorting;

        public CacheEntry(MatrixCursor cursor, int status, int sorting) {
            this.status = status;
            this.cursor = cursor;
            this.sorting = sorting;
        }
    }

    private static class Item {
        String title;
        String filename;
        boolean dir;
        long date;
    }

    public HttpSongSource(Context context) {
        this.context = context;
    }

    private class HTTPWorker extends AsyncTask<String, Void, MatrixCursor> {

        /** Folders before files, each group by lower-cased name. */
        final Comparator<Item> byName = (a, b) -> {
            if (a.dir != b.dir) return a.dir ? -1 : 1;
            return a.title.toLowerCase(Locale.US).compareTo(b.title.toLowerCase(Locale.US));
        };

        /** Folders before files, each group newest first. */
        final Comparator<Item> byDate = (a, b) -> {
            if (a.dir != b.dir) return a.dir ? -1 : 1;
            return Long.compare(b.date, a.date);
        };

        @Override
        protected MatrixCursor doInBackground(String... params) {
            String f = params[0];
            MatrixCursor out = new MatrixCursor(new String[]{"TITLE", "TYPE", "PATH", "FILENAME"});
            int status = 0;
            int sorting = sorting_mode;
            try {
                OkHttpClient client = Utils.createHTTPSClient(TIMEOUT);
                if (client == null) client = Utils.createHTTPClient(TIMEOUT);
                // An index page is asked for with a trailing slash, as servers list folders.
                String dirUrl = f.endsWith("/") ? f : f + "/";
                Request request = new Request.Builder().url(dirUrl).build();
                String base;
                String body;
                try (Response response = client.newCall(request).execute()) {
                    ResponseBody rb = response.body();
                    if (!response.isSuccessful() || rb == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // After a redirect the links are relative to the page actually served.
                    base = response.request().url().toString();
                    body = rb.string();
                }
                if (!base.endsWith("/")) base = base.substring(0, base.lastIndexOf('/') + 1);

                List<Item> items = parseIndex(Jsoup.parse(body, base), base);
                items.sort(sorting == 1 ? byDate : byName);
                // PATH holds the directory URL without a trailing slash, as the other sources do.
                String dir = f.endsWith("/") ? f.substring(0, f.length() - 1) : f;
                for (Item item : items) {
                    if (item.dir) {
                        out.addRow(new Object[]{item.title, 256, null, item.filename});
                    } else {
                        out.addRow(new Object[]{item.title, 264, dir, item.filename});
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                Log.d(TAG, "can't list %s: %s", f, e.toString());
                status = -4;
                out.close();
                out = null;
            }
            synchronized (dirMap) {
                dirMap.put(f, new CacheEntry(out, status, sorting));
            }
            return out;
        }

        @Override
        protected void onPostExecute(final MatrixCursor result) {
            Intent data;
            if (result == null) {
                data = new Intent("com.garretor.droidsounde.FAILED_SERVER_CONN");
            } else {
                data = new Intent("com.garretor.droidsounde.REQUERY");
            }
            context.getApplicationContext().sendBroadcast(data);
        }
    }

    /**
     * The entries of an index page: links to direct children of base. Folders end in "/";
     * playlists, archives and files no plugin claims are left out, as the FTP source does.
     */
    static List<Item> parseIndex(Document doc, String base) {
        List<Item> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Element a : doc.select("a[href]")) {
            String href = a.attr("href");
            if (href.isEmpty() || href.startsWith("?") || href.startsWith("#")) continue;
            String abs = a.absUrl("href");
            if (!abs.startsWith(base)) continue;
            String rest = abs.substring(base.length());
            int cut = rest.indexOf('?');
            if (cut >= 0) rest = rest.substring(0, cut);
            cut = rest.indexOf('#');
            if (cut >= 0) rest = rest.substring(0, cut);
            boolean dir = rest.endsWith("/");
            String seg = dir ? rest.substring(0, rest.length() - 1) : rest;
            if (seg.isEmpty() || seg.contains("/") || seg.equals("..") || seg.equals(".")) continue;
            if (!seen.add(seg)) continue;
            String name = Uri.decode(seg);
            if (!dir) {
                if (FileIdentifier.hasPlaylistExtension(name) || FileIdentifier.hasArchiveExtension(name))
                    continue;
                if (FileIdentifier.canHandle(name) == null)
                    continue;
            }
            Item item = new Item();
            item.title = name;
            item.filename = seg;
            item.dir = dir;
            item.date = dateAfter(a);
            items.add(item);
        }
        return items;
    }

    /**
     * The date shown after a link: in the text that follows it, or in the next table cell.
     * 0 when there is none.
     */
    private static long dateAfter(Element a) {
        String text = "";
        Node next = a.nextSibling();
        if (next instanceof TextNode) {
            text = ((TextNode) next).text();
        } else if (a.parent() != null && a.parent().nextElementSibling() != null) {
            text = a.parent().nextElementSibling().text();
        }
        Matcher m = DATE_PATTERN.matcher(text);
        if (!m.find()) return 0;
        try {
            if (m.group(1) != null)
                return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(m.group(1)).getTime();
            return new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US).parse(m.group(2)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Empties the folder cache of the network sources.
     */
    public static void resetdirMap(Context context) {
        synchronized (dirMap) {
            dirMap.clear();
        }
        FtpSongSource.resetdirMap(context);
        FtpsSongSource.resetdirMap(context);
        SftpSongSource.resetdirMap(context);
        SmbSongSource.resetdirMap(context);
    }

    /**
     * Returns the cached cursor when it succeeded and used the same sorting; with caching off it
     * is served this once and dropped. Otherwise it starts a worker and returns a one-row
     * "...working..." placeholder at once; the worker broadcasts REQUERY or FAILED_SERVER_CONN
     * when it is done.
     */
    public MatrixCursor getFilesInPath(Context context, String path, int sorting) {
        boolean cache_enabled = PlayerActivity.prefs.getBoolean("cache_network_folders", true);
        synchronized (dirMap) {
            CacheEntry e = dirMap.get(path);
            if (e != null) {
                if (e.status >= 0 && e.sorting == sorting && e.cursor != null) {
                    Log.d(TAG, "IN CACHE!");
                    if (!cache_enabled) dirMap.remove(path);
                    return e.cursor;
                }
                dirMap.remove(path);
            }
        }

        sorting_mode = sorting;
        new HTTPWorker().execute(path);
        MatrixCursor tempSongs = new MatrixCursor(new String[]{"TITLE", "TYPE", "PATH", "FILENAME"});
        tempSongs.addRow(new Object[]{"...working...", 264, null, ""});
        return tempSongs;
    }
}
