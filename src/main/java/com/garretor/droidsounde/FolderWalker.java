package com.garretor.droidsounde;

import android.content.Context;
import android.os.Environment;

import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FolderWalker {
    private int foundPaths;
    private Set<String> paths;
    private Context context;
    private Utils utils;
    private CopyOnWriteArraySet<String> sysrootPaths;
    private CopyOnWriteArraySet<String> extSDPaths;
    private boolean SDpathsProcessed;
    public FolderWalker(Context context) {
        paths = new HashSet<>();
        foundPaths=0;
        this.context = context;
        utils = new Utils(context);
    }

    /***
     * This method is used to get the first path of the required filesystem
     *
     * @param files: list of Files of a given path
     * @param path: required path name
     * @return: return a full path which matches the required path
     */
    public String getPathWithSuffix(List<File> files, String path) {
        if (files == null)
            return null;
        if (files.isEmpty())
            return null;
        for(File f: files) {
            // This is a plain string suffix test on the whole path, so "/a/mydroidsound" also
            // matches "droidsound".
            if (f.getPath().endsWith(path)) {
                return f.getPath();
            }
        }
        // Returns null when no entry matches.
        return null;
    }


    /***
     * This method is used to walk through the file directories
     *
     * @param root: file name
     * @param paths: paths list to walk
     */
    public void walk(File root, List<String> paths, boolean setSuffix) {
        File[] list = root.listFiles();
        if(list==null)
            return;
        List<File> fileList = Arrays.asList(list);
        for (File f : fileList) {
            if (f.isDirectory()) {
                //Should detect all the required folders to configure the application's filesystem
                if(paths.contains(f.getName())) {
                    foundPaths++;
                }
            }
        }

        // Only direct subfolders are counted. When every wanted name is present, the folder is
        // recorded and its subtree is not searched. An empty list records root at once, and
        // setSuffix needs at least one name.
        if(foundPaths == paths.size()) {
            if(setSuffix) {
                String tmp = getPathWithSuffix(fileList,paths.get(0));
                this.paths.add(tmp);
            }
            else
                this.paths.add(root.getPath());
            // foundPaths is shared by all recursive calls, so it is zeroed both before returning
            // and before descending.
            foundPaths = 0;
            return;
        }
        else
            foundPaths = 0;

        // A folder must be readable and writable to be searched, except under /mnt or /storage,
        // where readable is enough.
        for (File f : list) {
            if (f.isDirectory() && f.canRead() && f.canWrite()) {
                walk(f,paths,setSuffix);
            } else if(f.getPath().contains("/mnt")) {
                if (f.isDirectory() && f.canRead()) {
                    walk(f,paths,setSuffix);
                }
            }
            else if(f.getPath().startsWith("/storage")) {
                if (f.isDirectory() && f.canRead()) {
                    walk(f,paths,setSuffix);
                }
            }
        }
    }

    /***
     * This method is used to get the root paths that contain the application's directory
     *
     * @param rootPaths: set of directories
     */
    public void getRootPaths(Set<String> rootPaths) {
        List<String> friendlyPaths = new ArrayList<>();
        friendlyPaths.add("droidsound"); //This friendly directory assure that it will be easier to detect the correct path for the application
        if(Utils.API_LEVEL >= 24) {//Android 7 or upper; sdcard might be an external SD
            walk(new File(Environment.getExternalStorageDirectory().getPath()),friendlyPaths, false);
            // These two roots are always added on API 24 and later, whether or not the walk found
            // anything.
            paths.add("/sdcard");
            paths.add("/mnt/sdcard");
        }
        else
            walk(new File("/"),friendlyPaths, false);//lower android version try to get sdcard

        // this.paths accumulates across calls and is a set, so a repeated root appears once.
        rootPaths.addAll(paths);
    }

    /***
     * This method is used to correct the given path by replacing a known root path with
     * the external storage directory, or a known external SD path with the detected SD card
     *
     * @param path: directory path
     * @return: return new path, or an empty string if no root matches
     */
    public String correctPath(String path) {
        String newpath = "";
        String sdcardname = utils.findExternalSD("/storage");
        // Roots are found once per walker and kept. The SD card name is still looked up on every
        // call.
        if(!SDpathsProcessed) {
            sysrootPaths = new CopyOnWriteArraySet<>();
            extSDPaths = new CopyOnWriteArraySet<>();
            if(!sdcardname.isEmpty())
                extSDPaths.add(sdcardname);
            getRootPaths(sysrootPaths);
            SDpathsProcessed = true;
        }
        String dirroot  = Environment.getExternalStorageDirectory().toString();
        // The prefix test works on the string, the first match wins, and system roots are tried
        // before SD card roots. E.g. with root "/sdcard" and external storage at
        // "/storage/emulated/0", "/sdcard/music/a.mod" becomes "/storage/emulated/0/music/a.mod".
        for(String dir : sysrootPaths) {
            if(path.startsWith(dir)) {
                newpath = dirroot + path.substring(dir.length());
                break;
            }
        }
        if(newpath.isEmpty()) {
            for (String dir : extSDPaths) {
                if(path.startsWith(dir)) {
                    newpath = sdcardname+  path.substring(dir.length());
                    break;
                }
            }
        }

        return newpath;
    }
}
