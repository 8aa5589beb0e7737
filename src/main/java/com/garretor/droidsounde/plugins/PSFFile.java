/*
 * Static helpers for tagged sound files with library files. They find library names in a listing,
 * match a referenced library name to a listed name while tolerating case, "%20", spaces and
 * hyphens, convert a length tag to milliseconds, and parse tag text into a key/value map. The tag
 * text comes either from bytes in memory or from a native reader.
 */
package com.garretor.droidsounde.plugins;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PSFFile {

	public static native long N_getTagInfo(String path, byte[] info);

	/**
	 * Keeps names whose text from the last dot on contains "LIB" in any case, for example
	 * "a.psflib". Names without a dot, or whose only dot is the first character, are left out.
	 */
	public static Set<String> getlibNames(Set<String> filesList) {
		final Set<String> libList = new HashSet<String>();
		for (String file : filesList) {
			if (file.length() > 0 && file != null) {
				int off = file.lastIndexOf(".");
				if (off > 0 && file.substring(off).toUpperCase().contains("LIB"))
					libList.add(file);
			}
		}
		return libList;
	}

	/**
	 * Compares each listed base name (after the last '/') with path in lower case, with "%20" read
	 * as a space. It then retries with spaces and then hyphens turned into underscores, and these
	 * steps build on each other. For example, "My Lib.psflib" matches a listed "dir/my_lib.psflib"
	 * at the second step. The first match returns the listed base name; with no match, path is
	 * returned unchanged.
	 */
	public static String guessLib(String path, Set<String> filesList) {
		String result = path;
		for (String file: filesList) {
			String ff = file.substring(file.lastIndexOf("/") + 1);
			String name = path.toLowerCase();
			String cmp = ff.toLowerCase().replace("%20", " ");
			if (cmp.equals(name)) {
				result = ff;
				break;
			}
			name = name.replace(" ", "_");
			cmp = cmp.replace(" ", "_");
			if (cmp.equals(name)) {
				result = ff;
				break;
			}
			name = name.replace("-", "_");
			cmp = cmp.replace("-", "_");
			if (cmp.equals(name)) {
				result = ff;
				break;
			}
		}
		return result;
	}

	static {
		System.loadLibrary ("psffile");
	}

	/**
	 * Returns milliseconds. "3:05" gives 185000; "12.5" has no colon, so only 12 counts, giving
	 * 12000; "90" does not match the pattern and is parsed whole, giving 90000. For "1:02:03" only
	 * the first "1:02" is used, giving 62000. Text that cannot be parsed gives 0.
	 */
	public static int parseLength(String tag) {
		if (tag == null) return 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		Pattern p = Pattern.compile("(\\d+)[:.](\\d{1,2})", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(tag);
		if (m.find()) {
			if (tag.contains(":")) {
				minutes = Integer.parseInt(m.group(1));
				seconds = Integer.parseInt(m.group(2));
			} else {
				seconds = Integer.parseInt(m.group(1));
			}
			seconds += 60 * minutes + 3600 * hours;
		} else {// plain number of seconds
			try {
				seconds = Integer.parseInt(tag);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		seconds *= 1000;
		return seconds;
	}

	public static Map<String, String> getTags(byte[] tagData, int offs, int reservedLen) {
		String tagString = "";

		// The block must come right after a five-byte marker that starts with '[' and ends with
		// ']'; otherwise the result is null.
		if (tagData[offs - 5] != '[' || tagData[offs - 1] != ']')
			return null;

		try {
			// Text is decoded as Shift_JIS first, then decoded again as UTF-8 if it declares
			// utf8=1.
			tagString = new String(tagData, offs, reservedLen, Charset.forName("Shift_JIS"));
			tagString = tagString.trim();

			if (tagString.contains("utf8=1"))
				tagString = new String(tagData, offs, reservedLen, StandardCharsets.UTF_8);

			tagString = tagString.trim();

			// Lines with no '=' are dropped, and only the part between the first and second '='
			// becomes the value. A later line with the same key overwrites an earlier one.
			String[] items = tagString.split("\n");
			Map<String, String> map = new HashMap<>();
			for (String item: items) {
				String[] elem = item.split("=");
				if (elem.length >= 2)
					map.put(elem[0], elem[1]);
			}
			return map;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Map<String, String> getTags(String path, int size) {
		// Sizes under 16 return null without a native call. The native results -1, -2 and -3 also
		// mean no tags.
		if (size < 0x10 )
			return null;

		long length = 0;
		byte[] sjisData = new byte[1024];
		String tagString = "";

		length = N_getTagInfo(path, sjisData);

		if (length == -1)
			return null;
		if (length == -2)
			return null;
		if (length == -3)
			return null;

		try {
			tagString = new String(sjisData, Charset.forName("Shift_JIS"));
			tagString = tagString.trim();

			if (tagString.contains("utf8=1"))
				tagString = new String(sjisData, StandardCharsets.UTF_8);

			tagString = tagString.trim();

			String[] items = tagString.split("\n");
			Map<String, String> map = new HashMap<>();
			for (String item: items) {
				String[] elem = item.split("=");
				if (elem.length >= 2)
					map.put(elem[0], elem[1]);
			}
			return map;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}
}
