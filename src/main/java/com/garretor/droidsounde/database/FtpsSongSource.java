/*
 * Lists a directory on an FTPS or FTPES server for a file browser, caching each listing by its
 * full URL. getFilesInPath returns a cached cursor when one fits; otherwise it records the sort
 * mode in a static field, starts an FTPWorker and returns a one-row placeholder. The worker reuses
 * one static FTPSClient per host, lists and sorts the directory, and stores the cursor in both
 * maps. It then broadcasts REQUERY, or FAILED_SERVER_CONN when it returned null, so the browser
 * asks again and finds the cached result.
 */
package com.garretor.droidsounde.database;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.garretor.droidsounde.FileIdentifier;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.file.FTPSStreamSource;
import com.garretor.droidsounde.utils.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public class FtpsSongSource {

    /**
     * Shared client, replaced when the requested host changes and set to null when it is neither
     * available nor connected, so the next request reconnects.
     */
    public static FTPSClient cur_ftp;
    private static final String TAG = "FtpSongSource";
    /**
     * Host the shared client was opened for; a request for any other host logs out and replaces
     * the client.
     */
    private static String cur_host = "";
    /**
     * Set by getFilesInPath before the worker starts and read by the worker when sorting and
     * caching; 1 selects date order, any other value name order.
     */
    private static int sorting_mode;
    /**
     * Keyed by the full URL as passed in; getFilesInPath removes entries that are stale, in
     * another sort order, or fetched while caching is off.
     */
    private static Map<String, CacheEntry> dirMap =
            new HashMap<String, CacheEntry>();
    /**
     * Receives the same entries as dirMap, but no shown code removes from it, so the last listing
     * of each path stays readable after dirMap drops it.
     */
    private static Map<String, CacheEntry> allfilesdirMap =
            new HashMap<String, CacheEntry>();
    private Context context;

    public FtpsSongSource(Context context) {
        this.context = context;
    }
    

	public static void resetdirMap(Context context) {
		// Only dirMap is cleared; getFilesInCurPath still sees earlier listings through
		// allfilesdirMap.
		dirMap.clear();
	}
	
	public static MatrixCursor getFilesInCurPath(String dir){
		CacheEntry entry;
		// The dirMap lock also guards allfilesdirMap, since the worker writes both maps under it.
		synchronized (dirMap) {
			entry = allfilesdirMap.get(dir);
		}
		return entry == null ? null : entry.cursor;
	}
	
	
    /**
     * Method for retrieving the files at a specific server path
     * 
     * Returns a MatrixCursor with information necessary for the browser
     * Queues the actual file retrieval process to an asynchronous worker thread
     * 
     * @param context Android context
     * @param dir url to the directory to be parsed
     * @param sorting_mode integer identifying how the contents shall be sorted
     * @return a Cursor for the list adapter
     */
	public MatrixCursor getFilesInPath(Context context,String dir,int sorting_mode) {
		boolean enablecache = PlayerActivity.prefs
				.getBoolean("cache_network_folders", true);
		CacheEntry cache_item;

		synchronized (dirMap) {
			cache_item = dirMap.get(dir);
			// For example, an entry with status -4 and the same sort order is removed but still
			// returned this once, so the next call fetches again. An entry sorted by name (0) when
			// date (1) is asked for is removed and discarded, so a fetch starts now.
			if (cache_item != null) {
				// stale entries are handed out once more, then dropped; one in another sort order
				// is listed again
				if (cache_item.status < 0
						|| (cache_item.sorting != sorting_mode)
						|| !enablecache) {
					dirMap.remove(dir);
					if (cache_item.sorting != sorting_mode)
						cache_item = null;
				}
			}
		}

		if (cache_item != null) {
			Log.d(TAG, "IN CACHE!");
			return cache_item.cursor;
		} else {
			// Must be set before execute so the worker sorts and tags its cache entry with this
			// mode.
			FtpsSongSource.sorting_mode = sorting_mode;
			new FTPWorker().execute(dir);

			MatrixCursor cursor = new MatrixCursor(new String[] { "TITLE",
					"TYPE", "PATH", "FILENAME" });

			// The placeholder row uses type 264 with a null path; the real listing replaces it
			// when the REQUERY broadcast makes the browser call again.
			cursor.addRow(new Object[] { "...working...",
					264, null, "" });

			return cursor;

		}

	}
	
	
	/**
	 * Private subclass for asynchronously retrieving the FTP file listing
	 * This class parses the FTP URL path and then uses the apache commons Library to
	 * retrieve the files and folders at that path.
	 * The results will be written into a MatrixCursor and the outcome broadcasted through Intent messages.
	 */
    private class FTPWorker extends AsyncTask<String,Void,MatrixCursor>{
    	
    	/**
    	 * Comparator for sorting files by name
    	 */
    	 Comparator<? super FTPFile> filecomparator_by_name = 
    			 new Comparator<FTPFile>(){
    		  
			@Override
			public int compare(FTPFile entry1, FTPFile entry2) {
				// Directories always precede files; within each group names compare
				// case-insensitively, so a directory "zz" comes before a file "a.mod".
				if(entry1.isDirectory()){
		    		 if(entry2.isDirectory()){
		    			 return String.valueOf(entry1.getName().toLowerCase()).compareTo(
		    					 	entry2.getName().toLowerCase());
		    		 	}
		    		 else {
		    			 return -1;
		    		 	}
		    	 	}
		    	 else{
		    		 if(entry2.isDirectory()){
		    			 return 1;
		    		 	}
		    		 else{
		    			 return String.valueOf(entry1.getName().toLowerCase()).compareTo(
	    					 	entry2.getName().toLowerCase());	    
		    		 	}
		    	 	}
				
			}
    	 };
    	 
    	 /**
    	  * Comparator for sorting files by last modification time
    	  */
    	 Comparator<? super FTPFile> filecomparator_by_date = 
    			 new Comparator<FTPFile>(){
    		  
			@Override
			public int compare(FTPFile entry1, FTPFile entry2) {
				// Directories precede files; entry2 is compared to entry1 so each group runs
				// newest first.
				if(entry1.isDirectory()){
		    		 if(entry2.isDirectory()){
		    			 return ((Long)entry2.getTimestamp().getTimeInMillis()).compareTo(
		    					 ((Long)entry1.getTimestamp().getTimeInMillis()));
		    		 	}
		    		 else {
		    			 return -1;
		    		 	}
		    	 	}
		    	 else{
		    		 if(entry2.isDirectory()){
		    			 return 1;
		    		 	}
		    		 else{
		    			 return ((Long)entry2.getTimestamp().getTimeInMillis()).compareTo(
		    					 ((Long)entry1.getTimestamp().getTimeInMillis()));	    
		    		 	}
		    	 	}
				
			}
    	 };
    	 
    	 /**
    	  * Method for extracting the host-relative path from a complete URL
    	  * 
    	  * @param fullpath complete path including protocol specification and host name
    	  * @return the part following the host name and port, or null if the URL is malformed
    	  */
    	public String getPath(String fullpath) {
    		int port_length = 0;
    		String proto_replaced_url = "ftp" + fullpath.substring(fullpath
					.indexOf("://"));
    		URL newurl;
			try {
				newurl = new URL(proto_replaced_url);
				String hostname = newurl.getHost();

				if (newurl.getPort() != -1) {
					port_length = ((Integer) newurl.getPort()).toString()
							.length() + 1;

				}

				int hostname_off = fullpath.indexOf(hostname);
				String dir = fullpath.substring(hostname_off
						+ hostname.length() + port_length);
				return dir;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
    		return null;
		}
    	
		@Override
		protected MatrixCursor doInBackground(String... source) {
			
			String fullpath;
			
			int errorcode = 0;
			MatrixCursor cursor = new MatrixCursor(new String[] { "TITLE",
					"TYPE", "PATH", "FILENAME" });
			fullpath = source[0];
			String proto_replaced_url = "ftp" + fullpath.substring(fullpath
					.indexOf("://"));

			URL newurl;

			try {
				newurl = new URL(proto_replaced_url);
				String dir = getPath(fullpath);

				// Collapses doubled slashes from joining a base URL and a subpath.
				if (dir.contains("//")) {
					dir = dir.replace("//", "/");
				}

				// Any other scheme leaves errorcode -1 and an empty cursor, which is still cached
				// and returned, so REQUERY is sent.
				if (fullpath.contains("ftps://")
						|| fullpath.contains("ftpes://")) {

					if (!cur_host.equals(newurl.getHost())) {
						cur_host = newurl.getHost();
						if (cur_ftp != null) {
							// The field is cleared before logout; logout and disconnect are caught
							// separately so a failed logout still leads to disconnect.
							FTPSClient old_ftp = cur_ftp;
							cur_ftp = null;
							try {
								old_ftp.logout();
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								old_ftp.disconnect();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						cur_ftp = FTPSStreamSource.intGetFTP(fullpath);
					}

					// Up to five attempts, 200 ms apart. After the fifth failure, a failure
					// broadcast goes out here and returning null sends another from onPostExecute;
					// nothing is cached.
					int tries = 5;
					while (cur_ftp == null) {
						cur_ftp = FTPSStreamSource.intGetFTP(fullpath);
						java.lang.Thread.sleep(200);
						tries--;
						if (tries == 0) {
							Intent intent = new Intent(
									"com.garretor.droidsounde.FAILED_SERVER_CONN");
							context.sendBroadcast(intent);

							cursor.close();
							return null;
						}
					}

					cur_ftp.setAutodetectUTF8(true);
					// A reply code outside 200–299 triggers one reconnect; if that still fails,
					// null is returned without caching.
					if (cur_ftp.isAvailable() || cur_ftp.isConnected()) {
						int ret = cur_ftp.getReplyCode();
						if (ret < 200 || ret > 299) {
							cur_ftp = FTPSStreamSource.intGetFTP(fullpath);
							ret = (cur_ftp == null) ? 0 : cur_ftp.getReplyCode();
							if (ret < 200 || ret > 299) {
								cursor.close();
								return null;

							}
						}
					} else {
						cur_ftp = null;
						cursor.close();
						return null;
					}

					Log.d(TAG, "FTP changing directory");
					// The URL path is resolved under the server home path that FTPSStreamSource
					// reports.
					String full_dir = FTPSStreamSource.getHomePath() + dir;

					full_dir = full_dir.replace("//", "/");

					if (!cur_ftp.changeWorkingDirectory(full_dir)) {
						cursor.close();
						return null;
					}
					
					// The bare name list goes to FTPSStreamSource before the detailed listing is
					// read.
					FTPSStreamSource.setFtp_fileslist(cur_ftp.listNames());
					
					FTPFile[] files = cur_ftp.listFiles();
					Arrays.sort(files,(sorting_mode==1)?
							filecomparator_by_date:filecomparator_by_name );
					
					for (int i = 0; i < files.length; i++) {

						int status;
						int type = files[i].getType();
						String fname = files[i].getName();
						String title = files[i].getName();

						// Skips "." and "..". Files are kept only if they are not playlists or
						// archives and canHandle returns non-null. Entries of other types, such as
						// links, are dropped.
						if (!fname.equals(".") && !fname.equals("..")) {
							if (type == FTPFile.FILE_TYPE) {
								if (!FileIdentifier
										.hasPlaylistExtension(fname)  && !FileIdentifier.hasArchiveExtension(fname) ) {
									
									if (FileIdentifier.canHandle(fname) != null) {
										status = 264;
										String tempfullpath = fullpath;
										if (fullpath.endsWith("/")) {
											tempfullpath = fullpath.substring(
													0, fullpath.length() - 1);
										}

										cursor.addRow(new Object[] { title,
												status, tempfullpath, fname });

									}
								}

							} else if (type == FTPFile.DIRECTORY_TYPE) {
								status = 256;
							

								cursor.addRow(new Object[] { title, status,
										null, fname });

							}

						}
					}

					Log.d(TAG, "All successfully done");

				} else {
					errorcode = -1;
				}
			} catch (MalformedURLException e) {
				// The later put still caches this entry with a negative status, which
				// getFilesInPath hands out once and then drops.
				dirMap.remove(fullpath);
				e.printStackTrace();
				errorcode = -3;

			} catch (IOException e) {
				dirMap.remove(fullpath);
				e.printStackTrace();
				errorcode = -4;
			} catch (InterruptedException e) {
				dirMap.remove(fullpath);
				e.printStackTrace();
				errorcode = -5;
			}

			synchronized (dirMap) {
				// Both maps get separate entries that share one cursor.
				dirMap.put(fullpath, new CacheEntry(cursor, errorcode,
						sorting_mode));
				allfilesdirMap.put(fullpath, new CacheEntry(cursor, errorcode,
						sorting_mode));

			}

			return cursor;

		}


		@Override
		protected void onPostExecute(MatrixCursor result) {
			Intent intent;
			// Null comes only from the early returns in doInBackground.
			if (result == null) {
				intent = new Intent(
						"com.garretor.droidsounde.FAILED_SERVER_CONN");
			} else {
				intent = new Intent("com.garretor.droidsounde.REQUERY");

			}
			context.getApplicationContext().sendBroadcast(intent);

		}
    	
    }

    /**
     * Holds a cursor with the status it was fetched with (0 on success, -1, -3, -4 or -5 on error)
     * and the sort mode in force at that time.
     */
    private static class CacheEntry {

        public int status;
        public MatrixCursor cursor;
        public int sorting;

        public CacheEntry(MatrixCursor cursor, int status, int sorting) {
            this.status = status;
            this.cursor = cursor;
            this.sorting = sorting;
        }

    }

}
