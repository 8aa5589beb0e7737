package com.garretor.droidsounde.file;

import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.net.ftp.FTPClient;

/**
 * A song file wherever it is: a local file, an entry of an archive, a file on an FTP, FTPS, SFTP,
 * SMB or HTTP server, a stream or bytes in memory. Subclasses supply the content through one of
 * the intGet* hooks; getFile() copies anything that is not a local file into the FileCache, so
 * native loaders get a real path, and getPath()/getParentPath() name that local copy.
 */
public class FileSource {
    private static final String TAG = FileSource.class.getSimpleName();
    /** Archive types a reference can step into, as "<archive>.<EXT>/<entry>". */
    private static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<>(Arrays.asList("7Z", "ZIP", "RAR", "RSN", "LHA", "LZH", "7ZIP"));
    private static final int HTTP_TIMEOUT = 60000;

    private String reference;
    private File file;
    private long size = -1;
    private byte[] buffer;

    public FileSource() {
    }

    public FileSource(String reference) {
        this.reference = reference;
    }

    public FileSource(File f) {
        this.reference = f.getPath();
    }

    public static FileSource create(String reference) {
        return getFileSource(reference, -1);
    }

    /**
     * Picks the source for a reference; index is the position of an archive entry as the archive
     * listing gives it, or -1 to find the entry by name. An archive reference ending in "/" is the
     * archive itself, for getArcFileList().
     */
    public static FileSource getFileSource(String reference, long index) {
        String lower = reference.toLowerCase(Locale.US);
        if (lower.startsWith("sftp://"))
            return new SFTPStreamSource(reference);
        if (lower.startsWith("ftps://") || lower.startsWith("ftpes://"))
            return new FTPSStreamSource(reference);
        if (lower.startsWith("ftp://"))
            return new FTPStreamSource(reference);
        if (lower.startsWith("smb://"))
            return new SMBStreamSource(reference);
        if (lower.startsWith("http://") || lower.startsWith("https://"))
            return new FileSource(reference);
        // A folder that only has an archive's name holds plain files.
        int cut = archiveEnd(reference);
        if (cut < 0 || new File(reference.substring(0, cut)).isDirectory())
            return new RealFileSource(new File(reference));
        String ext = reference.substring(reference.lastIndexOf('.', cut) + 1, cut).toUpperCase(Locale.US);
        if ((ext.equals("LHA") || ext.equals("LZH")) && cut + 1 < reference.length())
            return new LhaFileSource(reference, index);
        return new ArcFileSource(reference, index);
    }

    /**
     * Index of the "/" that ends the first "<archive>.<EXT>" in the reference, or -1 without one.
     */
    static int archiveEnd(String reference) {
        String upper = reference.toUpperCase(Locale.US);
        int start = -1;
        int end = -1;
        for (String ext : ARCHIVE_EXTENSIONS) {
            int i = upper.indexOf("." + ext + "/");
            if (i > 0 && (start < 0 || i < start)) {
                start = i;
                end = i + ext.length() + 1;
            }
        }
        return end;
    }

    public String getReference() {
        return reference;
    }

    /**
     * The last part of the reference, without the query of a URL.
     */
    public String getName() {
        String r = reference;
        if (r.contains("://") && r.indexOf('?') > 0)
            r = r.substring(0, r.indexOf('?'));
        return r.substring(r.lastIndexOf('/') + 1);
    }

