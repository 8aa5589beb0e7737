/*
 * Serves a browsable tree rooted at /mnt/MLDB over the MODLAND table, returning every level as a
 * cursor with the same ten columns so folders and files look alike to callers. getCursorFromPath
 * sends a path to the root menu, to the Composers branch, or to the Paths branch. The Composers
 * branch goes letter, then composer, then format with file counts, then files matched by PATH
 * patterns. The Paths branch returns rows whose stored PATH equals the displayed path minus its
 * Paths segment. Folder rows carry TYPE 256 and a PATH chosen so the next request stays in the
 * same branch.
 */
package com.garretor.droidsounde.database;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;

public class ModDBSource implements DataSource {

    private static final String TABLE_NAME = "MODLAND";

    @Override public String getTitle() {
        return "Modland";
    }

    @Override public int getFileCount(File path, int sortIndex) {
        return 0;
    }

    @Override public void createIndex(int sortIndex, SQLiteDatabase db) {
    }

    /**
     * Reads nothing from the stream and returns true, so browsing only sees rows already present
     * in MODLAND.
     */
    @Override
    public boolean parseDump(InputStream inputStream, int sourceId, SQLiteDatabase db,
                             ScanCallback callback) {
        return true;
    }

    /**
     * The exact root is checked before the prefix tests; a path ending in Modland.db_source also
     * opens the root menu, and any other path yields null rather than an empty cursor.
     */
    @Override public Cursor getCursorFromPath(File path, SQLiteDatabase db, int sortIndex, int sourceId) {
        String p = path.getPath();
        if (p.equals("/mnt/MLDB")) return getRootMenu();
        if (p.endsWith("Modland.db_source")) return getRootMenu();
        if (p.startsWith("/mnt/MLDB/Composers")) return handleComposerBrowsing(p, db, sortIndex);
        if (p.startsWith("/mnt/MLDB/Paths")) return handlePathsBrowsing(p, db, sortIndex);
        return null;
    }

