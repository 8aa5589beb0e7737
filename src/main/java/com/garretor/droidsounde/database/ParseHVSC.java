/*
 * Fetches search results for the URL in the first parameter on a background thread and returns up
 * to 500 entries as a search cursor, which onPostExecute passes to PlayerActivity.setSearchCursor.
 * processHVSC reads the body through getData, parses it as a JSON array and maps each object's
 * title, author, id and released fields to cursor columns. Every row gets the same download folder
 * as PATH and the entry id as FILENAME.
 */
package com.garretor.droidsounde.database;

import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing HVSC files via asynctask
 */
public class ParseHVSC extends AsyncTask<String, Void, MatrixCursor> {

    public MatrixCursor processHVSC(String[] params) {
        final String TAG = "ParseHVSC";

        Log.d(TAG, "doInBackground called");
        String url = params[0];
        byte[] result;
        int numRow = 0;
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"TITLE", "COMPOSER",
                "ARRANGER", "DATE", "FILENAME", "TYPE",
                "PATH"});
        final int MAX_ROWS = 500;

        // A null body, from a non-HTTP URL, a status other than 200 or an I/O error, leaves the
        // cursor empty.
        result = getData(url);
        if (result != null) {
            String jsonStr = new String(result, StandardCharsets.UTF_8);

            // parsing del json
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not a JSON array also gives an empty cursor, not null.
                return matrixCursor;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                String title;
                String composer;
                String fileName;
                String date;
                try {
                    // A missing field throws and skips just that entry.
                    JSONObject song = jsonArray.getJSONObject(i);
                    title = song.getString("title");
                    composer = song.getString("author");
                    fileName = song.getString("id");
                    date = song.getString("released");
                    // The first run of four digits plus four zeros becomes the date, e.g. released
                    // 1987 Some Label gives 19870000; text without such a run is kept unchanged.
                    Pattern p = Pattern.compile("\\s*([0123456789]{4})\\s*", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = p.matcher(date);
                    if (matcher.find()) date = matcher.group(1) + "0000";
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                String arranger = null;

                // protocol
                String protocol = "sids";
                String path = "https://hvsc.de/download/" + protocol + "/";
                matrixCursor.addRow(new Object[]{title, composer, arranger, date, fileName, Integer.valueOf(264), path});
                numRow++;
                // Only rows actually added count, so skipped entries do not use up the 500-row
                // cap.
                if (numRow >= MAX_ROWS) {
                    break;
                }
            }
        }
        return matrixCursor;
    }

    /**
     * Returns the whole body for a 200 response and null for any other status, a non-HTTP
     * connection or an IOException; connect and read each wait at most 10 seconds.
     */
    private byte[] getData(String url) {
        HttpURLConnection conn;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            URLConnection urlConneciton = new URL(url).openConnection();
            if (!(urlConneciton instanceof HttpURLConnection)) {
                return null;
            }

            conn = (HttpURLConnection) urlConneciton;
            conn.setRequestMethod("GET");
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            if (conn.getResponseCode() == 200) {
                byte[] buffer = new byte[4096];
                int n;
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                // Copies in 4096-byte chunks until read returns -1, so the body size need not be
                // known in advance.
                while ((n = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, n);
                }
                byte[] ret = baos.toByteArray();
                baos.close();
                is.close();
                conn.disconnect();
                return ret;
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Fetches the detail record for one entry id from the API and returns it parsed, or null when
     * the fetch or the parse fails.
     */
    private JSONObject getDetailedInfo(String fileID) {
        String url;
        byte[] result;
        url = "https://www.hvsc.c64.org/api/v1/sids/" + fileID;
        result = getData(url);
        if (result != null) {
            String jsonStr = new String(result, StandardCharsets.UTF_8);
            try {
                return new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected MatrixCursor doInBackground(String... params) {
        return processHVSC(params);
    }

    @Override
    protected void onPostExecute(final MatrixCursor cursor) {
        PlayerActivity.setSearchCursor(cursor);
    }

}