    /**
     * The extension in upper case without the dot, "" when the name has none.
     */
    public String getExt() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toUpperCase(Locale.US);
    }

    /**
     * The local path of the file: the file itself, or where getFile() puts its copy.
     */
    public String getPath() {
        File f = intGetFile();
        if (f == null)
            f = file != null ? file : cacheTarget();
        return f != null ? f.getPath() : "";
    }

    public String getParentPath() {
        return new File(getPath()).getParent();
    }

    /**
     * The file on local storage, fetched or extracted first when needed; null when it can't be
     * had. Remote files already in the cache are used again.
     */
    public File getFile() {
        File f = intGetFile();
        if (f != null)
            return f;
        if (file != null)
            return file;
        File target = cacheTarget();
        if (target == null)
            return null;
        if (reference.contains("://") && target.exists()) {
            file = target;
            return file;
        }
        try (InputStream is = openStream()) {
            if (is == null)
                return null;
            target.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(target)) {
                byte[] chunk = new byte[65536];
                int n;
                while ((n = is.read(chunk, 0, chunk.length)) > 0)
                    os.write(chunk, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "can't fetch %s: %s", reference, e.toString());
            target.delete();
            return null;
        }
        FileCache.getInstance().add(target);
        file = target;
        return file;
    }

    public long getLength() {
        if (size < 0) {
            byte[] c = intGetContents();
            if (c != null) {
                size = c.length;
            } else {
                File f = getFile();
                if (f != null)
                    size = f.length();
            }
        }
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The whole content, or null when it can't be read.
     */
    public byte[] getDataBuffer() {
        byte[] c = intGetContents();
        if (c != null)
            return c;
        if (buffer != null)
            return buffer;
        try (InputStream is = openStream()) {
            if (is == null)
                return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            int n;
            while ((n = is.read(chunk, 0, chunk.length)) > 0)
                bos.write(chunk, 0, n);
            return bos.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "can't read %s: %s", reference, e.toString());
            return null;
        }
    }

    /**
     * Reads the whole content into memory, for getBuffer().
     */
    public void getFileMem() {
        buffer = getDataBuffer();
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Fills b from the start of the file; returns the number of bytes read, -1 without content.
     */
    public int read(byte[] b) throws IOException {
        try (InputStream is = openStream()) {
            if (is == null)
                return -1;
            byte[] chunk = new byte[Math.min(b.length, 65536)];
            int total = 0;
            int n;
            while (total < b.length && (n = is.read(chunk, 0, Math.min(chunk.length, b.length - total))) > 0) {
                System.arraycopy(chunk, 0, b, total, n);
                total += n;
            }
            return total;
        }
    }

    /**
     * A file next to this one: in the same folder, archive folder or remote folder.
     */
    public FileSource getRelative(String name) {
        FileSource fs = intGetRelative(name);
        if (fs != null)
            return fs;
        return create(reference.substring(0, reference.lastIndexOf('/') + 1) + name);
    }

    /**
     * The names of the files in the same folder; empty where the source can't list it.
     */
    public Set<String> getFileList() {
        return new HashSet<>();
    }

    /**
     * The names of the files in a folder of the archive this entry is in.
     */
    public Set<String> getFileList(String subdir) {
        return getFileList();
    }

    public boolean isInArchive() {
        return getArchiveExtension() != null;
    }

    /**
     * The archive type in upper case ("ZIP") when the reference points into an archive.
     */
    public String getArchiveExtension() {
        if (intGetFile() != null || reference.contains("://"))
            return null;
        int cut = archiveEnd(reference);
        return cut < 0 ? null : reference.substring(reference.lastIndexOf('.', cut) + 1, cut).toUpperCase(Locale.US);
    }

    /**
     * The archive index, "position;size;path" per line; only archives have one.
     */
    public String getArcFileList() {
        return null;
    }

    public boolean isValid() {
        return true;
    }

    public void close() {
        buffer = null;
    }

    protected File intGetFile() {
        return null;
    }

    protected InputStream intGetStream() throws IOException {
        return null;
    }

    protected byte[] intGetContents() {
        return null;
    }

    protected FileSource intGetRelative(String name) {
        return null;
    }

    /**
     * The path after host[:port] of a remote reference.
     */
    protected String intgetPath() throws MalformedURLException {
        return intGetFTPURL().getPath();
    }

    /**
     * The reference with its scheme replaced by ftp, so java.net.URL can parse it.
     */
    protected URL intGetFTPURL() throws MalformedURLException {
        return new URL("ftp" + reference.substring(reference.indexOf("://")));
    }

    public SmbFile intGetSMB(String reference) {
        return null;
    }

    /**
     * Where getFile() keeps the copy: the reference's path under the cache, a remote one under
     * scheme/host.
     */
    private File cacheTarget() {
        String key = reference;
        int scheme = key.indexOf("://");
        if (scheme > 0) {
            String rest = key.substring(scheme + 3);
            int at = rest.indexOf('@');
            int slash = rest.indexOf('/');
            if (at >= 0 && (slash < 0 || at < slash))
                rest = rest.substring(at + 1);
            if (rest.indexOf('?') >= 0)
                rest = rest.substring(0, rest.indexOf('?'));
            key = key.substring(0, scheme) + "/" + rest.replace(':', '_');
        }
        return FileCache.getInstance().getFile(key);
    }

    /**
     * The content as a stream: the local file, the hooks, or a fetch from the server the
     * reference names.
     */
    private InputStream openStream() throws IOException {
        File f = intGetFile();
        if (f == null)
            f = file;
        if (f != null)
            return new FileInputStream(f);
        byte[] c = intGetContents();
        if (c != null)
            return new ByteArrayInputStream(c);
        InputStream is = intGetStream();
        if (is != null)
            return is;
        String lower = reference.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            OkHttpClient client = lower.startsWith("https://") ? Utils.createHTTPSClient(HTTP_TIMEOUT) : Utils.createHTTPClient(HTTP_TIMEOUT);
            if (client == null)
                return null;
            Response response = client.newCall(new Request.Builder().url(reference).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            return response.body().byteStream();
        }
        if (lower.startsWith("smb://")) {
            SmbFile smb = intGetSMB(reference);
            return smb != null ? new SmbFileInputStream(smb) : null;
        }
        if (lower.startsWith("sftp://")) {
            ChannelSftp sftp = SFTPStreamSource.intGetFTP(reference);
            if (sftp == null)
                return null;
            try {
                return sftp.get((SFTPStreamSource.getHomePath() + intgetPath()).replace("//", "/"));
            } catch (SftpException e) {
                throw new IOException(e.toString());
            }
        }
        if (lower.startsWith("ftp://") || lower.startsWith("ftps://") || lower.startsWith("ftpes://")) {
            boolean plain = lower.startsWith("ftp://");
            final FTPClient ftp = plain ? FTPStreamSource.intGetFTP(reference) : FTPSStreamSource.intGetFTP(reference);
            if (ftp == null)
                return null;
            String home = plain ? FTPStreamSource.getHomePath() : FTPSStreamSource.getHomePath();
            InputStream fs = ftp.retrieveFileStream(((home != null ? home : "") + intgetPath()).replace("//", "/"));
            if (fs == null)
                return null;
            return new FilterInputStream(fs) {
                @Override
                public void close() throws IOException {
                    super.close();
                    ftp.completePendingCommand();
                }
            };
        }
        return null;
    }
}
