/*
 * Stand-in for the cuelib library (package jwbroek.cuelib), written for this project.
 */
package jwbroek.cuelib;

import java.util.ArrayList;
import java.util.List;

/**
 * A FILE line of a CUE sheet and the tracks under it.
 */
public class FileData {
    private final String file;
    final List<TrackData> trackData = new ArrayList<>();

    FileData(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public List<TrackData> getTrackData() {
        return trackData;
    }
}
