package com.garretor.droidsounde.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;

/**
 * A source of browsable rows that SongDatabase hands paths to: the file system and archives
 * (FileSystemSource) and the ModLand collection (ModDBSource).
 */
public interface DataSource {
    /** The name of the source; the base name of its marker file. */
    String getTitle();

    /** The number of entries at a path. */
    int getFileCount(File file, int flags);

    /** Every row below a path. */
    Cursor getAllFilesCursor(File file, int flags);

    /** The rows of one folder; sorting indexes SongDatabase.sortOrder. */
    Cursor getCursorFromPath(File file, SQLiteDatabase db, int sorting, int flags);

    void createIndex(int flags, SQLiteDatabase db);

    /** Reads a dump of the source into the database; the callback gets the progress. */
    boolean parseDump(InputStream inputStream, int flags, SQLiteDatabase db, ScanCallback scanCallback);

    Cursor search(String query, String sortOrder, SQLiteDatabase db);

    /** The title to show for a folder of the source. */
    String getPathTitle(File file);
}
