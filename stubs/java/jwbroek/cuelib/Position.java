/*
 * Stand-in for the cuelib library (package jwbroek.cuelib), written for this project.
 */
package jwbroek.cuelib;

/**
 * A time mm:ss:ff in a CUE sheet, with 75 frames to the second.
 */
public class Position {
    private final int minutes;
    private final int seconds;
    private final int frames;

    Position(int minutes, int seconds, int frames) {
        this.minutes = minutes;
        this.seconds = seconds;
        this.frames = frames;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getFrames() {
        return frames;
    }
}
