/*
 * Reads GD3 metadata from VGM data. getTags(byte[]) inflates gzip input, keeping only the last 256
 * KiB, and stores the VGM header's loop offset and loop tick count in the public static fields. It
 * then searches backwards for the last "Gd3 " marker and passes the block to processbuffer, which
 * decodes the eleven UTF-16LE strings into a map keyed by field name. getTags(String) instead has
 * the native GetTagInfo fill a 2048-byte buffer and parses it from offset 0. loopOffset, loopTicks
 * and infoMap are shared static state that each call overwrites, so read the loop fields right
 * after getTags.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class GD3Parser {
	
	static {
		// Loads the native library when the class initialises, before GetTagInfo or GZDecompress
		// can be called.
		System.loadLibrary("gd3file");
	}
	
	//get 32 bit word from buffer in little-endian order
	public static int get_dword_le(byte[] buf, int offset) {
		// Masking each byte with 0xff stops negative bytes from sign-extending. For example, bytes
		// 0x01 0x02 0x00 0x00 give 0x0201, which is 513.
		int val = buf[offset] & 0xff | 
				  (buf[offset+1] & 0xff) << 8 | 
				  (buf[offset+2] & 0xff) << 16 | 
				  (buf[offset+3] & 0xff) << 24;
		return val;
	}

	public static int findGd3Tag(byte[] tag_data_in) {
		if (tag_data_in == null) {
			return -1;
		}

		// Starting at length-4 keeps index+3 in bounds, and input shorter than 4 bytes returns -1.
		// Scanning backwards returns the last marker in the buffer.
		int index = tag_data_in.length - 4;
		while (index >= 0) {
			if (tag_data_in[index] == (byte)'G' && tag_data_in[index + 1] == (byte)'d' &&
				tag_data_in[index + 2] == (byte)'3' && tag_data_in[index + 3] == (byte)' ') {
				return index;
			}

			index--;
		}

		return -1; 
	}

	public static byte[] decompress(byte[] data_in) {
		loopOffset = 0;
		loopTicks = 0;

		if (data_in == null || data_in.length < 32) {
			return null;
		}

		byte[] buf = new byte[8192];
		// This is a ring buffer, so only the final 262144 decompressed bytes survive. The GD3
		// block must lie inside that tail.
		byte[] decompressed = new byte[262144];
		byte[] vgm_header = new byte[36];
		int decompressed_pointer = 0;
		int decompressed_size = 0;
		int vgm_header_filled = 0;
		int init_bytes;
		boolean headerParsed = false;

		try (GZIPInputStream gzInput = new GZIPInputStream(new ByteArrayInputStream(data_in))) {
			while ((init_bytes = gzInput.read(buf)) != -1) {
				// Parse VGM header once from the start of the stream.
				if (!headerParsed && vgm_header_filled < vgm_header.length) {
					// The header is gathered across reads, because one read may return fewer than
					// 36 bytes.
					int headerCopySize = Math.min(init_bytes, vgm_header.length - vgm_header_filled);
					System.arraycopy(buf, 0, vgm_header, vgm_header_filled, headerCopySize);
					vgm_header_filled += headerCopySize;
					if (vgm_header_filled >= vgm_header.length) {
						headerParsed = true;
						if (vgm_header[0] == 'V' && vgm_header[1] == 'g' && vgm_header[2] == 'm') {
							loopOffset = get_dword_le(vgm_header, 0x1C);
							loopTicks  = get_dword_le(vgm_header, 0x20);
						} else {
							loopOffset = 0;
							loopTicks = 0;
						}
					}
				}

				// Keep only the tail window needed for GD3 extraction.
				if (init_bytes >= decompressed.length) {
					int tailStart = init_bytes - decompressed.length;
					System.arraycopy(buf, tailStart, decompressed, 0, decompressed.length);
					decompressed_size = decompressed.length;
					decompressed_pointer = 0;
					continue;
				}

				// Writes wrap around the ring. For example, with the pointer at 262000 and a read
				// of 8192 bytes, 144 bytes go at the end and 8048 at index 0, and the pointer
				// becomes 8048.
				int firstChunk = Math.min(init_bytes, decompressed.length - decompressed_pointer);
				System.arraycopy(buf, 0, decompressed, decompressed_pointer, firstChunk);
				int remain = init_bytes - firstChunk;
				if (remain > 0) {
					System.arraycopy(buf, firstChunk, decompressed, 0, remain);
				}

				decompressed_pointer = (decompressed_pointer + init_bytes) % decompressed.length;
				decompressed_size = Math.min(decompressed.length, decompressed_size + init_bytes);
			}
		} catch (IOException ex) {
			Log.e("GD3Parser", "Failure in decompressing vgm %d", data_in.length);
			return null;
		}

		if (decompressed_size == 0) {
			return null;
		}

		byte[] out = new byte[decompressed_size];
		if (decompressed_size < decompressed.length) {
			System.arraycopy(decompressed, 0, out, 0, decompressed_size);
		} else {
			// Once the ring is full, the oldest byte sits at the pointer. Copying from the pointer
			// to the end and then from 0 to the pointer restores stream order.
			int oldestStart = decompressed_pointer;
			int oldestLen = decompressed.length - oldestStart;
			System.arraycopy(decompressed, oldestStart, out, 0, oldestLen);
			if (oldestStart > 0) {
				System.arraycopy(decompressed, 0, out, oldestLen, oldestStart);
			}
		}

		return out;
	}

	public static HashMap<String, String> getTags(byte[] tag_data_in)
	{
		loopTicks = 0;
		loopOffset = 0;
		
		if (tag_data_in != null && tag_data_in.length >= 2) {
			// 0x1F 0x8B is the gzip magic. For gzipped input, decompress already set the loop
			// fields from the inflated header.
			boolean gzipped = (tag_data_in[0] & 0xFF) == 0x1F && (tag_data_in[1] & 0xFF) == 0x8B;
			if(gzipped)
			    tag_data_in = decompress(tag_data_in);

			if(tag_data_in == null) {
				return null;
			}

			if(!gzipped && tag_data_in.length >= 36 && tag_data_in[0] == 'V' && tag_data_in[1] == 'g' && tag_data_in[2] == 'm') {
				loopOffset = get_dword_le(tag_data_in, 0x1C);
				loopTicks  = get_dword_le(tag_data_in, 0x20);
			}

			int index = findGd3Tag(tag_data_in);
			if(index == -1) {
				return null;
			}

			return processbuffer(tag_data_in, index);
		} else {
			return null;
		}
	}

	private static HashMap<String, String> infoMap = new HashMap<>();
	public static int loopTicks = 0;
	public static int loopOffset = 0;

	public static HashMap<String, String> getTags(String filename) {
		byte[] buf = new byte[2048];
		HashMap<String, String> o = null;
		if(infoMap != null)
			infoMap.clear();
		// A negative result from the native call means failure. Otherwise the buffer is parsed as
		// if "Gd3 " starts at offset 0.
		if(GetTagInfo(filename, buf) < 0) {
			return null;
		}
		o = processbuffer(buf, 0);
		infoMap = o;
		return o;
	}

	/**
	 * The order matters, because get_unicode_strings assigns the decoded strings to these keys by
	 * position.
	 */
	private static final String items[] = { "TrackNameE", 
								    "TrackNameJ",
								    "GameNameE",
								    "GameNameJ",
								    "SystemNameE",
			                        "SystemNameJ",
			                        "AuthorNameE",
			                        "AuthorNameJ",
			                        "ReleaseDate",
			                        "Creator",
			                        "Notes"
			                       };
	static final int MAX_GD3_FIELD = 0x20000;
	//Extracts any relevant string data from the generated vgm file.
	public static HashMap<String, String> processbuffer(byte[] databuf, int fname_size) {
		if(databuf == null)
			return null;

		// Twelve bytes are needed: the 4-byte marker, 4 skipped bytes, and the 4-byte string-data
		// length at offset +8.
		if(fname_size < 0 || fname_size + 12 > databuf.length)
			return null;

		if(databuf[fname_size] != (byte)'G' || databuf[fname_size + 1] != (byte)'d' ||
		   databuf[fname_size + 2] != (byte)'3' || databuf[fname_size + 3] != (byte)' ') {
			return null;
		}

		// For example, with the marker at 100 and a length of 40, the strings are read from 112 up
		// to 152. A negative length becomes 0, and the end is clamped to the buffer.
		int len = get_dword_le(databuf, fname_size + 8);
		if(len < 0) {
			len = 0;
		}

		int start = fname_size + 12;
		int end = start + len;
		if(start > databuf.length)
			return null;
		if(end > databuf.length)
			end = databuf.length;

		HashMap<String, String> o = get_unicode_strings(databuf, start, end);
		infoMap = o;
		return o;
	}

	//Extracts Unicode Strings from a data buffer
	public static HashMap<String, String> get_unicode_strings(byte[] databuf, int start, int end) {
        HashMap<String, String> o = new HashMap<>();

		if(databuf == null)
			return o ;

		if(start < 0)
			start = 0;
		if(end < 0 || end > databuf.length)
			end = databuf.length;
		
		// strings follow each other, so the offset carries over between fields
		int walker = 0;

        for(int i = 0; i < items.length; i++) {
			String keyname = items[i];
	        boolean done = false;
			StringBuilder unibuf = new StringBuilder(64);
			// Each character needs two bytes, so a trailing odd byte is ignored.
			while (start+walker+1 < end) {
				int charout = (databuf[start+walker] & 0xff) |
								(databuf[start+walker+1] & 0xff) << 8;
				walker += 2;
				if (charout == 0) {
					done = true;
					break;
				}

				unibuf.append((char)charout);
				// A field longer than MAX_GD3_FIELD characters is cut here without consuming its
				// terminator. Its remaining characters are then read as the next field.
				if (unibuf.length() > MAX_GD3_FIELD) {
					done = false;
					break;
				}
			}

	        o.put(keyname, unibuf.toString().trim());

			// When the data runs out, every remaining key gets an empty string. So every key in
			// items appears in the result for non-null input.
			if(!done && start+walker+1 >= end) {
				for(int j = i + 1; j < items.length; j++) {
					o.put(items[j], "");
				}
				break;
			}
        }

		return o;
	}

	/**
	 * GetTagInfo returns a negative value on failure, as checked in getTags(String).
	 */
	public static native long GetTagInfo(String fileName, byte[] outInfo);
   	public static native byte[] GZDecompress(ByteBuffer in, int in_len);
}
