/*
 * Lists a directory on an SMB share as a MatrixCursor for browsing, caching each listing per path
 * in two static maps. getFilesInPath serves a cached cursor when its status and sort mode still
 * fit; otherwise it starts an SMBWorker and returns a one-row placeholder at once. The worker
 * reads user and password from the URI, lists the directory with NTLM authentication, sorts and
 * filters the entries, and stores the cursor (or null with a negative status) in both maps. It
 * then broadcasts a requery or error intent, so the caller asks again and gets the cached cursor.
 * getFilesInCurPath reads the second map, which resetdirMap does not clear.
 */
package com.garretor.droidsounde.database;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.garretor.droidsounde.FileIdentifier;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.garretor.droidsounde.utils.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbSongSource {
	
	private static String errorMsg;
	/**
	 * Set to -2 only on an authentication failure, and read in onPostExecute to pick which intent
	 * to broadcast.
	 */
	private int errorCode;

	/**
	 * Keyed by the path exactly as passed in; both maps are guarded by the dirMap monitor.
	 */
	private static Map<String, CacheEntry> dirMap = new HashMap<String, CacheEntry>();
	private static Map<String, CacheEntry> allfilesdirMap = new HashMap<String, CacheEntry>();
	
	private Context context;
	private static final String TAG = "FtpSongSource";
	private static int sorting_mode = 0;

	/**
	 * status is 0 on success, -1 on an authentication failure, -3 for a malformed URL and -4 for
	 * other I/O errors; sorting records the mode the listing was sorted with.
	 */
	private static class CacheEntry {
		public int status;
		public int sorting;
		public MatrixCursor cursor;

		public CacheEntry(MatrixCursor cursor, int stat, int sorting) {
			status = stat;
			this.cursor = cursor;
			this.sorting = sorting;
		}
	}
	
	public SmbSongSource(Context ctx) {
		context = ctx;
	}
	
	public static void resetdirMap(Context context) {
		SmbSongSource.dirMap.clear();
	}
	
	/**
	 * Returns null if the path was never listed, or if its last listing failed, since the stored
	 * cursor is then null.
	 */
	public static MatrixCursor getFilesInCurPath(String passedPath) {
		CacheEntry entry;
		synchronized (dirMap) {
			entry = SmbSongSource.allfilesdirMap.get(passedPath);
		}
		return entry == null ? null : entry.cursor;
	}
	
	/**
	 * Puts directories before files, then sorts case-insensitively by name within each group; if
	 * isDirectory throws, the pair is ordered -1.
	 */
	Comparator<? super SmbFile> filecomparator_by_name = new Comparator<SmbFile>() {
		
		@Override
		public int compare(SmbFile file1, SmbFile file2) {
			try {
				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						return String.valueOf(file1.getName().toLowerCase())
								.compareTo(
										file2.getName().toLowerCase());
					} else {
						return -1;
					}
				} else {
					if (file2.isDirectory()) {
						return 1;
					} else {
						return String.valueOf(file1.getName().toLowerCase())
								.compareTo(
										file2.getName().toLowerCase());
					}
				}
			} catch (SmbException e) {
				e.printStackTrace();
			}
			return -1;
		}
	};

	/**
	 * Newest first within each group: file1 at 200 and file2 at 100 gives Long(100).compareTo(200)
	 * = -1, so file1 comes first.
	 */
	Comparator<? super SmbFile> filecomparator_by_date = new Comparator<SmbFile>() {
		
		@Override
		public int compare(SmbFile file1, SmbFile file2) {
			try {
				if (file1.isDirectory()) {
					if (file2.isDirectory()) {
						return Long.valueOf(file2.lastModified()).compareTo(
								file1.lastModified());
					} else {
						return -1;
					}
				} else {
					if (file2.isDirectory()) {
						return 1;
					} else {
						return Long.valueOf(file2.lastModified()).compareTo(
								file1.lastModified());
					}
				}
			} catch (SmbException e) {
				e.printStackTrace();
			}
			return -1;
		}
	};

	public MatrixCursor getFilesInPath(Context context, String passedPath, int sorting) {

		boolean caching_enabled = PlayerActivity.prefs.getBoolean("cache_network_folders", true);

		CacheEntry ce = null;
		synchronized(dirMap) {
			ce = dirMap.get(passedPath);
			if (ce != null) {
				// a stale entry is dropped from the cache; with caching off it is still served this once
				if (ce.status < 0 || ce.sorting != sorting || !caching_enabled) {
					dirMap.remove(passedPath);
					if (ce.status < 0 || ce.sorting != sorting)
						ce = null;
				}
			}
		}
		
		if (ce != null) {
			Log.d(TAG, "IN CACHE!");
			return ce.cursor;
		}
		// Static, so the worker reads the mode of the most recent request from any instance.
		SmbSongSource.sorting_mode = sorting;
		// Runs in the background; its result reaches the UI only through the broadcast and a later
		// call that hits the cache.
		new SMBWorker().execute(passedPath);

		// placeholder cursor shown while the worker lists the share:
		MatrixCursor tempCursor = new MatrixCursor(new String[] {
				"TITLE", "TYPE", "PATH",
				"FILENAME" });
		tempCursor.addRow(new Object[] { "...working...",
				Integer.valueOf(264), null, "" });

		return tempCursor;
	}
		

	private class SMBWorker extends AsyncTask<String, Void, MatrixCursor> {
		@Override
		protected MatrixCursor doInBackground(String... path_params) {

			MatrixCursor matrixCursor = new MatrixCursor(new String[] {
					"TITLE", "TYPE", "PATH",
					"FILENAME", "FILESIZE" });
			int status = 0;
			String passedPath = path_params[0];

			try {
				Uri source_uri = Uri.parse(passedPath);
				String host = source_uri.getHost();
				String ui = source_uri.getUserInfo();
				String user = null;
				String pass = null;

				// With no colon, both stay null; "user:" splits to one element, so pass stays
				// null; "a:b:c" gives three elements and sets neither.
				if (ui != null && ui.contains(":")) {
					String[] up = ui.split(":");
					if (up.length == 1)
						user = up[0];
					if (up.length == 2) {
						user = up[0];
						pass = up[1];
					}
				}

				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
						host, user, pass);

				// trailing slash is imperatively needed to know for sure if path is directory
				String dirPath = passedPath;
				if (!dirPath.endsWith("/"))
					dirPath = dirPath + "/";
				
				// The trailing slash is added above; an SmbException thrown here is an IOException
				// and is handled by the catches below.
				SmbFile[] files = (new SmbFile(dirPath, auth)).listFiles();

				Comparator<? super SmbFile> comp = filecomparator_by_name;
				// Mode 1 sorts by date; any other value sorts by name.
				if (SmbSongSource.sorting_mode == 1)
					comp = filecomparator_by_date;

				Arrays.sort(files, comp);

				Log.d(TAG, "SMB CONNECTED, GOT FILELIST");

				for (int i = 0; i < files.length; i++) {
					String singleFile = files[i].getName();
					String title = files[i].getName();
					int flength = files[i].getContentLength();

					if (singleFile.equals(".") || singleFile.equals("..")) 
						continue;

					// Playlists and archives are left out of the listing, whatever their type.
					if (FileIdentifier.hasPlaylistExtension(singleFile))
						continue;

					if (FileIdentifier.hasArchiveExtension(singleFile)) 
						continue;

					if (files[i].isFile() == true) {
						// A file is listed only if at least one plugin claims its name.
						List<DroidSoundPlugin> handlingPlugin = FileIdentifier.canHandle(singleFile);
						if ((handlingPlugin == null) || (handlingPlugin.isEmpty())) {
							continue;
						}

						String passedPath2 = passedPath;
						if (passedPath2.endsWith("/"))
							passedPath2 = passedPath2.substring(0, passedPath2.length()-1);

						// E.g. a length of 1024 gives "1024 bytes".
						String strfsize = String.format("%d bytes", flength);
						matrixCursor.addRow(new Object[] { title, Integer.valueOf(264), passedPath2, singleFile, strfsize });
						
					} else if (files[i].isDirectory()) {
						matrixCursor.addRow(new Object[] { title, Integer.valueOf(256), null, singleFile, ""});
					}
				}
				
			} catch (SmbAuthException e) {
				matrixCursor = null;
				status = -1;
				errorCode = -2;
				errorMsg = e.getMessage();
				Log.d(TAG, errorMsg);
				dirMap.remove(passedPath);
				e.printStackTrace();
			} catch (MalformedURLException e) {
				matrixCursor = null;
				status = -3;
				dirMap.remove(passedPath);
				e.printStackTrace();
			} catch (IOException e) {
				matrixCursor = null;
				status = -4;
				dirMap.remove(passedPath);
				e.printStackTrace();
			}

			// A failure stores a null cursor with a negative status; getFilesInPath then drops
			// that entry and lists the directory again.
			synchronized (dirMap) {
				dirMap.put(passedPath, new CacheEntry(matrixCursor, status,
						SmbSongSource.sorting_mode));
				allfilesdirMap.put(passedPath, new CacheEntry(matrixCursor, status,
						SmbSongSource.sorting_mode));
			}

			return matrixCursor;
		}

		@Override
		protected void onPostExecute(MatrixCursor result) {
			Intent requeryIntent;
			if (result == null) {
				// An authentication failure gets its own intent; every other failure reports a
				// failed server connection.
				if (errorCode == -2) {
					requeryIntent = new Intent("com.garretor.droidsounde.SMB_ERROR1");
				} else {
					requeryIntent = new Intent("com.garretor.droidsounde.FAILED_SERVER_CONN");
				}
			} else {
				requeryIntent = new Intent("com.garretor.droidsounde.REQUERY");
			}

			context.getApplicationContext().sendBroadcast(requeryIntent);
		}
	}

}
