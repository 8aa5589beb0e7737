package com.garretor.droidsounde.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garretor.droidsounde.PlayState;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the HVSC path database: every .sid file of the HVSC collection in the music folder (the
 * folder called C64Music, or the one holding DOCUMENTS/Songlengths.md5, in the music folder or one
 * level below), keyed by its path inside the collection, e.g.
 * "/MUSICIANS/H/Hubbard_Rob/Commando.sid". A toast tells the outcome.
 */
public class HVSCDB extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = HVSCDB.class.getSimpleName();
    private final Context context;
    private final PlayState state;

    public HVSCDB(Context context, PlayState state) {
        this.context = context;
        this.state = state;
    }

    private static boolean isHVSCRoot(File dir) {
        return dir.getName().equalsIgnoreCase("C64Music") || new File(dir, "DOCUMENTS/Songlengths.md5").exists();
    }

    private static File findRoot(File modsDir) {
        if (isHVSCRoot(modsDir)) return modsDir;
        File[] dirs = modsDir.listFiles(File::isDirectory);
        if (dirs == null) return null;
        for (File d : dirs) {
            if (isHVSCRoot(d)) return d;
        }
        for (File d : dirs) {
            File[] sub = d.listFiles(File::isDirectory);
            if (sub == null) continue;
            for (File s : sub) {
                if (isHVSCRoot(s)) return s;
            }
        }
        return null;
    }

    /** The number of files, -1 without a music folder or database, -2 without the collection. */
    @Override
    protected Integer doInBackground(Void... params) {
        if (state == null || state.modsDir == null || state.songDatabase == null) return -1;
        File root = findRoot(state.modsDir);
        if (root == null) return -2;
        Map<String, String> paths = new HashMap<>();
        String rootPath = root.getPath();
        Deque<File> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            File[] files = stack.pop().listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (f.isDirectory()) {
                    stack.push(f);
                } else if (f.getName().toLowerCase(Locale.US).endsWith(".sid")) {
                    paths.put(f.getPath().substring(rootPath.length()), f.getPath());
                }
            }
        }
        state.songDatabase.setHVSCPaths(paths);
        Log.d(TAG, "HVSC at %s: %d files", rootPath, paths.size());
        return paths.size();
    }

    @Override
    protected void onPostExecute(Integer result) {
        String text;
        if (result == -1) text = "No song database";
        else if (result == -2) text = "No HVSC (C64Music) folder in the music folder";
        else text = String.format(Locale.US, "HVSC path database built: %d files", result);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
