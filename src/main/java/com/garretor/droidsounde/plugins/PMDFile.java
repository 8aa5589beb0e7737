/*
 * Reads tags from PMD data held in a byte array, and turns "m:ss"-style time strings into
 * milliseconds. getTags checks the header bytes, then walks little-endian 16-bit offsets stored
 * backwards from the end of the file, collecting string boundaries until an offset points at the
 * value 255. Each pair of neighbouring boundaries delimits one ISO-8859-1 string, named in order
 * from a fixed list. Bad sizes, headers or offsets give null.
 */
package com.garretor.droidsounde.plugins;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PMDFile {
	public static int parseLength(String length) {
		if (length == null)
			return 0;

		int index = 0;
		int start = 0;
		char c;
		int sec;
		int time = 0;
		
		// Colon-separated fields accumulate base 60 and parsing stops at the first '.', or at the
		// end of the string. For example, "3:25.5" gives 3*60+25 = 205, so 205000. An empty field
		// makes parseInt throw.
		while (true) {
			if (index < length.length())
				c = length.charAt(index);
			else
				c = '.';
		
			if ((c == ':') || (c == '.')) {
				sec = Integer.parseInt(length.substring(start, index));
				time = time * 60 + sec;
				start = index + 1;
				if (c == '.')
					break;
				
			}
			index++;
		}
		
		return time * 1000;
	}

	public static Map<String,String> getTags(byte[] buf,int file_size) {
		if (buf.length < 16)
			return null;

		if (file_size < 16 || file_size > buf.length)
			return null;

		ByteBuffer bb = ByteBuffer.wrap(buf,0,file_size);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		byte head[] = new byte[4];

		bb.get(head);

		// Accepts either bytes 0 and 1 being 0 and 24, or bytes 1 and 2 being 26 and 0.
		if (!((head[0] == 0 && head[1] == 24) || (head[1] == 26 && head[2] == 0)))
			return null;

		try {
			int i;
			int val;
			List stags = new ArrayList();

			stags.clear();

			// Walk back through the tag offset table at the end of the file
			// until an offset points at the 255 terminator
			for (i = 4; ; i += 2) {
				// i=4 reads the offset at file_size-4, i=6 the one at file_size-6, and so on.
				bb.position(file_size - i);
				val = (int)bb.getShort();
				if (val < 0 || val > file_size - 2)
					return null;
				// The absolute getShort leaves the buffer position alone.
				if (bb.getShort(val) == 255) {
					stags.add(val + 1);
					// The table position of the terminating entry goes first, so it bounds the
					// first tag.
					stags.add(0,file_size - i);
					break;
				}
				stags.add(val + 1);
			}

			Map<String,String> out = new HashMap<String,String>();
			List<String> tagnames = new ArrayList<String>(Arrays.asList("unknown3","artist","title",
				"unknown1","unknown2"));
	
			for (i = 0; i < stags.size() - 1; i++) {
				if (i >= tagnames.size())
					break;
				String name = tagnames.get(i);
				int end = (Integer)stags.get(i + 1);
				int start = (Integer)stags.get(i);
				// Each tag spans end up to start-2. For example, start 100 and end 90 read the 9
				// bytes 90..98.
				if (end < 0 || start - end - 1 < 0 || start - 1 > file_size)
					return null;
				byte xseq[] = new byte[start - end - 1];
				bb.position(end);
				bb.get(xseq,0,xseq.length);
				try {
					String tag = new String(xseq,"ISO-8859-1");
					out.put(name,tag);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return out;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}			

	}
}
