package com.garretor.droidsounde.file;

import android.os.NetworkOnMainThreadException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * A file on a plain FTP server, the sibling of FTPSStreamSource: the session, the login data and
 * the cached listing of the current folder are static and shared by all instances.
 */
public class FTPStreamSource extends FileSource {

	private static boolean disconnected = true;
	private static String[] ftp_fileslist; //cached names of the files in the current parent directory
	private static FTPClient ftp;
	private static String ftp_homePath;
	private static String ftp_parentPath;

	public FTPStreamSource(String reference) {
		super(reference);
		try {
			String fullPath = new URL(reference).getPath();
			String parentPath = fullPath.substring(0, Math.max(0, fullPath.lastIndexOf("/")));
			// The cache belongs to one folder; another folder drops it.
			if (!parentPath.equals(ftp_parentPath)) {
				ftp_parentPath = parentPath;
				ftp_fileslist = null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public static void setFtp_fileslist(String[] ftp_fileslist) {
		FTPStreamSource.ftp_fileslist = ftp_fileslist;
	}

	@Override
	public Set<String> getFileList() {
		Set<String> tmp = new HashSet<String>();
		if (ftp_fileslist == null) {
			try {
				if (disconnected)
					intGetFTP(getReference());
				if (ftp != null && ftp.changeWorkingDirectory(((ftp_homePath != null ? ftp_homePath : "") + ftp_parentPath).replace("//", "/")))
					ftp_fileslist = ftp.listNames();
			} catch (IOException e) {
				disconnected = true;
				e.printStackTrace();
			}
		}
		if (ftp_fileslist != null)
			tmp.addAll(Arrays.asList(ftp_fileslist));
		return tmp;
	}

	/**
	 * Opens a new session for the host of reference: port 21 unless given, anonymous with an
	 * empty password unless "user:password@" is given. Null when it fails.
	 */
	public static FTPClient intGetFTP(String reference) {
		try {
			URL ftpURL = new URL(reference);
			ftp_fileslist = null;
			ftp_homePath = null;
			int port = ftpURL.getPort() > -1 ? ftpURL.getPort() : 21;
			String username = "anonymous";
			String password = "";
			String userInfo = ftpURL.getUserInfo();
			if (userInfo != null && userInfo.contains(":")) {
				username = userInfo.indexOf(":") > 0 ? userInfo.substring(0, userInfo.indexOf(":")) : "anonymous";
				password = userInfo.substring(userInfo.indexOf(":") + 1);
			}

			ftp = new FTPClient();
			ftp.setAutodetectUTF8(true);
			ftp.setControlEncoding("UTF-8");
			ftp.setConnectTimeout(10000);
			ftp.connect(ftpURL.getHost(), port);
			ftp.login(username, password);
			int reply = ftp.getReplyCode();
			if (reply < 200 || reply > 299) {
				ftp.disconnect();
				ftp = null;
				return null;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			ftp.setControlKeepAliveTimeout(30);
			ftp.setKeepAlive(true);
			disconnected = false;
			ftp_homePath = ftp.printWorkingDirectory();
			return ftp;
		} catch (NetworkOnMainThreadException | IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getHomePath() {
		return ftp_homePath;
	}
}