    /**
     * Built in memory with no query; joining PATH and FILENAME with a slash gives
     * /mnt/MLDB/Composers and /mnt/MLDB/Paths, the prefixes getCursorFromPath routes on.
     */
    private Cursor getRootMenu() {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id", "TITLE", "COMPOSER", "FILENAME",
                "TYPE", "PATH", "DATE", "ARCPOS",
                "RATING", "FORMAT"
        });
        cursor.addRow(new Object[]{ 0, "Composers", "", "Composers", 256, "/mnt/MLDB", 0, 0, 0, "" });
        cursor.addRow(new Object[]{ 1, "Paths", "", "Paths", 256, "/mnt/MLDB", 0, 0, 0, "" });
        return cursor;
    }

    /**
     * Used both as the prefix stripped from incoming paths and as the PATH of letter and composer
     * rows, so those two roles must stay equal.
     */
    private static final String ROOT_COMPOSERS = "/mnt/MLDB/Composers";

    /**
     * Picks the level from the segment count after the prefix: /mnt/MLDB/Composers/A/Abc/MOD/sub/x
     * gives five segments, so letter A, composer Abc, format MOD and remainder sub/x go to the
     * file query; one segment lists composers, two list formats.
     */
    private Cursor handleComposerBrowsing(String p, SQLiteDatabase db, int sortIndex) {
        // Root composers: list letters
        if (p.equals(ROOT_COMPOSERS)) {
            return getComposerLetterList(db);
        }
        String rel = p.substring(ROOT_COMPOSERS.length() + 1); // strip prefix
        String[] segments = rel.split("/");
        if (segments.length == 1) {
            // Letter level
            return getComposersByLetter(segments[0], db);
        }
        String letter = segments[0];
        String composer = segments[1];
        if (segments.length == 2) {
            return getFormatsByComposer(letter, composer, db);
        }
        String format = segments[2];
        // Build optional trailing remainder (any further path segments beyond the format)
        String remainder = "";
        if (segments.length > 3) {
            // Count characters consumed by letter/composer/format prefix
            int prefixLen = (letter + "/" + composer + "/" + format + "/").length();
            remainder = rel.substring(prefixLen); // may contain more deeper segments
        }
        return getItemsByComposerFormatAndRest(composer, format, remainder, p, db, sortIndex);
    }

    /**
     * Lists 27 fixed folders, A to Z with ids 0 to 25 and # with id 26, without touching the
     * database.
     */
    private Cursor getComposerLetterList(SQLiteDatabase db) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id", "TITLE", "COMPOSER", "FILENAME",
                "TYPE", "PATH", "DATE", "ARCPOS",
                "RATING", "FORMAT"
        });
        int id = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            String letter = String.valueOf(c);
            cursor.addRow(new Object[]{ id++, letter, "", letter, 256, ROOT_COMPOSERS, 0, 0, 0, "" });
        }
        // Add '#' for non alphabetic
        cursor.addRow(new Object[]{ id++, "#", "", "#", 256, ROOT_COMPOSERS, 0,0,0, "" });
        return cursor;
    }

    private Cursor getComposersByLetter(String seg, SQLiteDatabase db) {
        // Support '#'
        boolean hash = "#".equals(seg);
        Cursor composers;
        if (hash) {
            // The # bucket takes composers whose first character after leading spaces is not an
            // ASCII letter in either case; only TYPE 264 rows count, and DISTINCT gives each name
            // once.
            composers = db.rawQuery(
                    "SELECT DISTINCT COMPOSER FROM " + TABLE_NAME +
                    " WHERE COMPOSER IS NOT NULL AND COMPOSER != '' AND TYPE=264" +
                    " AND NOT (    (substr(ltrim(COMPOSER),1,1) BETWEEN 'A' AND 'Z') OR    (substr(ltrim(COMPOSER),1,1) BETWEEN 'a' AND 'z') ) ORDER BY COMPOSER COLLATE NOCASE LIMIT 100000", null);
        } else {
            // Letter buckets match names starting with the segment case-insensitively, so a
            // matches both Abc and abc.
            composers = db.rawQuery(
                    "SELECT DISTINCT COMPOSER FROM " + TABLE_NAME +
                    " WHERE COMPOSER IS NOT NULL AND COMPOSER != '' AND TYPE=264" +
                    " AND COMPOSER LIKE ? COLLATE NOCASE ORDER BY COMPOSER COLLATE NOCASE LIMIT 100000",
                    new String[]{ seg + "%" });
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id", "TITLE", "COMPOSER", "FILENAME",
                "TYPE", "PATH", "DATE", "ARCPOS",
                "RATING", "FORMAT"
        });
        int id = 0;
        while (composers.moveToNext()) {
            String composer = composers.getString(0);
            // PATH root/letter joined with the name gives a two-segment path, which
            // handleComposerBrowsing sends to getFormatsByComposer.
            cursor.addRow(new Object[]{ id++, composer, composer, composer, 256, ROOT_COMPOSERS + "/" + seg, 0, 0, 0, "" });
        }
        composers.close();
        return cursor;
    }

    /**
     * Prepares text for LIKE ... ESCAPE '\': backslashes are doubled first so the escapes added
     * for % and _ are not doubled again, e.g. a_b% becomes a\_b\%; null becomes an empty string.
     */
    private static String escapeLike(String s){
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private Cursor getItemsByComposerFormatAndRest(String composer, String format, String rest, String basePath, SQLiteDatabase db, int sortIndex) {
        // sortIndex must be a valid index into SongDatabase.sortOrder; the chosen text goes
        // straight into ORDER BY.
        String sort = SongDatabase.sortOrder[sortIndex];
        String escapedFormat = escapeLike(format);
        String escapedComposer = escapeLike(composer);
        String escapedRest = escapeLike(rest);

        StringBuilder sb = new StringBuilder();
        sb.append("/").append(escapedComposer);
        if (!rest.isEmpty()) sb.append("/").append(escapedRest);
        // For format MOD, composer Abc and no remainder, p1 is %/MOD/Abc and p2 is %/MOD/%/Abc;
        // with remainder sub both end in /Abc/sub. FORMAT itself is still compared exactly through
        // its bound value.
        String composerRestSuffix = sb.toString();

        // Pattern 1: */<format>/<composer>[/<rest>]
        String p1 = "%/" + escapedFormat + composerRestSuffix;
        // Pattern 2: one or more intermediate folders between format and composer
        String p2 = "%/" + escapedFormat + "/%" + composerRestSuffix;

        // Bound values must follow the placeholders: this CASE value first, then FORMAT, then the
        // two LIKE patterns.
        String reportedPath = basePath; // folder path to assign to rows

        // NOTE: For TYPE=256 rows we overwrite PATH with reportedPath so that navigation works.
        return db.rawQuery(
                "SELECT _id, TITLE, COMPOSER, FILENAME, TYPE, " +
                        "CASE WHEN TYPE=256 THEN ? ELSE PATH END AS PATH, " +
                        "DATE, ARCPOS, RATING, FORMAT " +
                        "FROM " + TABLE_NAME + " " +
                        "WHERE FORMAT=? AND (PATH LIKE ? ESCAPE '\\' OR PATH LIKE ? ESCAPE '\\') " +
                        "ORDER BY " + sort + " LIMIT 10000",
                new String[]{ reportedPath, format, p1, p2 });
    }

    /**
     * Counts the composer's TYPE 264 rows per non-empty FORMAT; the composer must match exactly,
     * unlike the letter query.
     */
    private Cursor getFormatsByComposer(String letter, String composer, SQLiteDatabase db) {
        // One folder entry per format, labeled with its file count
        Cursor cAll = db.rawQuery(
                "SELECT FORMAT, COUNT(*) AS count FROM " + TABLE_NAME +
                " WHERE COMPOSER=? AND FORMAT IS NOT NULL AND FORMAT!='' AND TYPE=264" +
                " GROUP BY FORMAT ORDER BY FORMAT ASC",
                new String[]{ composer });
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id", "TITLE", "COMPOSER", "FILENAME",
                "TYPE", "PATH", "DATE", "ARCPOS",
                "RATING", "FORMAT"
        });
        int id = 0;
        while (cAll.moveToNext()) {
            String baseFormat = cAll.getString(0); // DB format value
            int total = cAll.getInt(1);
            // Only TITLE carries the count, e.g. MOD (12); FILENAME and FORMAT keep the bare value
            // so the next path segment matches FORMAT in the file query.
            String label = baseFormat + " (" + total + ")";
            cursor.addRow(new Object[]{ id++, label, composer, baseFormat, 256, ROOT_COMPOSERS + "/" + letter + "/" + composer, 0, 0, 0, baseFormat });
        }
        cAll.close();
        return cursor;
    }

    private Cursor handlePathsBrowsing(String p, SQLiteDatabase db, int sortIndex) {
        String base = "/mnt/MLDB/Paths";

        if (p.equals(base)) {
            return getPathsList(db, sortIndex, "/mnt/MLDB", p);
        }

        if (p.startsWith(base + "/")) {
            int remLen = base.length();
            // For /mnt/MLDB/Paths/mods/x the 15-character base is cut, leaving /mods/x, so the
            // stored path searched is /mnt/MLDB/mods/x.
            return getPathsList(db, sortIndex, "/mnt/MLDB" + p.substring(remLen), p);
        }

        return getPathsList(db, sortIndex, p, p);
    }

    private Cursor getPathsList__(SQLiteDatabase db, int sortIndex, String p)
    {
        String sort = SongDatabase.sortOrder[sortIndex];

        Cursor cursor = db.query(TABLE_NAME,
                new String[]{"_id", "TITLE", "COMPOSER",
                        "FILENAME", "TYPE", "PATH",
                        "DATE", "PATH", "RATING"},
                "PATH=?",
                new String[]{p}, null, null, sort, "10000");

        return cursor;
    }

    /**
     * Returns only rows stored directly at subPathToFindArg; folder rows report
     * currentDisplayPathAbsoluteArg as PATH so following them stays under /mnt/MLDB/Paths.
     */
    private Cursor getPathsList(SQLiteDatabase db, int sortIndex, String subPathToFindArg, String currentDisplayPathAbsoluteArg) {
        String sortCriteria = SongDatabase.sortOrder[sortIndex];

        // Folder rows report the displayed path so that navigation stays below it
        return db.rawQuery(
                "SELECT _id, TITLE, COMPOSER, FILENAME, TYPE, " +
                        "CASE WHEN TYPE=256 THEN ? ELSE PATH END AS PATH, " +
                        "DATE, ARCPOS, RATING, FORMAT " +
                        "FROM " + TABLE_NAME +
                        " WHERE PATH=?" +
                        " ORDER BY " + sortCriteria +
                        " LIMIT 10000",
                new String[]{currentDisplayPathAbsoluteArg, subPathToFindArg});
    }

    @Override
    public String getPathTitle(File file)
    {
        String path = file.getPath();

        if(path.equals("/mnt/MLDB")) return "Modland";
        if(path.equals("/mnt/MLDB/Composers")) return "Composers";
        if(path.equals("/mnt/MLDB/Paths")) return "Paths";
        if(path.startsWith("/mnt/MLDB/Paths/"))
        {
            // Drops the 16-character /mnt/MLDB/Paths/ prefix, so /mnt/MLDB/Paths/mods/x yields the
            // title x.
            path = path.substring(16);
            int i = path.lastIndexOf('/');
            return (i >= 0) ? path.substring(i+ 1) : path;
        }
        if(path.contains("/Composers/"))
        {
            // Expects the 20-character /mnt/MLDB/Composers/ prefix; every branch below returns the
            // last segment, e.g. A/Abc/MOD gives MOD.
            String parts[] = path.substring(20).split("/");
            if(parts.length == 1) return parts[0];
            if(parts.length == 2) return parts[1];
            if(parts.length == 3) return parts[2];
            return parts[parts.length - 1];
        }

        return null;
    }


    @Override public Cursor search(String query, String sortOrder, SQLiteDatabase db) {
        return null;
    }

    @Override public Cursor getAllFilesCursor(File path, int sortIndex) {
        return null;
    }

}
