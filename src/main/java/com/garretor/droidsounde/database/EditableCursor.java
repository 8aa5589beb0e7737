/*
 * Contract for cursors whose rows can be moved or removed by position.
 */
package com.garretor.droidsounde.database;

public interface EditableCursor {
    boolean moveRow(int currentPos, int newPos);
    boolean removeRow(int rowIndex);
}
