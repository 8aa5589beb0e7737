/*
 * Stand-in for the cuelib library (package jwbroek.cuelib), written for this project.
 */
package jwbroek.cuelib;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed CUE sheet; getYear() is -1 without a REM DATE line.
 */
public class CueSheet {
    final List<FileData> fileData = new ArrayList<>();
    String performer;
    String title;
    String genre;
    int year = -1;

    public List<FileData> getFileData() {
        return fileData;
    }

    public String getPerformer() {
        return performer;
    }

    public String getTitle() {
        return title;
    }

    public String getGenre() {
        return genre;
    }

    public int getYear() {
        return year;
    }
}
