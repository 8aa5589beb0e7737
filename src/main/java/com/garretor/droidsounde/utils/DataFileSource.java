/*
 * Serves the byte array given at construction as its contents, returned as the same array.
 */
package com.garretor.droidsounde.utils;

import com.garretor.droidsounde.file.FileSource;

public class DataFileSource extends FileSource {

	private byte[] contents;

	public DataFileSource(String filename, byte[] contents) {
		super(filename); 
		this.contents = contents;
	}

	@Override
	protected byte[] intGetContents() {
		return contents;
	}

}
