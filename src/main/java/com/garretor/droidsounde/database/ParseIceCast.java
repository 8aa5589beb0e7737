/*
 * Searches a stream directory for the trimmed name in the first parameter on a background thread
 * and turns its result cards into up to 100 rows handed to PlayerActivity.setSearchCursor. The
 * page is fetched with an OkHttp client from Utils and parsed with Jsoup. Each card's title,
 * secondary badges and button link become TITLE, COMPOSER, FILENAME and PATH.
 */
package com.garretor.droidsounde.database;

import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Parsing icecast files via asynctask
 */
public class ParseIceCast  extends AsyncTask<String, Void, MatrixCursor> {


    public MatrixCursor processIceCast(String[] params) {
        
        int numRow = 0;
        final int MAX_ROWS = 100;
        
        OkHttpClient client = Utils.createHTTPSClient(10000);
        // Without a client the method returns null instead of an empty cursor, and that null is
        // what setSearchCursor receives.
        if (client == null)
            return null;
        
        Document doc = null;
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"TITLE", "COMPOSER",
                "ARRANGER", "DATE", "FILENAME", "TYPE",
                "PATH"});
        
        try {
            String name = params[0];
            String url = "https://dir.xiph.org/search?q=";
            url = url + name.trim();
            
            final Request rq = new Request.Builder().url(url)
                                              .header("User-Agent", "Mozilla/5.0 (Android 12; Mobile; rv:68.0) Gecko/68.0 Firefox/99.0")
                                            .addHeader("Accept", "*/*")
                                            .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                                            .build();
            
            // A failed request leaves doc null, so the cursor comes back empty.
            final Response response = client.newCall(rq).execute();
            ResponseBody body = response.body();
            
            if (body != null)
                doc = Jsoup.parse(body.string());
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        
        String title, authors, speed, linkURL;
        
        if (doc != null) {
            // The label lets the row cap end both loops at once.
            small_loop:
            for (Element main : doc.getElementsByTag("main")) {
                
                final Elements cards = main.getElementsByClass("card shadow-sm mt-3");
                for (Element element : cards) {
                    
                    Elements body = element.getElementsByClass("card-body");
                    Elements footer = element.getElementsByClass("card-footer d-block text-muted");
                    
                    // Cards lacking a body or the footer are skipped without counting.
                    if ((body.size() > 0) && (footer.size() > 0)) {
                        title = body.get(0).getElementsByClass("card-title").text();
                        
                        authors = footer.get(0).getElementsByClass("badge badge-secondary").text();
                        speed = footer.get(0).getElementsByClass("badge badge-primary").text();
                        linkURL = footer.get(0).getElementsByClass("btn btn-sm btn-primary").attr("href");
                        if (! linkURL.isEmpty())
                        {
                            URL url;
                            
                            // A link that is not a valid URL skips the card before the row counter
                            // moves.
                            try {
                                url = new URL(linkURL);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                continue;
                            }
                            
                            // The last path segment becomes FILENAME and the link up to its final
                            // slash becomes PATH; an empty URL path leaves the link whole.
                            String filename = url.getPath();
                            
                            if (!filename.isEmpty())
                                filename = filename.substring(filename.lastIndexOf("/") + 1);
                            
                            if (!filename.isEmpty())
                                linkURL = linkURL.substring(0, linkURL.lastIndexOf("/"));
                            
                            // Text after the first underscore that is all digits is taken as a
                            // bitrate, e.g. live_128 appends [128K] to COMPOSER while live_mp3
                            // adds nothing.
                            if (filename.contains("_"))
                            {
                                final String bitrate = filename.substring(filename.indexOf("_") + 1);
                                if (bitrate.matches("\\d+"))
                                    authors += " [" + bitrate + "K]";
                            }
                            
                                matrixCursor.addRow(new Object[]{title, authors, null, null, filename, Integer.valueOf(264), linkURL});

                            // Grows once per added row, so the 100 cap counts only cards with a
                            // usable link.
                            numRow++;
                        if (numRow >= MAX_ROWS) {
                            break small_loop;
                        }
                    }
                    }
                }
            }
        }
        return matrixCursor;
    }

    @Override
    protected MatrixCursor doInBackground(String... params) {
        return processIceCast(params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final MatrixCursor cursor) {
        PlayerActivity.setSearchCursor(cursor);
    }

}
