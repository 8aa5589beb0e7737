/*
 * Downloads one remote song into a local path on a background AsyncTask over HTTP, HTTPS, FTP,
 * FTPS, SFTP or SMB, then hands the local copy to the player. Each nested task takes the remote
 * URL as params[0] and the local path as params[1]. It skips the transfer when a local file of the
 * same length already exists, and otherwise streams the data through downloadFile, which shows an
 * indeterminate notification while copying. After the main file is in place, getAdditionalFiles
 * asks the matching plugins which companion files they need, and those are fetched from the same
 * remote directory; each fetched companion is checked the same way. onPostExecute shows a toast on
 * failure or starts playback on success, and all tasks made from one AsyncDownloader share its
 * fileToDownload field and notification builder.
 */
package com.garretor.droidsounde.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.garretor.droidsounde.Constants;
import com.garretor.droidsounde.FileIdentifier;
import com.garretor.droidsounde.PlayState;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.PlayerServiceConnection;
import com.garretor.droidsounde.R;
import com.garretor.droidsounde.SongFile;
import com.garretor.droidsounde.file.SFTPStreamSource;
import com.garretor.droidsounde.playlistview.FileInfo;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.garretor.droidsounde.service.Player;
import com.garretor.droidsounde.service.PlayerService;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Holds the player handles and the single notification builder that every nested task reports
 * through. A task is started as an inner instance, for example new AsyncDownloader(ctx).new
 * downloadFTP(song).execute(url, localPath).
 */
public class AsyncDownloader {
    private static final String ALLOWED_CHARS = "@&$=-_.,;!?[]()/~'";
    /**
     * Log tag used by downloadFile and by the onPreExecute methods.
     */
    String TAG = "AsyncDownloader";
    /**
     * Set by every task constructor. The HTTP, HTTPS, FTP, FTPS and SFTP tasks use it as the
     * notification title when doInBackground starts, and the SMB SongFile constructor uses it at
     * once.
     */
    public String fileToDownload;
    /**
     * Fixed id, so each call to downloadFile replaces the same notification instead of stacking
     * new ones.
     */
    public static final int DOWNLOAD_NOTIFICATION_ID = 949837372;

    /**
     * Used only by the SFTP and SMB tasks, to start the playlist when the task was built without a
     * SongFile.
     */
    private final PlayerServiceConnection playerServiceConnection;
    /**
     * Captured from PlayerActivity's state at construction, so playback goes to the player that
     * was current when this object was made.
     */
    private final Player player;
    /**
     * One builder shared by all tasks: titles are swapped per file, and downloadFile overwrites
     * the content text with the byte size.
     */
    private final NotificationCompat.Builder mBuilder;
    private final NotificationManagerCompat notificationManager;

    private final Context context;

    /**
     * Reads PlayerActivity.getState() first, so that state must already exist when a downloader is
     * created.
     */
    public AsyncDownloader(Context context) {
        PlayState state = PlayerActivity.getState();
        this.player = state.player;
        this.playerServiceConnection = state.playerServiceConnection;
        this.context = context;

        Utils utils = new Utils(context);
        this.notificationManager = NotificationManagerCompat.from(context);
        // The notification is built before any task has set fileToDownload; tasks change its title
        // later with setContentTitle.
        mBuilder = utils.createNotification(R.drawable.sharp_note_48, "", fileToDownload, "Downloading file...", PlayerActivity.class, context, false);
        // setProgress(0, 0, true) gives an indeterminate bar, because no byte-level progress is
        // ever reported.
        mBuilder.setProgress(0, 0, true);
    }

    /**
     * Removes the download notification, the app's notification under Constants.NOTIFICATION_ID,
     * and every other notification this app has posted.
     */
    private void removeAllNotifications() {
        notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
        notificationManager.cancel(Constants.NOTIFICATION_ID);
        notificationManager.cancelAll();
    }

    /**
     * Copies inputStream into localfile in 2048-byte chunks and returns true only when the copy
     * ends normally and either size is negative or the byte count equals size. For example, size
     * 5000 with 5000 bytes read gives true, but 4096 bytes read logs a mismatch and gives false. A
     * null stream returns false without creating the file. The notification is shown before the
     * copy and cleared afterwards on every path, including a caught IOException.
     */
    private boolean downloadFile(InputStream inputStream, File localfile, long size) {
        boolean retVal=false;

        // Clearing first leaves the download notification as the only one visible while the copy
        // runs.
        removeAllNotifications();

        mBuilder.setProgress(0, 0, true);
        // When the source gave no length, size is -1 and the text reads "Size: -1 bytes".
        mBuilder.setContentText("Size: "+size+" bytes");
        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());

        if (inputStream!=null){
            try {
                // Opening the stream creates or truncates localfile, so an earlier partial copy is
                // overwritten rather than appended to.
                FileOutputStream os = new FileOutputStream(localfile);

                byte[] data = new byte[2048];
                int bytesRead, bytesWritten = 0;
                while ((bytesRead = inputStream.read(data)) != -1){
                    os.write(data, 0, bytesRead);
                    bytesWritten += bytesRead;

                }
                os.close();
                inputStream.close();
                // A negative size means the length was unknown (OkHttp's contentLength gives -1,
                // and so does getFTPFileSize on failure), so any complete read counts as success.
                if (size < 0 || bytesWritten==size)retVal=true;
                else Log.d(TAG, String.format("file download failed, size mismatch: %d/%d %s", bytesWritten, size, localfile.getName()));
            } catch (NullPointerException | IOException e) {
                e.printStackTrace();
            }
        }
        removeAllNotifications();

