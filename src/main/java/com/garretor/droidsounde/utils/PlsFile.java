/*
 * Parses PLS text once, at construction, into three maps: every key's last value, FileN values by
 * N and TitleN values by N. Media and descriptions are served by position in ascending N, so list
 * order follows the numbers rather than the line order.
 */
package com.garretor.droidsounde.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A PLS playlist: "key=value" lines, FileN/TitleN per entry. Lines without "=" are skipped, and
 * an unreadable file gives an empty playlist.
 */
public class PlsFile implements PlaylistParser {
    private final Map<String, String> variables = new HashMap<>();
    /**
     * Sorted by N, so File2 written before File1 still lists File1 first; a repeated FileN keeps
     * its last value.
     */
    private final TreeMap<Integer, String> files = new TreeMap<>();
    private final Map<Integer, String> titles = new HashMap<>();

    public PlsFile(byte[] data) {
        parse(new String(data, StandardCharsets.UTF_8));
    }

    public PlsFile(File f) {
        byte[] data = Utils.readFile2(f);
        if (data != null)
            parse(new String(data, StandardCharsets.UTF_8));
    }

    private void parse(String text) {
        for (String line : text.split("\r\n|\r|\n")) {
            int eq = line.indexOf('=');
            // Skips lines without '=' and lines starting with it, which would give an empty key;
            // the "[playlist]" header falls here.
            if (eq <= 0)
                continue;
            // A byte-order mark may lead the first key; lowercasing with a fixed locale lets
            // getVariable match any case.
            String key = line.substring(0, eq).trim().replace("\uFEFF", "").toLowerCase(Locale.US);
            String value = line.substring(eq + 1).trim();
            variables.put(key, value);
            if (key.matches("file[0-9]+"))
                files.put(Integer.parseInt(key.substring(4)), value);
            else if (key.matches("title[0-9]+"))
                titles.put(Integer.parseInt(key.substring(5)), value);
        }
    }

    /**
     * A "[playlist]" key, in any case; null when absent.
     */
    @Override
    public String getVariable(String varname) {
        return variables.get(varname.toLowerCase(Locale.US));
    }

    /**
     * The ln-th entry (from 0) in FileN order.
     */
    @Override
    public String getMedia(int ln) {
        return getMediaList().get(ln);
    }

    @Override
    public String getDescription(int ln) {
        // Maps the position to N through the sorted keys, then looks up TitleN: with File1 and
        // Title1=One, position 0 gives "One"; a FileN without a title gives null.
        return titles.get(new ArrayList<>(files.keySet()).get(ln));
    }

    @Override
    public int getMediaCount() {
        return files.size();
    }

    @Override
    public List<String> getMediaList() {
        return new ArrayList<>(files.values());
    }
}
