/*
 * Presents an already open stream under a given name; intGetStream returns that same stream on
 * every call instead of reopening anything.
 */
package com.garretor.droidsounde.file;

import java.io.IOException;
import java.io.InputStream;

public class StreamFileSource extends FileSource{
    private InputStream inputStream;
    public StreamFileSource(String name, InputStream s){
        super(name);
        inputStream = s;
    }

    @Override
    public InputStream intGetStream() throws IOException {
        return inputStream;
    }
}
