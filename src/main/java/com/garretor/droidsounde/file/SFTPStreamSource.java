/*
 * Opens an SFTP connection with JSch from a reference URL and lists the file names in that
 * reference's parent directory. All connection state is static: the session, channel, sftp, the
 * disconnected flag, the credentials, the parent path and the cached listing. Every instance
 * therefore shares one connection and one listing. The constructor works out the parent path and
 * drops the cached listing when that path changes. getFileList returns the cached names, or else
 * reconnects through intGetFTP if the flag says disconnected, then lists the parent path and
 * caches the result. sftpclose tears the shared connection down, so the next listing reconnects.
 */
package com.garretor.droidsounde.file;

import android.os.Environment;
import android.os.NetworkOnMainThreadException;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class SFTPStreamSource extends FileSource {

    /**
     * Directory part of the most recent reference's path, shared by all instances; getFileList
     * changes into it and lists it.
     */
    private static String ftp_parentPath;

    /**
     * Home directory reported by the server after a successful connect; intGetFTP resets it to
     * null while it reconnects.
     */
    private static String ftp_homePath;

    private String reference;
    /**
     * Cached names of the parent directory; null means getFileList must ask the server again.
     */
    private static String[] ftp_fileslist;

    public static String[] getFtp_fileslist() {
        return ftp_fileslist;
    }

    /**
     * Replaces the cache with the entries' file names in the same order; ls must not be null.
     */
    public static void setFtp_fileslist(ChannelSftp.LsEntry[] ls) {
        ftp_fileslist = new String[ls.length];
        for (int i = 0; i < ls.length; i++) {
            ftp_fileslist[i] = ls[i].getFilename();
        }
    }

    public SFTPStreamSource(String reference) {
        super(reference);

        try {
            this.reference = reference;
            URL url = new URL("ftp" + reference.substring(reference.indexOf("://")));
            ftp_fullPath = url.getPath();
            // The first reference seen sets the parent path, e.g. path "/music/a.sid" gives
            // "/music".
            if (ftp_parentPath==null)
                ftp_parentPath = ftp_fullPath.substring(0,ftp_fullPath.lastIndexOf("/"));
            // A reference in another directory moves the shared parent path and drops the cached
            // names, so the next getFileList reads the new directory instead of the old listing.
            if (!ftp_parentPath.equals(ftp_fullPath.substring(0,ftp_fullPath.lastIndexOf("/")))) {
                ftp_parentPath = ftp_fullPath.substring(0,ftp_fullPath.lastIndexOf("/"));
                ftp_fileslist = null;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Path part of the most recent reference, shared by all instances.
     */
    private static String ftp_fullPath;
    /**
     * Reconnects only when the shared flag says disconnected; the new channel lands in the static
     * sftp that every instance uses.
     */
    public void reconnectFTP() {
        if (disconnected) {
            intGetFTP(this.reference);
        }
    }
    @Override
    public Set<String> getFileList() {
        var list = new HashSet<String>();
        // A cached listing is returned without any network access.
        if (ftp_fileslist != null) {
            for (var entry : ftp_fileslist)
                list.add(entry);
        } else if (ftp_fileslist == null) {
            try {
                if (disconnected) {
                    reconnectFTP();
                    // If the reconnect did not leave a channel behind, an empty set is returned
                    // instead of calling into a null channel.
                    if (sftp == null)
                        return list;
                    // A failed cd is only printed; the listing below still runs, because it passes
                    // the absolute parent path to ls.
                    sftp.cd(ftp_parentPath);
                } else {
                    sftp.cd(ftp_parentPath);
                }
            } catch (SftpException e) {
                e.printStackTrace();
            }
            try {
                // ls returns a raw Vector of ChannelSftp.LsEntry, which is why each element is
                // cast before its name is read.
                Vector v1 = sftp.ls(ftp_parentPath);
                ftp_fileslist = new String[v1.size()];
                for (int i = 0; i < ftp_fileslist.length; i++) {
                    ftp_fileslist[i] = ((ChannelSftp.LsEntry) v1.get(i)).getFilename();
                }
                list.clear();
                for (var entry : ftp_fileslist)
                    list.add(entry);
            } catch (SftpException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    private static Channel channel;
    private static Session session;
    private static ChannelSftp sftp;
    /**
     * Starts as true so that the first listing connects; intGetFTP clears it only after the
     * channel reports connected.
     */
    private static boolean disconnected=true;
    private static String username;
    private static String host;
    private static String password;
    private static int port;
    /**
     * The disconnected flag is raised only when a channel existed, but the sftp field is cleared
     * and any session is disconnected in either case.
     */
    public static void sftpclose() {
        if (sftp!=null) {
            sftp.quit();
            sftp.disconnect();
            disconnected=true;
        }
        sftp=null;
        if (session!=null)
            session.disconnect();
    }
    @Override
    protected String intgetPath() throws MalformedURLException {
        URL url = new URL("ftp" + getReference().substring(getReference().indexOf("://")));
        var original = getReference();
        var ref = original.substring(original.indexOf(url.getHost()) + url.getHost().length() + (url.getPort()==-1?0:Integer.valueOf(url.getPort()).toString().length() + 1));
        return ref;
    }

    @Override
    protected URL intGetFTPURL() throws MalformedURLException {
        URL ftp = new URL("ftp" + getReference().substring(getReference().indexOf("://")));
        return ftp;
    }

    /**
     * Builds a new JSch session from the reference, replaces the shared session, channel and sftp,
     * and resets the cached listing and home path. Any failure is printed and the method returns
     * null.
     */
    public static ChannelSftp intGetFTP(String reference) {
        try {

            URL url = new URL("ftp" + reference.substring(reference.indexOf("://")));
            JSch jsch = new JSch();

            host=url.getHost();
            ftp_fileslist=null;
            ftp_homePath=null;
            // Port 22 is used when the URL gives none.
            port=url.getPort()> -1?url.getPort():22;
            var ui = url.getUserInfo();
            username="anonymous";
            password="";
            // User info without a colon is ignored, so the login stays "anonymous" with an empty
            // password. "bob:secret" gives bob/secret, while ":secret" keeps "anonymous" and uses
            // "secret".
            if (ui != null && ui.contains(":")) {
                username=ui.indexOf(":")>0?ui.substring(0,ui.indexOf(":")):"anonymous";
                password=ui.substring(ui.indexOf(":") + 1);
            }
            session = jsch.getSession(username, host, port);
            session.setPassword(password);

            Properties config = new Properties();
            // hostKeyChecking must run before connect because it also loads the known_hosts file
            // into this JSch instance.
            config.put("StrictHostKeyChecking", hostKeyChecking(jsch, host, port));
            session.setConfig(config);
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            sftp = (ChannelSftp) channel;
            // The timeout is set only after connecting, so it applies to later socket reads rather
            // than to the connect itself.
            session.setTimeout(10000);
            // A channel that did not come up is closed and null is returned with disconnected
            // still true, so the next call tries again.
            if (!sftp.isConnected()) {
                session.disconnect();
                channel.disconnect();
                sftp.disconnect();
                return null;
            } else
                disconnected=false;


            ftp_homePath = sftp.getHome();

            return sftp;

        } catch (NetworkOnMainThreadException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSchException e) {
            e.printStackTrace();
        } catch (SftpException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Reads the server keys met before from droidsound/known_hosts and gives the
     * StrictHostKeyChecking value for this server: a server met for the first time is trusted and
     * its key stored ("no" adds it); a known server must show the stored key ("yes").
     */
    public static String hostKeyChecking(JSch jsch, String host, int port) throws JSchException {
        // createNewFile leaves an existing file untouched and only makes sure JSch has a file to
        // read and to write new keys into.
        File knownHosts = new File(Environment.getExternalStorageDirectory(), "droidsound/known_hosts");
        try {
            knownHosts.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        jsch.setKnownHosts(knownHosts.getPath());
        // known_hosts lists servers on other ports as "[host]:port", e.g. port 2222 gives
        // "[host]:2222".
        String entry = port == 22 ? host : "[" + host + "]:" + port;
        return jsch.getHostKeyRepository().getHostKey(entry, null).length == 0 ? "no" : "yes";
    }

    /**
     * Null until intGetFTP has connected successfully.
     */
    public static String getHomePath() {
        return ftp_homePath;
    }
}
