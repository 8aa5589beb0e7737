/*
 * Static helpers for S98 files: one turns a colon-separated timestamp into milliseconds, and one
 * reads the tag block that the header points at.
 */
package com.garretor.droidsounde.plugins;

import com.garretor.droidsounde.utils.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class S98File {
	
	private static final String TAG = "S98File";

	public static int parseLength(String timestampStr) {
		if (timestampStr == null)
			return 0;
		// Scans one character at a time, and the end of the string counts as '.', so any fraction
		// is dropped: "1:30.5" gives 1, then 90 at '.', so 90000 ms, and "45" gives 45000 ms. An
		// empty or non-numeric field throws NumberFormatException.
		int end = 0;
		int time = 0;
		int start = 0;
		char endChar;
		do {
			if (end < timestampStr.length()) {
				endChar = timestampStr.charAt(end);
			} else {
				endChar = '.';
			}
			if (endChar == ':' || endChar == '.') {
				time = 60 * time
						+ Integer.parseInt(timestampStr.substring(start, end));
				start = end + 1;
				if (endChar == '.') {
					return time * 1000;
				}
			}
			end += 1;
		} while (true);
	}

	/**
	 * Reads the "[S98]" tag block of an S98 file into a lower-cased key map.
	 */
	public static Map<String, String> getTags(byte[] song, int length) {
		if (length < 0x10 || song.length < 0x10)
			return null;
		ByteBuffer buf = ByteBuffer.wrap(song, 0, length);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		byte header[] = new byte[4];
		buf.get(header);
		if (header[0] != (byte) 'S' || header[1] != (byte) '9'
				|| header[2] != (byte) '8') {
			// not a S98 file
			return null;
		}

		try {
			// The fourth header byte is kept as the "version" tag.
			char version = (char) header[3];
			// The tag offset is a little-endian int at 0x10. An offset past the buffer makes
			// position throw IllegalArgumentException, which is caught below and gives null.
			int tagOffset = buf.getInt(0x10);
			((Buffer) buf).position(tagOffset);
			if (buf.remaining() < 5) {
				return null;
			}
			byte tagHeader[] = new byte[5];
			buf.get(tagHeader);
			String tagHeaderStr = new String(tagHeader);
			if (!tagHeaderStr.equals("[S98]")) {
				return null;
			}
			// Takes the bytes after the five-byte "[S98]" marker, leaving out the last byte of the
			// file.
			byte rawBytes[] = new byte[length - tagOffset - 6];
			buf.get(rawBytes);
			// Text is decoded as Shift_JIS first, then decoded again as UTF-8 when it declares
			// utf8=1.
			String str = new String(rawBytes, "Shift_JIS").trim();
			if (str.contains("utf8=1")) {
				str = new String(rawBytes, StandardCharsets.UTF_8).trim();
			}
			String tagLines[] = str.split("\n");
			HashMap<String, String> tagMap = new HashMap<>();
			tagMap.put("version",String.valueOf(version));
			for (String line : tagLines) {
				Log.d(TAG, "TAG: %s", line);
				// Keys are lower-cased and later duplicates overwrite earlier ones; a value
				// containing '=' keeps only the text before its first '='.
				String keyValue[] = line.split("=");
				if (keyValue.length<2) {
					continue;
				}
				tagMap.put(keyValue[0].toLowerCase(), keyValue[1]);
			}
			return tagMap;

		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

}
