/*
 * Receives scan progress as a directory name and an integer count.
 */
package com.garretor.droidsounde.database;

public interface ScanCallback {
    void notifyScan(String dir, int done);
}
