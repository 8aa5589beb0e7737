/*
 * Stand-in for the cuelib library (package jwbroek.cuelib), written for this project: a small
 * CUE sheet parser with only the members utils/CueFile calls.
 */
package jwbroek.cuelib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads REM GENRE/DATE, PERFORMER, TITLE, FILE, TRACK and INDEX lines; PERFORMER and TITLE
 * belong to the sheet before the first TRACK and to the track after it. Other lines are skipped.
 */
public class CueParser {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private static final Pattern TIME = Pattern.compile("(\\d+):(\\d+):(\\d+)");

    public static CueSheet parse(File file) throws IOException {
        CueSheet sheet = new CueSheet();
        FileData fileData = null;
        TrackData track = null;
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        for (String line : text.replace("\uFEFF", "").split("\r\n|\r|\n")) {
            List<String> t = tokens(line);
            if (t.isEmpty())
                continue;
            String cmd = t.get(0).toUpperCase();
            String arg = t.size() > 1 ? t.get(1) : null;
            switch (cmd) {
                case "REM":
                    if (t.size() > 2 && t.get(1).equalsIgnoreCase("GENRE"))
                        sheet.genre = t.get(2);
                    else if (t.size() > 2 && t.get(1).equalsIgnoreCase("DATE") && t.get(2).matches("\\d+"))
                        sheet.year = Integer.parseInt(t.get(2));
                    break;
                case "PERFORMER":
                    if (track != null)
                        track.performer = arg;
                    else
                        sheet.performer = arg;
                    break;
                case "TITLE":
                    if (track != null)
                        track.title = arg;
                    else
                        sheet.title = arg;
                    break;
                case "FILE":
                    fileData = new FileData(arg);
                    sheet.fileData.add(fileData);
                    track = null;
                    break;
                case "TRACK":
                    if (fileData == null)
                        throw new IOException("TRACK before FILE in " + file);
                    track = new TrackData(sheet);
                    fileData.trackData.add(track);
                    break;
                case "INDEX":
                    Matcher m = t.size() > 2 ? TIME.matcher(t.get(2)) : null;
                    if (track == null || m == null || !m.matches() || !arg.matches("\\d+"))
                        throw new IOException("bad INDEX line in " + file + ": " + line);
                    track.indices.add(new Index(Integer.parseInt(arg), new Position(
                            Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))));
                    break;
                default:
                    break;
            }
        }
        return sheet;
    }

    private static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find())
            out.add(m.group(1) != null ? m.group(1) : m.group(2));
        return out;
    }
}
