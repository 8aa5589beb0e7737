/*
 * Splits playlist text into trimmed lines and fills two parallel lists, media references and their
 * descriptions, plus a map of "#KEY:value" variables. The getters read these lists by index.
 */
package com.garretor.droidsounde.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An M3U playlist: every line that is not empty and not a "#" comment is a media reference;
 * "#EXTINF:length,title" describes the reference after it, and other "#KEY:value" lines are
 * variables. An unreadable file gives an empty playlist.
 */
public class M3UParser implements PlaylistParser {
    private final List<String> media = new ArrayList<>();
    private final List<String> descriptions = new ArrayList<>();
    private final Map<String, String> variables = new HashMap<>();

    public M3UParser(byte[] data) {
        parse(new String(data, StandardCharsets.UTF_8));
    }

    public M3UParser(File f) {
        byte[] data = Utils.readFile2(f);
        if (data != null)
            parse(new String(data, StandardCharsets.UTF_8));
    }

    private void parse(String text) {
        String description = null;
        // Byte-order marks are removed anywhere in the text, and lines are split on CRLF, CR or
        // LF.
        for (String line : text.replace("\uFEFF", "").split("\r\n|\r|\n")) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // The text after the first comma becomes the description, so "#EXTINF:123,Artist -
                // Title" gives "Artist - Title". A second EXTINF before the next media line
                // replaces the first.
                description = comma >= 0 ? line.substring(comma + 1).trim() : null;
            } else if (line.startsWith("#")) {
                int colon = line.indexOf(':');
                // colon > 1 requires a non-empty key, so "#EXTM3U" and "#:x" are skipped; a
                // repeated key keeps its last value.
                if (colon > 1)
                    variables.put(line.substring(1, colon), line.substring(colon + 1).trim());
            } else {
                media.add(line);
                // descriptions grows together with media and holds null where no EXTINF came
                // before the entry.
                descriptions.add(description);
                description = null;
            }
        }
    }

    @Override
    public String getVariable(String varname) {
        return variables.get(varname);
    }

    @Override
    public String getMedia(int ln) {
        // An index outside 0 to getMediaCount()-1 throws IndexOutOfBoundsException.
        return media.get(ln);
    }

    @Override
    public String getDescription(int ln) {
        return descriptions.get(ln);
    }

    @Override
    public int getMediaCount() {
        return media.size();
    }

    @Override
    public List<String> getMediaList() {
        // This is the parser's own list, not a copy.
        return media;
    }
}
