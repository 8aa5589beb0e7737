package com.garretor.droidsounde.plugins;

/**
 * This is a static wrapper around a native encoder. The library is loaded when the class
 * initialises.
 */
public class MP3Encoder
{
	static
	{
		System.loadLibrary("mp3encoder");
	}

	/*
	 * Encodes WAVE file to MP3
	 * in        - wave file to encode
	 * out       - mp3 file to create
	 * bitrate   - bitrate
	 * quality   - quality level
	 * vbr_flag  - enables Variable Bit Rate
	 */

	public static native boolean EncodeFileMP3(String in, String out, int bitrate, int quality, int vbr_flag);
	
}
