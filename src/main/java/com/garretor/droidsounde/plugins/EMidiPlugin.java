/*
 * Plays MIDI through a native Emu de MIDI library when the MidiPlugin.player preference is 0. If
 * the first 48 bytes hold an MThd tag, load gives the native side the file path. Otherwise it
 * gives a buffer converted by MidiFile. Either way it keeps the returned pointer in songRef, which
 * getSoundData and unload pass back. Length and optional loop points come from MidiFile native
 * helpers called on the original path.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EMidiPlugin extends DroidSoundPlugin {

   

    static {
        System.loadLibrary("emidi");
    }

    

    private long songRef;    
	/**
	 * Extension as the file source returns it, set by canHandle and shown by getDetailedInfo; the
	 * lookup against the upper-case set is case-sensitive.
	 */
	private static String extension = "";
	/**
	 * Value from MidiFile.N_getLength, which getIntInfo returns unchanged for key 2.
	 */
	private long songLength;
	/**
	 * Loop bounds are filled only when the detect_loops preference is on.
	 */
	private long loopStart;
	private long loopEnd;
   

 	private static final Set<String> EXTENSIONS = new HashSet<String>(
			Arrays.asList("SYX", "XMI", "RMI", "KAR", "MID", "MIDS", "HMI",
					"HMP", "MUS", "LDS") );
    
    private int scanmidiOffset(FileSource fs)
    {
    	   // Returns the index of the MThd tag within the first 48 bytes, or -1 when it is absent
    	   // or the file cannot be read.
    	   int offset = -1;
    	  
    	   try {
			FileInputStream filereader = new FileInputStream(fs.getFile().getPath());
			 // Seek the 'MThd' identifier.
			byte [] buffer = new byte[48];
            filereader.read(buffer,0,48);
			filereader.close();
			int i;
			for (i = 0; i + 3 < 48; i++) {
				if ( (buffer[i] & 0xff) == 'M' && (buffer[i+1] & 0xff) == 'T' && (buffer[i+2] & 0xff) == 'h'
					&& (buffer[i+3] & 0xff) == 'd')
					break;
			}
			if(i + 3 < 48) offset = i;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return offset;  
		
    }




    public String getVersion() {
        return "Emu de MIDI by DSA";
    }

    public boolean canHandle(FileSource fs) {
        boolean canHandle = false;
boolean override;
    	String defPlayer = PlayerActivity.prefs.getString("MidiPlugin.player", "0");
        // Preference 0 selects this plugin; any other value leaves canHandle false and MIDI to
        // BMidiPlugin.
        if (Integer.valueOf(defPlayer) == 0) {
			extension = fs.getExt();	
            override = PlayerActivity.prefs.getBoolean("AdlibPlugin.override", false);
			// LDS is skipped while the AdLib override is on.
			if (!extension.equals("LDS") || override == false)
				if (EXTENSIONS.contains(extension)) 
					    canHandle= true;
			}

			return canHandle;

     
    }

    public void getDetailedInfo(Map<String, Object> list) {
        list.put("plugin", "Emu de MIDI");
        list.put("format", extension);
    }

    public int getIntInfo(int which) {
        int info = 0;
        if (which == 2) {
            info = (int) (songLength);
        }

        return info;
    }

    public int getSoundData(short[] target, int samples) {
        return N_getSoundData(songRef, target,  samples);
    }

    public String getStringInfo(int which) {

        return null;
    }

    public boolean load(FileSource fs) {
    	boolean detectLoops;
        boolean result = false;
    	detectLoops = PlayerActivity.prefs.getBoolean("MidiPlugin.detect_loops", false);

    	// With no MThd tag the file is converted in memory and the bytes are passed straight to
    	// native code; otherwise native code opens the path itself.
    	if (scanmidiOffset(fs) == -1){
		byte[] midi_Buffer = MidiFile.convertMidi2(fs);
		if (midi_Buffer == null) 
			return result;  
		songRef = N_loadBuffer(midi_Buffer, midi_Buffer.length);
    	}else {
    		songRef = N_load(fs.getFile().getPath());
    	}   	
    	// Length and loop points are taken from the original path, even when a converted buffer
    	// was loaded.
    	songLength = MidiFile.N_getLength(fs.getPath(), fs.getExt(), 1);
    	if (detectLoops)
    	{
    		loopStart = MidiFile.N_getLoopStart(fs.getPath(), fs.getExt(), 1, detectLoops);
    		loopEnd = MidiFile.N_getLoopEnd(fs.getPath(), fs.getExt(), 1, detectLoops) ;
    	}
    	// A zero pointer from native code means the load failed.
    	result = songRef == 0?false:true;


        return result;
    }

    public void unload() {
        // Zero marks nothing loaded, so a second unload does not free the native song again.
        if (songRef != 0) {
            N_unload(songRef);
        }
        songRef = 0;
    }

    public boolean loadInfo(FileSource fs) {
        return true;
    }

	/**
	 * Native entry points; the returned long is an opaque song pointer that must be released with
	 * N_unload.
	 */
	public native long N_load(String filename);
   
    public native long N_loadBuffer(byte[] buffer, int length);

    public native int N_getSoundData(long songPointer, short [] buffer, int size);

    public native void N_unload(long songPointer);

}
