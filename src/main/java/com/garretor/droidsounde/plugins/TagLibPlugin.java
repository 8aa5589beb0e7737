/*
 * Static JNI bindings to the taglib native library: load a file into a handle, query string and
 * integer info by id, and unload.
 */
package com.garretor.droidsounde.plugins;

public class TagLibPlugin {
	private static final String TAG = "TagLibPlugin";
	
	static {
		System.loadLibrary("taglib");
	}

	public static native String N_getStringInfo(long songRef, int id);
	public static native int N_getIntInfo(long songRef, int id);
	public static native long N_loadFile(String filePath);
	public static native void N_unload(long songRef);
}
