package com.garretor.droidsounde.service;

import com.garretor.droidsounde.SongFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The songs queued for playing, as parallel lists with one entry per song or subtune. The
 * decoder thread moves through it (next) while the UI reads and edits it, so every method that
 * moves or edits is synchronized.
 */
public class PlayQueue {
    public final List<String> musicNames = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();
    public final List<String> composers = new ArrayList<>();
    public final List<Long> arcpositions = new ArrayList<>();
    public final List<Integer> subtunes = new ArrayList<>();
    public final List<Integer> ratings = new ArrayList<>();
    public final List<Long> dates = new ArrayList<>();
    /** -1 for entries that are not local files. */
    public final List<Long> filesizes = new ArrayList<>();
    public int queueSize;

    private int position = -1;
    /** 0 plays in order, 1 shuffles without repeating a song, 2 (party) picks freely. */
    private int shuffle;
    /** When set, the queue starts over after its last song. */
    private boolean loop;
    private final Set<Integer> played = new HashSet<>();
    private final Random random = new Random();
    /** The index get_next() reported, kept so next() moves to it; -1 when none. */
    private int pendingNext = -1;

    public synchronized void add(String path, String title, String composer, long arcposition, int subtune, int rating, long date, long filesize) {
        musicNames.add(path);
        titles.add(title == null ? "" : title);
        composers.add(composer == null ? "" : composer);
        arcpositions.add(arcposition);
        subtunes.add(subtune);
        ratings.add(rating);
        dates.add(date);
        filesizes.add(filesize);
        queueSize = musicNames.size();
        pendingNext = -1;
    }

    public synchronized void clear() {
        musicNames.clear();
        titles.clear();
        composers.clear();
        arcpositions.clear();
        subtunes.clear();
        ratings.clear();
        dates.clear();
        filesizes.clear();
        played.clear();
        queueSize = 0;
        pendingNext = -1;
        position = -1;
    }

    public synchronized int getQueueSize() {
        return queueSize;
    }

    public synchronized int getPosition() {
        return position;
    }

    public synchronized int getMusicListPos() {
        return position;
    }

    /** The index of the entry with that path and subtune, or -1. */
    public synchronized int isQueued(String path, int subtune) {
        for (int i = 0; i < queueSize; i++) {
            if (musicNames.get(i).equals(path) && subtunes.get(i) == subtune) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void setCurrent(int index) {
        if (index >= 0 && index < queueSize) {
            pendingNext = -1;
            position = index;
            played.add(index);
        }
    }

    public synchronized void setCurrentRating(int rating) {
        if (position >= 0 && position < queueSize) {
            ratings.set(position, rating);
        }
    }

    public synchronized void removeEntryFromQueue(int index) {
        if (index < 0 || index >= queueSize) {
            return;
        }
        musicNames.remove(index);
        titles.remove(index);
        composers.remove(index);
        arcpositions.remove(index);
        subtunes.remove(index);
        ratings.remove(index);
        dates.remove(index);
        filesizes.remove(index);
        queueSize = musicNames.size();
        played.clear();
        pendingNext = -1;
        if (index < position || position >= queueSize) {
            position--;
        }
    }

    public synchronized void setShuffle(int mode) {
        shuffle = mode;
        pendingNext = -1;
        played.clear();
        if (position >= 0) {
            played.add(position);
        }
    }

    public synchronized void setLoop(boolean loop) {
        this.loop = loop;
        pendingNext = -1;
    }

    /** The current entry, or null when nothing is selected. */
    public synchronized SongFile current() {
        return position >= 0 && position < queueSize ? entry(position) : null;
    }

    /** Moves to the next entry and returns it; null at the end of the queue. */
    public synchronized SongFile next() {
        int n = pendingNext >= 0 ? pendingNext : nextIndex();
        pendingNext = -1;
        if (n < 0) {
            return null;
        }
        if (shuffle == 1 && played.size() >= queueSize) {
            played.clear();
        }
        setCurrent(n);
        return entry(n);
    }

    /** The entry next() would move to, without moving; null at the end of the queue. */
    public synchronized SongFile get_next() {
        if (pendingNext < 0) {
            pendingNext = nextIndex();
        }
        int n = pendingNext;
        return n < 0 ? null : entry(n);
    }

    /** Moves to the previous entry and returns it; null at the start of the queue. */
    public synchronized SongFile prev() {
        if (queueSize == 0) {
            return null;
        }
        int p = position - 1;
        if (p < 0) {
            if (!loop) {
                return null;
            }
            p = queueSize - 1;
        }
        setCurrent(p);
        return entry(p);
    }

    private int nextIndex() {
        if (queueSize == 0) {
            return -1;
        }
        if (shuffle == 2) {
            return random.nextInt(queueSize);
        }
        if (shuffle == 1) {
            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < queueSize; i++) {
                if (!played.contains(i)) {
                    left.add(i);
                }
            }
            if (left.isEmpty()) {
                return loop ? random.nextInt(queueSize) : -1;
            }
            return left.get(random.nextInt(left.size()));
        }
        if (position + 1 < queueSize) {
            return position + 1;
        }
        return loop ? 0 : -1;
    }

    private SongFile entry(int i) {
        return new SongFile(musicNames.get(i), subtunes.get(i));
    }
}
