/*
 * Plays NCSF and MININCSF songs through the native sseq library and reports their PSF-style tags.
 * canHandle records the extension, and loadInfo reads the tags into tagMap and into infoMap under
 * numeric info keys. load checks that every referenced library file exists and then gets a native
 * handle, songRef. getSoundData uses that handle and unload releases it. tagMap, infoMap and
 * extension are static, so each instance reads and overwrites the same values.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NCSFPlugin extends DroidSoundPlugin 
{
	//PLAYER
	static 
		{
			System.loadLibrary("sseq");	//NCSF
		}
		
		/**
		 * Returns a native song handle, and load treats 0 as failure.
		 */
		public native long N_load(String path, int interpolation);
		public native void N_unload(long songRef);
		public native int N_getSoundData(long songRef, short[] buffer, int count);
		public native int N_getIntInfo(long songRef, int key);
		
		private long songRef;
		private int frequency;
		
		private static Map<String, String> tagMap = new HashMap<String, String>();
		private static HashMap<Integer, String> infoMap = new HashMap<Integer, String>();		
		
		private static String extension = "";
				
		@Override
		public int getSoundData(short[] buffer, int count)
		{
			return N_getSoundData(songRef, buffer, count);
		}
		
		@Override
		public int getSoundDataf(float[] buffer, int count)
		{
			return 0;
		}
		
		@Override
		public int getBufferSize(int size)
		{
			return size;
		}

		@Override
		public boolean load(FileSource source) 
		{						
			frequency = 44100;		
			
			if(source.getFile() == null)
				return false;
			
			// Replaces the shared tags, and a null result skips the library check entirely.
			tagMap = PSFFile.getTags(source.getFile().getPath(), (int)source.getLength());
			
			// The preference is stored as text, so a non-numeric value throws
			// NumberFormatException here.
			int interpolationType = Integer.parseInt(PlayerActivity.prefs.getString("ncsfplugin.interpolation", "0"));
			
			if(tagMap != null)
			{
				// Follow the chain of library files and make sure each one exists
				for(String key : tagMap.keySet())
				{
					// Any tag whose name contains LIB in any case counts as a library reference,
					// for example "_lib" or "_lib2".
					if(key.toUpperCase().contains("LIB"))
					{
						String filename = tagMap.get(key);
						// Follows the same key through each library's own tags. If the song's
						// "_lib" names a.ncsflib and a.ncsflib's "_lib" names b.ncsflib, b is
						// checked next. The walk ends when a file lacks the key or its tags cannot
						// be read.
						while(filename != null)
						{
							FileSource libsource = source.getRelative(filename);
							libsource.getFile();
							
							if(!(new File(libsource.getPath())).exists()) {
								return false;
							}
							Map<String, String> psftags = PSFFile.getTags(libsource.getFile().getPath(), (int)libsource.getLength());
							if(psftags != null)
								filename = psftags.get(key);
							else
								filename = null;
						}
					}
					
				}
			}
			
			songRef = N_load(source.getFile().getPath(), interpolationType);
			return songRef != 0; 
		}	
		
		@Override
		public boolean hasOptions()
		{
			return true;
		}
		
		//INFO
		@Override
		public boolean canHandle(FileSource source) 
		{
			extension = source.getExt().toUpperCase();
			// The match is case-sensitive on the raw extension, unlike the uppercased value stored
			// for getDetailedInfo.
			return source.getExt().equals("NCSF") || source.getExt().equals("MININCSF");			
		}
		
		@Override
		public boolean loadInfo(FileSource source)
		{
			File file = source.getFile();
			if(file == null)
				return false;
			
			frequency = 44100;
			
			tagMap = PSFFile.getTags(file.getPath(), (int)source.getLength());
			
			if(tagMap == null)
				return false;
			
			// The integer keys are the info ids that getStringInfo is queried with, and a missing
			// tag stores null.
			infoMap.clear();
			infoMap.put(0, tagMap.get("title"));
			infoMap.put(5, tagMap.get("game"));
			infoMap.put(4, tagMap.get("copyright"));
			infoMap.put(2, tagMap.get("length"));
			infoMap.put(19, tagMap.get("artist"));
			infoMap.put(20, tagMap.get("composer"));
			infoMap.put(13, tagMap.get("year"));
			
			return true;
		}

		@Override
		public String getStringInfo(int key) 
		{
			return infoMap.get(key);
		}

		@Override
		public int getIntInfo(int key) 
		{
			if(tagMap == null)
				return 0;
			
			// Key 2 converts the length tag text through PSFFile.parseLength, and key 11 always
			// reports 44100.
			if(key == 2)
			{
				return PSFFile.parseLength(tagMap.get("length"));
			}
			else if(key == 11)
			{
				return 44100;
			}
			
			return 0;				
		}

		@Override
		public void getDetailedInfo(Map<String, Object> map)
		{
			map.put("plugin", "NCSF");
			map.put("format", extension);
			map.put("channels", "Stereo");
			map.put("frequency", frequency + "Hz");
			
			if(tagMap == null)
				return;
			
			// Only the listed tag names, in all-lower or all-upper case, are copied, and each is
			// stored under its lowercased name.
			for(String key : tagMap.keySet())
			{
				switch(key)
				{
				case "TITLE":
				case "title":
				case "GAME":
				case "game":
				case "COPYRIGHT":
				case "copyright":
				case "ARTIST":
				case "artist":
				case "COMPOSER":
				case "composer":
				case "YEAR":
				case "year":
				case "psfby":
				case "PSFBY":
				case "tagger":
				case "TAGGER":
				case "dumper":
				case "DUMPER":
				case "ALBUM ARTIST":
				case "album artist":
				case "date":
				case "DATE":
						map.put(key.toLowerCase(), tagMap.get(key));
						break;
				}		
				
			}
			
			// This runs after the loop; if there is no composer tag, composer falls back to
			// the artist value.
			if(map.get("composer") == null)
				map.put("composer", map.get("artist"));
		}

		@Override
		public void unload()
		{
			// The zero check keeps N_unload from getting an empty handle, and the reset makes a
			// second unload a no-op. tagMap is kept, so getDetailedInfo still has tags afterwards.
			if(songRef != 0)
				N_unload(songRef);
			
			songRef = 0;
			
			infoMap.clear();			
		}
		
		

		@Override
		public String getVersion()
		{
			return "NCSF library by Alex Sample (SampleDev)";
		}		
}
