package com.garretor.droidsounde;

import java.io.File;

/**
 * A song to play: its path (a local file, an archive entry or a URL) and the subtune to start
 * with (-1 for the song's default).
 */
public class SongFile {
    private final String path;
    private int subtune = -1;

    public SongFile(String path) {
        this.path = path;
    }

    public SongFile(SongFile other) {
        this.path = other.path;
        this.subtune = other.subtune;
    }

    public SongFile(String path, int subtune) {
        this.path = path;
        this.subtune = subtune;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return new File(path).getName();
    }

    public String getParent() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    public String getSuffix() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public int getSubtune() {
        return subtune;
    }
}
