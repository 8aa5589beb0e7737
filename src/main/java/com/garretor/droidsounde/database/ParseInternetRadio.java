/*
 * Searches an internet-radio directory for the trimmed name in the first parameter on a background
 * thread, paging through at most 19 result pages and keeping at most 200 stations, then hands the
 * cursor to PlayerActivity.setSearchCursor. Each table row with three or more cells is scanned for
 * a playlist link, a title held in an onclick attribute, station link texts and a bitrate. Rows
 * without a server link are dropped. Paging stops early on a fetch error or a page with fewer than
 * three tr elements.
 */
package com.garretor.droidsounde.database;

import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.garretor.droidsounde.PlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Parsing Internet Radio files via asynctask
 */
public class ParseInternetRadio extends AsyncTask<String, Void, MatrixCursor> {

    @Override
    protected MatrixCursor doInBackground(String... params) {
        
        MatrixCursor cursor = new MatrixCursor(new String[]{"TITLE", "COMPOSER",
                "ARRANGER", "DATE", "FILENAME", "TYPE",
                "PATH"});
        Document doc = null;
        // KILO takes a two- to four-digit number followed by whitespace and K, e.g. 128 K gives
        // 128; M3U and PLS pull a full .m3u or .pls link out of a longer href.
        Pattern KILO = Pattern.compile("(\\d{2,4})\\s+K", Pattern.CASE_INSENSITIVE);
        Pattern M3U = Pattern.compile("https?://.+/.+[\\w_-]+\\.m3u", Pattern.CASE_INSENSITIVE);
        Pattern PLS = Pattern.compile("https?://.+/.+[\\w_-]+\\.pls", Pattern.CASE_INSENSITIVE);
        int numRow = 0;
        final int MAX_ROWS = 200;
        int stationsFormat = 0;
        
        small_loop:
        for (int i = 1; i < 20; i++) //lunghezza della paginazione, devo fare più ricerche ed inserirle in cursor
        {
            String xpage = String.format(Locale.US, "%d", i);
            try {
                
                String name, url, baseURL;
                name = params[0];
                baseURL = "http://www.internet-radio.com/search/?radio=";
                url = baseURL + name.trim() + "&page=/page" + xpage;
                // stationsFormat is only set after a successful fetch, so doc is non-null here;
                // once a base URI contains /stations/, later pages are built from the previous
                // document's base URI instead of the search query.
                if (stationsFormat != 0)
                    url = doc.baseUri() + "page" + xpage;
                doc = Jsoup.connect(url).get();
                
                if ((stationsFormat == 0) && (doc.baseUri().contains("/stations/")))
                    stationsFormat = 1;
                
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            if (doc == null)
                break;
            
            final Elements trs = doc.getElementsByTag("tr");
            if (trs.size() < 3)
                break;
            
            for (Element tr : trs) {
                
                final Elements tds = tr.getElementsByTag("td");
                if (tds.size() < 3)
                    continue;
                
                String fname;
                String fpath = "";
                String title = "";
                String arranger = "";
                boolean m3uFound = false;
                for (Element td : tds) {
                    
                    final Elements atags = td.getElementsByTag("a");
                    final Elements ptags = td.getElementsByTag("p");
                    
                    for (Element atag : atags) {
                        String href = atag.attr("href");
                        // Until one server link yields an .m3u or .pls match, each server link
                        // overwrites fpath with its raw href; after a match, later server links
                        // are ignored.
                        if ((href.contains("/servers/")) && (!m3uFound)) {
                            fpath = atag.attr("href");
                            
                            Matcher m3uMatch = M3U.matcher(fpath);
                            if (m3uMatch.find()) {
                                fpath = m3uMatch.group();
                                m3uFound = true;
                            }
                            Matcher plsMatch = PLS.matcher(fpath);
                            if (plsMatch.find()) {
                                fpath = plsMatch.group();
                                m3uFound = true;
                            }
                        } else if (href.equals("#")) {
                            // Title is the onclick text after title= up to the next &, or the
                            // whole onclick text when title= is absent.
                            title = atag.attr("onclick");
                            int starttitle = title.indexOf("title=");
                            if (starttitle != -1) {
                                title = title.substring(starttitle + 6);
                                int endtitle = title.indexOf("&");
                                if (endtitle != -1) {
                                    title = title.substring(0, endtitle);
                                }
                            }
                        } else if (href.contains("/stations/")) {
                            // Station link texts and bitrates collect in arranger, which fills the
                            // COMPOSER column, e.g. X [128K].
                            arranger += atag.text() + " ";
                        }
                    }
                    for (Element ptag : ptags) {
                        Matcher matcher = KILO.matcher(ptag.text());
                        if (matcher.find()) {
                            arranger += "[" + matcher.group(1) + "K]";
                        }
                        
                    }
                    
                }
                
                
                if (fpath.isEmpty())
                    continue;
                File f = new File(fpath.substring(7));
                fname = f.getName();
                fpath = "http://" + f.getParent();
                
                cursor.addRow(new Object[]{title, arranger, null, null, fname, Integer.valueOf(264), fpath});
                // The 200-row cap spans all pages and ends both loops through the label.
                numRow++;
                if (numRow >= MAX_ROWS) {
                    break small_loop;
                }
            }
        }
        return cursor;
    }

    @Override
    protected void onPostExecute(final MatrixCursor cursor) {
        PlayerActivity.setSearchCursor(cursor);
    }
}
