package com.garretor.droidsounde.database;

import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.garretor.droidsounde.PlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Background task that scrapes the RKO listing pages into a cursor with the same seven columns as
 * ParseSC and hands the result to PlayerActivity as the search cursor.
 */
public class ParseRKO extends AsyncTask<String, Void, MatrixCursor> {
    /** only ever retrieve this many entries **/
    private final int RKO_LIMIT = 300;

    /**
     * process the whole retrieval, page by page, to acquire RKO website info
     *
     * @param links an array containing links to the RKO homepage
     */
    @SuppressWarnings("ConstantConditions")
    public MatrixCursor processRKO(String[] links) {
        Document doc;
        int totalrows = 0;

        MatrixCursor cursor = new MatrixCursor(
                new String[]{"TITLE", "COMPOSER", "ARRANGER", "DATE", "FILENAME", "TYPE", "PATH"});
        try {
            doc = Jsoup.connect(links[0]).get();
            Element numpages = doc.getElementsByTag("tr").get(0).getElementsByTag("td").get(0);
            // Only the number of space-separated tokens after the first five characters of the
            // first cell is used, as the page count; the tokens themselves are never read.
            String[] numpages2 = numpages.text().substring(5).trim().trim().split(" ");

            String url = links[0];
            // links[0] must contain "page=1"; otherwise the replace below changes nothing and
            // every pass fetches the same URL.
            String oldPage = String.format(Locale.US, "page=%d", 1);
            for(int currentPage = 0; currentPage < numpages2.length; currentPage++) {
                String nextPage = String.format(Locale.US, "page=%d", currentPage + 1);
                // The first pass swaps "page=1" for itself, so page one is fetched again with the
                // full parse.
                url = url.replace(oldPage, nextPage);
                oldPage = nextPage;
                try {
                    doc = Jsoup.connect(url).get();
                } catch(IOException e) {
                    e.printStackTrace();
                    // A failed page fetch returns the rows collected from earlier pages.
                    return cursor;
                }
                for(Element row : doc.getElementsByTag("tr")) {
                    Elements tds = row.getElementsByTag("td");
                    // Only rows with at least five cells are read as tunes; other rows are
                    // skipped.
                    if(tds.size() > 4) {
                        // a row without a date ends the list of tunes
                        if (!tds.get(0).text().contains("/")) {
                            return cursor;
                        }
                        String date = tds.get(0).text();
                        // The third slash field must be an integer year; a parse or index error
                        // falls to the outer catch and returns the rows gathered so far.
                        int temp = Integer.parseInt(date.split("/")[2]);
                        // Two-digit years 0..70 map to 2000..2070 and the rest to the 1900s, e.g.
                        // 05 -> 2005, 99 -> 1999.
                        if(temp <= 70 && temp >= 0) {
                            temp = temp + 2000;
                        } else {
                            temp = temp + 1900;
                        }
                        // DATE is the four-digit year followed by "0000", e.g. 2005 -> "20050000".
                        date = String.valueOf(temp) + "0000";
                        String title = tds.get(1).text();
                        String composer = tds.get(2).text();
                        String arranger = tds.get(3).text();
                        String filename = new File(tds.get(1).getElementsByTag("a").attr("href")).getName();
                        cursor.addRow(new Object[]{title, composer, arranger, date, filename,
                                264, "https://remix.kwed.org/files/RKOfiles"});
                        totalrows++;
                        // The limit counts rows across all pages, not per page.
                        if(totalrows >= RKO_LIMIT) {
                            return cursor;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return cursor;
    }


    /**
     * fetch the RKO webpage
     *
     * @param urls the url of the RKO webpage
     */
    @Override
    protected MatrixCursor doInBackground(String... urls) {
        return processRKO(urls);
    }

    /**
     * the task has been executed. set the resulting cursor as the search cursor.
     *
     * @param result the cursor containing the list of tunes
     */
    @Override
    protected void onPostExecute(MatrixCursor result) {
        PlayerActivity.setSearchCursor(result);
    }
}
