/*
 * Presents an archive opened by ArcFile through the Archive interface, forwarding each call to it.
 * The constructor fails with an IOException when ArcFile reports a nonzero error. Entries leave
 * wrapped in NativeEntry, through the iterator and getEntry, and getFileSource unwraps them again,
 * so it only takes entries this class produced.
 */
package com.garretor.droidsounde.utils;

import com.garretor.droidsounde.file.FileSource;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * The Archive view of an archive that ArcFile opens (zip, 7z, rar and the rest).
 */
public class NativeArcFile implements Archive {
    private final ArcFile arcFile;

    public NativeArcFile(File f) throws IOException {
        arcFile = new ArcFile(f);
        if (arcFile.getError() != 0)
            throw new IOException("can't open archive " + f.getPath());
    }

    /**
     * An ArcEntry seen as an Archive.Entry.
     */
    public static class NativeEntry implements Archive.Entry {
        private final ArcEntry entry;

        NativeEntry(ArcEntry entry) {
            this.entry = entry;
        }

        @Override
        public String getPath() {
            return entry.getPath();
        }

        @Override
        public long getSize() {
            return entry.getSize();
        }

        @Override
        public long getPosition() {
            return entry.getPosition();
        }
    }

    @Override
    public int getFileCount() {
        return arcFile.getFileCount();
    }

    @Override
    public Iterator<Entry> getIterator() {
        final Iterator<ArcEntry> entries = arcFile.getIterator();
        // Wraps lazily: each next() builds a new NativeEntry around the next ArcEntry, and
        // remove() keeps the Iterator default, which throws UnsupportedOperationException.
        return new Iterator<Entry>() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public Entry next() {
                return new NativeEntry(entries.next());
            }
        };
    }

    @Override
    public Entry getEntry(String filename, long index) {
        ArcEntry entry = arcFile.getEntry(filename, index);
        // A null from ArcFile, meaning no match, passes through unwrapped.
        return entry != null ? new NativeEntry(entry) : null;
    }

    @Override
    public FileSource getFileSource(Entry entry) {
        return arcFile.getFileSource(((NativeEntry) entry).entry);
    }

    @Override
    public void close() {
        arcFile.closeArchive();
    }
}
