/*
 * Lists folder and archive contents as Android cursors for a file browser. Each requested path is
 * mapped first: everything up to and including ".fsb_source" names a small file whose first line
 * gives a real root folder, and the rest of the path is appended to that root. A path that
 * contains an archive extension is listed from an index obtained through FileSource. That index is
 * parsed into a FileNodes tree and cached in fileNodes until a different archive is requested.
 * Other paths are read from the filesystem, with "/" and, on newer API levels, "/storage" replaced
 * by fixed virtual entries. Rows use type 256 for folders and "..", 264 for playable files, 258
 * for archives in the USB listing, and 8 as DATASOURCE.
 */
package com.garretor.droidsounde.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.ArraySet;

import androidx.documentfile.provider.DocumentFile;

import com.garretor.droidsounde.FileIdentifier;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FileSource;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.garretor.droidsounde.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSystemSource implements DataSource {
	/**
	 * Orders archive index nodes so that entries whose data ends in "/" (folders) come before
	 * files. Within each group the full stored path is compared case-sensitively, so "B/" sorts
	 * before "a/".
	 */
	Comparator<? super TreeNode<String>> pathcomparatorByAlphabet = (o1, o2) -> {
		if(o1.data.endsWith("/")) {
			if(o2.data.endsWith("/")) {
				return o1.data.compareTo(o2.data);
			} else {
				return -1;
			}
		} else if(o2.data.endsWith("/")) {
			// folder first
			return 1;
		} else {
			return o1.data.compareTo(o2.data);
		}
	};
	/**
	 * Upper-case archive extensions without the dot; getArchiveExtension matches each one against
	 * the upper-cased path with a leading dot.
	 */
	public static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<>(Arrays.asList("7Z", "ZIP", "RAR", "RSN", "LHA", "LZH", "7ZIP"));
	/**
	 * Per-archive cached data; archive_path_r is compared with the current archive root so that a
	 * cache built for another archive is dropped.
	 */
	public class Archive {
		private String archive_path_r;
		private String archive_path_v;

		// archive
		public HashMap<String, Long> files;
	}
		/**
		 * Static, so it is shared by all instances. The cursor methods reset it to null when a
		 * different archive is opened, and getCacheFiles reads it.
		 */
		public static Archive archive;
		/**
		 * Raw entry count of the last filesystem listing and the unmapped path it was taken for;
		 * getOldFileCount returns the count only for that same path.
		 */
		private int currentFileCount;
		private String currentFilePath;
		/**
		 * Parsed index of the most recently opened archive, reused while its archive_name equals
		 * the requested archive root.
		 */
		private FileNodes fileNodes;

		/**
		 * Builds a tree of nodes from the archive's index listing.
		 * <p>
		 * @param archiveg  path of the archive the nodes belong to
		 * @param contentIndex 	flat index structure, one entry per line
		 */
		FileNodes process_index_file(String archiveg, String contentIndex) {
			BufferedReader indexReader = new BufferedReader(new StringReader(contentIndex));

			/* node format: position;filesize;relativepath */

			FileNodes fileNodes = new FileNodes(archiveg);
			// Each line holds position;filesize;relativepath, for example
			// "1024;5300;Reggae\\song.mod". find() is not anchored, so text before the first
			// digits is tolerated, and lines that do not match are skipped.
			Pattern p = Pattern.compile("([0-9]+);([0-9]+);(.*)$", Pattern.CASE_INSENSITIVE);

			String line;
			long position, filesize;

			// process each line
			while (true) {
				try {
					// On an IOException the whole parse fails and returns null rather than a
					// partial tree.
					if ((line = indexReader.readLine()) == null) break;
				} catch (IOException ex) {
					ex.printStackTrace();
					return null;
				}

				// handle empty lines
				if (line.equals("")) continue;
				Matcher m = p.matcher(line);
				if (m.find()) {
					String filesize_str = m.group(2);
					String file_name = m.group(3);
					String position_str = m.group(1);

					// Both number groups need at least one digit, so the fallbacks (size 0,
					// position -1) only guard the parse. A number beyond the long range throws
					// NumberFormatException.
					filesize = ((filesize_str != null) && (!filesize_str.isEmpty())) ? Long.parseLong(filesize_str.trim()) : 0;
					position = (position_str != null && !position_str.isEmpty()) ? Long.parseLong(position_str.trim()) : -1;

					// ignore missing pathnames
					if (file_name == null || file_name.isEmpty()) {
						continue;
					}
					// Convert file separator for archive exploration within UI
					String path_archive = file_name.replace("\\", "/");
					fileNodes.addItem(path_archive, filesize, position);
				}
			}
			return fileNodes;
		}

	/**
	 * Sorts real files with folders first, then by names lowered with the US locale so the order
	 * does not follow the device language. Names that are equal fall back to the absolute path,
	 * ignoring case.
	 */
	private static final Comparator<File> DIRS_FIRST_NAME_CI = (a, b) -> {
		final boolean aDir = a.isDirectory();
		final boolean bDir = b.isDirectory();
		if (aDir != bDir) {
			// Folders always first
			return aDir ? -1 : 1;
		}
		// compare names case-insensitively, absolute path if the names are the same
		final String an = a.getName();
		final String bn = b.getName();
		final int c = an.toLowerCase(Locale.US).compareTo(bn.toLowerCase(Locale.US));
		if (c != 0) return c;
		return a.getAbsolutePath().compareToIgnoreCase(b.getAbsolutePath());
	};

	/**
	 * Descends the folder structure as long as there is only one subfolder in each hierarchy.
	 */
	private static File descendUntilSingleDirChain(File file, int maxDepth) {
		// Follows a chain of folders that each contain exactly one visible subfolder and nothing
		// else, for at most maxDepth steps. Example: if /a holds only b/, /a/b holds only c/, and
		// c holds a file, starting at /a returns /a/b/c. A file, a second folder, an empty or
		// unlistable folder, or a SecurityException stops at the current level, and maxDepth 0
		// returns the input.
		if (file == null) return null;
		File start = file;
		File current = file;
		for (int i = 0; i < maxDepth; i++) {
			File[] kids;
			try {
				kids = current.listFiles(); // null => read error
			} catch (SecurityException se) {
				return current; // Permission denied, return lowest value
			}
			if (kids == null || kids.length == 0) {
				break; // empty -> return lowest value
			}
			// check: are there any files? => stop
			boolean hasFile = false;
			File onlyAccessibleDir = null;

			int dirCount = 0;

			// Entries that are missing, named .thumbnails, or unreadable outside /storage are
			// ignored and do not count. The scan stops early at the first file or the second
			// folder.
			for (File f : kids) {
				if (f == null) continue;
				if (!f.exists()) continue;

				String nm = f.getName();
				if (nm.equals(".thumbnails")) continue;

				// Android Storage-safe: path check
				final boolean allowAlways = f.getPath().startsWith("/storage");
				if (!allowAlways && !f.canRead()) continue;

				if (f.isDirectory()) {
					dirCount++;
					onlyAccessibleDir = f;
					if (dirCount > 1) {
						break; // Multiple directories => Chain break -> return lowest value
					}
				} else {
					hasFile = true;
					break; // Also a file exists => Chain break -> return lowest value
				}
			}
			if (hasFile) break;           // File => Stable
			if (dirCount != 1) break;     // multiple directories => Stable
			if (onlyAccessibleDir != null) {
				current = onlyAccessibleDir;// one directory => Descend
			} else {
				break; // safety measure
			}
		}
		// Both branches yield current, which equals start when no step was taken.
		if(file!=current) return current;
		else return start;
	}


	public static HashMap<String, Long> getCacheFiles() {
		if(archive != null) return archive.files;
		return null;
	}

	/**
	 * A folder that exists on disk is never treated as an archive, even if it is named like one.
	 * Otherwise the upper-cased path only has to contain a dot plus an extension from
	 * FileIdentifier.ARCHIVE_EXTENSIONS anywhere, so "/sdcard/music.zip/reggae" counts as inside
	 * an archive.
	 */
	private boolean isArchive(String filename) {
		if(new File(filename).exists() && new File(filename).isDirectory()) {
			return false;
		}
		for (String extension : FileIdentifier.ARCHIVE_EXTENSIONS) {
			if (filename.toUpperCase(Locale.US).contains("." + extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the extension with its leading dot, in the path's own case, taken at its last
	 * occurrence; "/sdcard/Music.Zip/x" yields ".Zip". When several extensions match, set
	 * iteration order decides which one is returned; null when none matches.
	 */
	private String getArchiveExtension(String filename) {
		for (String extension : ARCHIVE_EXTENSIONS) {
			if (filename.toUpperCase(Locale.US).contains("." + extension)) {
				int lastIndex = filename.toUpperCase(Locale.US).lastIndexOf("." + extension);
				return filename.substring(lastIndex, lastIndex + extension.length() + 1);
			}
		}
		return null;
	}

	@Override
	public String getTitle() {
		return "Filesystem";
	}

	/**
	 * Reads the first line of a .fsb_source file, which holds the real root folder. The result is
	 * "" if the file cannot be read and null if it is empty; callers turn null into "/".
	 */
	public static String getFilesystemPath(File file) {
		String path = "";
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			path = reader.readLine();
			reader.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return path;
	}

	@Override
	public Cursor getAllFilesCursor(File file, int flags) {

		String encodedPath = file.getPath();
		Cursor listcur = null;

		// Records the unmapped path so that getOldFileCount can match it later.
		currentFilePath = encodedPath;
		boolean arc = isArchive(encodedPath);
		String DROOT = Environment.getExternalStorageDirectory().getPath();

		// Plain folders below <external storage>/droidsound/dsroot are not listed unless flags is
		// 2. Archive paths and .fsb_source paths are exempt.
		if (! arc && flags != 2 && !encodedPath.toLowerCase(Locale.US).contains(".fsb_source") && encodedPath.startsWith((DROOT + "/droidsound/dsroot"))) {
			return null;
		}

		// Root-path determination (Mapping FSB_SOURCE -> absolute path)
		String root_path="";

		if (encodedPath.contains(".fsb_source")) {
			// The prefix up to and including ".fsb_source" (11 characters) names the mapping file;
			// the remainder is the path inside the mapped root.
			String sourceFile = encodedPath.substring(0, encodedPath.indexOf(".fsb_source") + 11);
			root_path = getFilesystemPath(new File(sourceFile)) ;
			if(root_path == null) root_path = "/";
		}

		if (encodedPath.contains(".fsb_source"))
			// Remove ".fsb_source" and use the rest as UI path
			encodedPath = encodedPath.substring(encodedPath.indexOf(".fsb_source")+11); // cut
		// After a leading "/" is ensured, root and path are joined without doubling the separator:
		// root "/storage/emulated/0/" and path "/Music" give "/storage/emulated/0/Music". Without
		// a mapping the root is "" and the path is unchanged.
		if(!encodedPath.isEmpty()) {
			if(!encodedPath.startsWith("/")) encodedPath = "/" + encodedPath;
		}

		// combine (root path + path) => filesystem path
		encodedPath = root_path + ((root_path.endsWith("/") && encodedPath.startsWith("/")) ? encodedPath.substring(1) : encodedPath);

		if(isArchive(encodedPath)) {
			String extension = getArchiveExtension(file.getPath());
			File archiveFile;
			if(extension==null) {
				return null;
			}

			if(file.getPath().endsWith(extension)) {
				archiveFile = file;
			}
			String archivePath = encodedPath;
			if(!archivePath.endsWith("/")) {
				archivePath += "/";
			}
			// archiveg is the archive root with a trailing slash, and it keys both caches. For
			// archivePath "/sdcard/music.zip/reggae/" and extension ".zip", archiveg is
			// "/sdcard/music.zip/", and cutting through ".zip/" leaves node_path "reggae/".
			String archiveg = archivePath.substring(0,(archivePath.lastIndexOf(extension)+extension.length()))+"/";

			// Drops the cached archive data when it belongs to a different archive root.
			if(archive != null) {
				if(!archive.archive_path_r.equals(archiveg)) {
					archive = null;
				}
			}
			// The index is fetched and parsed only when no tree is cached or the cached tree is
			// for another archive.
			if(fileNodes == null || !fileNodes.archive_name.equals(archiveg)) {
				FileSource fs = new FileSource().getFileSource(archiveg, -1);
				String contentIndex = fs.getArcFileList();
				fs.close();
				fileNodes = process_index_file(archiveg, contentIndex);
			}

			//  Remove everything up to the .EXT/ portion of the path for node access
			//  e.g. 'dsroot/music.zip/reggae/' -> 'reggae/'
			int start_of_position = archivePath.lastIndexOf(extension+"/");
			String node_path = archivePath.substring(start_of_position + extension.length() + 1 );
			TreeNode<String> rootNode  = fileNodes.getPosition(node_path);
			Collections.sort(rootNode.children , pathcomparatorByAlphabet);

			// Archive rows carry an extra ARCPOS column holding the entry's index position.
			// Folders and ".." use -1 for FILESIZE, and ".." also uses -1 for ARCPOS.
			listcur = new MatrixCursor(new String[]{"TITLE", "TYPE", "PATH", "FILENAME", "FILESIZE", "ARCPOS", "DATASOURCE"});
			// A ".." row is added only when splitting on "/" gives at least two parts; "/sdcard"
			// gives ["", "sdcard"], while "/" gives none.
			if(encodedPath.split("/").length>1) {
				((MatrixCursor) listcur).addRow( new Object[]{"..", 256, null, "..", -1, -1, 8});
			}
			Iterator<TreeNode<String>> nodeIterator = rootNode.iterator();
			nodeIterator.hasNext();
			for (TreeNode<String> c : nodeIterator.next()) {
				String pathVirtual = c.data;
				long filesize = c.filesize;
				long position = c.position;

				boolean isDir = pathVirtual.endsWith("/");
				File fileVirtual = new File(pathVirtual);
				String name = fileVirtual.getName();

				if (isDir) {
					((MatrixCursor) listcur).addRow(new Object[]{name, 256, null, name, -1,position,  8});
				} else {
					// PATH for a playable file is the archive root plus the node's parent folders,
					// without the trailing slash. Files that no plugin can handle are left out.
					String parent = archiveg;
					parent = parent + c.getParents();
					if(parent.endsWith("/")) parent = parent.substring(0, parent.length() - 1);
					List<DroidSoundPlugin> playerList = FileIdentifier.canHandle(name);
					if (playerList != null && ! playerList.isEmpty()) {
						((MatrixCursor) listcur).addRow(new Object[]{name, 264, parent, name, filesize,position, 8});
					}
				}
			}
			return listcur;
		}

		File filex = null;
		String[] filelist = new String[]{};

		try {
			// The canonical form resolves links and "." or ".." parts before listing; if it cannot
			// be resolved, the result is null.
			filex = new File(encodedPath).getCanonicalFile();
		} catch (IOException ioe) {
			return null;
		}

		// root view with virtual "/" → "/storage" "/mnt" "/sdcard"
		if (Utils.API_LEVEL >= 21 && encodedPath.equals("/")) {
			// From API 21 the root view is three fixed entries rather than the real root's
			// contents.
			filelist = new String[]{
					new File("/storage").getPath(),
					new File("/mnt").getPath(),
					new File("/sdcard").getPath(),
			};
		} else if (Utils.API_LEVEL > 29 && encodedPath.equals("/storage")) {
			// Above API 29, "/storage" shows only the external card folder stored in the player
			// state. If that path is empty, the listing stays empty.
			String mountPath = PlayerActivity.getState().external_sdcard_path;
			if(!mountPath.isEmpty()) {
				File storageView = new File(encodedPath, mountPath);
				filelist = new String[] { storageView.getName() };
			}
		} else {
			// real FS
			filelist = filex.list();
			if (filelist == null) {
				return null;
			}
		}

		// Counts raw entries before filtering, so the value can exceed the number of rows
		// produced.
		currentFileCount = filelist.length;

		List<Object[]> rows = new ArrayList<>();

		// virtual ".." → Parent
		if (encodedPath.split("/").length > 1) {
			rows.add(new Object[]{
					"..",
					256,
					null,
					"..",
					-1,
					8
			});
		}

		// real entries
		for (String filename : filelist) {
			// .thumbnails folders and any name containing csdbdump.zip are hidden.
			if (filename.equals(".thumbnails")) continue;
			if (filename.contains("csdbdump.zip")) continue;

			File filePath = new File(filex, filename);

			// Android storage-safe: entries under /storage are always shown
			boolean allowAlways = filePath.getPath().startsWith("/storage");
			// Entries under /storage are listed even when canRead reports false; elsewhere
			// unreadable entries are skipped.
			if (!allowAlways && !filePath.canRead()) continue;

			if (filePath.isDirectory()) {
				rows.add(new Object[]{
						filename,
						256,
						null,
						filename,
						-1,
						8
				});
			} else {
				// Files are kept only when FileIdentifier.canHandle returns a list. Rows here have
				// no ARCPOS column.
				if (FileIdentifier.canHandle(filename) == null) continue;
				String parent = filePath.getParent();
				long filesize = filePath.length();
				rows.add(new Object[]{
						filename,
						264,
						parent,
						filename,
						filesize,
						8
				});
			}
		}

		// sort and build the cursor
		return CursorSorter.buildSorted(
				rows,
				new String[]{
						"TITLE", "TYPE", "PATH",
						"FILENAME", "FILESIZE", "DATASOURCE"
				},
				SongDatabase.sortOrder[0]
		);
	}

	/**
	 * Returns the count cached by the last listing when path equals the unmapped path it was made
	 * for; otherwise returns 0.
	 */
	public int getOldFileCount(String path)
	{
		if(path.equals(currentFilePath)) return currentFileCount;
		return 0;
	}
	@Override
	public int getFileCount(File file,  int flags)
	{
		// Repeats the path mapping of the listing methods but only counts. It returns 0 for
		// blocked, missing or unlistable paths, -3 for any path inside an archive, 3 for the
		// virtual root, and 1 for "/storage" above API 29.
		String encodedPath  = file.getPath();
		boolean arc = isArchive(encodedPath);
		String DROOT = Environment.getExternalStorageDirectory().getPath();

		if (! arc && flags != 2 && !encodedPath.toLowerCase(Locale.US).contains(".fsb_source") && encodedPath.startsWith((DROOT + "/droidsound/dsroot"))) {
			return 0;
		}

		// determine root path (FSB_SOURCE → absolute path)
		String root_path = "";
		if (encodedPath.contains(".fsb_source")) {
			File src = new File(encodedPath.substring(0, encodedPath.indexOf(".fsb_source") + 11));
			root_path = getFilesystemPath(src);
			if (root_path == null) root_path = "/";
		}

		if (encodedPath.contains(".fsb_source"))
			// Remove ".fsb_source" and use the rest as UI path
			encodedPath = encodedPath.substring(encodedPath.indexOf(".fsb_source") + 11);

		if (encodedPath.length() > 0) {
			if (!encodedPath.startsWith("/")) encodedPath = "/" + encodedPath;
		}

		encodedPath = root_path + ((root_path.endsWith("/") && encodedPath.startsWith("/")) ? encodedPath.substring(1) : encodedPath);

		if (isArchive(encodedPath)) {
			String extension = getArchiveExtension(file.getPath());
			if (extension == null) {
				return 0;
			}
			// -3 marks an archive path for callers without opening the archive.
			return -3;
		}

		File filex = new File(encodedPath);
		if (!filex.exists()) {
			return 0;
		}

		// virtual "/" maps to "/storage" "/mnt" "/sdcard"
		if (Utils.API_LEVEL >= 21 && encodedPath.equals("/")) {
			new File("/storage");
			new File("/mnt");
			new File("/sdcard");
			return 3;
		}

		// "/storage" only shows the external sdcard path
		if (Utils.API_LEVEL > 29 && encodedPath.equals("/storage")) {
			String mountPath = PlayerActivity.getState().external_sdcard_path;
			new File(encodedPath, mountPath);
			return 1;
		}

		// Counts raw entries and subtracts one only when .thumbnails is the first entry. No
		// readability or plugin filter is applied, so the number can differ from the listing's
		// rows.
		String[] filelist = filex.list();
		if (filelist == null) return 0;

		int n = filelist.length;

		//we don't need count .thumbnails
		if(filelist.length>0 && filelist[0].equals(".thumbnails"))
			n--;
		return n;
	}


	@Override
	public Cursor getCursorFromPath(final File file, final SQLiteDatabase db,  int fileCount,  final int flags) {

		// Uses the same mapping and listing as getAllFilesCursor, but it checks the archive source
		// with isValid, sorts the whole archive subtree, and collects image names for cover
		// lookup.
		String encodedPath  = file.getPath();

		MatrixCursor listcur = null;

		currentFilePath = encodedPath;
		boolean arc = isArchive(encodedPath);
		String DROOT = Environment.getExternalStorageDirectory().getPath();
		if (! arc && flags != 2 && !encodedPath.toLowerCase(Locale.US).contains(".fsb_source") && encodedPath.startsWith((DROOT + "/droidsound/dsroot"))) {
			return null;
		}

		String root_path = "";

		if (encodedPath.contains(".fsb_source")) {
			File targetSource = new File(encodedPath.substring(0, encodedPath.indexOf(".fsb_source") + 11));
			root_path = getFilesystemPath(targetSource);
			if(root_path == null) root_path = "/";
		}

		if (encodedPath.contains(".fsb_source"))
			encodedPath = encodedPath.substring(encodedPath.indexOf(".fsb_source")+11);

		if(encodedPath.length()>0) {
			if(!encodedPath.startsWith("/")) encodedPath = "/" + encodedPath;
		}

		encodedPath = root_path + ((root_path.endsWith("/") && encodedPath.startsWith("/")) ? encodedPath.substring(1) : encodedPath);

		// Starts a fresh set of cover image names on every call so that names from a previous
		// folder do not linger; only the archive branch fills it.
		PlayerActivity.getState().coverPath.extractfileNames = new ArraySet<>();

		if(isArchive(encodedPath)) {
			String extension = getArchiveExtension(file.getPath());
			File archiveFile;
			if(extension==null) {
				return null;
			}

			if(file.getPath().endsWith(extension)) {
				archiveFile = file;
			}
			String archivePath = encodedPath;
			if(!archivePath.endsWith("/")) {
				archivePath += "/";
			}
			String archiveg = archivePath.substring(0,(archivePath.lastIndexOf(extension)+extension.length()))+"/";

			if(archive != null) {
				if(!archive.archive_path_r.equals(archiveg)) {
					archive = null;
				}
			}
	        if(fileNodes == null || !fileNodes.archive_name.equals(archiveg)) {
				final FileSource fileSource = new FileSource().getFileSource(archiveg, -1);
				// A FileSource that is not valid is closed and the listing returns null, leaving
				// any previously cached tree in place.
				if (!fileSource.isValid()) {
					fileSource.close();
					return null;
				}
				String contentIndex = fileSource.getArcFileList();
				fileSource.close();
				fileNodes = process_index_file(archiveg, contentIndex);
			}

			//  Remove everything up to the .EXT/ portion of the path for node access
			//  example: 'dsroot/music.zip/reggae/' -> 'reggae/'
			int start_of_position = archivePath.lastIndexOf(extension + "/");
			String node_path = archivePath.substring(start_of_position + extension.length() + 1);
			TreeNode<String> rootNode = fileNodes.getPosition(node_path);
			// Sorts this node and all its descendants with DIR_FIRST_ALPHA.
			sortTree(rootNode , DIR_FIRST_ALPHA);
			listcur = new MatrixCursor(new String[]{"TITLE", "TYPE", "PATH", "FILENAME", "FILESIZE", "ARCPOS", "DATASOURCE"});

			if(encodedPath.split("/").length>1) {
				listcur.addRow( new Object[]{"..", 256, null, "..", -1, -1, 8});
			}

			// we need to remove the trailing / from the path
			if(archivePath.endsWith("/")) archivePath = archivePath.substring(0, archivePath.length() - 1);

			for (TreeNode<String> c : rootNode.children) {
				String pathVirtual = c.data;
				long filesize = c.filesize;
				long position = c.position;

				boolean isDir = pathVirtual.endsWith("/");
				File fileVirtual = new File(pathVirtual);
				String name = fileVirtual.getName();

				if (isDir) {
					listcur.addRow( new Object[]{name, 256, null,  name, -1, position,  8});
				} else {
					List<DroidSoundPlugin> playerList = FileIdentifier.canHandle(name);
					if (playerList != null && ! playerList.isEmpty()) {
						listcur.addRow( new Object[]{name, 264, archivePath,  name, filesize, position, 8});
					}
					// Names ending in .png, .jpg or .jpeg are recorded as cover candidates whether
					// or not a plugin handles them; this toLowerCase uses the default locale.
					if(name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg"))
						PlayerActivity.getState().coverPath.extractfileNames.add(name);
				}
			}

			return listcur;
		}

		File filex = null;
		String[] filelist = new String[] {};

		try {
			filex = new File(encodedPath).getCanonicalFile();
		} catch (IOException ioe) {
			return null;
		}
		// only list paths that really exist
		if(!filex.exists()) return null;

		// View - Mapping Virtual "/" → "/storage" "/mnt" "/sdcard"
		if (Utils.API_LEVEL >= 21 && encodedPath.equals("/")) {
			filelist = new String[]{
					new File("/storage").getPath(),
					new File("/mnt").getPath(),
					new File("/sdcard").getPath(),
			};
		} else if (Utils.API_LEVEL > 29 && encodedPath.equals("/storage")) {
			// "/storage" only shows the external sdcard path
			String mountPath = PlayerActivity.getState().external_sdcard_path;
			if(!mountPath.isEmpty()) {
				File storageView = new File(encodedPath, mountPath);
				filelist = new String[] { storageView.getName() };
			}
		} else {
			// Fetch real files
			filelist = filex.list();
			if (filelist == null) {
				return null;
			}
		}

		currentFileCount = filelist.length;

		final List<Object[]> rows = new ArrayList<>();

		// virtual ".." Entry
		if(encodedPath.split("/").length>1) {
			rows.add(new Object[]{
					"..",
					256,
					null,
					"..",
					-1,
					8
			});
		}

		// only real entries
		for (final String filename : filelist) {
			if (filename.equals(".thumbnails")) continue;
			if (filename.contains("csdbdump.zip")) continue;

			final File filePath = new File(filex, filename);
			boolean underStorage = filePath.getPath().startsWith("/storage");
			// entries under /storage are always shown
			if(!underStorage) {
				if (!filePath.canRead()) continue;
			}

			if (filePath.isDirectory()) {
				rows.add(new Object[]{
						filename,
						256,
						null,
						filename,
						-1,
						8
				});
			} else {
				if (FileIdentifier.canHandle(filename) == null) continue;
				final String parent = filePath.getParent();
				final long filesize = filePath.length();
				rows.add(new Object[]{
						filename,
						264,
						parent,
						filename,
						filesize,
						8
				});
			}
		}

		// sorting and return Cursor
		return CursorSorter.buildSorted(
				rows,
				new String[]{
						"TITLE", "TYPE", "PATH",
						"FILENAME", "FILESIZE", "DATASOURCE"
				},
				SongDatabase.sortOrder[0]
		);
	}

	/**
	 * Returns the last path segment, ignoring one trailing slash: "a/b/" gives "b", "song.mod"
	 * stays as it is, and null gives "".
	 */
	private static String leafName(String path) {
		if (path == null) return "";
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		int idx = path.lastIndexOf('/');
		return idx >= 0 ? path.substring(idx + 1) : path;
	}

	/**
	 * Puts directories (data ending in "/") first, then compares leaf names ignoring case, so
	 * "y/alpha/" sorts before "x/Beta/" whatever the parent folders are. Null data counts as an
	 * empty file name.
	 */
	public static Comparator<TreeNode<String>> DIR_FIRST_ALPHA = (a, b) -> {
		final String pa = a.data == null ? "" : a.data;
		final String pb = b.data == null ? "" : b.data;

		final boolean da = pa.endsWith("/");
		final boolean db = pb.endsWith("/");

		// Directories top
		if (da != db) {
			return da ? -1 : 1;
		}

		// compare without parent Dir. or path
		final String na = leafName(pa);
		final String nb = leafName(pb);

		return String.CASE_INSENSITIVE_ORDER.compare(na, nb);
	};

	/**
	 * Sorts children in place at every level, depth first. The recursion is as deep as the tree,
	 * and a null node or child list ends that branch.
	 */
	public static void sortTree(TreeNode <String> node, Comparator <?super TreeNode<String>> cmp) {
		if(node == null || node.children == null) return;
		Collections.sort(node.children, cmp);
		for (TreeNode<String> ch : node.children) sortTree(ch, cmp);
	}

	/**
	 * Filesystem browsing keeps no database index, so indexing does nothing. parseDump reports
	 * success without reading the stream, and search returns null.
	 */
	@Override
	public void createIndex(int flags, SQLiteDatabase db) {}

	@Override
	public boolean parseDump(InputStream inputStream, int flags, SQLiteDatabase db, ScanCallback scanCallback) {
		return true;
	}

	@Override
	public Cursor search(String search, String groupBy,SQLiteDatabase db) {
		return null;
	}

	/**
	 * The title is the parent folder's name: "/sdcard/Music/song.mod" gives "Music".
	 */
	@Override
	public String getPathTitle(File file) {
		return file.getParentFile().getName();
	}


	/**
	 * Lists one level of a storage-access-framework tree URI. Entries must exist and be both
	 * readable and writable, and names containing .thumbnails are skipped. Folders report their
	 * child count in FILESIZE; files report their length, with the parent URI as PATH.
	 */
	public Cursor processUSB(Context context, Uri uri) {
		MatrixCursor cursor = new MatrixCursor(new String[]{"TITLE", "TYPE", "PATH", "FILENAME", "FILESIZE", "DATASOURCE"});

		DocumentFile baseFile = DocumentFile.fromTreeUri(context, uri);
		if (baseFile != null && baseFile.isDirectory()) {
			for (DocumentFile file : baseFile.listFiles()) {
				if (!file.exists() || !file.canRead() || !file.canWrite()) {
					continue;
				}

				String fileName = file.getName();
				if (fileName == null || fileName.contains(".thumbnails")) {
					continue;
				}

				String parentUri = file.getParentFile().getUri().toString();
				String path = file.getUri().getPath();

				if (path == null) {
					continue;
				}

				if (file.isDirectory()) {
					long fileCount = file.listFiles().length;
					cursor.addRow(new Object[]{fileName, 256, null, fileName, fileCount, 8});
				} else {
					String ext = "";
					if (fileName.contains(".")) {
						ext = fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase(Locale.US);
					}

					List<DroidSoundPlugin> playerList = FileIdentifier.canHandle(fileName);
					// Treats a file as a playlist only when no plugin claims it and its
					// upper-cased extension is in PLAYLIST_EXTENSIONS; for "mix.m3u" ext is "M3U".
					boolean isPlaylist = !ext.isEmpty() && (playerList == null || playerList.isEmpty()) && FileIdentifier.PLAYLIST_EXTENSIONS.contains(ext);

					// Shows a file if a plugin handles it, if it is a playlist, or if its URI path
					// contains an archive extension; csdbdump.zip is always excluded.
					if (!fileName.toLowerCase(Locale.US).contains("csdbdump.zip") && ((playerList != null && !playerList.isEmpty()) || isPlaylist ||
							path.toLowerCase(Locale.US).contains(".zip") ||
							path.toLowerCase(Locale.US).contains(".rar") ||
							path.toLowerCase(Locale.US).contains(".lha") ||
							path.toLowerCase(Locale.US).contains(".lzh") ||
							path.toLowerCase(Locale.US).contains(".7z") ||
							path.toLowerCase(Locale.US).contains(".7zip") ||
							path.toLowerCase(Locale.US).contains(".rsn"))) {

						// Names that isArchive accepts get type 258; every other shown file gets
						// 264.
						int type = isArchive(fileName) ? 258 : 264;
						cursor.addRow(new Object[]{fileName, type, parentUri, fileName, file.length(), 8});
					}
				}
			}
		}
		return cursor;
	}

	/** preorder-walk */
	public static List<File> collectPreorder(File root,
											 boolean includeRootInOutput,
											 boolean outputDirs,
											 boolean outputFiles,
											 boolean includeHidden) {
		// Walks depth first, each parent before its children, using an explicit stack instead of
		// recursion. Example: a root holding folders a/ and B/ and file c.txt yields the root (if
		// requested), then a, a's contents, B, B's contents, and finally c.txt.
		List<File> out = new ArrayList<>();
		if (root == null) return out;

		// unreadable or (unless requested) hidden roots give an empty result
		if (!root.canRead()) return out;
		if (!includeHidden && root.isHidden()) return out;

		Deque<File> stack = new ArrayDeque<>();
		stack.push(root);

		while (!stack.isEmpty()) {
			File cur = stack.pop();

			final boolean isDir  = cur.isDirectory();  // works with symlinks (unless broken)
			final boolean isFile = cur.isFile();

			// Output
			if (cur == root) {
				if (includeRootInOutput && ((isDir && outputDirs) || (isFile && outputFiles))) {
					out.add(cur);
				}
			} else {
				if ((isDir && outputDirs) || (isFile && outputFiles)) {
					out.add(cur);
				}
			}
			// Only folders are expanded; files and entries that are neither a file nor a folder
			// stop here.
			if (!isDir) continue;

			// next children:
			File[] kids = cur.listFiles();              // dangling Symlinks can return null
			if (kids == null || kids.length == 0) continue;

			// Filter: readable, and not hidden unless includeHidden
			int n = 0;
			// Moves readable children that are not hidden (unless includeHidden) to the front of
			// the same array, which is then trimmed to n.
			for (File f : kids) {
				if (f == null) continue;
				if (!f.canRead()) continue;              // avoid bad Symlinks etc.
				if (!includeHidden && f.isHidden()) continue;  // Filter hidden folders
				kids[n++] = f; // Compaction
			}
			if (n == 0) continue;
			kids = Arrays.copyOf(kids, n);

			// directories first, then names case-insensitive
			Arrays.sort(kids, DIRS_FIRST_NAME_CI);

			// push in reverse order → left stays first (preorder)
			for (int i = kids.length - 1; i >= 0; i--) {
				// Pushing in reverse order makes the first sorted child the next one popped, which
				// gives preorder.
				stack.push(kids[i]);
			}
		}

		return out;
	}
}
