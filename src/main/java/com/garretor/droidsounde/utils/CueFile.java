/*
 * Parses a CUE sheet from the named file into its file list plus album performer, title, genre and
 * year, then keeps a current file index and a current track index for navigation. Track lookups
 * read the track list, which stays null until setFile or setFileByName picks a file. The set_
 * methods move a position and wrap it around, while next_ and prev_ only report the neighbour.
 * Moving the file position does not reload the track list or reset the track index.
 */
package com.garretor.droidsounde.utils;

import com.garretor.droidsounde.file.FileSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jwbroek.cuelib.CueParser;
import jwbroek.cuelib.CueSheet;
import jwbroek.cuelib.FileData;
import jwbroek.cuelib.TrackData;

public class CueFile {

	private List<TrackData> tracks = null;
	private List<FileData> filedata = null;
	
	private String genre = null;
	private String title = null;
	private String performer = null;
	/**
	 * Stays -1 if parsing fails.
	 */
	private int year = -1;
	private int currentFile = 0;
	private int currentTrack = 0;
	
	public CueFile(String filename) {
		FileSource reader = new FileSource().create(filename);
		File ffile = reader.getFile();
	    CueSheet cuesheet = null;

		try {
			cuesheet = CueParser.parse(ffile);
		} catch (IOException e) {
			e.printStackTrace();
			reader.close();
			// On a read error every field keeps its default, so filedata stays null.
			return;
		}

	    filedata = cuesheet.getFileData();
	    performer = cuesheet.getPerformer();
	    title = cuesheet.getTitle();
	    genre = cuesheet.getGenre();
	    year = cuesheet.getYear();
	    
	    reader.close();
	}
	
	public List<FileData> getFileData() { return filedata; }
	
	public String getFilename(int i) {
		return filedata.get(i).getFile();
	}
	public String getPerformer() { return performer; }
	public int getYear() { return year; }
	public String getTitle() { return title; }
	public String getGenre() { return genre; }
	public int getFileCount() { return filedata.size(); }
    public int getTrackCount() { return tracks.size(); }

	public void setFile(int i) {  
		currentFile = i;
		currentTrack = 0;
		tracks = filedata.get(i).getTrackData();
	}
	
	public void setFileByName(String fn) {
		for(int i=0; i<filedata.size(); i++) {
			if(fn.equals(filedata.get(i).getFile())) {
				currentFile = i;
				currentTrack = 0;
				tracks = filedata.get(i).getTrackData();
				break;
			}
		}
		// Falls back to the first file's tracks only when no list was ever loaded; currentFile and
		// currentTrack keep their old values.
		if(tracks == null)
			tracks = filedata.get(0).getTrackData();
	}
	
    /**
     * One track's performer and title, with its start offset in milliseconds within its file.
     */
    public static class Track {
        public String performer;
        public String title;
        public double offset;
    }
    
    public Track getTrack(int i) {
        Track t = new Track();
        t.performer = tracks.get(i).getPerformer();
        t.title = tracks.get(i).getTitle();
        // Uses the first index listed for the track. A CUE frame is 1/75 s, so 1 min 2 s 30
        // frames gives 62000 + 30000/75 = 62400 ms.
        int callindex = tracks.get(i).getIndices().get(0).getNumber();
        // The index is fetched again by its number, not by its position in the list.
        int min = tracks.get(i).getIndex(callindex).getPosition().getMinutes();
        // offset in milliseconds
        t.offset = (tracks.get(i).getIndex(callindex).getPosition().getSeconds() + min * 60) * 1000.0 + tracks.get(i).getIndex(callindex).getPosition().getFrames() * 1000.0/75.0;
    	return t;
    }

    public int set_prev_track() {
    	currentTrack--;
    	// With 5 tracks, stepping back from 0 gives -1 + 5 = 4.
    	if(currentTrack < 0) currentTrack += tracks.size();
    	return currentTrack;
    }

    public int set_next_track() {
    	currentTrack++;
    	// With 5 tracks, stepping on from 4 gives 5 - 5 = 0.
    	if(currentTrack >= tracks.size()) currentTrack -= tracks.size();
    	return currentTrack;
    }
    
    /**
     * Takes i without checking it against the track count.
     */
    public int set_track(int i) { currentTrack = i; return currentTrack; }
    public int current_track() { return currentTrack; }
    public int next_track() { 
		if (currentTrack+1 < tracks.size() ) {
			return currentTrack+1;
		}
		else
			return 0;
    }
    public int prev_track() {
		if (currentTrack-1 < 0) {
			// With 5 tracks and current 0, returns 5 + 0 - 1 = 4.
			return tracks.size()+currentTrack-1;
		}
		else
			return currentTrack-1;
    }
    
    /**
     * Changes only the file index; call setFile to load that file's tracks.
     */
    public int set_prev_fileposition() {
    	currentFile--;
    	if(currentFile < 0) currentFile += filedata.size();
    	return currentFile;
    }

    public int set_next_fileposition() {
    	currentFile++;
    	if(currentFile >= filedata.size()) currentFile -= filedata.size();
    	return currentFile;
    }
    public int current_fileposition() { return currentFile; }
    public int set_fileposition(int i) { 
		// An index at or past the file count resets the position to 0, while a negative index is
		// stored as it is.
		if (i+1 > filedata.size() ) {
    		currentFile = 0;
			return 0;
		} else
			currentFile = i;
			return i;
    }
    public int next_fileposition() { 
		if (currentFile+1 < filedata.size() ) {
			return currentFile+1;
		}
		else
			return 0;
    }
    public int prev_fileposition() {
		if (currentFile-1 < 0) {
			return filedata.size()+currentFile-1;
		}
		else
			return currentFile-1;
    }
    
}
