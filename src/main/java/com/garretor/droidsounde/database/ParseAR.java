/*
 * Scrapes a remix listing page into a search cursor on a background thread and hands it to
 * PlayerActivity.setSearchCursor when done. processAR reads table rows with more than four cells,
 * stops at the first such row whose first cell lacks a dash, and turns each linked row into a TYPE
 * 264 entry.
 */
package com.garretor.droidsounde.database;

import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.garretor.droidsounde.PlayerActivity;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseAR extends AsyncTask<String, Void, MatrixCursor> {
    public MatrixCursor processAR(String[] params) {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"TITLE", "COMPOSER",
                "ARRANGER", "DATE", "FILENAME", "TYPE",
                "PATH"});
        try {
            // Any failure, from the fetch or an unparsable year, ends parsing in the catch below,
            // and rows already added are still returned.
            Document doc = Jsoup.connect(params[0]).get();
            Elements trs = doc.getElementsByTag("tr");
            Elements descendants, tds;
            String title, composer, year, fname, fpath;
            String arranger;
            for (Element tr : trs) {
                tds = tr.getElementsByTag("td");
                if (tds.size() > 4) {
                    if (!tds.get(0).text().contains("-")) break;
                    // Keeps the whole number before the first dash and appends four zeros, e.g.
                    // 1994-03-01 gives 19940000.
                    year = String.valueOf(Integer.parseInt(tds.get(0).text(
                    ).split("-")[0])) + "0000";
                    title = tds.get(1).text();
                    composer = tds.get(2).text();
                    arranger = tds.get(3).text();
                    descendants = tds.get(1).children();
                    fname = "";
                    // Stops at the first child whose anchor href starts with /listen/; otherwise
                    // the last child's value stays.
                    for (Element e : descendants) {
                        fname = e.getElementsByTag("a").attr("href");
                        if (fname.startsWith("/listen/")) break;
                    }
                    if (!fname.isEmpty()) {
                        File f = new File(fname);
                        // File splits the link into its last segment, URI-encoded for FILENAME,
                        // and its parent folder, which is joined to the site host for PATH.
                        fname = Uri.encode(f.getName());
                        fpath = "https://www.amigaremix.com" + f.getParent();
                        matrixCursor.addRow(new Object[]{title, composer, arranger, year, fname, Integer.valueOf(264), fpath});
                    }
                }
            }


        } catch (Throwable e) {
            e.printStackTrace();
        }
        return matrixCursor;
    }

    @Override
    protected MatrixCursor doInBackground(String... params) {
        return processAR(params);
    }

    @Override
    protected void onPostExecute(final MatrixCursor cursor) {
        PlayerActivity.setSearchCursor(cursor);
    }
}
