/*
 * Builds a fresh temporary folder of three WAV files and serves it on loopback ports from FTP,
 * SFTP, SMB and HTTP servers, storing each port in a static field the tests read. start() writes
 * the folder, generates a PKCS12 key pair with keytool and swaps the JVM trust store so clients
 * accept that certificate. It then starts the servers in turn. A later call returns at once while
 * httpServer is set. stop() shuts the servers down, deletes the temporary tree and restores the
 * saved trust-store properties. The HTTP file handler reads the volatile hold and unsized fields,
 * which a test sets to shape how a file is sent.
 */
package com.garretor.droidsounde;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.ClientAuth;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.conscrypt.Conscrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The servers the network tests reach on loopback, each sharing one folder (top.wav,
 * Folder/song.wav, Gone/lost.wav) to USER with PASSWORD: FTP with a plain, an explicit-TLS (ftpes)
 * and an implicit-TLS (ftps) listener (Apache FtpServer), SFTP (Apache MINA SSHD), SMB1 (Debian's
 * smbd, share "music"; run as root) and HTTP (the JDK's server: index pages under /share/, and a
 * station's WAV stream at /stream named by /station.pls and /station.m3u).
 */
final class NetworkShares {
    /**
     * The same login is given to the FTP user, the SSH password check, smbpasswd and the Samba
     * username map.
     */
    static final String USER = "dsuser";
    static final String PASSWORD = "secret";
    /**
     * Protects both the generated key store and the combined trust store that trust() writes.
     */
    private static final String STORE_PASSWORD = "changeit";

    /**
     * A "share" child of a new temporary directory; stop() deletes that parent, so the keys and
     * Samba state written beside it go too.
     */
    static File root;
    /** The key and certificate of the FTPS listeners, for 127.0.0.1. */
    static File keyStore;
    /**
     * Zero until start() sets them: the FTP and SSH ports are read back from servers bound to port
     * 0, and smb is picked by probing a free port.
     */
    static int ftp, ftpes, ftps, sftp, smb, http;
    /** While set, a file of the HTTP share is sent only once this opened (or after 5 s). */
    static volatile CountDownLatch hold;
    /** While set, a file of the HTTP share is sent without a Content-Length. */
    static volatile boolean unsized;

    /**
     * These handles are kept for stop(), which shuts each server down.
     */
    private static FtpServer ftpServer;
    private static SshServer sshServer;
    private static Process smbd;
    /**
     * Set last in start() and cleared first in stop(), so it also marks whether the servers are
     * running.
     */
    private static HttpServer httpServer;
    /**
     * The properties trust() overwrites; their earlier values, null where unset, go into
     * trustProperties so stop() can restore or clear each one.
     */
    private static final String[] TRUST_PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"};
    private static final Map<String, String> trustProperties = new HashMap<>();

    private NetworkShares() {
    }

    /**
     * Synchronized, and guarded by httpServer, so repeated calls from several test classes start
     * the servers once.
     */
    static synchronized void start() throws Exception {
        if (httpServer != null) return;
        // Each run gets a new directory, so no files or Samba state carry over from an earlier
        // run.
        File dir = Files.createTempDirectory("shares").toFile();
        root = new File(dir, "share");
        // These three files give the tree the tests walk: a file at the top, a subfolder with a
        // song, and a folder whose file a test deletes after listing it.
        TestSongs.wav(new File(root, "top.wav"), 1, "Top");
        TestSongs.wav(new File(root, "Folder/song.wav"), 1, "Remote song");
        TestSongs.wav(new File(root, "Gone/lost.wav"), 1, "Lost");
        keyStore = new File(dir, "ftps.p12");
        run(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-noprompt",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost");
        // Must follow keytool, since trust() reads the new certificate, and precede the servers so
        // every client connection sees the new trust store.
        trust(new File(dir, "trust.p12"));
        startFtp();
        startSftp(dir);
        startSmb(dir);
        // HTTP starts last, so httpServer is only set once the other servers started without
        // throwing.
        startHttp();
    }

    static synchronized void stop() throws Exception {
        // Nothing to stop unless start() completed.
        if (httpServer == null) return;
        httpServer.stop(0);
        httpServer = null;
        ftpServer.stop();
        sshServer.stop(true);
        smbd.destroy();
        // Waits up to 10 s for smbd to exit, because its files are deleted next.
        smbd.waitFor(10, TimeUnit.SECONDS);
        try (Stream<Path> files = Files.walk(root.getParentFile().toPath())) {
            // Reverse path order puts "a/b" before "a", so each directory is emptied before
            // File.delete() is tried on it.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        for (String p : TRUST_PROPERTIES) {
            // A property that was unset before start() is cleared rather than set to null.
            if (trustProperties.get(p) == null) System.clearProperty(p);
            else System.setProperty(p, trustProperties.get(p));
        }
    }

    /**
     * One user, with root as home directory, serves three listeners, and the two TLS listeners
     * share one SslConfiguration.
     */
    private static void startFtp() throws Exception {
        FtpServerFactory server = new FtpServerFactory();
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getPath());
        users.save(user);
        server.setUserManager(users);
        SslConfiguration ssl = tls();
        String[] names = {"default", "explicit", "implicit"};
        for (String name : names) {
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            // Port 0 lets the system pick a free port; the real port is known only after the
            // server starts.
            listener.setPort(0);
            if (!name.equals("default")) {
                listener.setSslConfiguration(ssl);
                // "explicit" gets false, so it starts in plain text and switches to TLS on
                // request, while "implicit" does the TLS handshake on connect.
                listener.setImplicitSsl(name.equals("implicit"));
            }
            server.addListener(name, listener.createListener());
        }
        ftpServer = server.createServer();
        ftpServer.start();
        // Read after start(), since the listeners bind only then.
        ftp = server.getListener("default").getPort();
        ftpes = server.getListener("explicit").getPort();
        ftps = server.getListener("implicit").getPort();
    }

    /**
     * Makes the platform's trusted certificates (the JVM's trust store) those it had and the FTPS
     * listeners' one, as a device would once the user installed it; stop() restores them.
     */
    private static void trust(File store) throws Exception {
        // An empty PKCS12 store; load(null, null) initializes it so that entries can be added.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        String previous = System.getProperty("javax.net.ssl.trustStore");
        // Falls back to the JDK's cacerts file when no trust store is configured.
        File from = previous != null ? new File(previous) : new File(System.getProperty("java.home"), "lib/security/cacerts");
        KeyStore old = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(from)) {
            // Uses the configured trust-store password, or a fixed default when none is set.
            String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
            old.load(in, password.toCharArray());
        }
        for (String alias : Collections.list(old.aliases())) {
            // Only certificate entries are copied; key entries of the old store are left out.
            if (old.isCertificateEntry(alias)) trusted.setCertificateEntry(alias, old.getCertificate(alias));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        // The FTPS certificate is added under its own alias beside the copied ones.
        trusted.setCertificateEntry("network-shares-ftps", keys.getCertificate("ftps"));
        try (OutputStream out = new FileOutputStream(store)) {
            trusted.store(out, STORE_PASSWORD.toCharArray());
        }
        // Saves the current values before overwriting them, for stop() to put back.
        for (String p : TRUST_PROPERTIES) trustProperties.put(p, System.getProperty(p));
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
    }

    /**
     * The listeners' TLS through Conscrypt, the provider the app's TLS uses here (under
     * Robolectric the JDK's own TLS classes fail to load once Conscrypt is the first provider).
     */
    private static SslConfiguration tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        // The key store holds only the "ftps" entry, so the listeners present that certificate.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        // Null trust managers leave the defaults; they go unused because client authentication is
        // NONE.
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(kmf.getKeyManagers(), null, null);
        return new SslConfiguration() {
            @Override public SSLSocketFactory getSocketFactory() { return context.getSocketFactory(); }
            @Override public SSLContext getSSLContext() { return context; }
            // The protocol argument is ignored; every caller gets the same context.
            @Override public SSLContext getSSLContext(String protocol) { return context; }
            @Override public String[] getEnabledCipherSuites() { return null; }
            @Override public String[] getEnabledProtocols() { return null; }
            @Override public ClientAuth getClientAuth() { return ClientAuth.NONE; }
        };
    }

    private static void startSftp(File dir) throws IOException {
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        sshServer.setPort(0);
        // The host key is generated into the temporary directory, so each run has a new key.
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(dir, "host.key").toPath()));
        // Password login only, accepted for exactly USER with PASSWORD.
        sshServer.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Each session sees the share folder as its file-system root.
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshServer.start();
        sftp = sshServer.getPort();
    }

    /**
     * smbd in the foreground with a configuration of its own under dir: SMB1 (NT1, as jcifs 1.x
     * speaks it) on a free loopback port, USER mapped to root, whose Samba password is PASSWORD.
     */
    private static void startSmb(File dir) throws Exception {
        // Binds to port 0 to learn a free port, then closes the socket so smbd can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            smb = s.getLocalPort();
        }
        File conf = new File(dir, "smb.conf");
        File map = new File(dir, "users.map");
        // Maps the login USER to the local account root.
        Files.writeString(map.toPath(), "root = " + USER + "\n");
        StringBuilder c = new StringBuilder("[global]\n");
        // Each pair becomes a "key = value" line of the [global] section; every state and lock
        // path points under dir/smb, so smbd writes nothing outside the temporary tree.
        for (String[] kv : new String[][]{{"server role", "standalone server"}, {"netbios name", "DSTEST"},
                {"smb ports", String.valueOf(smb)}, {"interfaces", "127.0.0.1"}, {"bind interfaces only", "yes"},
                {"server min protocol", "NT1"}, {"disable netbios", "yes"}, {"map to guest", "never"},
                {"username map", map.getPath()}, {"passdb backend", "tdbsam:" + dir + "/smb/passdb.tdb"},
                {"private dir", dir + "/smb"}, {"state directory", dir + "/smb"}, {"cache directory", dir + "/smb"},
                {"lock directory", dir + "/smb"}, {"pid directory", dir + "/smb"}, {"ncalrpc dir", dir + "/smb/rpc"},
                {"log file", dir + "/smb/log"}, {"load printers", "no"}, {"printing", "bsd"},
                {"printcap name", "/dev/null"}, {"disable spoolss", "yes"}}) {
            c.append("  ").append(kv[0]).append(" = ").append(kv[1]).append('\n');
        }
        // The read-only share "music" exposes root.
        c.append("[music]\n  path = ").append(root).append("\n  read only = yes\n");
        // The directory must exist before smbpasswd writes the password database into it.
        new File(dir, "smb").mkdirs();
        Files.writeString(conf.toPath(), c.toString());
        // -s makes smbpasswd read the new password and its confirmation from standard input; -a
        // adds the account root.
        Process p = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", "root").redirectErrorStream(true).start();
        p.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.US_ASCII));
        p.getOutputStream().close();
        // Reads all output before waiting, so a full pipe cannot block the process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("smbpasswd: " + out);
        // Output goes to smbd.out, which is quoted in the error if smbd fails to start.
        smbd = new ProcessBuilder("smbd", "--foreground", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        // Kills smbd if the JVM exits without stop() being called.
        Runtime.getRuntime().addShutdownHook(new Thread(smbd::destroy));
        // Polls every 100 ms, with 500 ms per connect attempt, for up to 20 s; it gives up sooner
        // if smbd has exited.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", smb), 500);
                return;
            } catch (IOException e) {
                if (!smbd.isAlive() || System.currentTimeMillis() > end) {
                    throw new IOException("smbd did not start: " + Files.readString(new File(dir, "smbd.out").toPath()));
                }
                Thread.sleep(100);
            }
        }
    }

    private static void startHttp() throws IOException {
        // Backlog 0 leaves the queue length to the system default.
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.createContext("/share/", NetworkShares::share);
        // The playlist lambdas read http at request time, which start() sets before any request
        // can arrive, so the URL carries the real port.
        httpServer.createContext("/station.pls", x -> send(x, 200, "audio/x-scpls",
                ("[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:" + http + "/stream\nTitle1=Station\n").getBytes(StandardCharsets.UTF_8)));
        httpServer.createContext("/station.m3u", x -> send(x, 200, "audio/x-mpegurl",
                ("#EXTM3U\n#EXTINF:-1,Station\nhttp://127.0.0.1:" + http + "/stream\n").getBytes(StandardCharsets.UTF_8)));
        httpServer.createContext("/stream", NetworkShares::stream);
        httpServer.start();
        http = httpServer.getAddress().getPort();
    }

    /** A file of the shared folder, or the index page of one of its folders. */
    private static void share(HttpExchange x) throws IOException {
        // The part after "/share/"; it is empty for the share's top folder.
        String rel = x.getRequestURI().getPath().substring("/share/".length());
        File f = new File(root, rel);
        // Any path containing ".." gets 404, as does a missing file.
        if (!f.exists() || rel.contains("..")) {
            send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (f.isDirectory()) {
            // A listing page: a parent link, then one row per entry with a fixed date and the
            // size, or "-" for a folder, and "/" after folder names.
            StringBuilder page = new StringBuilder("<html><head><title>Index of /share/" + rel + "</title></head><body><pre>\n"
                    + "<a href=\"../\">../</a>\n");
            File[] files = f.listFiles();
            // listFiles() gives no set order, so sorting keeps the rows stable between runs.
            Arrays.sort(files);
            for (File e : files) {
                String name = e.getName() + (e.isDirectory() ? "/" : "");
                page.append("<a href=\"").append(name).append("\">").append(name).append("</a>   31-Jan-2024 12:00   ")
                        .append(e.isDirectory() ? "-" : String.valueOf(e.length())).append('\n');
            }
            send(x, 200, "text/html", page.append("</pre></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            byte[] body = Files.readAllBytes(f.toPath());
            x.getResponseHeaders().set("Content-Type", "audio/wav");
            // With HttpServer a length of 0 means a chunked body with no Content-Length, so
            // unsized sends it that way; an empty file would go chunked even when sized.
            x.sendResponseHeaders(200, unsized ? 0 : body.length);
            // Read once, so a test clearing hold during a request cannot make the await hit null.
            CountDownLatch h = hold;
            try (OutputStream out = x.getResponseBody()) {
                // Headers are already sent, so the client sees the download start while the body
                // waits; the result of await is ignored, so the body is still sent after 5 s.
                if (h != null) h.await(5, TimeUnit.SECONDS);
                out.write(body);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A station: a WAV of unknown length (data size 0xFFFFFFFF), sent without a Content-Length. */
    private static void stream(HttpExchange x) throws IOException {
        // Takes top.wav's first 44 bytes, the length of a canonical WAV header.
        byte[] head = Arrays.copyOf(Files.readAllBytes(new File(root, "top.wav").toPath()), 44);
        // In that header, offset 40 holds the data chunk's size; -1 stores 0xFFFFFFFF in
        // little-endian order.
        ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).putInt(40, -1);
        x.getResponseHeaders().set("Content-Type", "audio/wav");
        // 0 makes the body chunked, so no Content-Length is sent.
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            out.write(head);
            out.write(TestSongs.pcm(3));
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // A fixed-length reply; an empty body would give length 0, which HttpServer sends chunked.
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static void run(String... command) throws Exception {
        // Stderr is merged with stdout and read fully before waiting; a nonzero exit throws with
        // the command name and its output.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(command[0] + ": " + out);
    }
}
