/*
 * Stand-in for the TAGS add-on of BASS, written for this project from the calls its plugins make
 * (pure Java). It fills a format string from the tags the BASS stand-in read from a stream: RIFF
 * INFO of WAV, ID3 of MP3, Vorbis comments of Ogg Vorbis and FLAC.
 */
package com.un4seen.bass;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TAGS {
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "TITL", "ARTI", "ALBM", "GNRE", "YEAR", "CMNT", "TRCK", "COMP", "COPY"));

    /**
     * %XXXX (TITL ARTI ALBM GNRE YEAR CMNT TRCK COMP COPY) becomes the tag's value, "" when absent;
     * %UTF8(...) its contents (Java strings need no conversion); other text is copied. Never null.
     */
    public static String TAGS_Read(int handle, String fmt) {
        BASS.Channel ch = BASS.channel(handle);
        StringBuilder sb = new StringBuilder();
        expand(fmt, 0, ch != null ? ch.tags : Collections.<String, String>emptyMap(), sb, false);
        return sb.toString();
    }

    private static int expand(String f, int i, Map<String, String> tags, StringBuilder sb, boolean nested) {
        while (i < f.length()) {
            char c = f.charAt(i);
            if (c == ')' && nested) return i + 1;
            if (f.startsWith("%UTF8(", i)) {
                i = expand(f, i + 6, tags, sb, true);
            } else if (c == '%' && i + 5 <= f.length() && FIELDS.contains(f.substring(i + 1, i + 5))) {
                String v = tags.get(f.substring(i + 1, i + 5));
                sb.append(v != null ? v : "");
                i += 5;
            } else {
                sb.append(c);
                i++;
            }
        }
        return i;
    }
}
