/*
 * Stand-in for the BASSWV add-on of BASS, written for this project (pure Java). The BASS stand-in
 * decodes WAV only, so this decoder opens nothing: it fails with a format error (the caller then
 * tries BASS_StreamCreateFile).
 */
package com.un4seen.bass;

public class BASSWV {
    public static int BASS_WV_StreamCreateFile(String file, long offset, long length, int flags) {
        return BASS.fail(BASS.ERROR_FILEFORM);
    }
}
