/*
 * Stand-in for the cuelib library (package jwbroek.cuelib), written for this project.
 */
package jwbroek.cuelib;

/**
 * An INDEX line: its number and where it starts in the file.
 */
public class Index {
    private final int number;
    private final Position position;

    Index(int number, Position position) {
        this.number = number;
        this.position = position;
    }

    public int getNumber() {
        return number;
    }

    public Position getPosition() {
        return position;
    }
}
