package com.garretor.droidsounde.database;

import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Each parser here runs as an AsyncTask and returns a MatrixCursor with the columns TITLE,
 * COMPOSER, ARRANGER, DATE, FILENAME, TYPE and PATH. Rows are added in that same order.
 */
public interface DBparser {

    /**
     * Download parser for AmigaRemix modules
     */
    class ParseAR extends AsyncTask<String, Void, MatrixCursor> {
        @Override
        protected MatrixCursor doInBackground(String... strings) {
            // The Object[] passed to addRow below must follow this column order exactly.
            MatrixCursor ar_cursor = new MatrixCursor(new String[]{"TITLE", "COMPOSER", "ARRANGER", "DATE", "FILENAME",
                    "TYPE", "PATH"});
            Document doc = null;
            try {
                doc = Jsoup.connect(strings[0]).get();

                Elements trs = doc.getElementsByTag("tr");

                /* From here on our goal is to parse the text response, not to conform strictly to HTML */
                for (Element e : trs) {
                    Elements id = e.getElementsByTag("td");
                    if(id.size() > 4) {
                        // Returning from the loop here ends the whole scan. Later rows with five
                        // or more cells are not read.
                        if(!id.get(0).text().contains("-"))     /* Date not present / recognized so its not a good module */
                            break;

                        // The year is the text before the first "-". For example, "1999-05-12"
                        // gives 1999. A non-numeric year throws, and the catch below keeps
                        // whatever rows were already added.
                        int d = Integer.parseInt(id.get(0).text().split("-")[0]);
                        // Month and day are always stored as zeros, so 1999 becomes "19990000".
                        String date = String.valueOf(d) + "0000";
                        String title = id.get(1).text();
                        String composer = id.get(2).text();
                        String arranger = id.get(3).text();
                        String path = id.get(1).getElementsByTag("a").attr("href");
                        File f = new File(path);
                        String filename = f.getName();
                        // Only the file name is URI-encoded. The parent path is used as it is.
                        filename = Uri.encode(filename);
                        String pathName = "http://www.amigaremix.com" + f.getParent();
                        // All four parsers use the same TYPE value, 1024.
                        int type = 1024;

                        ar_cursor.addRow(new Object[] {title, composer, arranger, date, filename, type, pathName});
                    }
                }
            } catch (Throwable e) {
                // Any failure, including a parse error, stops the parser. The cursor is still
                // returned with the rows read so far.
                e.printStackTrace();
            }
            return ar_cursor;
        }
    }

