/*
 * Browses directories on an SFTP server for a file list without blocking the caller.
 * getFilesInPath answers from a static per-path cache when it can; otherwise it starts an
 * SFTPWorker and returns a one-row "...working..." placeholder right away. The worker reuses or
 * reopens one static ChannelSftp shared by all instances, lists and sorts the remote folder and
 * keeps folders and playable files. It stores the listing with its status and sort mode in both
 * maps, then broadcasts REQUERY, or FAILED_SERVER_CONN when it produced null, so listeners know to
 * query again.
 */
package com.garretor.droidsounde.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.garretor.droidsounde.FileIdentifier;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.SFTPStreamSource;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SftpSongSource {
    private static final String TAG = SftpSongSource.class.getSimpleName();

    private Context context;
    private Utils utils;
    /**
     * The single SFTP channel shared by every instance and worker; it is replaced when the host
     * changes or the connection drops.
     */
    public static ChannelSftp cur_sftp;
    /**
     * Host of cur_sftp; it starts empty, so the first sftp listing always opens a connection.
     */
    private static String cur_host = "";
    /**
     * Static and read by the worker when it runs, so it holds the mode of the most recent
     * getFilesInPath call; 1 sorts by date, any other value sorts by name.
     */
    private static int sorting_mode;

    /**
     * One listing and how it was produced: status is 0 on success and negative on failure (-1 for
     * non-sftp paths or SFTP errors, -3 for a malformed URL, -5 when interrupted).
     */
    private static class CacheEntry {
        public MatrixCursor cursor;
        public int sorting;
        public int status;

        public CacheEntry(MatrixCursor cursor, int status, int sorting) {
            this.status = status;
            this.cursor = cursor;
            this.sorting = sorting;
        }
    }

    /**
     * Both maps are keyed by the path string exactly as passed in and are guarded by dirMap's
     * monitor. Entries leave dirMap when evicted; allfilesdirMap keeps the last listing of each
     * path.
     */
    private static Map<String, CacheEntry> dirMap = new HashMap<>();
    private static Map<String, CacheEntry> allfilesdirMap = new HashMap<>();

    public SftpSongSource(Context context) {
        this.context = context;
        utils = new Utils(this.context);
    }

    /**
     * Clears only dirMap, so getFilesInCurPath still returns earlier listings.
     */
    public static void resetdirMap(Context context) {
        dirMap.clear();
    }

    /**
     * The last listing of currentPath, kept even when folder caching is off; null if never listed.
     */
    public static MatrixCursor getFilesInCurPath(String currentPath) {
        CacheEntry entry;
        synchronized (dirMap) {
            entry = allfilesdirMap.get(currentPath);
        }
        return entry == null ? null : entry.cursor;
    }

    public MatrixCursor getFilesInPath(Context context, String initial_path, int osort) {
        MatrixCursor ret;
        SharedPreferences prefs = PlayerActivity.prefs;

        boolean cache_network_mode = prefs.getBoolean("cache_network_folders", true);

        CacheEntry entry;
        synchronized (dirMap) {
            entry = dirMap.get(initial_path);
            // Failed listings, listings in another sort order, and all listings while folder
            // caching is off are removed from the map. One in another sort order is listed again;
            // the others are served this once.
            if (entry != null && (entry.status < 0 || (entry.sorting != osort) ||
                    !cache_network_mode)) {
                dirMap.remove(initial_path);
                // An entry that failed, or that was cached while caching is off, keeps its sort
                // order and is still returned below even though it has been removed.
                if (entry.sorting != osort)
                    entry = null;
            }
        }
        if (entry != null) {
            Log.d(TAG, "IN CACHE!");
            return entry.cursor;
        }

        // Set before the worker starts because doInBackground reads it to choose a comparator.
        SftpSongSource.sorting_mode = osort;

        SFTPWorker worker = new SFTPWorker();
        // Runs asynchronously; the real listing reaches the UI only through the cache after the
        // broadcast in onPostExecute.
        worker.execute(initial_path);

        ret = new MatrixCursor(new String[]{"TITLE", "TYPE", "PATH", "FILENAME"});
        // The placeholder uses the same four columns as a real listing, so the caller can show it
        // in place of the results.
        ret.addRow(new Object[]{"...working...", 264, null, ""});
        return ret;
    }

    private class SFTPWorker extends AsyncTask<String, Void, MatrixCursor> {
        /**
         * Folders come before files, and each group is ordered by lowercased name.
         */
        Comparator<? super ChannelSftp.LsEntry> filecomparator_by_name =
                new Comparator<ChannelSftp.LsEntry>() {
                    public int compare(ChannelSftp.LsEntry desc1, ChannelSftp.LsEntry desc2) {
                        if (desc1.getAttrs().isDir()) {
                            if (desc2.getAttrs().isDir()) {
                                return String.valueOf(desc1.getFilename().toLowerCase())
                                        .compareTo(desc2.getFilename().toLowerCase());
                            } else {
                                return -1;
                            }
                        } else {
                            if (desc2.getAttrs().isDir()) {
                                return 1;
                            } else {
                                return String.valueOf(desc1.getFilename().toLowerCase())
                                        .compareTo(desc2.getFilename().toLowerCase());
                            }
                        }
                    }
                };

        /**
         * Folders come before files, and each group is ordered newest first by modification time.
         */
        Comparator<? super ChannelSftp.LsEntry> filecomparator_by_date =
                new Comparator<ChannelSftp.LsEntry>() {
                    public int compare(ChannelSftp.LsEntry desc1, ChannelSftp.LsEntry desc2) {
                        if (desc1.getAttrs().isDir()) {
                            if (desc2.getAttrs().isDir()) {
                                return Integer.valueOf(desc2.getAttrs().getMTime())
                                        .compareTo(desc1.getAttrs().getMTime());
                            } else {
                                return -1;
                            }
                        } else {
                            if (desc2.getAttrs().isDir()) {
                                return 1;
                            } else {
                                return Integer.valueOf(desc2.getAttrs().getMTime())
                                        .compareTo(desc1.getAttrs().getMTime());
                            }
                        }
                    }
                };

        public String getPath(String path) {
            String base_path = "";
            URL url = null;
            try {
                String tempurl = "ftp" + path.substring(path.indexOf("://"));
                url = new URL(tempurl);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                return null;
            }

            String hostname = url.getHost();

            int adjust = 0;
            if (url.getPort() != -1)
                adjust = Integer.valueOf(url.getPort()).toString().length() + 1;

            base_path = path.substring(path.indexOf(hostname) + hostname.length() + adjust);

            return base_path;
        }

        @Override
        protected MatrixCursor doInBackground(String... urls) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"TITLE", "TYPE", "PATH", "FILENAME"});

            String current_path = urls[0];
            String base_path = "";

            int status = 0;

            URL url = null;

            try {
                // Parsed again here because the host is needed to decide whether to reconnect.
                String tempurl = "ftp" + current_path.substring(current_path.indexOf("://"));
                url = new URL(tempurl);

                base_path = getPath(current_path);

                // Collapses a doubled slash, e.g. "//music" becomes "/music".
                if (base_path.contains("//")) {
                    base_path = base_path.replace("//", "/");
                }

                if (current_path.contains("sftp://")) {
                    // A new connection is opened when the host changes or the channel has dropped;
                    // the old channel is closed first.
                    if (!cur_host.equals(url.getHost()) || (cur_sftp != null && !cur_sftp.isConnected())) {
                        cur_host = url.getHost();
                        if (cur_sftp != null) {
                            cur_sftp.quit();
                            cur_sftp.disconnect();
                            cur_sftp = null;
                        }
                        cur_sftp = SFTPStreamSource.intGetFTP(current_path);
                    }
                    // Retries the connection with 200 ms pauses. When the counter reaches zero,
                    // the task broadcasts a failure and returns null, and nothing is cached for
                    // this path.
                    int timeout = 5;
                    while (cur_sftp == null) {
                        cur_sftp = SFTPStreamSource.intGetFTP(current_path);
                        Thread.sleep(200);
                        timeout--;
                        if (timeout == 0) {
                            Intent failedconn = new Intent("com.garretor.droidsounde.FAILED_SERVER_CONN");
                            context.sendBroadcast(failedconn);
                            cursor.close();
                            return null;
                        }
                    }

                    // A channel that is present but not connected also gives null, which makes
                    // onPostExecute broadcast the failure.
                    if (!cur_sftp.isConnected())
                        return null;

                    Log.d(TAG, "SFTP changing directory");

                    // The remote folder is the server's home path plus the URL path, e.g.
                    // "/home/u/" + "/music" becomes "/home/u/music" after the slash cleanup.
                    String relativeurl = SFTPStreamSource.getHomePath() + base_path;
                    relativeurl = relativeurl.replace("//", "/");

                    cur_sftp.cd(relativeurl);

                    Vector<ChannelSftp.LsEntry> filelist = cur_sftp.ls(relativeurl);
                    // Copies the Vector into an array so it can be handed to SFTPStreamSource and
                    // sorted with Arrays.sort.
                    ChannelSftp.LsEntry[] ftp_filelist = new ChannelSftp.LsEntry[filelist.size()];

                    for (int i = 0; i < ftp_filelist.length; i++) {
                        ftp_filelist[i] = filelist.get(i);
                    }

                    SFTPStreamSource.setFtp_fileslist(ftp_filelist);

                    Arrays.sort(ftp_filelist, (sorting_mode == 1) ? filecomparator_by_date : filecomparator_by_name);

                    for (int i = 0; i < ftp_filelist.length; i++) {
                        boolean isfolder = ftp_filelist[i].getAttrs().isDir();
                        String filename = ftp_filelist[i].getFilename();
                        String displayname = ftp_filelist[i].getFilename();
                        // This outer test applies to folders too, so a folder named like a
                        // playlist or archive is hidden along with "." and "..".
                        if (!filename.equals(".") && !filename.equals("..") && !FileIdentifier.hasPlaylistExtension(filename) && !FileIdentifier.hasArchiveExtension(filename)) {
                            // A file is kept only when FileIdentifier.canHandle returns non-null.
                            if (!isfolder) {
                                if (FileIdentifier.hasPlaylistExtension(filename)) {
                                    continue;
                                } else if (FileIdentifier.hasArchiveExtension(filename)) {
                                    continue;
                                } else if (FileIdentifier.canHandle(filename) == null)
                                    continue;

                                String file_path = current_path;
                                boolean strip = current_path.endsWith("/");
                                if (strip)
                                    file_path = current_path.substring(0, current_path.length() - 1);

                                // Type 264 marks a file row and 256 a folder row; folder rows have
                                // a null PATH.
                                cursor.addRow(new Object[]{displayname, 264, file_path, filename});
                            } else if (isfolder) { //folders
                                cursor.addRow(new Object[]{displayname, 256, null, filename});
                            }
                        }
                    }

                    Log.d(TAG, "All successfully done");
                } else
                    status = -1;

            } catch (MalformedURLException e) {
                // Even after this removal, the failed entry is stored again below, so
                // getFilesInPath serves the empty listing once and then drops it.
                dirMap.remove(current_path);
                e.printStackTrace();
                status = -3;
            } catch (SftpException e) {
                e.printStackTrace();
                status = -1;
            } catch (InterruptedException e) {
                dirMap.remove(current_path);
                e.printStackTrace();
                status = -5;
            }

            // Stored under the same raw key getFilesInPath looks up, together with the sort mode
            // used, so a later request in another order lists the folder again.
            synchronized (dirMap) {
                dirMap.put(urls[0], new CacheEntry(cursor, status, sorting_mode));
                allfilesdirMap.put(urls[0], new CacheEntry(cursor, status, sorting_mode));
                return cursor;
            }
        }

        @Override
        protected void onPostExecute(MatrixCursor result) {
            // Runs on the UI thread and broadcasts through the application context.
            Intent refresh = null;
            if (result == null) {
                refresh = new Intent("com.garretor.droidsounde.FAILED_SERVER_CONN");
            } else {
                refresh = new Intent("com.garretor.droidsounde.REQUERY");
            }
            context.getApplicationContext().sendBroadcast(refresh);
        }
    }
}
