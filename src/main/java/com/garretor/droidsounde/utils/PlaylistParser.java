package com.garretor.droidsounde.utils;

import java.util.List;

/**
 * A parsed playlist: its media references in order, each with an optional description.
 */
public interface PlaylistParser {
    String getVariable(String varname);

    String getMedia(int ln);

    String getDescription(int ln);

    int getMediaCount();

    List<String> getMediaList();
}
