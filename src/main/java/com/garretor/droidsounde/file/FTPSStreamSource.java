/*
 * Opens and reuses an FTPS session to list the files in a remote directory. The session, the
 * connection details and a cached listing are held in static fields, so every instance shares one
 * client. The constructor records the reference's path and drops the cached listing when the
 * parent directory changes. getFileList reconnects through intGetFTP while the disconnected flag
 * is set, moves into the parent directory and caches listNames, while ftpclose ends the session
 * and sets the flag so the next listing reconnects.
 */
package com.garretor.droidsounde.file;

import android.os.NetworkOnMainThreadException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPSStreamSource extends FileSource {

	private String reference;
	private static String host;
	private static int port;
	private static String username;
	private static String password;
	private static boolean disconnected = true;
	private static String[] ftp_fileslist; //cached names of the files in the current parent directory
	private static FTPSClient ftps;
	private static String ftp_homePath;
	private static String ftp_parentPath;
	private static String ftp_fullPath;
	private static boolean isImplicit;

	public FTPSStreamSource(String reference) {
		super(reference);
		try {
			StringBuilder uri =new StringBuilder("ftp");
			 this.reference=reference;
			 uri.append(reference.substring(reference.indexOf("://")));
			URL ftpURL= new URL(uri.toString());
			ftp_fullPath=ftpURL.getPath();

			// The directory part drops the last segment, so /dir/a.mod gives /dir and /a.mod gives
			// an empty string.
			if (ftp_parentPath==null) ftp_parentPath = ftp_fullPath.substring(0,ftp_fullPath.lastIndexOf("/")); //directory part of the path
			// The parent path is static, so a reference in a different directory must reset the
			// listing that earlier instances cached.
			if (!ftp_parentPath.equals(ftp_fullPath.substring(0,ftp_fullPath.lastIndexOf("/")))){ //so need to check if the path is still the same for the same object
				ftp_parentPath=ftp_fullPath.substring(0,ftp_fullPath.lastIndexOf("/"));
				ftp_fileslist=null;//so get list will actively ask the FTP server again for the list of files
			}
	
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	public static String[] getFtp_fileslist() {
		return ftp_fileslist;
	}

	public static void setFtp_fileslist(String[] ftp_fileslist) {
		FTPSStreamSource.ftp_fileslist = ftp_fileslist;
	}
	
	
	public void reconnectFTP(){
		if (FTPSStreamSource.disconnected) FTPSStreamSource.intGetFTP(this.reference);
	}
	
	@Override
	public Set<String> getFileList() {
		Set<String> tmp = new HashSet<String>();
		// The server is only contacted when nothing is cached; an IOException sets the flag so the
		// next call reconnects.
		if (ftp_fileslist==null) {
			try {
				if (FTPSStreamSource.disconnected) {
					reconnectFTP();
					ftps.changeWorkingDirectory(ftp_parentPath);
				} else {
					ftps.changeWorkingDirectory(ftp_parentPath);
				}
			} catch (IOException e) {
				FTPSStreamSource.disconnected = true;
				e.printStackTrace();  
			}
		}
		if (ftp_fileslist!=null){
			for (String item:ftp_fileslist){
				tmp.add(item);
			}
		}else if (ftp_fileslist==null){
  		
		  try {
			  // The result becomes the cache, and a null result leaves it empty so the next call
			  // asks the server again.
			  ftp_fileslist=ftps.listNames();
			  tmp.clear();
			  if (ftp_fileslist!=null) for (String item:ftp_fileslist){
				tmp.add(item);
			 }


		 } catch (IOException e) {
			e.printStackTrace();
		 }
	  }
	  return tmp;
	}	
	
	public static void ftpclose() {
		if (ftps != null) {
			try {
				ftps.logout();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Disconnect runs in the finally block so the socket is closed even when
					// logout fails.
					ftps.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The flag is set whether or not logout and disconnect succeed.
				FTPSStreamSource.disconnected = true;
			}
		}
	}

	protected static boolean pingFTP(String hostname) {
		InetAddress addr;
		try {
			addr = InetAddress.getByName(hostname);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			return false;
		}
		try {
			// Waits at most 2000 ms, and an unknown host, no reply or an I/O error all give false.
			if (addr.isReachable(2000))
				return true;
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	protected String intgetPath() throws MalformedURLException {
		StringBuilder uri =new StringBuilder("ftp");
		 uri.append(getReference().substring(getReference().indexOf("://")));
		URL ftpURL= new URL(uri.toString());
		String hostname=ftpURL.getHost();
		int portlength=0;
		if (ftpURL.getPort()!=-1) portlength=Integer.valueOf(ftpURL.getPort()).toString().length()+1;//add +1 for the ":" in the host name
		return getReference().substring(getReference().indexOf(hostname)+hostname.length()+portlength);
	}
	
	@Override
	protected URL intGetFTPURL() throws MalformedURLException {
		StringBuilder uri =new StringBuilder("ftp");
		uri.append(getReference().substring(getReference().indexOf("://")));
		return new URL(uri.toString());
	}

	
	public static FTPSClient intGetFTP(String reference) {
		try {
			isImplicit=true;
			if (reference.startsWith("ftpes://")) isImplicit=false;
			StringBuilder uri = new StringBuilder("ftp");
			uri.append(reference.substring(reference.indexOf("://")));
			URL ftpURL = new URL(uri.toString());
			
			host = ftpURL.getHost();
			ftp_fileslist = null;
			ftp_homePath = null;
			if (isImplicit) port = ftpURL.getPort() > -1 ? ftpURL.getPort() : 990;  // Implicit defaults to port 990
			else  port = ftpURL.getPort() > -1 ? ftpURL.getPort() : 21;  // explicit defaults to 21		

			String userInfo = ftpURL.getUserInfo();

			username = "anonymous";
			password = "";

			// "bob:pw" gives bob and pw, ":pw" keeps anonymous with pw, and user info without a
			// colon keeps anonymous with an empty password.
			if (userInfo != null) {
				if (userInfo.contains(":")) {
					username = userInfo.indexOf(":") > 0 ? userInfo.substring(0,
							userInfo.indexOf(":")) : "anonymous";
					password = userInfo.substring(userInfo.indexOf(":") + 1);
				}
			}
			

			
			ftps = new FTPSClient("SSL", isImplicit);
			ftps.setTrustManager(platformTrustManager());
			// The platform HTTPS verifier makes the server certificate match the host that was
			// dialled.
			ftps.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			ftps.setAutodetectUTF8(true);			ftps.setControlEncoding("UTF-8");
			ftps.connect(host, port);
			// PBSZ 0 followed by PROT P is sent after connecting, so data connections for listings
			// and transfers are also encrypted.
			ftps.execPBSZ(0);  // Set protection buffer size
			ftps.execPROT("P");
			ftps.setConnectTimeout(10000);
			ftps.login(username, password);
			int reply = ftps.getReplyCode();
			// A 530 reply means the login was refused: the connected client is returned and the
			// disconnected flag stays set.
			if (reply==530) return ftps;
			// Any 2xx reply is a success, and the client is set to binary mode, passive mode,
			// keep-alive and 512 KiB (524288-byte) buffers before the flag is cleared.
			if ((reply >= 200) && (reply<=299)){
			ftps.setFileType(FTP.BINARY_FILE_TYPE);
			ftps.enterLocalPassiveMode();
			ftps.setControlKeepAliveTimeout(30);
			ftps.setKeepAlive(true);
			ftps.setReceiveBufferSize(524288);
			ftps.setBufferSize(524288);
			FTPSStreamSource.disconnected = false;
			ftp_homePath =ftps.printWorkingDirectory();
			return ftps;
			} else{
			// Any other reply ends the session and clears the shared client.
			ftps.logout();
			ftps.disconnect();
			ftps=null;
			return null;
			}
			
		} catch (NetworkOnMainThreadException | IOException e) {
				e.printStackTrace();
		}
		return null;
	}
	
	public static String getHomePath() {
		return ftp_homePath;
	}

	/**
	 * Uses the default TrustManagerFactory with a null KeyStore, meaning the platform's trusted
	 * certificates, and returns its first X509TrustManager, or null.
	 */
	private static TrustManager platformTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) return tm;
			}
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
}
