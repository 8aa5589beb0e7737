/*
 * Lists FTP directories for a browser as MatrixCursors with TITLE, TYPE, PATH and FILENAME
 * columns. getFilesInPath answers from a static cache keyed by the full URL when it can; otherwise
 * it starts an AsyncTask worker and returns a placeholder row. The worker connects, reusing the
 * client while the host is unchanged, then changes directory and sorts and filters the listing. It
 * stores the result in both caches with its status and sort mode, then broadcasts REQUERY or
 * FAILED_SERVER_CONN so the caller can ask again. The sort mode reaches the worker through a
 * static field set just before each worker starts.
 */
package com.garretor.droidsounde.database;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.garretor.droidsounde.FileIdentifier;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FTPStreamSource;
import com.garretor.droidsounde.utils.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpSongSource {
    private static final String TAG = FtpSongSource.class.getSimpleName();
    /**
     * Host of the last worker run, shared by all instances. A change of host closes the current
     * client and opens a new one.
     */
    private static String cur_host = "";
    private Context context;
    static final private String ALLOWED_CHARS = "@&$=-_.,;!?[]()/~'";

    public FTPClient cur_ftp;
    /**
     * Value 1 sorts the listing by date; any other value sorts by name.
     */
    private static int sorting_mode;
    /**
     * Cache consulted by getFilesInPath. Entries are dropped there when unusable, and resetdirMap
     * clears them all.
     */
    private static Map<String, CacheEntry> dirMap = new HashMap<>();
    /**
     * Holds the latest listing per URL. resetdirMap does not clear it, and getFilesInPath never
     * removes from it.
     */
    private static Map<String, CacheEntry> allfilesdirMap = new HashMap<>();


    /**
     * status is 0 after a listing and negative after a failure. sorting records the mode the
     * listing was sorted with.
     */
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

    public FtpSongSource(Context context) {
        this.context = context;
    }

    private class FTPWorker extends AsyncTask<String, Void, MatrixCursor> {


        /**
         * Directories come first, then names compare in lower case, so "Beta" and "beta" rank as
         * equals.
         */
        Comparator<? super FTPFile> filecomparator_by_name = new Comparator<FTPFile>() {
            public int compare(FTPFile filea, FTPFile fileb) {
                // sort by name, but directories always top of the list
                if (filea.isDirectory()) {
                    // directory should be at top
                    if (fileb.isDirectory()) {
                        return String.valueOf(filea.getName().toLowerCase()).compareTo(fileb.getName().toLowerCase());
                    } else {
                        return -1;
                    }
                } else {
                    if (fileb.isDirectory()) {
                        return +1;
                    } else {
                        return String.valueOf(filea.getName().toLowerCase()).compareTo(fileb.getName().toLowerCase());
                    }
                }
            }
        };


        /**
         * Directories come first, and within each group newer timestamps come first because fileb
         * is compared against filea.
         */
        Comparator<? super FTPFile> filecomparator_by_date = new Comparator<FTPFile>() {
            public int compare(FTPFile filea, FTPFile fileb) {
                if (filea.isDirectory()) {
                    // directory should be at top
                    if (fileb.isDirectory()) {
                        return Long.valueOf(fileb.getTimestamp().getTimeInMillis()).compareTo(filea.getTimestamp().getTimeInMillis());
                    } else {
                        return -1;
                    }
                } else {
                    if (fileb.isDirectory()) {
                        return +1;
                    } else {
                        return Long.valueOf(fileb.getTimestamp().getTimeInMillis()).compareTo(filea.getTimestamp().getTimeInMillis());
                    }
                }

            }
        };


        public String getPath(String f) {
            URL url = null;
            try {
                url = new URL(f);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            String host = url.getHost();
            int port = url.getPort();
            int port_digits = 0;
            if (port != -1) {
                port_digits = Integer.valueOf(url.getPort()).toString().length() + 1;
            }
            String substring = f.substring(f.indexOf(host) + host.length() + port_digits);
            return substring;
        }

        @Override
        protected MatrixCursor doInBackground(String... params) {
            MatrixCursor out =  new MatrixCursor(new String[]{"TITLE", "TYPE", "PATH", "FILENAME"});
            int status = 0;
            String f = params[0];
            try {
                URL url = new URL(f);
                String path = getPath(f);
                 if(path.contains("//")) {
                     path = path.replace("//", "/");
                 }
                    // Playable files are tagged 264 in TYPE and directories 256; the placeholder
                    // row in getFilesInPath also uses 264.
                    int type = 264;
                    // Any other scheme leaves an empty cursor with status -1.
                    if (f.contains("ftp://")) {
                        if (!cur_host.equals(url.getHost())) {
                            cur_host = url.getHost();
                            if (cur_ftp != null) {
                                cur_ftp.logout();
                                cur_ftp.disconnect();
                                cur_ftp = null;
                            }
                            cur_ftp = FTPStreamSource.intGetFTP(f);
                        }
                        int retries = 5;
                        // Retry the connection a few times before giving up
                        while (cur_ftp == null) {
                            cur_ftp = FTPStreamSource.intGetFTP(f);
                            Thread.sleep(200);
                            retries--;
                            if (retries == 0) {
                                Intent data = new Intent();
                                data.setAction("com.garretor.droidsounde.FAILED_SERVER_CONN");
                                context.sendBroadcast(data);
                                out.close();
                                return null;
                            }
                        }

                        // Dropping the client lets a later run, which sees the same host, reopen
                        // it through the retry loop.
                        if (!cur_ftp.isAvailable() && !cur_ftp.isConnected()) {
                            cur_ftp = null;
                            return null;
                        }
                        int reply = cur_ftp.getReplyCode();
                        // A reply code outside 2xx triggers one fresh connection; if that also
                        // fails, the run gives up.
                        if ((reply < 200) || (reply > 299)) {
                            // Open again
                            cur_ftp = FTPStreamSource.intGetFTP(f);
                            reply = cur_ftp != null ? cur_ftp.getReplyCode() : 0;
                            if ((reply < 200) || (reply > 299)) {
                                out.close();
                                return null;
                            }
                        }
                        Log.d(TAG,
                                "FTP changing directory");
                        // The listed path is taken relative to the server home path, with doubled
                        // slashes collapsed.
                        String dir_path = (FTPStreamSource.getHomePath()
                                + path).replace("//", "/");
                        if (!cur_ftp.changeWorkingDirectory(dir_path)) {
                            out.close();
                            return null;
                        }

                        FTPStreamSource.setFtp_fileslist(cur_ftp.listNames());
                        FTPFile files[] = cur_ftp.listFiles();

                        Arrays.sort(files, sorting_mode == 1 ? filecomparator_by_date : filecomparator_by_name);

                        for (int i = 0; i < files.length; i++) {
                            int filetype = files[i].getType();
                            String pathname = files[i].getName();
                            String display = files[i].getName();

                            // Skips the self and parent entries some servers list.
                            if (pathname.equals(".") || pathname.equals(".."))
                                continue;
                            switch (filetype) {
                                case FTPFile.FILE_TYPE:
                                    // Playlists, archives and files no plugin claims are left out
                                    // of the listing.
                                    if (FileIdentifier.hasPlaylistExtension(pathname) || FileIdentifier.hasArchiveExtension(pathname))
                                        break;
                                    if (FileIdentifier.canHandle(pathname) == null)
                                        break;
                                    String dir = f.endsWith("/") ? f.substring(0, (f.length() - 1)) : f;

                                    out.addRow(new Object[]{display, type, dir, pathname});
                                    break;
                                case FTPFile.DIRECTORY_TYPE:
                                    // Directory rows carry no PATH; FILENAME names the subfolder.
                                    out.addRow(new Object[]{display, 256, null, pathname});
                                    break;
                                // Symbolic links and any other entry types are not listed.
                                case FTPFile.SYMBOLIC_LINK_TYPE:
                                    break;
                            }
                        }
                        Log.d(TAG, "All successfully done");
                    } else {
                        status = -1;
                    }
            } catch (MalformedURLException e) {
                dirMap.remove(f);
                e.printStackTrace();
                status = -3;
            } catch (IOException e) {
                dirMap.remove(f);
                e.printStackTrace();
                status = -4;
            } catch (InterruptedException e) {
                dirMap.remove(f);
                e.printStackTrace();
                status = -5;
            }
            // Failed listings are cached too, but getFilesInPath treats a negative status as
            // unusable and discards it.
            synchronized (dirMap) {
                dirMap.put(f, new CacheEntry(out, status, sorting_mode));
                allfilesdirMap.put(f, new CacheEntry(out, status, sorting_mode));
            }
            // A null result makes onPostExecute broadcast the failure action instead of REQUERY.
            return status < 0 ? null : out;
        }


        @Override
        protected void onPostExecute(final MatrixCursor result) {
            Intent data = null;
            if (result == null) {
                data = new Intent("com.garretor.droidsounde.FAILED_SERVER_CONN");
            } else {
                data = new Intent("com.garretor.droidsounde.REQUERY");
            }
            context.getApplicationContext().sendBroadcast(data);

        }

    }

    /**
     * Clears only the per-path cache; listings in allfilesdirMap remain.
     */
    public static void resetdirMap(Context context) {
        dirMap.clear();
    }


    /**
     * The last listing of filePath, kept even when folder caching is off; null if never listed.
     */
    public static MatrixCursor getFilesInCurPath(String filePath) {
        CacheEntry entry;
        synchronized (dirMap) {
            entry = allfilesdirMap.get(filePath);
        }
        return entry == null ? null : entry.cursor;
    }

    /**
     * Returns the cached cursor when it succeeded and used the same sorting; with caching off it
     * is served this once and dropped. Otherwise it starts a worker and returns a one-row
     * "...working..." placeholder at once.
     */
    public MatrixCursor getFilesInPath(Context context, String path, int sorting) {
        // Read on every call, and caching is on by default.
        boolean cache_enabled = PlayerActivity.prefs.getBoolean("cache_network_folders", true);
        synchronized (dirMap) {
            CacheEntry e = dirMap.get(path);

            if (e != null) {
                if (e.status >= 0 && e.sorting == sorting && cache_enabled)
                    Log.d(TAG, "IN CACHE!");
                else
                    dirMap.remove(path);
            }
            // Only successful entries built with the same sorting are returned. A cached
            // name-sorted listing is relisted when date order is asked for.
            if (e != null && e.status >= 0 && e.sorting == sorting)
                return e.cursor;
        }

        // The worker reads this static when it sorts and stores it in the cache entry, so it must
        // be set before execute.
        sorting_mode = sorting;
        new FTPWorker().execute(path);
        // The placeholder has the same columns as a real listing, so callers can show it until the
        // REQUERY broadcast prompts a fresh call that hits the cache.
        MatrixCursor tempSongs =  new MatrixCursor(new String[]{"TITLE", "TYPE", "PATH", "FILENAME"});
        tempSongs.addRow(new Object[]{"...working...",264, null, ""});

        return tempSongs ;
    }
}
