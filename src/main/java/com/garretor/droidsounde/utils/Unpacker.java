/*
 * Chooses an Archive implementation from the file path: UnLHA for LHA archives, otherwise
 * NativeArcFile.
 */
package com.garretor.droidsounde.utils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Unpacker {
    private static final String TAG = Unpacker.class.getSimpleName();

    public static Archive openArchive(File filename) throws IOException {

    	// Substring match, so ".lha" anywhere in the path selects UnLHA.
    	if (filename.getPath().toLowerCase(Locale.ENGLISH).contains(".lha"))
    		return new UnLHA(filename);
    	else
    		return new NativeArcFile(filename);

    }
}
