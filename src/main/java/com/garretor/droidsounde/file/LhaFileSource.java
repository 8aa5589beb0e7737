/*
 * Presents one entry inside an LHA or LZH archive as a FileSource. Each constructor either takes
 * an already opened UnLHA or opens one from a path, looks up the entry and records its size.
 * intGetStream then reads that entry from the archive, and intGetRelative and getFileList work on
 * names in the entry's own folder. Sources made by intGetRelative hold the same UnLHA object, so
 * close on any of them calls close on that shared archive.
 */
package com.garretor.droidsounde.file;

import com.garretor.droidsounde.utils.Archive;
import com.garretor.droidsounde.utils.UnLHA;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class storing reference for a file inside .LHA file
 */
public class LhaFileSource extends FileSource {

    /**
     * This set is static and shared by every instance; getFileList lists the entry's own folder
     * instead, so nothing fills it.
     */
    public static Set<String> arcfiles = new HashSet<String>();

    /**
     * Matched upper-cased with a trailing slash to split a path into the archive path and the
     * entry name.
     */
    private static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            new String[] { ".LHA", ".LZH" }));

    /**
     * Set true only once an entry has been found; intGetRelative returns null for sources left
     * false.
     */
    boolean isValid = false;
    private String arcPath;
    private UnLHA arcFile;
    private UnLHA.ArcEntry arcEntry;
    /**
     * Stays zero when no entry is found.
     */
    long size;
    private String arcExt;

    /**
     * Creates a file reference for a file in a opened Lha archive
     */
    public LhaFileSource(UnLHA arc, UnLHA.ArcEntry ae) {
        super(arc.getArcName() + '/' + ae.getName());
        arcFile = arc;
        arcEntry = ae;
        arcPath = null;
        size = arcEntry.getSize();
    }

    /**
     * Creates a file reference for a file in a opened Lha archive
     */
    public LhaFileSource(UnLHA arc, String entryName) {
        super(arc.getArcName() + '/' + entryName);
        arcFile = arc;
        arcPath = null;
        arcEntry = (UnLHA.ArcEntry)arcFile.getEntry(entryName, -1L);
        if (arcEntry != null) {
            size = arcEntry.getSize();
            isValid = true;
        } else {
            // If the exact lookup fails, the first entry whose name starts with entryName,
            // ignoring case, is used, so "song" can match "SONG.MOD".
            arcEntry = getMatchingEntry(arc, entryName);
            if (arcEntry != null) {
                size = arcEntry.getSize();
                isValid = true;
            }
        }
    }

    /**
     * Handles files inside .lha; the archive is identified as .lha suffix followed by a
     * slash
     */
    public LhaFileSource(String fileRef, long position) {
        super(fileRef);
        isValid = false;
        int ext = -1;
        for (String extension : ARCHIVE_EXTENSIONS) {
            // The index must be above zero, so a path that starts with the suffix is not split.
            ext = fileRef.toUpperCase(Locale.ENGLISH).indexOf(extension + "/");
            if (ext > 0) {
                arcExt = extension;
                break;
            }
        }
        if (ext >= 0) {
            // For "/m/x.lha/a.mod" the index of ".LHA/" is 4, giving arcPath "/m/x.lha" and
            // entryName "a.mod".
            arcPath = fileRef.substring(0, ext + arcExt.length());
            String entryName = fileRef.substring(ext + arcExt.length() + 1);
            try {
                arcFile = new UnLHA(arcPath);
                arcEntry = (UnLHA.ArcEntry)arcFile.getEntry(entryName, position);
                if (arcEntry == null)
                    return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Reached only when the archive opened and the entry exists.
            isValid = true;
            size = arcEntry.getSize();
        }
    }

    public LhaFileSource(String arcPath, String entryName) {
        super(arcPath + '/' + entryName);
        this.arcPath = arcPath;
        try {
            arcFile = new UnLHA(arcPath);
            arcEntry = (UnLHA.ArcEntry)arcFile.getEntry(entryName, -1L);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If opening failed, arcEntry is still null and size stays zero.
        if (arcEntry != null)
            size = arcEntry.getSize();
    }

    protected UnLHA.ArcEntry getMatchingEntry(UnLHA arc, String name) {
        // Pattern.quote makes characters such as '.' literal, and the caret limits the match to a
        // prefix.
        Pattern p = Pattern.compile("^"+Pattern.quote(name), Pattern.CASE_INSENSITIVE);
        Iterator<Archive.Entry> ae = arc.getIterator();
        UnLHA.ArcEntry entry;
        while (ae.hasNext()) {
            entry = (UnLHA.ArcEntry)ae.next();
            String entryname = entry.getName();
            Matcher m = p.matcher(entryname);
            if(m.find())
                return entry;
        }
        return null;
    }

    /**
     * Returns a FileSource describing a name relative to the directory of the
     * described entry inside the same archive.
     * Returns null if the new name cannot be resolved.
     */
    @Override
    protected FileSource intGetRelative(String name) {
        String entryName = arcEntry.getName();
        int slash = entryName.lastIndexOf('/');
        String arcDir = "";
        // For entry "mods/a.mod", arcDir is "mods/", so name "b.smp" resolves to "mods/b.smp"; a
        // top-level entry gives an empty arcDir.
        if (slash > 0)
            arcDir = entryName.substring(0, slash + 1);
        LhaFileSource afs = new LhaFileSource(arcFile, arcDir+name);
        if (afs == null || !afs.isValid)
            afs = null;
        return afs;
    }

    @Override
    public InputStream intGetStream() {
        // Returns null when no entry was found.
        return (arcEntry != null) ? arcFile.getInputStream(arcEntry) : null;
    }

    @Override
    public long getLength() {
        return size;
    }

    @Override
    public void close() {
        super.close();
        if (arcFile != null)
            arcFile.close();
        // Nulling the reference means a second close does not reach the archive again.
        arcFile = null;
    }

    @Override
    public Set<String> getFileList() {
        Set<String> names = new HashSet<String>();
        // Keeps the folder with its trailing slash; when the name has no slash, lastIndexOf gives
        // -1, so dir is empty and the top level is listed.
        String dir = arcEntry.getName().substring(0, arcEntry.getName().lastIndexOf('/') + 1);
        Iterator<Archive.Entry> entries = arcFile.getIterator();
        while(entries.hasNext()) {
            String path = entries.next().getPath();
            // Only direct children are kept: no further slash may follow the folder prefix.
            if (path.startsWith(dir) && path.indexOf('/', dir.length()) < 0)
                names.add(path.substring(dir.length()));
        }
        return names;
    }
}
