/*
 * Stand-in for the cuelib library (package jwbroek.cuelib), written for this project.
 */
package jwbroek.cuelib;

import java.util.ArrayList;
import java.util.List;

/**
 * A TRACK of a CUE sheet; without its own PERFORMER it has the sheet's.
 */
public class TrackData {
    private final CueSheet sheet;
    final List<Index> indices = new ArrayList<>();
    String performer;
    String title;

    TrackData(CueSheet sheet) {
        this.sheet = sheet;
    }

    public String getPerformer() {
        return performer != null ? performer : sheet.getPerformer();
    }

    public String getTitle() {
        return title;
    }

    public List<Index> getIndices() {
        return indices;
    }

    /**
     * The INDEX with that number, null when the track has none.
     */
    public Index getIndex(int number) {
        for (Index i : indices) {
            if (i.getNumber() == number)
                return i;
        }
        return null;
    }
}