        return retVal;
    }

    /**
     * Sends the FTP SIZE command and, on a 2xx reply, parses the text after the three-digit code
     * and space. For example, the reply "213 48213" yields 48213. A non-2xx reply or an
     * IOException yields -1. Callers then never match an existing local file, so the file is
     * fetched again, and downloadFile accepts whatever length arrives.
     */
    private long getFTPFileSize(FTPClient ftp, String f) {
        long retVal = -1;
        try {
            int arg0 = ftp.sendCommand("SIZE", f);
            if(arg0>=200 && arg0<=299) {
                // substring(4) drops the reply code and its following space, as in "213 ".
                retVal = Long.parseLong((ftp.getReplyString().trim()).substring(4));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retVal;
    }
    /**
     * Fetches companion files over an FTP or FTPS client that is already logged in. Keys are paths
     * relative to the main file's directory, and values are the plugin names that asked for them.
     * Each fetched file is rescanned with its own plugin, and the map is replaced by the result,
     * so companions of companions are followed. Returns true when any file in the latest pass was
     * fetched or already matched, and false on an IOException.
     */
    private boolean downloadAdditionalFiles(ConcurrentHashMap<String, String> additionalFiles, File parent, String remoteParent, FTPClient ftp) {
        boolean retVal=false;
        long remoteSize = -1;
        // The map is replaced whenever a file is retrieved, so this loop keeps going until a pass
        // leaves an empty map or getAdditionalFiles returns null.
        while(additionalFiles!=null && additionalFiles.size()>0){
            try {
                // The iterator stays on the map it was created from, even after additionalFiles is
                // reassigned inside the loop; the new map is only picked up on the next outer
                // pass.
                Iterator<Map.Entry<String, String>> it = additionalFiles.entrySet().iterator();
                // Reset on each pass, so the result reflects only the files of the final pass.
                retVal = false;
                while (it.hasNext()) {
                    Map.Entry<String, String> pair = it.next();
                    String pluginName = pair.getValue();
                    String addfilePath = pair.getKey();

                    if (additionalFiles != null) {
                        // Removing entries during iteration is allowed because ConcurrentHashMap
                        // iterators are weakly consistent and never throw
                        // ConcurrentModificationException.
                        additionalFiles.remove(pair.getKey());
                    }

                    // For example, parent /sdcard/mods with key "songs.lib" gives
                    // /sdcard/mods/songs.lib.
                    String localFilePath = parent + "/" + addfilePath;
                    File additionalFile = new File(localFilePath);
                    String remoteFilePath = remoteParent + "/" + addfilePath;

                    // With an empty remoteParent the path becomes "/songs.lib", and stripping the
                    // slash leaves "songs.lib", relative to the login directory.
                    if (remoteFilePath.startsWith("/")) remoteFilePath = remoteFilePath.substring(1);
                    boolean fileFTPretrieved = true;
                    boolean ftpCompleted = true;
                    remoteSize = getFTPFileSize(ftp, remoteFilePath);
                    // When SIZE failed, remoteSize is -1, which no local length equals, so the
                    // file is always fetched.
                    if (additionalFile.exists() && additionalFile.length() == remoteSize) {
                        retVal = true;
                    } else {
                        // Up to three attempts. completePendingCommand is called only after a
                        // successful copy, to read the server's final reply for that transfer
                        // before the connection is reused.
                        for (int i = 0; i < 3; i++) {
                            InputStream remoteFileInputSteam = ftp.retrieveFileStream(remoteFilePath);
                            mBuilder.setContentTitle(Uri.decode(pair.getKey()));
                            fileFTPretrieved = downloadFile(remoteFileInputSteam, additionalFile, remoteSize);
                            if (fileFTPretrieved) ftpCompleted = ftp.completePendingCommand();
                            if (fileFTPretrieved && ftpCompleted) {
                                retVal = true;
                                break;
                            }
                        }
                        // The file is deleted only when the last attempt failed to copy; a copy
                        // that was followed by an unconfirmed transfer is kept.
                        if (!fileFTPretrieved) {
                            additionalFile.delete();
                        }
                    }
                    // Files that already matched locally also reach this point with both flags
                    // still true, so their own companions are looked up too.
                    if (fileFTPretrieved && ftpCompleted) {
                        additionalFiles = getAdditionalFiles(additionalFile, pluginName);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return retVal;
    }

    /**
     * Maps a plugin's simple class name to that plugin's secondary-file lookup and returns the
     * companion's relative path, or null for names not listed. Some lookups use the name and
     * extension, while others receive the File itself. Because matching is by getSimpleName(),
     * renaming a plugin class drops its companion lookup without any error.
     */
    private String getAdditionalFile(File file, String pluginName){
        String retVal = null;
        String fileName = file.getName();
        String extension = "";

        if(fileName.contains(".")) {
            // Uses the last dot and upper-cases with Locale.US, so "a.b.vgm" gives "VGM". A name
            // with no dot keeps the empty extension.
            extension = fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase(Locale.US);
        }
        switch (pluginName) {
            case "VGMStreamPlugin":
                retVal = DroidSoundPlugin.getVGMStreamSecondaryFile(fileName, extension);
                break;
            case "AdPlugin":
                retVal = DroidSoundPlugin.getAdPluginSecondaryFile(extension);
                break;
            case "USFPlugin":
            case "HQPlugin":
            case "NCSFPlugin":
            case "mGBAPlugin":
            case "HTPlugin":
            case "HEPlugin":
            case "SNSFPlugin":
            case "NDSPlugin":
                retVal = DroidSoundPlugin.getXSFSecondaryFile(file);
                break;
            case "MDXPlugin":
            case "MDX2Plugin":
                retVal = DroidSoundPlugin.getMDXPluginSecondaryFile(file);
                break;
            case "UADEPlugin":
                retVal = DroidSoundPlugin.getUADESecondaryFile(file);
                break;
            case "SidplayfpPlugin":
                retVal = DroidSoundPlugin.getSidplayfpPluginSecondaryFile(file);
                break;
            case "KSSPlugin":
                retVal = DroidSoundPlugin.getMBMSecondaryFile(file);
                break;
        }
        return retVal;
    }

    /**
     * Returns null when FileIdentifier.canHandle returns null, which ends the callers' loops.
     * Otherwise it returns a map, possibly empty, from companion path to plugin name. A non-empty
     * pluginName limits the lookup to that plugin. A null or empty name asks every plugin that can
     * handle the file, and when two plugins name the same path, the later plugin's name replaces
     * the earlier one.
     */
    private ConcurrentHashMap<String, String> getAdditionalFiles(File file, String pluginName) {
        ConcurrentHashMap<String, String> retVal = null;
        List<DroidSoundPlugin> plugins = FileIdentifier.canHandle(file.getPath());
        if (plugins == null) return retVal;
        retVal = new ConcurrentHashMap<>();
        if (pluginName != null && !pluginName.isEmpty()) {
            String additionalFile = getAdditionalFile(file, pluginName);
            if (additionalFile != null && !additionalFile.isEmpty()) retVal.put(additionalFile, pluginName);
        }else {
            for(DroidSoundPlugin plugin: plugins){
                pluginName = plugin.getClass().getSimpleName();
                String additionalFile = getAdditionalFile(file, pluginName);
                if (additionalFile != null && !additionalFile.isEmpty()) retVal.put(additionalFile, pluginName);
            }
        }
        return retVal;
    }



    /**
     * Plain HTTP download task; execute it with (remote URL, local path). Both constructors only
     * record the notification title, and onPostExecute builds its own SongFile from the local
     * path.
     */
    public class downloadHTTP extends AsyncTask<String, Integer, Boolean> {
        private File localfile;
        private SongFile song = null;
        public downloadHTTP(String[] params, FileInfo fileinfo, int fileNum, long[] sizes) {
            fileToDownload = fileinfo.name;

        }
        public downloadHTTP(SongFile song) {
            this.song = song;
            fileToDownload = song.getName();
        }

        /**
         * Creates a client through Utils.createHTTPClient(10000) and runs the request
         * synchronously on the calling background thread. It returns null on IOException. The
         * caller owns the response and closes it through its body.
         */
        private Response connect_http(URL rurl){
            Response retVal = null;
            OkHttpClient client = Utils.createHTTPClient(10000);

            try {
                Request okhttprequest = new Request.Builder()
                        .url(rurl)
                        .header("User-Agent", "Mozilla/5.0 (Android 12; Mobile; rv:68.0) Gecko/68.0 Firefox/99.0")
                        .addHeader("Accept", "*/*")
                        .addHeader("Range", "bytes=0-")
                        .build();

                retVal = client.newCall(okhttprequest).execute();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return retVal;
        }

        /**
         * Returns false for an empty params array, a malformed URL, a missing response or body, a
         * non-2xx status, or an IOException. Once a 2xx status is seen, it returns true after the
         * main file and companion handling finish, whatever downloadFile reported.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean retVal = false;
            boolean downloaded = false;
            mBuilder.setContentTitle(Uri.decode(fileToDownload));

            Response response = null;
            try {
                if (params.length > 0) {
                    URL rurl = new URL(params[0]);
                    response = connect_http(rurl);

                    if (response == null) return retVal;

                    ResponseBody body = response.body();

                    if (body == null) return retVal;

                    int statusCode = response.code();
                    localfile = new File(params[1]);

                    String localParent = localfile.getParent();

                    if (statusCode>=200 && statusCode<300) {
                        String dirRuri = params[0].substring(0, params[0].lastIndexOf("/"));

                        downloaded = false;
                        // contentLength is -1 when the server sends no length; the cache check
                        // then never matches, and downloadFile accepts any byte count.
                        long remoteSize = body.contentLength();

                        if(localfile.exists() && localfile.length()==remoteSize){
                            downloaded = true;
                            retVal = true;
                        }
                        else{
                            InputStream remoteFileInputSteam = body.byteStream();
                            retVal = downloadFile(remoteFileInputSteam, localfile, remoteSize);
                            downloaded = true;
                            body.close();
                        }
                        if(retVal == false) localfile.delete();

                        if(downloaded && retVal){
                            ConcurrentHashMap<String, String> additionalFiles = getAdditionalFiles(localfile, null);
                            // Follows the same chained-companion scheme as
                            // downloadAdditionalFiles, with one HTTP request per companion file.
                            while(additionalFiles!=null && additionalFiles.size()>0) {
                                Iterator<Map.Entry<String, String>> it = additionalFiles.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, String> pair = it.next();
                                    String pluginName = pair.getValue();
                                    String addfilePath = pair.getKey();
                                    if (additionalFiles != null) {
                                        additionalFiles.remove(pair.getKey());
                                    }

                                    String localFilePath = localParent + "/" + addfilePath;
                                    File additionalFile = new File(localFilePath);
                                    String remoteFilePath = dirRuri + "/" + addfilePath;
                                    URL rurli = new URL(remoteFilePath);
                                    response = connect_http(rurli);
                                    // The break leaves only the current pass. The entry was
                                    // already removed, so the outer loop restarts with the entries
                                    // that remain.
                                    if (response == null) break;

                                    body = response.body();

                                    if (body == null) break;

                                    remoteSize = body.contentLength();
                                    // A companion of matching size is not read, and retVal keeps
                                    // its previous value for the check below.
                                    if (!additionalFile.exists() || additionalFile.length() != remoteSize) {
                                        InputStream remoteFileInputSteam = body.byteStream();
                                        mBuilder.setContentTitle(Uri.decode(pair.getKey()));
                                        retVal = downloadFile(remoteFileInputSteam, additionalFile, remoteSize);
                                        body.close();
                                    }
                                    if (retVal) {
                                        // The replacement map comes from the companion just
                                        // handled, so companions of companions are followed on the
                                        // next outer pass.
                                        additionalFiles = getAdditionalFiles(additionalFile, pluginName);
                                    }
                                }
                            }
                        }
                        return true;
                    }else return false;

                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }

        /**
         * Runs on the UI thread. On success it wraps the local path in a new SongFile, calls
         * PlayerService.beforePlay and then plays through the player captured at construction.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if(!success){
                Toast.makeText(context, "Remote file not found", Toast.LENGTH_SHORT).show();
            }
            if(success) {
                song = new SongFile(localfile.getPath());
                PlayerService playerService = PlayerService.getPlayerService();
                playerService.beforePlay();
                AsyncDownloader.this.player.playMod(song);
            };
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * HTTPS version of downloadHTTP. It uses Utils.createHTTPSClient, sends no Range header, and
     * closes the body whether or not the stream was read.
     */
    public class downloadHTTPS extends AsyncTask<String, Integer, Boolean> {
        private File localfile;
        private SongFile song = null;

        public downloadHTTPS(SongFile song) {
            this.song = song;
            fileToDownload = song.getName();
        }
        public downloadHTTPS(String[] params, FileInfo fileinfo, int fileNum, long[] sizes) {
            fileToDownload = fileinfo.name;
        }

        /**
         * createHTTPSClient may return null. The method then returns null, and doInBackground
         * reports false.
         */
        private Response connect_https(URL remoteUri){
            Response retVal = null;
            OkHttpClient client = Utils.createHTTPSClient(10000);

            if(client==null)return retVal;
            Request Okhttprequest = new Request.Builder()
                    .url(remoteUri)
                    .header("User-Agent", "Mozilla/5.0 (Android 12; Mobile; rv:68.0) Gecko/68.0 Firefox/99.0")
                    .addHeader("Accept", "*/*")
                    .build();
            try {
                retVal = client.newCall(Okhttprequest).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return retVal;
        }

        /**
         * Follows the same flow and results as downloadHTTP.doInBackground, using connect_https
         * for the main file and for each companion.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean retVal = false;
            boolean downloaded = false;
            mBuilder.setContentTitle(Uri.decode(fileToDownload));

            Response response = null;
            try {
                if (params.length > 0) {
                    URL rurl = new URL(params[0]);
                    response = connect_https(rurl);
                    if (response == null) return retVal;

                    ResponseBody body = response.body();

                    if (body == null) return retVal;

                    int statusCode = response.code();

                    localfile = new File(params[1]);
                    String localParent = localfile.getParent();

                    if (statusCode>=200 && statusCode<300) {
                        // Cuts the URL at its last slash to get the directory URL that companion
                        // paths are appended to.
                        String dirRuri = params[0].substring(0, params[0].lastIndexOf("/"));

                        downloaded = false;
                        long remoteSize = body.contentLength();
                        if(localfile.exists() && localfile.length()==remoteSize){
                            downloaded = true;
                            retVal = true;
                        }
                        else{
                            InputStream remoteFileInputSteam = body.byteStream();
                            retVal = downloadFile(remoteFileInputSteam, localfile, remoteSize);
                            downloaded = true;
                        }
                        // Closing here covers both branches, including the cached case where the
                        // body stream was never read.
                        body.close();
                        if(retVal == false) localfile.delete();

                        if(downloaded && retVal){
                            ConcurrentHashMap<String, String> additionalFiles = getAdditionalFiles(localfile, null);
                            // Chained companion fetch, with the same map replacement and removal
                            // rules as in downloadAdditionalFiles.
                            while(additionalFiles!=null && additionalFiles.size()>0) {
                                Iterator<Map.Entry<String, String>> it = additionalFiles.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, String> pair = it.next();
                                    String pluginName = pair.getValue();
                                    String addfilePath = pair.getKey();
                                    if (additionalFiles != null) {
                                        additionalFiles.remove(pair.getKey());
                                    }

                                    String localFilePath = localParent + "/" + addfilePath;
                                    File additionalFile = new File(localFilePath);
                                    String remoteFilePath = dirRuri + "/" + addfilePath;
                                    URL rurli = new URL(remoteFilePath);
                                    response = connect_https(rurli);
                                    // A failed request ends only this pass; the outer loop retries
                                    // with the entries that are left.
                                    if (response == null) break;

                                    body = response.body();

                                    if (body == null) break;

                                    remoteSize = body.contentLength();
                                    if (!additionalFile.exists() || additionalFile.length() != remoteSize) {
                                        InputStream remoteFileInputSteam = body.byteStream();
                                        mBuilder.setContentTitle(Uri.decode(pair.getKey()));
                                        retVal = downloadFile(remoteFileInputSteam, additionalFile, remoteSize);
                                    }
                                    // Closes each companion response after it is handled, whether
                                    // or not its body was read.
                                    body.close();
                                    if (retVal) {
                                        additionalFiles = getAdditionalFiles(additionalFile, pluginName);
                                    }
                                }
                            }
                        }
                        return true;
                    }else return false;

                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }

        /**
         * On success it plays the downloaded file through PlayerService and the captured player;
         * on failure it shows a toast.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if(!success){
                Toast.makeText(context, "Remote file not found", Toast.LENGTH_SHORT).show();
            }
            if(success) {
                song = new SongFile(localfile.getPath());
                PlayerService playerService = PlayerService.getPlayerService();
                playerService.beforePlay();
                AsyncDownloader.this.player.playMod(song);
            };
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * FTP download task using Apache Commons Net. The ftp client is opened, used for the main file
     * and every companion, and then logged out, all within one doInBackground call.
     */
    public class downloadFTP extends AsyncTask<String, Integer, Boolean> {
        private File localFile;
        private FTPClient ftp;
        private SongFile song = null;

        public downloadFTP(SongFile song) {
            this.song = song;
            fileToDownload = song.getName();
        }
        public downloadFTP(String[] params, FileInfo fileinfo, int fileNum, long[] sizes) {
            fileToDownload = fileinfo.name;
        }

        /**
         * Parses the host, port, credentials and path from params[0], logs in, fetches the main
         * file with up to three attempts, then fetches companions over the same connection.
         * Notifications are cleared on every exit, and false is returned on exceptions or a
         * rejected login.
         */
        @Override
        protected Boolean doInBackground(String... inputParams) {

            boolean retVal = true;
            mBuilder.setContentTitle(Uri.decode(fileToDownload));
            try {
                long remoteSize;
                localFile = new File(inputParams[1]);
                File parent = localFile.getParentFile();
                String hostDir = inputParams[0];
                URL remoteUri = new URL(inputParams[0]);
                String remoteHost = remoteUri.getHost();
                String remoteFile = hostDir.substring(hostDir.indexOf("/", hostDir.indexOf(remoteHost)));
                while (remoteFile.startsWith("/"))remoteFile = remoteFile.substring(1);
                String remoteParentDir = (new File(remoteFile)).getParent();
                // File.getParent returns null for a bare name such as "a.mod", so companions are
                // then looked up relative to the login directory.
                if(remoteParentDir==null)remoteParentDir = "";
                String username = "";
                int ftpServerPort = 21;
                // URL.getPort returns -1 when the URL has no port, which keeps the FTP default of
                // 21.
                if (remoteUri.getPort() > -1) ftpServerPort = remoteUri.getPort();
                String userPassword = remoteUri.getUserInfo();
                // Without a colon in the user info, the login is anonymous with an empty password.
                // "bob:pw" gives bob/pw, and ":pw" keeps anonymous with password pw.
                username = "anonymous";
                String password = "";
                if(userPassword!=null && userPassword.contains(":")){
                    if(userPassword.indexOf(":")>0){
                        username = userPassword.substring(0, userPassword.indexOf(":"));
                    }
                    password = userPassword.substring(userPassword.indexOf(":")+1);
                }
                ftp = new FTPClient();

                ftp.connect(remoteHost, ftpServerPort);
                // The boolean from login is not used; the reply code read next decides whether to
                // continue.
                ftp.login(username, password);
                int replyCode = ftp.getReplyCode();
                if (replyCode > 299) return false;
                // Codes 201–299, such as 230 after a successful login, enter this block; any other
                // code falls through to the cleanup below, which returns false.
                if (replyCode > 200 && replyCode <= 299) {
                    ftp.setConnectTimeout(30000);
                    // Binary type keeps the received bytes identical to the server's file, so the
                    // byte count can match the SIZE reply.
                    ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
                    // Passive mode must be set before retrieveFileStream, so that the data
                    // connection for each transfer is opened from the device.
                    ftp.enterLocalPassiveMode();
                    ftp.setControlEncoding("UTF-8");
                    ftp.setControlKeepAliveTimeout(60);
                    ftp.setControlKeepAliveReplyTimeout(60000);
                    ftp.setDataTimeout(60000);
                    ftp.setKeepAlive(true);
                    ftp.setReceiveBufferSize(524288);
                    ftp.setBufferSize(524288);

                    boolean downloaded = false;
                    boolean fileFTPretrieved = true;
                    boolean ftpCompleted = true;
                    remoteSize = getFTPFileSize(ftp, remoteFile);
                    if(localFile.exists() && localFile.length()==remoteSize){
                        downloaded = true;
                    }
                    else{
                        for(int i=0;i<3;i++) {
                            InputStream remoteFileInputSteam = ftp.retrieveFileStream(remoteFile);
                            fileFTPretrieved = downloadFile(remoteFileInputSteam, localFile, remoteSize);
                            // A null stream means the server refused the transfer.
                            // completePendingCommand is then skipped, because no transfer is
                            // pending, and the attempt counts as failed.
                            ftpCompleted = remoteFileInputSteam != null && ftp.completePendingCommand();
                            if (fileFTPretrieved && ftpCompleted) {
                                downloaded = true;
                                break;
                            }
                        }
                        // Deletes a partial copy only when the last attempt's copy itself failed.
                        if(fileFTPretrieved == false) localFile.delete();
                    }
                    // A local file that already matched keeps both flags true, so its companions
                    // are still checked.
                    if(fileFTPretrieved && ftpCompleted){
                        ConcurrentHashMap<String, String> additionalFiles = getAdditionalFiles(localFile, null);
                        if(additionalFiles!=null && additionalFiles.size()>0) {
                            // Any companion failure makes the whole task report false, even though
                            // the main file is in place.
                            if (!downloadAdditionalFiles(additionalFiles, parent, remoteParentDir, ftp)) retVal = false;
                        }
                        else retVal = downloaded;
                    }
                    else retVal = downloaded;
                    // These calls run only after the main file and companion handling finish; an
                    // IOException skips them and goes to the catch below.
                    ftp.noop();
                    ftp.logout();
                    ftp.disconnect();
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    notificationManager.cancelAll();
                    notificationManager.cancel(Constants.NOTIFICATION_ID);
                    notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
                    return retVal;
                }
            } catch (NetworkOnMainThreadException | IOException e) {
                e.printStackTrace();
            }
            // Reached after a caught exception or a login reply outside 201–299.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancelAll();
            notificationManager.cancel(Constants.NOTIFICATION_ID);
            notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
            return false;
        }

        /**
         * Clears notifications again on the UI thread, then plays the file or shows a toast.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancelAll();
            notificationManager.cancel(Constants.NOTIFICATION_ID);
            notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);

            if(!success){
                Toast.makeText(context, "Remote file not found", Toast.LENGTH_SHORT).show();
            }
            if(success) {
                song = new SongFile(localFile.getPath());
                PlayerService playerService = PlayerService.getPlayerService();
                playerService.beforePlay();
                AsyncDownloader.this.player.playMod(song);
            };
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * FTPS download task. An "ftpes:" URL selects explicit TLS on default port 21, and any other
     * scheme selects implicit TLS on default port 990. Companions are fetched over the same
     * secured connection through downloadAdditionalFiles.
     */
    public class downloadFTPS extends AsyncTask<String, Integer, Boolean> {
        private File localFile;
        private FTPSClient ftps;
        private SongFile song = null;
        private boolean isImplicit;

        public downloadFTPS(SongFile song) {
            this.song = song;
            fileToDownload = song.getName();
        }
        public downloadFTPS(String[] params, FileInfo fileinfo, int fileNum, long[] sizes) {
            fileToDownload = fileinfo.name;
        }

        /**
         * Logs in over TLS, fetches the main file in a single attempt, and then fetches its
         * companions. It returns the companion result when there are companions, otherwise the
         * main file result. A reply code outside 200–299 or any IOException gives false.
         */
        @Override
        protected Boolean doInBackground(String... inputParams) {

            boolean retVal = false;
            boolean ftpError = false;
            mBuilder.setContentTitle(Uri.decode(fileToDownload));
            try {
                long remoteSize;
                // java.net.URL does not know the ftps/ftpes schemes, so parse it as ftp
                String ftpUrl = "ftp" + inputParams[0].substring(inputParams[0].indexOf("://"));
                localFile = new File(inputParams[1]);
                File parent = localFile.getParentFile();
                String hostDir = inputParams[0];
                isImplicit = !inputParams[0].startsWith("ftpes:");
                URL remoteUri = new URL(ftpUrl);
                String remoteHost = remoteUri.getHost();
                // get the remote filename
                String remoteFile = hostDir.substring(hostDir.indexOf("/", hostDir.indexOf(remoteHost)));
                while (remoteFile.startsWith("/"))remoteFile = remoteFile.substring(1);
                String remoteParentDir = (new File(remoteFile)).getParent();
                if(remoteParentDir==null)remoteParentDir = "";
                String username = "";
                int ftpServerPort = 990;
                if (isImplicit) {
                    if (remoteUri.getPort() > -1) ftpServerPort = remoteUri.getPort();
                }else{
                    ftpServerPort = 21;
                    if (remoteUri.getPort() > -1) ftpServerPort = remoteUri.getPort();
                }

                String userPassword = remoteUri.getUserInfo();
                username = "anonymous";
                String password = "";
                if(userPassword!=null && userPassword.contains(":")){
                    if(userPassword.indexOf(":")>0){
                        username = userPassword.substring(0, userPassword.indexOf(":"));
                    }
                    password = userPassword.substring(userPassword.indexOf(":")+1);
                }
                // The second argument selects implicit mode, in which TLS starts as soon as the
                // socket connects instead of after an AUTH command.
                ftps = new FTPSClient("SSL", isImplicit);
                ftps.setAutodetectUTF8(true);
                ftps.setControlEncoding("UTF-8");
                ftps.setConnectTimeout(10000);
                ftps.connect(remoteHost, ftpServerPort);
                // PBSZ 0 followed by PROT P asks the server to encrypt the data channel as well as
                // the control channel; both are sent before login here.
                ftps.execPBSZ(0);
                ftps.execPROT("P");
                ftps.login(username, password);
                int replyCode = ftps.getReplyCode();
                ftps.setFileType(FTPClient.BINARY_FILE_TYPE);
                // The non-short-circuit | still evaluates both comparisons; codes outside 200–299
                // return false.
                if (replyCode < 200 | replyCode > 299) return retVal;
                    // SIZE runs over the control connection, so it can be sent before passive mode
                    // is set.
                    remoteSize = getFTPFileSize(ftps, remoteFile);
                    ftps.enterLocalPassiveMode();
                    ftps.setControlEncoding("UTF-8");
                    ftps.setControlKeepAliveTimeout(30);
                    ftps.setKeepAlive(true);
                    ftps.setBufferSize(65536);
                    if (localFile.exists() && localFile.length() == remoteSize) {
                        retVal = true;
                        // ftpError is true here when the cached file matched, and after a transfer
                        // when the server confirmed it.
                        ftpError = true;
                    } else {
                        InputStream remoteFileInputSteam = ftps.retrieveFileStream(remoteFile);
                        retVal = downloadFile(remoteFileInputSteam, localFile, remoteSize);
                        // A null stream skips completePendingCommand, because no transfer was
                        // started.
                        ftpError = remoteFileInputSteam != null && ftps.completePendingCommand();
                    }
                    if (retVal == false) localFile.delete();

                    // Companions are looked up only when the copy succeeded and the transfer was
                    // confirmed; otherwise the task reports false.
                    if (retVal==true && ftpError == true) {
                        ConcurrentHashMap<String, String> additionalFiles = getAdditionalFiles(localFile, null);
                        if (additionalFiles != null && additionalFiles.size() > 0)
                            retVal = downloadAdditionalFiles(additionalFiles, parent, remoteParentDir, ftps);
                    }
                    else retVal=false;
                    ftps.logout();
                    ftps.disconnect();
            } catch (NetworkOnMainThreadException | IOException e) {
                e.printStackTrace();
                return false;
            }
            return retVal;
        }
        /**
         * On success it plays the local file through PlayerService and the captured player; on
         * failure it shows a toast.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if(!success){
                Toast.makeText(context, "Remote file not found", Toast.LENGTH_SHORT).show();
            }
            if(success) {
                song = new SongFile(localFile.getPath());
                PlayerService playerService = PlayerService.getPlayerService();
                playerService.beforePlay();
                AsyncDownloader.this.player.playMod(song);
            };
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "called onPreExecute");
        }
    }


    /**
     * SFTP download task using JSch. One session and one sftp channel serve the main file and all
     * companions, and both are disconnected after the companion loop finishes.
     */
    public class downloadSFTP extends AsyncTask<String, Integer, Boolean> {
        private SongFile song = null;
        private File localfile;

        public downloadSFTP(SongFile song) {
            this.song = song;
            fileToDownload = song.getName();
        }
        public downloadSFTP(String[] params, FileInfo fileinfo, int fileNum, long[] sizes) {
            fileToDownload = fileinfo.name;
        }

        /**
         * Returns the main file's downloadFile result, or true if the cached file matched. A
         * malformed URL, a JSch or SFTP failure, or an lstat on a missing companion gives false
         * for the whole task.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean retVal = false;
            boolean drmVal = false;
            mBuilder.setContentTitle(Uri.decode(fileToDownload));
            try {
                String hostDir = params[0];
                hostDir = "ftp" + hostDir.substring(hostDir.indexOf("://"));

                localfile = new File(params[1]);
                File parent = localfile.getParentFile();

                JSch jsch = new JSch();
                String username = "";
                // Default SSH port, replaced when the URL names a port.
                int sftpServerPort = 22;
                URL remoteUri = new URL(hostDir);
                String remoteHost = remoteUri.getHost();

                // get the remote filename
                String remoteFile = hostDir.substring(hostDir.indexOf("/", hostDir.indexOf(remoteHost)));
                while (remoteFile.startsWith("/")) remoteFile = remoteFile.substring(1);
                String remoteParentDir = (new File(remoteFile)).getParent();
                if (remoteParentDir == null) remoteParentDir = "";

                if (remoteUri.getPort() > -1) sftpServerPort = remoteUri.getPort();
                String userPassword = remoteUri.getUserInfo();
                username = "anonymous";
                String password = "";
                if (userPassword != null && userPassword.contains(":")) {
                    if (userPassword.indexOf(":") > 0) {
                        username = userPassword.substring(0, userPassword.indexOf(":"));
                    }
                    password = userPassword.substring(userPassword.indexOf(":") + 1);
                }

                Session session = jsch.getSession(username, remoteHost, sftpServerPort);
                session.setPassword(password);
                Properties config = new Properties();
                // The StrictHostKeyChecking value comes from SFTPStreamSource.hostKeyChecking for
                // this host and port, and is applied before session.connect.
                config.put("StrictHostKeyChecking", SFTPStreamSource.hostKeyChecking(jsch, remoteHost, sftpServerPort));
                session.setConfig(config);
                session.connect();
                Channel channel = session.openChannel("sftp");
                channel.connect();
                ChannelSftp sftpChannel = (ChannelSftp) channel;
                // The timeout is set after connecting, so it applies to later reads on the
                // session.
                session.setTimeout(10000);
                // If the channel failed to connect, everything is torn down and the task reports
                // false.
                if (!sftpChannel.isConnected()) {
                    channel.disconnect();
                    session.disconnect();
                    sftpChannel.exit();
                    return retVal;
                }

                // The remote length comes from lstat, for comparison with the local copy and with
                // the bytes that downloadFile receives.
                long remoteSize = sftpChannel.lstat(remoteFile).getSize();
                InputStream remoteFileInputSteam;
                drmVal = false;
                if (localfile.exists() && localfile.length() == remoteSize) {
                    drmVal = true;
                    retVal = true;
                } else {
                    remoteFileInputSteam = sftpChannel.get(remoteFile);
                    retVal = downloadFile(remoteFileInputSteam, localfile, remoteSize);
                    drmVal = true;
                }
                if (retVal == false) localfile.delete();

                // Chained companion fetch over the same sftp channel, following the same map
                // replacement and removal rules as downloadAdditionalFiles.
                if (drmVal == true && retVal == true) {
                    ConcurrentHashMap<String, String> additionalFiles = getAdditionalFiles(localfile, null);
                    while (additionalFiles != null && additionalFiles.size() > 0) {
                        Iterator<Map.Entry<String, String>> it = additionalFiles.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> pair = it.next();
                            String pluginName = pair.getValue();
                            String addfilePath = pair.getKey();
                            if (additionalFiles != null) {
                                additionalFiles.remove(pair.getKey());
                            }
                            String localFilePath = parent + "/" + addfilePath;
                            File additionalFile = new File(localFilePath);
                            String remoteFilePath = remoteParentDir + "/" + addfilePath;
                            // Strips the leading slash produced when remoteParentDir is empty,
                            // keeping the path relative to the session's start directory.
                            if (remoteFilePath.startsWith("/")) remoteFilePath = remoteFilePath.substring(1);
                            remoteSize = sftpChannel.lstat(remoteFilePath).getSize();
                            drmVal = true;
                            if (!additionalFile.exists() || additionalFile.length() != remoteSize) {
                                drmVal = false;
                                remoteFileInputSteam = sftpChannel.get(remoteFilePath);
                                mBuilder.setContentTitle(Uri.decode(pair.getKey()));
                                drmVal = downloadFile(remoteFileInputSteam, additionalFile, remoteSize);
                            }
                            // drmVal is true either when the companion already matched or when
                            // downloadFile succeeded, and then that companion's own companions are
                            // looked up.
                            if (drmVal) {
                                additionalFiles = getAdditionalFiles(additionalFile, pluginName);
                            }
                        }
                    }
                }
                // Teardown runs only on the normal path; exceptions return from the catch without
                // reaching it.
                channel.disconnect();
                session.disconnect();
                sftpChannel.disconnect();
                sftpChannel.exit();

            } catch (NetworkOnMainThreadException | MalformedURLException | SftpException | JSchException e) {
                e.printStackTrace();
                return false;
            }

            return retVal;
        }


        /**
         * A task built with the params constructor has no song, so success starts the playlist
         * through playerServiceConnection; otherwise it plays the local file.
         */
        @Override
        protected void onPostExecute(Boolean success) {

            if (!success) {
                Toast.makeText(context, "Remote file not found", Toast.LENGTH_SHORT).show();
            }
            if(success) {
                if (song == null) {
                    playerServiceConnection.playList();
                }else {
                    song = new SongFile(localfile.getPath());
                    PlayerService playerService = PlayerService.getPlayerService();
                    playerService.beforePlay();
                    AsyncDownloader.this.player.playMod(song);
                }
            };
        }

        @Override
        protected void onPreExecute() {
            //called before doInBackground() is started
            Log.d(TAG, "called onPreExecute");
        }
    }


    /**
     * SMB download task using jcifs. Credentials from the URL are wrapped in NTLM authentication,
     * and companions are read from the same share directory as the main file.
     */
    public class downloadSMB extends AsyncTask<String, Integer, Boolean> {
        private SongFile song = null;
        private File localfile;

        public downloadSMB(SongFile song) {
            this.song = song;
            fileToDownload = song.getName();
            // Only this constructor sets the title, because doInBackground in this task never
            // calls setContentTitle for the main file.
            mBuilder.setContentTitle(Uri.decode(fileToDownload));
        }
        public downloadSMB(String[] params, FileInfo fileinfo, int fileNum, long[] sizes) {
            fileToDownload = fileinfo.name;
        }

        /**
         * Returns the main file's downloadFile result, or true if the cached file matched; any
         * IOException, including SmbException, gives false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean retVal = false;
            boolean drmVal = false;
            try {
                String fUrl = params[0];
                localfile = new File(params[1]);
                File parent = localfile.getParentFile();
                // This first SmbFile has no credentials and is used only to parse the URL for its
                // host and user info.
                SmbFile remoteFile = new SmbFile(fUrl);
                URL dirurl = (remoteFile).getURL();

                String remoteHost = dirurl.getHost();

                String dirRuri = fUrl.substring(0,fUrl.lastIndexOf("/"));
                String userPassword = dirurl.getUserInfo();
                String username = "anonymous";
                String password = "";
                if (userPassword != null && userPassword.contains(":")) {
                    if (userPassword.indexOf(":") > 0) {
                        username = userPassword.substring(0, userPassword.indexOf(":"));
                    }
                    password = userPassword.substring(userPassword.indexOf(":") + 1);
                }

                // These settings go to both JVM system properties and jcifs Config, so they apply
                // to every later jcifs use in the process.
                System.setProperty("jcifs.smb.client.listSize", "130170");
                System.setProperty("jcifs.smb.client.tcpNoDelay", "false");
                System.setProperty("jcifs.smb.maxBuffers", "100");
                System.setProperty("jcifs.util.loglevel", "0");
                Config.setProperty( "jcifs.smb.client.listSize", "130170");
                Config.setProperty( "jcifs.smb.client.tcpNoDelay", "false" );
                Config.setProperty( "jcifs.smb.maxBuffers", "100" );
                Config.setProperty( "jcifs.util.loglevel", "0" );
                // The remote host name is passed as the NTLM domain, followed by the parsed user
                // name and password.
                NtlmPasswordAuthentication remoteLogin = new NtlmPasswordAuthentication(remoteHost, username, password);
                remoteFile = new SmbFile(fUrl, remoteLogin);
                InputStream remoteFileInputSteam;
                // length() queries the server, so a missing file or a failed login surfaces here
                // as an IOException.
                long remoteSize = remoteFile.length();
                drmVal = false;
                if(localfile.exists() && localfile.length()==remoteSize){
                    drmVal = true;
                    retVal = true;
                }
                else{
                    remoteFileInputSteam = new BufferedInputStream(new SmbFileInputStream(remoteFile));
                    retVal = downloadFile(remoteFileInputSteam, localfile, remoteSize);
                    drmVal = true;
                }

                if(retVal == false) localfile.delete();

                if(drmVal == true && retVal == true){
                    ConcurrentHashMap<String, String> additionalFiles = getAdditionalFiles(localfile, null);
                    // Chained companion fetch, with the same map replacement and removal rules as
                    // downloadAdditionalFiles; each companion gets its own authenticated SmbFile.
                    while(additionalFiles!=null && additionalFiles.size()>0) {
                        Iterator<Map.Entry<String, String>> it = additionalFiles.entrySet().iterator();

                        while (it.hasNext()) {
                            Map.Entry<String, String> pair = it.next();
                            String pluginName = pair.getValue();
                            String addfilePath = pair.getKey();
                            if (additionalFiles != null) {
                                additionalFiles.remove(pair.getKey());
                            }

                            String localFilePath = parent + "/" + addfilePath;
                            File additionalFile = new File(localFilePath);
                            String remoteFilePath = dirRuri + "/" + addfilePath;
                            remoteFile = new SmbFile(remoteFilePath, remoteLogin);
                            remoteSize = remoteFile.length();
                            drmVal = true;
                            if (!additionalFile.exists() || additionalFile.length() != remoteSize) {
                                drmVal = false;
                                remoteFileInputSteam = new BufferedInputStream(new SmbFileInputStream(remoteFile));
                                // The title uses the raw map key here, without Uri.decode.
                                mBuilder.setContentTitle(pair.getKey());
                                drmVal = downloadFile(remoteFileInputSteam, additionalFile, remoteSize);

                            }
                            if (drmVal) {
                                additionalFiles = getAdditionalFiles(additionalFile, pluginName);
                            }
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return retVal;
        }

        /**
         * A failure shows a toast. A success without a song starts the playlist, and otherwise the
         * downloaded file plays through PlayerService and the captured player.
         */
        @Override
        protected void onPostExecute(Boolean success) {

            if (!success) {
                Toast.makeText(context, "Remote file not found", Toast.LENGTH_SHORT).show();
            } else if(song==null){
                playerServiceConnection.playList();
            }else {
                song = new SongFile(localfile.getPath());
                PlayerService playerService = PlayerService.getPlayerService();
                playerService.beforePlay();
                AsyncDownloader.this.player.playMod(song);
            }
        }

        @Override
        protected void onPreExecute() {
            //called before doInBackground() is started
            Log.d(TAG, "called onPreExecute");
        }
    }

}
