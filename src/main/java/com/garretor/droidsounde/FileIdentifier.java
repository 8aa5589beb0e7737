package com.garretor.droidsounde;

import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Tells which plugins play a file, and which names are playlists or archives.
 */
public class FileIdentifier {
    public static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<>(Arrays.asList("7Z", "ZIP", "RAR", "RSN", "LHA", "LZH", "7ZIP"));
    public static final Set<String> PLAYLIST_EXTENSIONS = new HashSet<>(Arrays.asList("M3U", "M3U8", "PLS", "ASX"));
    /** Formats whose files may carry tags and an embedded picture. */
    public static final Set<String> STREAMABLE_EXTENSIONS = new HashSet<>(Arrays.asList("MP3", "MP2", "FLAC", "M4A", "AAC", "OGG", "OPUS", "WAV", "ALAC", "APE", "WV"));

    /** The plugins, in priority order, that claim the file; null when none does. */
    public static List<DroidSoundPlugin> canHandle(String name) {
        FileSource fs = new FileSource(name);
        List<DroidSoundPlugin> list = new ArrayList<>();
        for (DroidSoundPlugin plugin : DroidSoundPlugin.getPluginList().values()) {
            if (plugin.canHandle(fs)) {
                list.add(plugin);
            }
        }
        return list.isEmpty() ? null : list;
    }

    public static boolean hasPlaylistExtension(String name) {
        return PLAYLIST_EXTENSIONS.contains(extension(name));
    }

    public static boolean hasArchiveExtension(String name) {
        return ARCHIVE_EXTENSIONS.contains(extension(name));
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toUpperCase(Locale.US);
    }
}
