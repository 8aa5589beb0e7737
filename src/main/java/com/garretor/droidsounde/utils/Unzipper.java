package com.garretor.droidsounde.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip from the app's assets into a folder on storage.
 */
public class Unzipper {
    private static final String TAG = Unzipper.class.getSimpleName();

    /**
     * Extracts every entry of the asset under destDir, keeping sub-paths and overwriting; entries
     * that would land outside destDir are skipped. Returns false when the asset can't be read.
     */
    public static boolean unzipAsset(Context ctx, String assetName, File destDir) {
        destDir.mkdirs();
        byte[] buffer = new byte[65536];
        try (ZipInputStream zip = new ZipInputStream(ctx.getAssets().open(assetName))) {
            String root = destDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    Log.e(TAG, "skipping %s: outside %s", entry.getName(), root);
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "can't unpack %s: %s", assetName, e.toString());
            return false;
        }
    }
}
