/*
 * Runs a station search off the UI thread and turns the reply into a search cursor. doInBackground
 * passes the query to processShoutCast, which POSTs it to the directory's search endpoint, reads
 * the whole reply into a growing byte buffer and parses it as a JSON array of station objects.
 * Each usable station becomes one row in the same seven-column layout ParseRKO uses, and
 * onPostExecute hands the cursor to PlayerActivity. A missing client or empty response body yields
 * null; timeouts, other I/O errors, non-200 replies and unparseable JSON yield an empty cursor.
 */
package com.garretor.droidsounde.database;

import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseSC extends AsyncTask<String, Void, MatrixCursor> {
    private final String TAG = "ParseSC";

    /**
     * retrieve the SC station search results
     *
     * @param links array whose first element is the search query
     */
    public MatrixCursor processShoutCast(String[] links) {
        // Most early exits below return this cursor, so those failures reach the caller as an
        // empty result rather than null.
        MatrixCursor cursor = new MatrixCursor(
                new String[]{"TITLE", "COMPOSER", "ARRANGER", "DATE", "FILENAME", "TYPE", "PATH"});

        OkHttpClient client = Utils.createHTTPSClient(120000);
        byte[] content = null;
        // Here, unlike the error paths below, the task returns null, and onPostExecute passes that
        // null on to setSearchCursor.
        if (client == null)
            return null;

        try {
            OkHttpClient client_custom = client;

            String query = links[0];

            // These name/value pairs travel as url-encoded fields of the POST body, not as request
            // headers.
            FormBody formBody = new FormBody.Builder()
                    .add("Accept", "*/*")
                    .add("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .add("Referer", "https://shoutcast.com/Search/UpdateSearch")
                    .add("User-Agent", "Mozilla/5.0 (Android 13; Mobile; rv:68.0) Gecko/68.0 Firefox/99.0")
                    .build();

            // The query is trimmed and URL-encoded as UTF-8, so "chip tunes" is sent as
            // query=chip+tunes.
            Request request = new Request.Builder()
                    .url("https://directory.shoutcast.com/Search/UpdateSearch?query="
                            + URLEncoder.encode(query.trim(), "UTF-8"))
                    .post(formBody)
                    .build();
            // execute() blocks until the reply arrives, which is fine because this runs from
            // doInBackground.
            Response response = client_custom.newCall(request).execute();
            ResponseBody body = response.body();

            if (body == null)
                return null;
            Log.d(TAG, String.format("got http response: %d", response.code()));
            // Any other status leaves content null, which is turned into an empty cursor further
            // down.
            if (response.code() == 200) {
                Log.d(TAG, "got 200 OK");
                byte[] tmpbuffer = new byte[65535];
                int actual = 0;
                int read = 0;

                // The response is collected into a 2 MiB buffer that grows as needed.
                content = new byte[1024 * 1024 * 2];

                InputStream stream = body.byteStream();
                // Reads chunks of up to 65535 bytes until read returns -1 at the end of the
                // stream.
                while ((read = stream.read(tmpbuffer, 0, 65535)) > 0) {
                    // Grows to double the size or to exactly what is needed, whichever is larger:
                    // with 2097152 bytes, actual 2090000 and read 65535, 2155535 does not fit and
                    // the buffer becomes 4194304 bytes.
                    if (actual + read > content.length)
                        content = Arrays.copyOf(content, Math.max(content.length * 2, actual + read));
                    System.arraycopy(tmpbuffer, 0, content, actual, read);
                    // actual counts the valid bytes; the rest of the buffer stays zero-filled.
                    actual += read;
                }

                stream.close();
                response.body().close();
            }

        } catch(SocketTimeoutException ste) {
            ste.printStackTrace();
            Log.d(TAG, "connection timeout");
            return cursor;
        } catch (IOException e) {
            e.printStackTrace();
            return cursor;
        }

        if (content == null) {
            Log.d(TAG, "couldn't create list of hits");
            return cursor;
        }

        String scInput = new String(content, StandardCharsets.UTF_8);

        JSONArray dirlist = null;
        try {
            // A reply that is not a JSON array ends the task with an empty cursor.
            dirlist = new JSONArray(scInput);
        } catch (JSONException e) {
            e.printStackTrace();
            return cursor;
        }

        int size = dirlist.length();
        int totalrows = 0;

        for (int i = 0; i < size; i++) {
            JSONObject entry = null;
            int listeners = 0;
            try {
                entry = dirlist.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                // Array items that are not objects are skipped instead of aborting the whole list.
                continue;
            }

            String id = "", bitrate = "", name = "", genre = "", song = "";

            // Fields are read only when a Listeners key exists; otherwise song stays empty and
            // listeners stays 0, so the check below drops the entry. If any of the six keys is
            // missing, the station is skipped.
            if (entry.has("Listeners")) {
                try {
                    id = entry.getString("ID");
                    bitrate = entry.getString("Bitrate");
                    name = entry.getString("Name");
                    genre = entry.getString("Genre");
                    listeners = entry.getInt("Listeners");
                    song = entry.getString("CurrentTrack");
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            // skip stations playing nothing to nobody
            if (song.isEmpty() && listeners == 0) {
                continue;
            }

            // Genre and bitrate share the COMPOSER column, e.g. genre "Jazz" and bitrate "128"
            // give "Jazz [128K]".
            String composer = genre + " [" + bitrate + "K]";
            String id_index = "tunein-station.m3u?id=" + id;
            // FILENAME carries the playlist query for the station ID and PATH the directory base
            // URL; ARRANGER and DATE are left null.
            cursor.addRow(new Object[]{name, composer, null, null, id_index,
                    264, "https://yp.shoutcast.com/sbin/"});
            totalrows++;
            // Caps the result at 250 stations; later entries in the array are never looked at.
            if(totalrows >= 250) {
                return cursor;
            }
        }
        Log.d(TAG, "processed %d hits", totalrows);
        return cursor;

    }


    /**
     * fetch the SC search results
     *
     * @param urls array whose first element is the search query
     */
    @Override
    protected MatrixCursor doInBackground(String... urls) {
        // urls[0] is the search text, not a URL.
        return processShoutCast(urls);
    }

    /**
     * Set the search cursor
     *
     * @param result the cursor containing the list of stations
     */
    @Override
    protected void onPostExecute(MatrixCursor result) {
        // Runs on the UI thread once the search finishes and passes the result on even when it is
        // null.
        PlayerActivity.setSearchCursor(result);
    }
}
