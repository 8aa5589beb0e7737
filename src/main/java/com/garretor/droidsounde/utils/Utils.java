/*
 * Collects static and instance helpers for a music player: OkHttp clients with timeouts and a
 * Conscrypt-backed TLS stack, hex digests and checksums, typed access to the shared preferences
 * held in PlayerActivity.prefs, notifications, asset extraction to external storage, file reading,
 * writing and deletion, and folder listings for a storage browser. The static preference helpers
 * all read PlayerActivity.prefs, so they fall back to defaults, or return false, until that field
 * is set. Instance methods use the Context given to the constructor. createNotification builds a
 * builder that showNotification then posts under a caller-chosen id, which cancelNotification
 * later removes. extractSystem copies and unzips bundled assets into the droidsound folder through
 * copyAssetfile and Unzipper. Many I/O helpers print the exception and return null, false or a
 * default instead of throwing.
 */
package com.garretor.droidsounde.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.garretor.droidsounde.PlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.conscrypt.Conscrypt;

public class Utils {

    /**
     * Tag passed to Log when delDir cannot delete a path.
     */
    private static final String TAG = "Utils";
    /**
     * Public and mutable; getDir and getDir2 compare it against 23 to choose how the root folder
     * is listed.
     */
    public static int API_LEVEL = Build.VERSION.SDK_INT;
    /**
     * Context used by the instance helpers for notifications, connectivity and asset access.
     */
    private final Context context;
    /**
     * Sorts directories ahead of plain files and orders names case-insensitively within each
     * group; for example "Zed" (dir), "abc.mod" and "Alpha" (dir) sort as Alpha, Zed, abc.mod.
     */
    public static Comparator<? super File> filecomparatorByAlphabetically = new Comparator<File>()
    {
        public int compare(File filea, File fileb)
        {
            // Directory against file returns -1 and file against directory returns 1, so mixed
            // pairs never fall through to a name comparison.
            if (filea.isDirectory()) {
                if (fileb.isDirectory()){
                    return filea.getName().toLowerCase().compareTo(fileb.getName().toLowerCase());
                }else{
                    return -1;
                }
            } else if (fileb.isDirectory()) {
                return 1;
            } else {
                return filea.getName().toLowerCase().compareTo(fileb.getName().toLowerCase());
            }
        }
    };
    public Utils(Context c) {
        context = c;
    }

