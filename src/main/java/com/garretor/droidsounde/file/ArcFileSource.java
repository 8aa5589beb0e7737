package com.garretor.droidsounde.file;

import com.garretor.droidsounde.utils.ArcEntry;
import com.garretor.droidsounde.utils.ArcFile;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * A file inside an archive that ArcFile opens (zip, 7z, rar and the rest), referenced as
 * "<archive>.<EXT>/<entry>". "<archive>.<EXT>/" alone is the archive itself, whose index
 * getArcFileList() gives.
 */
public class ArcFileSource extends FileSource {
    private ArcFile arcFile;
    private ArcEntry arcEntry;
    private String arcExt;
    private boolean ownArchive;
    private boolean valid;

    /**
     * An entry of an archive the caller has open; closing this source leaves the archive open.
     */
    public ArcFileSource(ArcFile arc, ArcEntry entry) {
        super(arc.getArcName() + '/' + entry.getPath());
        arcFile = arc;
        arcEntry = entry;
        arcExt = extension(arc.getArcName());
        valid = true;
    }

    /**
     * Opens the archive named in path; index is the entry's position in the archive listing, or
     * -1 to look the entry up by name.
     */
    public ArcFileSource(String path, long index) {
        super(path);
        int cut = archiveEnd(path);
        if (cut < 0)
            return;
        String arcPath = path.substring(0, cut);
        String entryName = path.substring(cut + 1);
        arcExt = extension(arcPath);
        arcFile = new ArcFile(arcPath);
        ownArchive = true;
        if (arcFile.getError() != 0)
            return;
        if (entryName.isEmpty()) {
            valid = true;
            return;
        }
        arcEntry = arcFile.getEntry(entryName, index);
        valid = arcEntry != null;
    }

    private static String extension(String arcPath) {
        return arcPath.substring(arcPath.lastIndexOf('.') + 1).toUpperCase(Locale.US);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isInArchive() {
        return true;
    }

    @Override
    public String getArchiveExtension() {
        return arcExt;
    }

    @Override
    public String getArcFileList() {
        return valid ? arcFile.getArcFileList() : null;
    }

    @Override
    protected InputStream intGetStream() {
        return arcEntry != null && arcFile != null ? arcFile.getInputStream(arcEntry) : null;
    }

    @Override
    public long getLength() {
        return arcEntry != null ? arcEntry.getSize() : super.getLength();
    }

    /**
     * The folder of the entry inside the archive, "" or ending in "/".
     */
    private String entryDir() {
        String path = arcEntry != null ? arcEntry.getPath().replace('\\', '/') : "";
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    @Override
    protected FileSource intGetRelative(String name) {
        if (!valid)
            return null;
        ArcEntry entry = arcFile.getEntry(entryDir() + name, -1L);
        return entry != null ? new ArcFileSource(arcFile, entry) : null;
    }

    @Override
    public Set<String> getFileList() {
        return getFileList(entryDir());
    }

    /**
     * The names of the files directly in subdir of the archive ("" for its top).
     */
    @Override
    public Set<String> getFileList(String subdir) {
        Set<String> names = new HashSet<>();
        if (!valid)
            return names;
        String dir = subdir.isEmpty() || subdir.endsWith("/") ? subdir : subdir + "/";
        Iterator<ArcEntry> entries = arcFile.getIterator();
        while (entries.hasNext()) {
            ArcEntry e = entries.next();
            if (e == null)
                break;
            String path = e.getPath().replace('\\', '/');
            int slash = path.lastIndexOf('/');
            if (slash < path.length() - 1 && path.substring(0, slash + 1).equals(dir))
                names.add(path.substring(slash + 1));
        }
        return names;
    }

    @Override
    public void close() {
        super.close();
        if (ownArchive && arcFile != null)
            arcFile.closeArchive();
        arcFile = null;
        valid = false;
    }
}
