/*
 * Checks a remote version file for a newer build and downloads the matching APK into the public
 * Downloads directory. The dialog's one button acts on hasUpdate: while it is false a press runs
 * checkUpdates, which either starts a background fetch of the version JSON (on the first check, or
 * when the last one is over ten minutes old) or answers at once from the cached
 * "latest_update_available" preference. Once an update is known, the next press downloads the
 * cached URL, with the progress bar following the bytes read. Updater is an AsyncTask whose
 * doInBackground returns a code that onPostExecute turns into a toast, button changes and
 * preference writes, and a new one is made for each press, as an AsyncTask can be executed only
 * once.
 */
package com.garretor.droidsounde;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.garretor.droidsounde.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker extends DialogFragment {

    /**
     * Null only through the no-arg constructor, which onCreateDialog treats as a restore and
     * closes.
     */
    private final Context context;
    private Updater updater;
    private ProgressBar progressBar;
    private Button downloadButton;
    /**
     * Chooses what the button does: false checks, true downloads. Set by a check that finds an
     * update and cleared when a download completes.
     */
    private boolean hasUpdate;
    private String mLatestBuild;

    /** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
    public UpdateChecker() {
        this(null);
    }

    public UpdateChecker(Context context) {
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(final Bundle save) {
        // Restored by the system without the state it was opened with.
        if (context == null) {
            dismiss();
            return new Dialog(getActivity());
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.update_dialog, null);
        builder.setView(dialogView);
        progressBar = dialogView.findViewById(R.id.download_progressBar);
        downloadButton = dialogView.findViewById(R.id.update_check_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!hasUpdate) {
                    updater = new Updater(context);
                    updater.checkUpdates();
                    return;
                }
                // While the file downloads the dialog cannot be cancelled and the button ignores
                // taps; onPostExecute restores both when the result is 2.
                setCancelable(false);
                downloadButton.setClickable(false);
                updater = new Updater(context);
                String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                String latest_url = PlayerActivity.prefs.getString("latest_update_available", "");
                // Takes the text after the last slash up to and including ".apk", e.g. a URL
                // ending in /dl/app-64.apk gives app-64.apk.
                String filename = latest_url.substring(latest_url.lastIndexOf("/") + 1, (latest_url.lastIndexOf(".apk") + 4));
                String destPath = downloadDir + "/" + filename;
                updater.getUpdate(latest_url, destPath);
            }
        });
        return builder.create();
    }

    /**
     * Runs one network job: the version check when the destination path is empty, otherwise a file
     * download to that path. Results reach the UI thread through onProgressUpdate and
     * onPostExecute.
     */
    public class Updater extends AsyncTask<String, Integer, Integer> {

        private Context context;
        /**
         * Current version parts, filled by checkUpdates and compared in doInBackground; an Updater
         * started through getUpdate never fills them, and its download returns before the
         * comparison.
         */
        private int mCurrentMajor;
        private int mCurrentMinor;
        private int mCurrentBuild;
        /**
         * Starts as the cached URL from checkUpdates, is replaced by the matching file URL in
         * doInBackground, and is written back to preferences in onPostExecute.
         */
        private String latestBuild;

        public Updater(final Context context) {
            this.context = context;
        }

        public void getUpdate(String url, String destPath) {
            execute(url, destPath);
        }

        @Override
        protected void onPreExecute() {
        }

        public void checkUpdates() {
            String versionName = com.garretor.droidsounde.PlayerActivity.VERSION_NAME;

            // Expects VERSION_NAME as major.minor; if it does not match, both parts stay 0.
            Pattern versionPattern = Pattern.compile("([0-9]+).([0-9]+)");
            Matcher matcher = versionPattern.matcher(versionName);
            if (matcher.matches()) {
                String major = matcher.group(1);
                String minor = matcher.group(2);
                mCurrentMajor = Integer.parseInt(major);
                mCurrentMinor = Integer.parseInt(minor);
            }
            // BUILD_NUMBER must be all digits, or parseInt throws NumberFormatException.
            mCurrentBuild = Integer.parseInt(PlayerActivity.BUILD_NUMBER);
            // For example version name 2.5 and build 101 give 2_5_101, which is looked for inside
            // the cached URL.
            String currentBuild = versionName.replace(".", "_") + "_" + PlayerActivity.BUILD_NUMBER;

            latestBuild = PlayerActivity.prefs.getString("latest_update_available", "");
            long tmp = PlayerActivity.prefs.getLong("last_update_checked", 0);
            long current = new Date().getTime();
            boolean update = false;
            // Never checked before: fetch the version JSON; the empty path tells the task to keep
            // the answer in memory.
            if (tmp == 0) {
                String url = "https://updates.example/version.json";
                String path = "";
                execute(url, path);
                update = true;
            }

            if (tmp > 0) {
                // Query the server again only after ten minutes
                boolean expired = (current - tmp) > 600000;
                // 600000 ms is ten minutes; within that window the cached URL answers instead of
                // the server.
                if (expired) {
                    String url = "https://updates.example/version.json";
                    String path = "";
                    execute(url, path);
                    update = true;
                } else {
                    // A cached URL containing the current build means no update; any other
                    // non-empty URL means one is available and switches the button to download; an
                    // empty cache reports none.
                    if (latestBuild.contains(currentBuild)) {
                        Toast.makeText(context, "No updates", Toast.LENGTH_SHORT).show();
                    } else if (!latestBuild.isEmpty() && (!latestBuild.contains(currentBuild))) {
                        Toast.makeText(context, "Update available!", Toast.LENGTH_SHORT).show();
                        hasUpdate = true;
                        downloadButton.setText(R.string.download_update);
                    } else {
                        Toast.makeText(context, "No update", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // The check time is saved when a fetch starts, not when it ends, so the next fetch
            // waits ten minutes whatever this one returns.
            if (update) {
                SharedPreferences.Editor editor = PlayerActivity.prefs.edit();
                editor.putLong("last_update_checked", current);
                editor.commit();
            }
        }

        /**
         * Fetches url with a GET. With an empty destPath it returns the whole body; otherwise it
         * streams to destPath and returns the non-null read buffer only as a success mark. Returns
         * null when nothing was read, including any non-200 answer, or on an I/O error.
         */
        private byte[] downloader(String url, String destPath) {

            byte[] data = new byte[64 * 1024];
            // Without a destination the whole answer is kept, read by read.
            ByteArrayOutputStream text = new ByteArrayOutputStream();

            int count;
            int total = 0;
            URL newUrl;
            URLConnection conn;
            InputStream in;
            try {
                newUrl = new URL(url);
                conn = newUrl.openConnection();

                if (!(conn instanceof HttpURLConnection))
                    throw new IOException("Not a HTTP connection");

                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                // Asks for an unencoded body so the Content-Length used as the progress maximum
                // counts the bytes actually read; getContentLength gives -1 when the server sends
                // none.
                httpConn.setRequestProperty("Accept-Encoding", "identity");
                httpConn.setConnectTimeout(30000);
                httpConn.setReadTimeout(30000);
                httpConn.connect();
                int response = httpConn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                    int lenghtOfFile = httpConn.getContentLength();
                    BufferedOutputStream outFile = null;
                    FileOutputStream fileOutputStream = null;
                    if ((!destPath.isEmpty())) {
                        fileOutputStream = new FileOutputStream(destPath);
                        outFile = new BufferedOutputStream(fileOutputStream, 64 * 1024);
                    }
                    while ((count = in.read(data)) != -1) {
                        total += count;
                        if (!destPath.isEmpty()) {
                            // Sends bytes so far and the total length, read as progress[0] and
                            // progress[1] on the UI thread.
                            publishProgress(total, lenghtOfFile);
                            outFile.write(data, 0, count);
                        } else {
                            text.write(data, 0, count);
                        }
                    }
                    if (outFile != null) {
                        outFile.flush();
                        outFile.close();
                        fileOutputStream.close();
                    }
                }
                httpConn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                data = null;
            }
            if ((total == 0)) return null;
            return destPath.isEmpty() && data != null ? text.toByteArray() : data;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressBar.setMax(progress[1]);
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected Integer doInBackground(String... url_path) {

            Utils network = new Utils(context);
            // Result codes: -1 no network, -2 nothing downloaded, 2 file saved, 1 update found, 0
            // no update or unreadable JSON.
            if (!network.checkNetwork()) return -1;

            byte[] data = downloader(url_path[0], url_path[1]);
            if (data == null) return -2;
            if (!url_path[1].isEmpty()) return 2;

            String jsonStr = new String(data, StandardCharsets.UTF_8).trim();
            // "64" for x86_64 and arm64-v8a, "32" for any other ABI; compared with each file
            // entry's platform.
            String platform = Build.CPU_ABI.equals("x86_64") ? "64" : Build.CPU_ABI.equals("arm64-v8a") ? "64" : "32";
            JSONObject jsonRoot;
            try {
                // Expected shape: an object with a "version" string of three numbers and a "files"
                // array whose entries carry "platform", "url" and "version"; a missing field ends
                // the check with 0.
                jsonRoot = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
            Pattern versionPattern = Pattern.compile("([0-9]+).([0-9]+).([0-9]+)");
            String version;
            Matcher matcher;
            try {
                version = jsonRoot.getString("version");
                matcher = versionPattern.matcher(version);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }

            if (!matcher.matches()) return 0;

            int major = Integer.parseInt(matcher.group(1));
            int minor = Integer.parseInt(matcher.group(2));
            int build = Integer.parseInt(matcher.group(3));
            boolean update_available;
            // False only when the major part equals the current one and neither minor nor build is
            // higher, e.g. with current 2.5 build 101, "2.5.101" gives false while "2.5.102" or
            // "2.6.0" gives true.
            update_available = !((major == mCurrentMajor) && (minor <= mCurrentMinor) && (build <= mCurrentBuild));

            JSONArray files;
            try {
                files = jsonRoot.getJSONArray("files");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }

            if (update_available) {
                // The first entry matching both this version and this platform wins; with no match
                // latestBuild keeps the cached URL, and one malformed entry ends the check with 0.
                for (int i = 0; i < files.length(); i++) {
                    try {
                        JSONObject file = (JSONObject) files.get(i);
                        String targetPlatform = file.getString("platform");
                        String targetUrl = file.getString("url");
                        String targetVersion = file.getString("version");
                        if (targetVersion.equals(version) && targetPlatform.equals(platform)) {
                            latestBuild = targetUrl;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }

            }

            return update_available ? 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer val) {
            String msg;
            if (val == 1) {
                msg = "Update available!";
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                downloadButton.setText(R.string.download_update);
                hasUpdate = true;
            } else if (val == 2) {
                msg = "Download completed, check Downloads dir";
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                downloadButton.setText(R.string.check_for_update);
                hasUpdate = false;
                progressBar.setProgress(0);
                downloadButton.setClickable(true);
                setCancelable(true);
            } else if (val == 0) {
                msg = "No updates";
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            } else if (val == -1) {
                msg = "No network";
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            } else if (val == -2) {
                msg = "URL error";
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
            // Results of 0 or more save latestBuild when it is non-empty; an Updater started
            // through getUpdate never sets latestBuild, so after a download nothing new is stored.
            if (val >= 0) {
                SharedPreferences.Editor editor = PlayerActivity.prefs.edit();
                if (latestBuild != null && !latestBuild.isEmpty())
                    editor.putString("latest_update_available", latestBuild);
                editor.commit();
            }
        }
    }
}
