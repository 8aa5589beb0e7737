package com.garretor.droidsounde.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AsxFile implements PlaylistParser{

    /**
     * Fields stay null when an entry has no matching child; refs is always a list after parsing,
     * possibly empty.
     */
    public static class ASXEntry
    {
        public String title;
        public String copyright;
        public String author;
        public List<String> refs;
    }

    public static class ASXData
    {
        public String title;
        public String author;
        public String copyright;
        public ASXEntry[] entries;
    }

    /**
     * Set by every constructor; a file that can't be read gives no title and no entries, as an
     * empty playlist does.
     */
    public ASXData asxdata = null;

    public AsxFile(File file)
    {
        Document doc = null;
        try {
            doc = Jsoup.parse(file, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            doc = Jsoup.parse("");
        }

        if (doc != null) {
            parseXML(doc);
        }
    }

    public AsxFile(String asxXml)
    {
        Document doc = null;
        doc = Jsoup.parse(asxXml, "UTF-8");

        if(doc != null)
        {
            parseXML(doc);
        }
    }

    public AsxFile(byte[] fsrc)
    {
        String asxxml = null;
        try {
            asxxml = new String(fsrc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Document doc = null;
        if(asxxml != null) {
            doc = Jsoup.parse(asxxml, "UTF-8");
        }

        if(doc != null)
        {
            parseXML(doc);
        }

    }

    private void parseXML(Document doc) {
        asxdata = new ASXData();
        asxdata.title = asxdata.author = asxdata.copyright = "";

        Elements myblocks = doc.getElementsByTag("ASX");
        for (Element el : myblocks) {
            String title = el.attr("title");
            String copyright = el.attr("copyright");
            String author = el.attr("author");

            asxdata.copyright = copyright;
            asxdata.title = title;
            asxdata.author = author;
        }

        myblocks = doc.getElementsByTag("entry");
        int ecount = myblocks.size();
        asxdata.entries = new ASXEntry[ecount];

        int index = 0;
        for (Element el : myblocks) {
            Elements ecx = el.getAllElements();
            asxdata.entries[index] = new ASXEntry();
            asxdata.entries[index].refs = new ArrayList<>();

            for (Element elx : ecx) {
                String tag = elx.tagName();
                if (tag.equals("ref")) {
                    asxdata.entries[index].refs.add(elx.attr("href"));
                } else if (tag.equals("copyright")) {
                    asxdata.entries[index].copyright = elx.text();
                } else if (tag.equals("author")) {
                    asxdata.entries[index].author = elx.text();
                } else if (tag.equals("title")) {
                    asxdata.entries[index].title = elx.text();
                }
            }
            index++;
        }
    }

    /**
     * These three PlaylistParser methods return an empty string whatever the argument; media is
     * read through getMediaList and getMediaCount.
     */
    @Override
    public String getVariable(String varname) {
        return "";
    }

    @Override
    public String getMedia(int ln) {
        return "";
    }

    @Override
    public String getDescription(int ln) {
        return "";
    }

    /**
     * Sums the refs of every entry, matching the size of getMediaList, e.g. entries with 2 and 1
     * refs give 3.
     */
    @Override
    public int getMediaCount() {
        int refcount = 0;
        for(ASXEntry e:asxdata.entries)
        {
            refcount += e.refs.size();
        }
        return refcount;
    }

    /**
     * When the playlist has no author, returns the first entry's author, which is null if that
     * entry had none.
     */
    public String getAuthor()
    {
        if(asxdata.author.isEmpty() && (asxdata.entries.length > 0)) return asxdata.entries[0].author;
        return asxdata.author;
    }

    public String getTitle()
    {
        if(asxdata.title.isEmpty() && (asxdata.entries.length > 0)) return asxdata.entries[0].title;
        return asxdata.title;
    }

    @Override
    public List<String> getMediaList()
    {
        List<String> filelist = new ArrayList<>();
        for(ASXEntry e:asxdata.entries)
        {
            for(String ee : e.refs)
            {
                filelist.add(ee);
            }
        }
        return filelist;
    }

}
