/*
 * Plays MDX files through the native mdx library when the shared MDXPlugin.player setting is 0.
 * load clamps the loop count and the FM, PCM and master volumes. It makes sure the PDX file named
 * in the header is present, renaming a lower-case copy if needed. It then opens a native song
 * handle at a fixed 44100 Hz. getSoundData and getIntInfo forward to that handle until unload
 * releases it, while loadInfo reads only the title.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MDXPlugin extends DroidSoundPlugin
{
	private static String extension = "";
	private long songRef;
	private String songTitle;
	private int freq;

	static
	{
		System.loadLibrary("mdx");
	}

	public MDXPlugin()
	{
	}

	/**
	 * Finds the PDX name between the CR LF 0x1A marker and the next NUL within the first 256
	 * bytes, appending .pdx when it is missing. When no NUL follows the marker, end stays below
	 * start and the name is empty.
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
		int end = 0;
		// NULL
		for (int i = start; i < 256 && i < data.length; i++)
		{
			if ((data[i] & 255) == 0)
			{
				end = i;
				break;
			}
		}
		if (end < start)
			return "";
		String buffer = new File(new String(data, start, end - start)).getName();
		if (buffer.length() > 0 && !buffer.toLowerCase(Locale.US).endsWith(".pdx"))
			buffer += ".pdx";
		return buffer;

	}

	/**
	 * Files shorter than 256 bytes have no title. Otherwise the bytes before the first CR LF are
	 * decoded as Shift-JIS, and a CR LF at offset 0, or none within 256 bytes, gives an empty
	 * string.
	 */
	public String getTitle(FileSource source)
	{
		byte[] data = source.getDataBuffer();
		if (data == null) return "";
		if (data.length < 256) return "";
		int end = 0;
		for (end = 0; end < 256; end++)
		{
			if ((data[end] & 255) == 13 && (data[end + 1] & 255) == 10)
			{
				break;
			}
		}
		if (end == 0 || end >= 256)
			return "";
		try
		{
			return new String(data, 0, end, "SHIFT-JIS");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public String getVersion()
	{
		return "MDX library by Epsilon Dev";
	}

	@Override
	public boolean loadInfo(FileSource source)
	{	
		// Only the title is read here; no native handle is created.
		songTitle = getTitle(source);
		return true;
	}

	@Override
	public boolean canHandle(FileSource source)
	{
		if (Utils.getInt("MDXPlugin.player", "0", 10) == 0)
		{
			extension = source.getExt().toUpperCase();
			return source.getExt().equals("MDX");
		}
		return false;
	}

	@Override
	public void getDetailedInfo(Map<String, Object> info)
	{
		info.put("plugin", "MDX");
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
		case 11:
			return freq;
			
		case 2:
			return N_getIntInfo(songRef, id);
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
		int loopCount = Utils.getInt("MDXPlugin.loop_count", "1", 10);
		// A loop count of 0 is treated as 1.
		if (loopCount == 0)
			loopCount = 1;

		int loopMode = PlayerActivity.prefs.getInt("loopmode", 0);

		int mdxrate = 44100;
		freq = mdxrate;

		String pdxName = checkPDX(source);

		if (pdxName.length() > 0)
		{
			Set<String> fileList = source.getFileList();
			FileSource pdxSrc = source.getRelative(pdxName);
			pdxSrc.getFile();
			// The PDX must exist on disk and also appear under its exact name in the directory
			// listing. Otherwise a lower-case file of that name is renamed to the expected name.
			// load fails if no such file exists or the rename does not succeed.
			if (!new File(pdxSrc.getPath()).exists() || !fileList.contains(pdxName))
			{
				// Try a lower-case PDX file and rename it to the expected name
				String lname = pdxSrc.getName().toLowerCase(Locale.US);
				if (fileList.contains(lname))
				{
					FileSource lfile = source.getRelative(lname);
					File src = lfile.getFile();
					if (src.exists())
					{
						String from = src.getPath();
						String to = from.replace(lname, pdxName);
						if (!src.renameTo(new File(to)))
						{
							return false;
						}
					} else
					{
						return false;
					}
				} else
				{
					return false;
				}
			}
		}

		// FM, PCM and master volume are each clamped to 0..127.
		int fm = Utils.getInt("mdxplugin.fm_volume", "127", 10);
		if (fm > 127)
			fm = 127;
		if (fm < 0)
			fm = 0;
		int pcm = Utils.getInt("mdxplugin.pcm_volume", "127", 10);
		if (pcm > 127)
			pcm = 127;
		if (pcm < 0)
			pcm = 0;

		int volume = Utils.getInt("mdxplugin.master_volume", "127", 10);
		if (volume > 127)
			volume = 127;
		if (volume < 0)
			volume = 0;

		boolean usePCM8 = PlayerActivity.prefs.getBoolean("mdxplugin.use_pcm8", false);

		source.getFile();

		String songPath = source.getPath();

		String parentPath = source.getParentPath();

		// The PCM8 choice is passed as 1 or 0, and a zero handle makes load return false.
		songRef = N_load(songPath, loopMode, fm, pcm, volume, usePCM8 ? 1 : 0, loopCount, parentPath);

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

	public native long N_load(String path, int mode, int fm, int pcm, int vol, int usePCM8, int loopCount,
			String pdxsrc);

	public native void N_unload(long song);

	public native int N_getIntInfo(long song, int id);

	public native int N_getSoundData(long song, short[] buffer, int buf_size);

	public native String N_getStringInfo(long song, int id);
}
