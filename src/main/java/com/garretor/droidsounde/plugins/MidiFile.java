/*
 * Converts a song file into raw bytes through the native midi_processing library, which is loaded
 * once when the class is first used. Both convert methods pass the file path and extension to
 * N_processFile with a scratch array. They read its return value as the number of bytes written
 * and copy that many bytes into a result of exactly that size.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.file.FileSource;

import java.nio.ByteBuffer;

public class MidiFile
{
	static final private String TAG = "MidiFile";
	
	static 
	{		
	    System.loadLibrary("midi_processing");
	}
	
	static public ByteBuffer convertMidi(FileSource source)
	{
		String ext = source.getExt();
		// The scratch array is the file length plus 262144 bytes, so a 100000-byte file gets
		// 362144 bytes for the native side to write into.
		byte[] dummybuffer = new byte[(int) (source.getLength() + 256*1024)];
        long result = N_processFile(source.getPath(), ext, dummybuffer);
        
        // Both 0 and -1 mean no output here, whereas convertMidi2 rejects only -1 and turns 0 into
        // an empty array.
        if(result == 0) {
        	return null;
        }
        
        if(result == -1) {
        	return null;
        }
        
        ByteBuffer out = ByteBuffer.allocate((int)result);
        // The put leaves the buffer's position at result, so a reader must flip or rewind it
        // before reading.
        out.put(dummybuffer,0,(int)result);

        return out; 
	}
	
	static public byte[] convertMidi2(FileSource source)
	{
		String ext = source.getExt();
		byte[] dummybuffer = new byte[(int) (source.getLength() + 256*1024)];
        long result = N_processFile(source.getPath(), ext, dummybuffer);
        
        if(result == -1) {
        	return null;
        }
        
        byte[] out = new byte[(int)result];
        System.arraycopy(dummybuffer, 0, out, 0, (int)result);

        return out; 
	}
	
	static public native long N_processFile(String path, String ext, byte[] dummybuffer);
	static public native long N_getSubsongCount(String path, String ext);
	static public native long N_getLength(String path, String ext, int subsong);
	static public native long N_getChannelCount(String path, String ext, int subsong);
	static public native long N_getLoopStart(String path, String ext, int subsong, boolean loops);
	static public native long N_getLoopEnd(String path, String ext, int subsong, boolean loops);
}
