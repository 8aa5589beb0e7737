package com.garretor.droidsounde.file;

import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SMBStreamSource extends FileSource {
    /**
     * Names from the last successful getFileList; null until then.
     */
    private String[] smb_fileslist;
    private String reference;
    private static boolean remotefileExists;
    private static boolean disconnected=true;
    private SmbFile cur_smb;

    /**
     * Lists live on every call instead of returning smb_fileslist; returns null when there is no
     * cur_smb or the listing fails.
     */
    public String[] getsmb_fileslist() {
        try {
            if (cur_smb != null)
                return cur_smb.list();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return null;

    }

    public SMBStreamSource(String reference) {
        super(reference);

        this.reference = reference;
        Uri uri = Uri.parse(reference);

        String uri_host = uri.getHost();
        String uri_userInfo = uri.getUserInfo(), username = null, password = null;
        // The split is limited to two parts so a password may contain colons, e.g. "bob:pa:ss"
        // gives bob and "pa:ss". Without a colon, both credentials stay null.
        if (uri_userInfo != null && uri_userInfo.contains(":")) {
            String[] split = uri_userInfo.split(":", 2);
            username = split[0];
            password = split[1];
        }

        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(uri_host, username, password);
        try {
            cur_smb = new SmbFile(reference, auth);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void reconnectSMB(String refpath) {
        if (disconnected)
            intGetSMB(refpath);
    }
    @Override
    public Set<String> getFileList() {
        var list = new HashSet<String>();
        if (smb_fileslist == null && disconnected) {
            reconnectSMB(this.reference.substring(0, this.reference.lastIndexOf("/") + 1));
        }
        if (cur_smb != null) {
            try {
                // On failure the error is printed and the set returned is empty.
                this.smb_fileslist = cur_smb.list();
                for (var entry : smb_fileslist)
                    list.add(entry);
            } catch (SmbException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Only drops the reference; no network call is made.
     */
    public void smbclose() {
        cur_smb = null;
    }
    @Override
    public SmbFile intGetSMB(String reference) {
        try {

            Uri uri = Uri.parse(reference);
            this.reference = reference;

            String uri_host = uri.getHost();
            String uri_userInfo = uri.getUserInfo(), username = null, password = null;
            if (uri_userInfo == null)
                return null;
            if (uri_host == null)
                return null;
            if (uri_userInfo.contains(":")) {
                String[] split = uri_userInfo.split(":", 2);
                username = split[0];
                password = split[1];
            }


            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(uri_host, username, password);
            try {
                cur_smb = new SmbFile(reference, auth);
                remotefileExists=cur_smb.exists();
                if (!remotefileExists) {
                    return null;
                }
                // This receive buffer size is global jcifs configuration and is set only after the
                // target has been found to exist.
                Config.setProperty("jcifs.smb.client.rcv_buf_size", "65535");

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (SmbException e) {
                e.printStackTrace();

            }
            return cur_smb;
        } catch (NetworkOnMainThreadException e) {
            e.printStackTrace();

        }
        return null;
    }

}