    /**
     * Download parser for Reggae Remix Orchestra modules
     */
    class ParseRKO extends AsyncTask<String, Void, MatrixCursor> {
        @Override
        protected MatrixCursor doInBackground(String... strings) {
            MatrixCursor rko_cursor = new MatrixCursor(new String[]{"TITLE", "COMPOSER", "ARRANGER", "DATE", "FILENAME",
                    "TYPE", "PATH"});
            int page_counter;
            Document doc = null;
            try {
                doc = Jsoup.connect(strings[0]).get();

                Elements trs = doc.getElementsByTag("tr");

                /* The first row contains some data one of wich is the number of pages to expect */
                Elements id0 = trs.get(0).getElementsByTag("td");
                // The page count is taken from the first cell of the first row. The first five
                // characters are dropped and the rest is split on single spaces. The loop below
                // asks for one page fewer than the number of pieces.
                String pages = id0.get(0).text();
                String[] page_count = pages.substring(5).trim().trim().split(" ");
                String url = strings[0];

                /* Page values in URL*/
                String page = String.format("page=%d", 1);
                // Each pass swaps the previous "page=N" text in the URL for the next one. If the
                // URL has no "page=1", every pass loads the same address.
                String old_page = page;

                /* Repeat the download and parsing for each page */
                loop:
                for(page_counter = 1; page_counter < page_count.length; page_counter++) {
                    page = String.format("page=%d",page_counter);
                    url = url.replace(old_page, page);
                    old_page = page;

                    try {
                        doc = Jsoup.connect(url).get();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    /* From here on our goal is to parse the text response, not to conform strictly to HTML */
                    for (Element e : doc.getElementsByTag("tr")) {
                        Elements id = e.getElementsByTag("td");
                        if(id.size() > 4) {
                            // The first row with five or more cells and no "/" in its date ends
                            // all remaining pages, not just this one.
                            if(!id.get(0).text().contains("/")) /* Date not present / recognized so its not a good module */
                                break loop;

                            // The year is the third "/" field. For example, "12/05/98" gives 98,
                            // which becomes 1998, and "3/1/05" gives 2005.
                            int d = Integer.parseInt(id.get(0).text().split("/")[2]);
                            /* Two-digit years up to 70 are taken as 20xx, the rest as 19xx */
                            if(d<=70 && d>=0 ) d += 2000;
                            else  d += 1900;
                            String date = String.valueOf(d) + "0000";
                            String title = id.get(1).text();
                            String composer = id.get(2).text();
                            String arranger = id.get(3).text();
                            String path = id.get(1).getElementsByTag("a").attr("href");
                            String filename = new File(path).getName();
                            // Only the file name from the href is kept. The directory is always
                            // this fixed base.
                            String pathName = "http://remix.kwed.org/files/RKOfiles";
                            int type = 1024;

                            rko_cursor.addRow(new Object[]{title, composer, arranger, date, filename, type, pathName});
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return rko_cursor;
        }
    }

    /**
     * Download parser for HVSC files
     */
    class ParseHVSC extends AsyncTask<String, Void, MatrixCursor> {
        /* Threshold above which we stop the parser (hvsc is huge) */
        private final static int PARSE_COUNTER_MAX = 50;

        @Override
        protected MatrixCursor doInBackground(String... strings) {
            MatrixCursor hvsc_cursor = new MatrixCursor(new String[]{"TITLE", "COMPOSER", "ARRANGER", "DATE",
                    "FILENAME", "TYPE", "PATH"});
            Document doc = null;

            /* We jost search in the first page of results */
            int hit_counter=0;
            try {
                doc = Jsoup.connect(strings[0]).get();

                Elements trs = doc.getElementsByTag("tr");

                /* From here on our goal is to parse the text response, not to conform strictly to HTML */
                pageLoop:
                for (Element e : trs) {
                    Elements elements = e.getElementsByTag("td");
                    Attributes elem = e.attributes();
                    // The title, composer and date cells are read by position, so rows need at
                    // least three cells.
                    if(elements.size() >= 3) {
                        String title = elements.get(0).text();
                        String composer = elements.get(1).text();

                        /* The date is expressed like "yyyy something" */
                        String date = elements.get(2).text().split(" ")[0];
                        /* We disregard month and day */
                        date = date.substring(0,4) + "0000";
                        // An unknown year such as "19??" would give "19??0000". It is replaced by
                        // eight zeros. A date cell shorter than four characters throws and ends
                        // the parse.
                        if(date.contains("?")) date = "00000000";

                        /* Keep only the ID of the page specified on the onClick */
                        String sid_id = elem.get("onclick");
                        // The first ten characters and the last character of the onclick value are
                        // removed, and the rest is the ID. A value shorter than eleven characters
                        // throws and ends the whole parse.
                        sid_id = sid_id.substring(10, sid_id.length() - 1);

                        /* Open the details page of this ID, so we can parse the path and the filename */
                        try {
                            // Each hit costs a second request to its details page.
                            // PARSE_COUNTER_MAX keeps the number of these requests bounded.
                            doc = Jsoup.connect("http://www.hvsc.c64.org/siddetails.htm?id=" + sid_id).get();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            continue;
                        }

                        String path = doc.getElementsByTag("h3").text();
                        File f = new File(path);
                        String filename = f.getName();
                        /* HVSC contains txt files too */
                        if(!filename.toUpperCase().contains("SID")) continue pageLoop;
                        // The parent directory of the h3 path is joined to the mirror base.
                        String pathName = "http://www.prg.dtu.dk/HVSC/C64Music" + f.getParent();
                        int type = 1024;

                        hvsc_cursor.addRow(new Object[]{title, composer, null, date, filename, type, pathName});

                        // Only rows actually added count toward the limit.
                        if(++hit_counter >= PARSE_COUNTER_MAX) break pageLoop;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return hvsc_cursor;
        }
    }

    /**
     * IceCast parser for radio streams online
     */
    class ParseIceCast extends AsyncTask<String, Void, MatrixCursor> {

        /* Threshold above which we stop the parser (icecast is huge) */
        private final static int PARSE_COUNTER_MAX = 100;

        @Override
        protected MatrixCursor doInBackground(String... strings) {
            MatrixCursor icecast_cursor = new MatrixCursor(new String[]{"TITLE", "COMPOSER", "ARRANGER", "DATE",
                    "FILENAME", "TYPE", "PATH"});
            Document doc = null;
            int hit_counter = 0;
            // This matches a bracketed listener count such as "[123 listeners]": one to five
            // digits, whitespace, then "l" followed by word characters, in any case.
            Pattern p = Pattern.compile("\\[\\d{1,5}\\sl\\w+\\]", Pattern.CASE_INSENSITIVE);

            /* We jost search in the first 100 pages of results
             * Being it a good bunch (we still have to check all venues) it can take a while */
            loop:
            for (int page_counter = 0; page_counter < 100; page_counter++) {
                // Result pages are numbered from 0.
                String page = String.format("%d", page_counter);
                try {
                    /* Remove all kind of spaces around the query string: they would get in the way */
                    String query = strings[0];
                    doc = Jsoup.connect("http://dir.xiph.org/search?search=" + query.trim() + "&page=" + page).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                /* No page could be loaded at all */
                if(doc == null) break loop;

                Elements elements = doc.getElementsByTag("tr");

                /* Get out of the loop if there are no more search results */
                if(elements.size() < 2) break loop;

                /* From here on our goal is to parse the text response, not to conform strictly to HTML */
                for (Element e : elements) {
                    Elements id = e.getElementsByTag("td");
                    // Only rows whose first cell has the class "description" are read. The link is
                    // taken from the second cell.
                    if(id.size() >= 2 && id.get(0).className().equals("description")) {
                        Elements ee = id.get(1).getElementsByAttribute("href");
                        String title = id.get(0).text();
                        String link = ee.get(0).attr("href");
                        File f = new File(link);
                        String filename = f.getName();
                        String pathName = f.getParent();
                        pathName = "http://dir.xiph.org" + pathName;
                        Matcher m = p.matcher(title);
                        /* Parses out the number of listeners to be a composer / arranger */
                        if (m.find()) {
                            String listeners = m.group();
                            // The title is cut just before the listener tag. For example, "Radio X
                            // [42 listeners]" gives "Radio X ", keeping the trailing space. The
                            // tag itself goes into the COMPOSER column.
                            title = title.substring(0, title.indexOf(listeners));
                            int type = 1024;
                            // Rows with no listener tag are never added.
                            icecast_cursor.addRow(new Object[]{title, listeners, null, null, filename, type, pathName});
                            if (++hit_counter >= PARSE_COUNTER_MAX)
                                break loop;
                        }
                    }
                }
            }
            return icecast_cursor;
        }
    }
}
