/*
 * Keeps local copies under one root folder, through a single instance created on first use.
 * getFile maps a key to a path under the root and refuses keys that resolve outside it. add stamps
 * a new copy with the current time and then trims. Trimming sums the sizes of all files and
 * deletes them oldest first until the total is within the limit.
 */
package com.garretor.droidsounde.file;

import android.content.Context;

import com.garretor.droidsounde.PlayState;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Local copies of remote files and archive entries, kept under the app's cache folder. When the
 * copies pass the limit (preference FileCache.fcsize, in megabytes), the oldest ones go.
 */
public class FileCache {
    /**
     * This is a long, so megabytes * MB is computed in long arithmetic: 3000 MB is 3,145,728,000
     * bytes, which would overflow an int.
     */
    private static final long MB = 1024L * 1024L;
    private static FileCache instance;

    private final File root;
    private long limitSize;

    private FileCache() {
        PlayState state = PlayerActivity.getState();
        Context context = state != null ? state.context : null;
        // Without a Context from the play state, the copies go to the JVM temp folder instead.
        root = context != null ? new File(context.getCacheDir(), "filecache")
                : new File(System.getProperty("java.io.tmpdir"), "filecache");
        // The limit is read once, when the instance is created; setLimitSize changes it
        // afterwards.
        limitSize = Utils.getInt("FileCache.fcsize", "100", 10) * MB;
    }

    public static synchronized FileCache getInstance() {
        if (instance == null)
            instance = new FileCache();
        return instance;
    }

    public void setLimitSize(int megabytes) {
        limitSize = megabytes * MB;
        // Passing null protects no file, so a smaller limit can delete any copy.
        trim(null);
    }

    public void emptyfileCache() {
        delete(root);
    }

    /**
     * Where the copy for key (a path, "/" separated) goes; null when key leads out of the cache.
     */
    File getFile(String key) {
        File f = new File(root, key);
        try {
            // The separator is appended so that a sibling folder such as "filecache2" does not
            // match, and a key like "../x" is rejected.
            if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
                return null;
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    /**
     * Records a new copy and makes room for it.
     */
    synchronized void add(File f) {
        // The time stamp puts the new copy last in the oldest-first order that trim uses.
        f.setLastModified(System.currentTimeMillis());
        trim(f);
    }

    private synchronized void trim(File keep) {
        List<File> files = new ArrayList<>();
        collect(root, files);
        long total = 0;
        for (File f : files)
            total += f.length();
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (total <= limitSize)
                break;
            // The file just added is never deleted here, even when it alone is larger than the
            // limit.
            if (f.equals(keep))
                continue;
            total -= f.length();
            f.delete();
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        // listFiles gives null when the folder is missing or can't be read.
        if (list == null)
            return;
        for (File f : list) {
            if (f.isDirectory())
                collect(f, out);
            else
                out.add(f);
        }
    }

    private static void delete(File dir) {
        File[] list = dir.listFiles();
        if (list == null)
            return;
        for (File f : list) {
            if (f.isDirectory())
                delete(f);
            // Only the contents are removed; the root folder itself stays.
            f.delete();
        }
    }
}
