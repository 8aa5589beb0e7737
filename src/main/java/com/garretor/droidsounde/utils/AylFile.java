/*
 * Reads an AYL playlist line by line into zxsong records; if the first line lacks the signature,
 * the song list stays null. Each non-empty line outside a parameter block is a module path,
 * resolved against the playlist's folder, from which composer and title are guessed. A following
 * block opened by "<" and closed by ">" can override them through Name= and Author= lines and
 * commits the song when it closes.
 */
package com.garretor.droidsounde.utils;

import com.garretor.droidsounde.file.FileSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AylFile {
    private static final String SIGNATURE = "ZX Spectrum Sound Chip Emulator Play List File v1";
    private static final String PARAM_BEGIN = "<";
    private static final String PARAM_END = ">";

    public List<zxsong> getSongs() {
        return zxsongs;
    }

    public int getCount() {
        return zxsongs.size();
    }

    public static class zxsong {
        public String composer = "";
        public String title = "";
        public String filePath = "";
    }

    private List<zxsong> zxsongs;

    public AylFile(String filePath) {
        FileSource source = new FileSource().create(filePath);
        File ay = source.getFile();

        // Paths resolve against the folder of filePath itself, not of the file the source returns.
        String PrefixPath = (new File(filePath)).getParent();

        try {
            BufferedReader br = null;
            br = new BufferedReader(new FileReader(ay));

            String line = br.readLine();
            zxsongs = null;

            if (line.contains(SIGNATURE)) {
                zxsongs = new ArrayList<>();
                zxsong last = null;

                String comp = "";
                String title = "";
                String module = "";
                // doAdd is true inside a parameter block; doAdd2 marks a path that has been read
                // but not yet added to the list.
                boolean doAdd = false;
                boolean doAdd2 = false;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (doAdd && line.toLowerCase(Locale.US).startsWith("name=")) {
                        title = line.substring(5);
                        continue;
                    } else if (doAdd && line.toLowerCase(Locale.US).startsWith("author=")) {
                        comp = line.substring(7);
                        continue;
                    } else if (line.startsWith(PARAM_BEGIN)) { // start of a parameter block
                        doAdd = true;
                        continue;
                    } else if (line.startsWith(PARAM_END) && doAdd && doAdd2) {
                        last.filePath = module;
                        last.composer = comp;
                        last.title = title;
                        zxsongs.add(last);
                        doAdd = false;
                        doAdd2 = false;
                        last = null;
                        continue;
                    } else if (line.startsWith(PARAM_END)) {
                        doAdd = false;
                        continue;
                    } else if (doAdd) {
                        continue;
                    } else if (line.isEmpty()) {
                        continue;
                    }

                    // The previous path had no block, so it is added with its derived composer and
                    // title before a new song starts.
                    if (doAdd2) {
                        zxsongs.add(last);
                    }

                    last = new zxsong();

                    line = line.replace("\\", "/");
                    // Example: "..\..\Music\Author\song.pt3" splits into three parts on "..", so
                    // dir climbs two levels, relative is "/Music/Author/song.pt3", segments[2]
                    // gives composer "Author" and the title is "song".
                    String[] parts = line.split("\\.\\.");
                    String dir = PrefixPath;
                    int levelsUp = parts.length - 1;
                    int lastPart = levelsUp;

                    // Each ".." moves one directory up from the playlist's folder
                    while (levelsUp > 0) {
                        dir = (new File(dir)).getParent();
                        levelsUp -= 1;
                    }

                    String relative = parts[lastPart];
                    module = new File(dir, relative).getPath();

                    String[] segments = relative.split("/");
                    comp = segments.length > 2 ? segments[2] : "";
                    last.composer = comp;

                    String fileName = segments[segments.length - 1];
                    int dot = fileName.lastIndexOf(".");
                    title = dot >= 0 ? fileName.substring(0, dot) : fileName;
                    last.title = title;

                    last.filePath = module;

                    doAdd2 = true;
                }

                // A path on the last line, or one whose block never closed, is added here.
                if (doAdd2)
                    zxsongs.add(last);

                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The source is closed even when reading fails.
        source.close();
    }
}
