/*
 * Abstracts an archive whose entries can be counted, iterated, looked up by name and index, and
 * opened as file sources before close.
 */
package com.garretor.droidsounde.utils;

import com.garretor.droidsounde.file.FileSource;

import java.util.Iterator;

public interface Archive {
    int getFileCount();

    Iterator<Entry> getIterator();

    Entry getEntry(String filename, long index);

    FileSource getFileSource(Entry entry);

    void close();

    interface Entry {
        String getPath();

        long getSize();

        long getPosition();
    }
}
