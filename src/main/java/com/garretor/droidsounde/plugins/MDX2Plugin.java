/*
 * Plays MDX files through the native mdx2 library, and is picked only when the shared
 * MDXPlugin.player setting is 1 (MDXPlugin takes the value 0). load reads the settings and works
 * out the companion PDX name from the file header. It then opens a native song handle and caches
 * the title and sample rate. getSoundData and most getIntInfo ids forward to that handle until
 * unload releases it.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class MDX2Plugin extends DroidSoundPlugin
{
	/**
	 * Static, so it is shared by all instances and holds the extension of whichever file last went
	 * through canHandle.
	 */
	private static String extension = "";
	/**
	 * Native song handle; 0 means nothing is loaded.
	 */
	private long songRef;
	private String songTitle;
	private int freq;

	static
	{
		System.loadLibrary("mdx2");
	}

	public MDX2Plugin()
	{
	}

	/**
	 * Takes the PDX name from between the CR LF 0x1A marker and the next NUL, searching only the
	 * first 256 bytes. If no NUL is found, end stays at start and the name is empty. File.getName
	 * drops any directory part, and .pdx is appended when it is missing.
	 */
	public String checkPDX(FileSource source)
	{
		byte[] data = source.getDataBuffer();
		if (data == null)
			return "";
		// CR LF ^Z
		int start = 0;
		for (int i = 0; i < 256 && i + 2 < data.length; i++)
		{
			if ((data[i] & 255) == 13 && (data[i + 1] & 255) == 10 && (data[i + 2] & 4095) == 26)
			{
				start = i + 3;
				break;
			}
		}
		int end = start;
		// NULL
		for (int i = start; i < 256 && i < data.length; i++)
		{
			if ((data[i] & 255) == 0)
			{
				end = i;
				break;
			}
		}
		String buffer = new File(new String(data, start, end - start)).getName();
		if (buffer.length() > 0 && !buffer.toLowerCase(Locale.US).endsWith(".pdx"))
			buffer += ".pdx";
		return buffer;
	}

	/**
	 * Decodes the bytes before the first CR LF in the first 256 bytes as Shift_JIS. A CR LF at
	 * offset 0, or none at all, gives an empty title.
	 */
	public String getTitle(FileSource source)
	{
		byte[] data = source.getDataBuffer();
		if (data == null)
			return "";
		int i, end = 0;
		for (i = 0; i < 256 && i + 1 < data.length; i++)
		{
			if ((data[i] & 255) == 13 && (data[i + 1] & 255) == 10)
			{
				end = i;
				break;
			}
		}
		if (end == 0)
			return "";

		data = Arrays.copyOf(data, end);

		try
		{
			return new String(data, "Shift_JIS");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public String getVersion()
	{
		return "MDX library by Delta Dev";
	}

	@Override
	public boolean loadInfo(FileSource source)
	{
		return true;
	}

	@Override
	public boolean canHandle(FileSource source)
	{
		// Any other setting value makes this plugin decline every file.
		if (Utils.getInt("MDXPlugin.player", "0", 10) == 1)
		{
			extension = source.getExt().toUpperCase();
			return source.getExt().equals("MDX");
		}
		return false;
	}

	@Override
	public void getDetailedInfo(Map<String, Object> info)
	{
		info.put("plugin", "MDX2");
		info.put("format", extension);
		info.put("frequency", freq + "Hz");
		info.put("channels", "Stereo");
	}

	@Override
	public String getStringInfo(int id)
	{
		switch (id)
		{
		case 0:
			return songTitle;
		}
		return "";
	}

	@Override
	public int getIntInfo(int id)
	{
		switch (id)
		{
		// Ids 11 and 16 both report the fixed rate set in load; all other ids go to the native
		// song.
		case 11:
		case 16:
			return freq;
		default:
			return N_getIntInfo(songRef, id);
		}
	}

	@Override
	public int getSoundData(short[] buffer, int buf_size)
	{
		return N_getSoundData(songRef, buffer, buf_size);
	}

	@Override
	public int getSoundDataf(float[] buffer, int buf_size)
	{
		return 0;
	}

	@Override
	public boolean hasOptions()
	{
		return true;
	}

	@Override
	public boolean load(FileSource source)
	{
		// Volume is clamped to 0..256, so a setting of 300 is passed as 256.
		int loopCount = Utils.getInt("MDX2Plugin.loop_count", "1", 10);
		int volume = Utils.getInt("MDX2Plugin.master_volume", "256", 10);

		if (volume > 256)
			volume = 256;
		if (volume < 0)
			volume = 0;

		freq = 48000;

		String pdxName = checkPDX(source);
		FileSource pdxSrc = null;
		if (!pdxName.isEmpty())
		{
			pdxSrc = source.getRelative(pdxName);
			pdxSrc.getFile();
		}
		File song = source.getFile();

		if (song == null)
		{
			return false;
		}

		if (pdxSrc != null)
		{
			pdxSrc.getPath();
		}
		// songTitle is filled even when the handle is 0, but load then returns false.
		songRef = N_load(source.getPath(), source.getParentPath(), freq, loopCount, volume);

		songTitle = getTitle(source);

		if (songRef != 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public void unload()
	{
		if (songRef != 0)
		{
			N_unload(songRef);
		}
		songRef = 0;
	}

	public native long N_load(String path, String parentPath, int freq, int loopCount, int volume);

	public native void N_unload(long song);

	public native int N_getIntInfo(long song, int id);

	public native int N_getSoundData(long song, short[] buffer, int buf_size);

	public native String N_getStringInfo(long song, int id);
}