    /*
     * TLS socket factory using the Conscrypt provider; server certificates are checked by the given trust manager.
     */
    private  static SSLSocketFactory socketFactory(X509TrustManager trustManager) {
        // Inserting Conscrypt at position 1 gives it top priority, so the SSLContext request below
        // resolves to it; this runs again on every call.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
        final SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered; the caller's trust
            // manager alone decides which server certificates pass.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException exception) {
            // A null result is checked by createHTTPSClient, which then returns null too.
            return null;
        }
    }

    /**
     * Plain client; the timeout, in milliseconds, applies to the whole call, each read and the
     * connect step, and in OkHttp 0 means no limit.
     */
    public static OkHttpClient createHTTPClient(int timeout) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.callTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).connectTimeout(timeout, TimeUnit.MILLISECONDS);
        return client.build();
    }

    /**
     * Returns null whenever the platform trust store or the TLS context cannot be set up, so
     * callers must check the result before use.
     */
    public static OkHttpClient createHTTPSClient(int timeout) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        TrustManagerFactory trustManagerFactory;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore loads the platform's default trusted certificate
            // authorities.
            trustManagerFactory.init((KeyStore) null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
            return null;
        }

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // OkHttp's sslSocketFactory overload needs exactly one X509TrustManager, so any other
        // trust setup gives up instead of guessing.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            return null;
        }
        final X509TrustManager trustManager = (X509TrustManager)trustManagers[0];
        final SSLSocketFactory sslSocketFactory = socketFactory(trustManager);
        if (sslSocketFactory == null){
            return null;
        }else{
            // The same trust manager goes to OkHttp that went into the socket factory, so the
            // factory and OkHttp's certificate checks agree.
            client.callTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).connectTimeout(timeout, TimeUnit.MILLISECONDS).sslSocketFactory(sslSocketFactory, trustManager);
            return client.build();
        }
    }

    /**
     * Writes two lowercase hex digits per byte; %02x prints a negative byte as its unsigned value,
     * so {0x0A, -1} gives "0aff".
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
           sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static String getSHA1(String sChallenge, String sSeedValue) {
        try {
            // A seed shorter than nine characters is replaced by the fixed string, so even an
            // eight-character seed is discarded.
            sSeedValue = sSeedValue.length() < 9 ? "12345678" : sSeedValue;
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Only the first eight characters serve as salt: seed "abcdefghij" yields the salt
            // "abcdefgh", hashed ahead of the challenge bytes.
            byte[] salt = sSeedValue.substring(0, 8).getBytes(StandardCharsets.UTF_8);
            md.update(salt);
            byte[] bArInput = sChallenge.getBytes(StandardCharsets.UTF_8);
            md.update(bArInput);
            byte[] bArOutput = md.digest();


            return byteArrayToHex(bArOutput);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty string is returned when SHA-1 is unavailable, never null.
            return "";
        }
    }

    /**
     * Every setter uses commit(), which writes synchronously and returns whether the write
     * succeeded; each returns false without writing while PlayerActivity.prefs is null.
     */
    public static boolean setString(String pref, String set){
        if (PlayerActivity.prefs != null) {
            SharedPreferences.Editor editor = PlayerActivity.prefs.edit();
            editor.putString(pref, set);
            return editor.commit();
        }else return false;
    }
    public static boolean setLong(String pref, long set){
        if (PlayerActivity.prefs != null) {
            SharedPreferences.Editor editor = PlayerActivity.prefs.edit();
            editor.putLong(pref, set);
            return editor.commit();
        }else return false;
    }
    public static boolean setInt(String pref, int set){
        if (PlayerActivity.prefs != null) {
            SharedPreferences.Editor editor = PlayerActivity.prefs.edit();
            editor.putInt(pref, set);
            return editor.commit();
        }else return false;
    }
    public static boolean setBoolean(String pref, boolean set){
        if (PlayerActivity.prefs != null) {
            SharedPreferences.Editor editor = PlayerActivity.prefs.edit();
            editor.putBoolean(pref, set);
            return editor.commit();
        }else return false;
    }
    public static String getString(String pref, String defaut){
        return PlayerActivity.prefs==null?defaut:PlayerActivity.prefs.getString(pref, defaut);
    }
    public static boolean getBoolean(String pref, boolean defaut){
        return PlayerActivity.prefs==null?defaut:PlayerActivity.prefs.getBoolean(pref, defaut);
    }
    /**
     * The value is stored as a string; a stored empty string falls back to the default, so stored
     * "" with default "1.5" gives 1.5, and text that is not a number throws NumberFormatException.
     */
    public static double getDouble(String pref, String defaut){
        return PlayerActivity.prefs==null? Double.parseDouble(defaut):Double.parseDouble(PlayerActivity.prefs.getString(pref, defaut).isEmpty()?defaut:PlayerActivity.prefs.getString(pref, defaut));
    }
    public static float getFloat(String pref, String defaut){
        return PlayerActivity.prefs==null? Float.parseFloat(defaut):Float.parseFloat(PlayerActivity.prefs.getString(pref, defaut).isEmpty()?defaut:PlayerActivity.prefs.getString(pref, defaut));
    }
    /**
     * Unlike getFloat, this reads a value stored natively as a float rather than parsing a string.
     */
    public static float getFloat2(String pref, float defaut){
        return PlayerActivity.prefs==null?defaut:PlayerActivity.prefs.getFloat(pref, defaut);
    }
    public static boolean setFloat(String pref, float set){
        if (PlayerActivity.prefs != null) {
            SharedPreferences.Editor editor = PlayerActivity.prefs.edit();
            editor.putFloat(pref, set);
            return editor.commit();
        }else return false;
    }
    public static long getLong(String pref, long defaut){
        return PlayerActivity.prefs==null?defaut:PlayerActivity.prefs.getLong(pref, defaut);
    }
    public static int getInt(String pref, int defaut){
        return PlayerActivity.prefs==null?defaut:PlayerActivity.prefs.getInt(pref, defaut);
    }
    /**
     * Reads a string and parses it in the given radix; anything from the first dot on is cut off,
     * so stored "12.7" with radix 10 gives 12, while an empty stored value falls back to the
     * default string.
     */
    public static int getInt(String pref, String defaut, int radix){
        if (PlayerActivity.prefs==null){
            return Integer.parseInt(defaut, radix);
        }else{
            String result = PlayerActivity.prefs.getString(pref, defaut);
            if (!result.isEmpty()) {
                defaut = result.contains(".")?result.substring(0, result.indexOf(".")):result; // safe measure when may be a float number
            }
            return Integer.parseInt(defaut, radix);
        }
    }
    /**
     * Handles a key that may hold an int or a string: getInt throws ClassCastException for a
     * non-int value, and the string read is then parsed in the given radix.
     */
    public static int getInt2(String pref, int defaut, int radix){
        if (PlayerActivity.prefs==null){
            return defaut;
        }else{
            try{
                return PlayerActivity.prefs.getInt(pref, defaut);
            }catch(ClassCastException ex){
                // safe measure when may be a string or float number
                try{
                    String result = PlayerActivity.prefs.getString(pref, String.valueOf(defaut));
                    // With stored "ff" and radix 16 this returns 255; a string that is not a
                    // number in that radix throws NumberFormatException, which is not caught here.
                    return Integer.parseInt(result, radix);
                }catch(ClassCastException ex2){}
            }
            // Reached when the value is neither an int nor a string, for example a stored float,
            // so the default is returned.
            return defaut;
        }
    }
    /**
     * The context parameter, not the field, is used to build the channel, builder and
     * PendingIntent; the returned builder is not posted until showNotification is called.
     */
    public NotificationCompat.Builder createNotification(int resIcon2, String msg,
                                       String title, String ticker, Class<PlayerActivity> activityName, Context context, boolean detail) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name =  "Droidsound-E";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel is kept in the public field, which stays null below Android O; the
            // builder uses the same channel id, so the two strings must match.
            channel = new NotificationChannel("droidsounde.downloader", name, importance);
            // Clearing the sound makes notifications on this channel silent even though they use
            // default importance.
            channel.setSound(null, null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        Intent notificationIntent;
        NotificationCompat.BigTextStyle bigStyle;
        PendingIntent contentIntent;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "droidsounde.downloader");
        mBuilder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH);
        mBuilder.setAutoCancel(true);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(resIcon2);
        // With detail set, a BigTextStyle also shows the full message when the notification is
        // expanded; both branches set the same ticker, title and text.
        if (detail){
            mBuilder.setTicker(ticker);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(msg);
            bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle(title);
            bigStyle.bigText(msg);
            mBuilder.setStyle(bigStyle);
        }else{
            mBuilder.setTicker(ticker);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(msg);
        }
        notificationIntent = new Intent(context, activityName);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from here shares one
        // PendingIntent whose extras are replaced; FLAG_IMMUTABLE is required from Android 12 on.
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(contentIntent);
        return mBuilder;
    }
    public void showNotification(int id, NotificationCompat.Builder b) {
        // The builder is built at post time, so changes made to it after createNotification still
        // show up.
        NotificationManagerCompat.from(this.context).notify(id, b.build()); 
    }
    public void cancelNotification(int id) {
        NotificationManagerCompat.from(this.context).cancel( id);
    }
    public void cancelAllNotifications() {
        NotificationManagerCompat.from(this.context).cancelAll();
    }
    /**
     * True only when an active network exists and reports itself connected; a missing
     * ConnectivityManager counts as offline.
     */
    public boolean checkNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } else {
            return false;
        }

    }

    /**
     * Set only by createNotification on Android O and later.
     */
    public NotificationChannel channel;

    /**
     * programs.txt is refreshed on every call; the remaining extraction runs only when extract is
     * true or the autoextract_files preference is set, and unlike the static helpers this reads
     * PlayerActivity.prefs directly, so it must not be null here.
     */
    public void extractSystem(boolean extract) {
        File currentDIR;
        this.copyAssetfile("programs.txt", Environment.getExternalStorageDirectory().getPath() + "/droidsound/");
        if (PlayerActivity.prefs.getBoolean("autoextract_files", false) || extract) {
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/vgmplay/");
            // mkdir creates one level only, so the droidsound folder itself must already exist for
            // these subfolders to appear.
            if (!currentDIR.exists()) currentDIR.mkdir();
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/mt32/");
            if (!currentDIR.exists()) currentDIR.mkdir();
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/wopl/");
            if (!currentDIR.exists()) currentDIR.mkdir();
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/opn_wopl/");
            if (!currentDIR.exists()) currentDIR.mkdir();
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/shaders/");
            if (!currentDIR.exists()) currentDIR.mkdir();
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/pmd/");
            if (!currentDIR.exists()) currentDIR.mkdir();
            else {
                // A null directory filter makes FileUtils list only files directly inside pmd, so
                // old top-level files are removed before the rhythm set is unpacked and subfolders
                // stay in place.
                for (File where:FileUtils.listFiles(currentDIR, FileFilterUtils.trueFileFilter(), null))
                    where.delete();
            }
            // Unzipping happens whether the folder was just created or just emptied.
            Unzipper.unzipAsset(this.context, "pmd_rhythm.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/s98/");
            if (!currentDIR.exists()) currentDIR.mkdir();
            else {
                // Same clearing as for pmd, here ahead of the s98 rhythm set.
                for (File where:FileUtils.listFiles(currentDIR, FileFilterUtils.trueFileFilter(), null))
                    where.delete();
            }
            Unzipper.unzipAsset(this.context, "s98_rhythm.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/kss/");
            if (!currentDIR.exists()) currentDIR.mkdir();
            // The kss folder is not emptied first, so files already there are kept unless the
            // archive overwrites them.
            Unzipper.unzipAsset(this.context, "msxplug.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/");
            Unzipper.unzipAsset(this.context, "wsrdb.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/");
            Unzipper.unzipAsset(this.context, "hoot.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/");
            Unzipper.unzipAsset(this.context, "c64roms.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/");
            Unzipper.unzipAsset(this.context, "eagleplayers.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/");
            Unzipper.unzipAsset(this.context, "sc68data.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/");
            Unzipper.unzipAsset(this.context, "organya_samples.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/");
            Unzipper.unzipAsset(this.context, "uadedb.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/");
            Unzipper.unzipAsset(this.context, "eqs.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/soundfont/");
            if (!currentDIR.exists()) currentDIR.mkdir();
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/dsroot/");
            Unzipper.unzipAsset(this.context, "Network.zip", currentDIR);
            currentDIR = new File(Environment.getExternalStorageDirectory(), "/droidsound/shaders/");
            Unzipper.unzipAsset(this.context, "shaders.zip", currentDIR);
        }
    }

    /**
     * Replaces where/database with the asset of the same name, copying in 512 KiB chunks; an
     * IOException is printed and may leave a partial file behind.
     */
    public void copyAssetfile(String database, String where) {
        int r;
        byte[] buffer = new byte[512 * 1024];
        InputStream myInput = null;
        OutputStream myOutput = null;
        File sourceLocation= new File(where+"/"+database);
        // The old copy is deleted first, so a failed open of the asset leaves no file at that
        // path.
        if (sourceLocation.exists()) sourceLocation.delete();
        try {
            myInput = context.getAssets().open(database);
            if (myInput != null) {
                myOutput = new FileOutputStream(sourceLocation);
                // read returns -1 at end of stream; a zero-length read writes nothing and the loop
                // keeps going.
                while ((r = myInput.read(buffer)) >= 0) {
                    if (r > 0) myOutput.write(buffer, 0, r);
                }
                // Close the streams
                myOutput.close();
                myInput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Same copy as copyAssetfile, but static and taking the Context as a parameter.
     */
    public static void copyFileFromAssets(Context context, String database, String where) {
        int r;
        byte[] buffer = new byte[512 * 1024];
        InputStream myInput = null;
        OutputStream myOutput = null;
        File sourceLocation= new File(where+"/"+database);
        if (sourceLocation.exists()) sourceLocation.delete();
        try {
            myInput = context.getAssets().open(database);
            if (myInput != null) {
                myOutput = new FileOutputStream(sourceLocation);
                while ((r = myInput.read(buffer)) >= 0) {
                    if (r > 0) myOutput.write(buffer, 0, r);
                }
                // Close the streams
                myOutput.close();
                myInput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false if the path already exists, otherwise the result of creating one level.
     */
    private boolean makeDir(String dir) {
        File file = new File(dir);

        if (file.exists()) {
            return false;
        }
        return file.mkdir();
    }

    /**
     * Creates each ancestor of dest's parent in turn; /sdcard/x/y.mod splits its parent into "",
     * "sdcard" and "x", and the loop starts at index 1 to skip the empty token before the leading
     * slash, creating /sdcard and then /sdcard/x.
     */
    public boolean makeDirs(File dest) {
        String[] toks = dest.getParent().split("/");
        if (toks.length < 1)
            return false;

        String opath = "";
        for (int i = 1; i < toks.length; i++) {
            opath += "/" + toks[i];
            makeDir(opath);
        }
        // Returns true even when some folders could not be created, since makeDir results are
        // ignored.
        return true;
    }

    /**
     * CRC32 over at most the first len bytes of the file, taken from a single read.
     */
    public static long computeCRC32(String file, int len) {

        byte[] buf;
        int fl = -1;
        buf = new byte[len];

        try {
            InputStream i = new FileInputStream(file);
            fl = i.read(buf, 0, len);
            i.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        CRC32 crc = new CRC32();
        // When the file cannot be opened or is empty, fl stays -1 and zero bytes are hashed, so
        // the result is 0, the CRC32 of empty input.
        crc.update(buf, 0, Math.max(fl, 0));

        return crc.getValue();
    }

    // ---- Compute SHA1 hash from String

    private String computeSHA1Hash_string(String string) {
        MessageDigest digester;
        try {
            // "SHA1" is an accepted alias for SHA-1; null is returned if no provider offers it.
            digester = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        // getBytes() without arguments uses the platform default charset, so the digest of
        // non-ASCII text follows that charset.
        byte[] bytes = string.getBytes();
        digester.update(bytes, 0, bytes.length);
        bytes = digester.digest();
        return byteArray2Hex(bytes);
    }

    // ---- Compute SHA1 hash from File

    private String computeSHA1Hash(String fileName) throws IOException {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        try {
            InputStream fis = new FileInputStream(fileName);
            byte[] bytes = new byte[1024];
            int cnt = fis.read(bytes);
            digester.update(bytes, 0, cnt);
            fis.close();
            bytes = digester.digest();
            return byteArray2Hex(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- Helper method for the two above

    private String byteArray2Hex(final byte[] hash) {
        // Gives the same two-digit lowercase hex as byteArrayToHex, built with a Formatter instead
        // of a StringBuilder.
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String r = formatter.toString();
        formatter.close();
        return r;
    }

    // ---- Support method for deep directory removal

    private void removeDir(File dir) {
        // listFiles returns null when dir is not a directory or cannot be read, and then nothing
        // is deleted, not even dir itself.
        File[] items = dir.listFiles();
        if (items != null) {
            for (File item : items) {
                if (item.isFile()) {
                    item.delete();
                } else {
                    removeDir(item);
                }
            }
            // Runs after the children, because File.delete fails on a directory that is not empty.
            dir.delete();
        }
    }

    // ---- Support method for file writes

    private File dumpFile(File dest, InputStream is) throws IOException {
        OutputStream os = new FileOutputStream(dest);
        int r;
        byte[] b = new byte[65536];
        while ((r = is.read(b)) >= 0) {
            if (r > 0) {
                os.write(b, 0, r);
            }
        }
        os.close();
        is.close();
        return dest;
    }

    /**
     * Overwrites the file with data; failures are only printed.
     */
    public static void dumpFile(File file, byte[] data) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    // ---- Support methods for reading assets

    public static String readAssetUTF8(Context context, String filename) {
        // Sizes the buffer from available() and fills it with one read before decoding as UTF-8;
        // null is returned if the asset cannot be opened or read.
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buf = new byte[size];
            is.read(buf);
            is.close();
            return new String(buf, StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    public static String readAsset(Context context, String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buf = new byte[size];
            is.read(buf);
            is.close();
            // ISO-8859-1 maps each byte to exactly one char, so the raw bytes can be recovered
            // from the string.
            return new String(buf, StandardCharsets.ISO_8859_1);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the raw bytes, with the buffer sized by available() and filled by one read; null on
     * IOException.
     */
    public static byte[] readFile2(File filename) {
        try {
            InputStream is = new FileInputStream(filename);
            int size = is.available();
            byte[] buf = new byte[size];
            is.read(buf);
            is.close();
            return buf;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    /**
     * Assembles four bytes low-first; bytes 01 02 03 04 give 0x04030201. Masking with 0xff stops
     * negative bytes from sign-extending, and offset + 3 must lie inside buf.
     */
    public static int readLE32(byte[] buf, int offset) {
        return (buf[offset] & 0xff) | ((buf[offset + 1] & 0xff) << 8) | ((buf[offset + 2] & 0xff) << 16) | ((buf[offset + 3] & 0xff) << 24);
    }

    public static int readBE32(byte[] buf) {
        return 0;
    }

    /**
     * Takes the first run of four digits and returns it times 10000, so "(c) 1989 Someone" gives
     * 19890000; null or no four digits returns -1.
     */
    public static long parseCopyrightYear(String copyright){
        if (copyright != null){
            Matcher matchcopyright = Pattern.compile("\\d\\d\\d\\d", Pattern.CASE_INSENSITIVE).matcher(copyright);
            if (matchcopyright.find()){
                // Integer.parseInt drops leading zeros, so "0123" becomes 1230000, still year
                // times 10000.
                String y =   String.format(Locale.US, "%s",Integer.parseInt(matchcopyright.group()))+"0000";
                return Long.parseLong(y);
            }else{
                return -1;
            }
        }else{
            return -1;
        }
    }
    /**
     * Same whole-file read as readFile2, returned as a one-char-per-byte ISO-8859-1 string.
     */
    public static String readFile(File filename) {
        try {
            InputStream is = new FileInputStream(filename);
            int size = is.available();
            byte[] buf = new byte[size];
            is.read(buf);
            is.close();
            return new String(buf, StandardCharsets.ISO_8859_1);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }
    /**
     * Encodes contents as UTF-8 and replaces the file; false means an IOException occurred.
     */
    public static boolean writeFile(File f, String contents) {
        try {
            FileOutputStream os = new FileOutputStream(f);
            os.write(contents.getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return false;
    }
    public static boolean writeFile(File f, byte[] contents) {
        try {
            FileOutputStream os = new FileOutputStream(f);
            os.write(contents);
            os.close();
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return false;
    }
    /**
     * Unlike readAsset, this lets IOException reach the caller instead of returning null.
     */
    public static String readTemplate(Context context, String filename) throws IOException {
        InputStream is = context.getAssets().open(filename);
        int size = is.available();
        byte[] buf = new byte[size];
        is.read(buf);
        is.close();
        return new String(buf, StandardCharsets.ISO_8859_1);
    }

    /**
     * gets a bitmap from the assets
     * @param context   app context
     * @param path      asset path of the bitmap
     * */
    public static Bitmap getBitmapFromAsset(Context context, String path)
    {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        InputStream istr;
        try
        {
            istr = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(istr);
        }
        catch(IOException e)
        {
        }
        return bitmap;
    }

    /**
     * Lists spath with ls -la and picks a child directory by its permission and ownership columns;
     * if none matches, it falls back to the root of the second app-specific external files
     * directory, and it returns an empty string if that fails too.
     */
    public String findExternalSD(String spath){
        String sdPath = "";
        String data = "";

        try {
            String COMMAND = "ls -la "+spath;
            Process p = Runtime.getRuntime().exec(COMMAND);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((data = in.readLine()) != null) {
                String[] parts = data.split("\\s+");
                // Lines with fewer than six columns, such as the total line, are skipped.
                if (parts.length < 6) continue;
                String perm = parts[0];
                // The ownership column sits four from the end; when a numeric size column is
                // present that slot holds the size, so the code steps one further left.
                String owner = parts[parts.length-4];
                if (NumberUtils.isDigits(owner)){
                    owner = parts[parts.length-5];
                }
                String name = parts[parts.length-1];
                // A match overwrites sdPath, so the last matching line in the listing wins.
                if ((owner.contains("_rw")) && (perm.startsWith("drwxrwx"))) {
                    sdPath = spath+"/"+name;
                } else if ((owner.equals("everybody")) && (perm.startsWith("drwxr"))) {
                    sdPath = spath +"/"+ name;
                }
            }
            p.waitFor();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sdPath.isEmpty()){
            final File[] dirs = context.getExternalFilesDirs(null);
            if ((dirs.length > 1) && (dirs[1] != null)) {
                String spath2 = dirs[1].getPath();
                // The path is cut just before "Android", so
                // "/storage/1A2B-3C4D/Android/data/pkg/files" becomes "/storage/1A2B-3C4D"; a path
                // without "Android" gives an empty string.
                sdPath = spath2.contains("Android")?spath2.substring(0, spath2.indexOf("Android") - 1):"";
            }
        }
        return sdPath;
    }
    /**
     * Depth-first: children are removed before their directory, and a failed delete is logged
     * rather than reported to the caller.
     */
    public void delDir(File file) {
        if (file.isDirectory()){
            File[] files = file.listFiles();
            if (files != null){
                for(File f:files) {
                    delDir(f);
                }
            }
        }
        if(!file.delete()){
            Log.d(TAG, "failed to delete file: %s", file.getPath());
        }
    }
    /**
     * try-with-resources closes both streams; a single transferTo from position 0 to the source
     * size does the copy, and false means an IOException occurred.
     */
    public static boolean copyFile(File src, File dst) {
        try (FileInputStream inputStream = new FileInputStream(src);
             FileOutputStream outputStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Builds names for a folder browser; any path other than "/" gets "/" and "../" as its first
     * two entries, followed by the child directories sorted with directories first and names
     * case-insensitive.
     */
    public static List<String> getDir(String sdcardpath) {
        Pattern re = Pattern.compile("(/storage/[0-9a-f]{4}-[0-9a-f]{4})", Pattern.CASE_INSENSITIVE);
        List<String> mns = new ArrayList<>();
        File f = new File(sdcardpath);
        File[] files;
        // Above API 23 a request for "/" yields only /storage and /sdcard instead of listing the
        // root.
        if ((API_LEVEL > 23) && sdcardpath.equals("/")) {
            files = new File[]{new File("/storage"), new File("/sdcard")};
        } else {
            files = f.listFiles(File::isDirectory);
        }
        if (!sdcardpath.equals("/")) {
            mns.add("/");
            mns.add("../");
        }
        if (files != null) {
            Arrays.sort(files, Utils.filecomparatorByAlphabetically);
            for (File inFile : files) {
                final String sap =inFile.getPath();
                // A child is kept if it is visible, readable and writable, or is /storage or /mnt,
                // or its path contains a volume id of the form /storage/1A2B-3C4D, matched
                // case-insensitively.
                if ( (((!inFile.isHidden())) && (inFile.canRead()) && inFile.canWrite()) ||
                        sap.equals("/storage") ||  sap.equals("/mnt")) {

                    mns.add(inFile.getName());
                }else{
                    Matcher re_sap = re.matcher(sap);
                    if (re_sap.find()){
                        mns.add(inFile.getName());
                    }
                }
            }
        }
        return mns;
    }
    /**
     * Same selection as getDir, but each name maps to its File, so the caller can open the entry
     * directly.
     */
    public static LinkedHashMap<String, File> getDir2(String sdcardpath) {
        Pattern re = Pattern.compile("(/storage/[0-9a-f]{4}-[0-9a-f]{4})", Pattern.CASE_INSENSITIVE);
        LinkedHashMap<String, File> mns = new LinkedHashMap<String, File>();
        File f = new File(sdcardpath);
        File[] files;
        if ((API_LEVEL > 23) && sdcardpath.equals("/")) {
            files = new File[]{new File("/storage"), new File("/sdcard")};
        } else {
            files = f.listFiles(File::isDirectory);
        }
        if (!sdcardpath.equals("/")) {
            mns.put("/",new File("/"));
            // "../" points to the parent, or to "/" when the path has no parent.
            mns.put("../",  f.getParentFile() == null ? new File("/") : f.getParentFile());
        }
        if (files != null) {
            Arrays.sort(files, Utils.filecomparatorByAlphabetically);
            for (File inFile : files) {
                final String sap =inFile.getPath();
                if ( (((!inFile.isHidden())) && (inFile.canRead()) && inFile.canWrite()) ||
                        sap.equals("/storage") ||  sap.equals("/mnt")) {
                    // LinkedHashMap keeps insertion order, so the navigation entries stay first; a
                    // second put under the same name only replaces the File and does not move the
                    // entry.
                    mns.put(inFile.getName(),inFile);
                }
                Matcher re_sap = re.matcher(sap);
                if (re_sap.find()){
                    mns.put(inFile.getName(),inFile);
                }
            }
        }
        return mns;
    }
}
