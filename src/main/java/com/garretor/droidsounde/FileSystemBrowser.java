/*
 * Shows a dialog where the user enters or picks a folder, and on OK registers it in the song
 * database as a filesystem-browser source, then rescans and refreshes the playlist view. Tapping
 * the folder field opens a nested picker dialog. Its list clicks replace the shared fields
 * allfiles, files and selected_path, and its OK button copies selected_path back into the field.
 * The outer OK reads that field, canonicalizes it and calls the database before asking the
 * playlist to rescan. The playback state and database are taken from PlayerActivity when the
 * dialog is built, so they are set before any listener runs.
 */
package com.garretor.droidsounde;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.garretor.droidsounde.database.SongDatabase;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class FileSystemBrowser extends DialogFragment {
    private EditText dialogFolder;
    /**
     * Screen width in pixels, kept so the nested picker dialog can use the same width as this one.
     */
    private int dialog_width;
    private TextView myPath;
    private ArrayAdapter<String> files;
    private ListView fileslist;
    /**
     * Maps each row label to its File; a click takes values() in iteration order and indexes it by
     * row position, so the map's order must match the adapter's rows.
     */
    private HashMap<String, File> allfiles;
    /**
     * Directory last opened in the picker; it stays null until a row click changes directory.
     */
    private String selected_path;
    private PlayState state;
    private SongDatabase songDatabase;
    public static FileSystemBrowser newInstance() {
        return(new FileSystemBrowser());
    }
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog;
        final Context mContext = requireContext();
        Button ok, cancel;
        LayoutInflater inflater;
        View layout;
        state = PlayerActivity.getState();
        songDatabase = state.songDatabase;
        dialog = new Dialog(mContext);
        // A transparent window background lets the inflated layout draw its own background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.filesystem_browser_input, null);
        dialog.setContentView(layout);
        dialog_width = layout.getResources().getDisplayMetrics().widthPixels;
        // Leaves a 60-pixel margin on the full display width, so a 1080-pixel-wide screen gives a
        // 1020-pixel dialog whose height follows the content.
        dialog.getWindow().setLayout(dialog_width - 60, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogFolder = dialog.findViewById(R.id.editTextFolderName);
        cancel = dialog.findViewById(R.id.cancel);
        ok = dialog.findViewById(R.id.ok);

        // Tapping the folder field opens a second dialog that lists directories from the root, and
        // its OK writes the chosen path back into the field.
        dialogFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog;
                LayoutInflater inflater;
                View layout;
                Button ok, cancel;
                dialog = new Dialog(mContext);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = inflater.inflate(R.layout.foldercreator, null, false);
                dialog.setContentView(layout);
                dialog.getWindow().setLayout(dialog_width - 60, ViewGroup.LayoutParams.WRAP_CONTENT);
                myPath = layout.findViewById(R.id.folder_creator_path);
                myPath.setText(String.format("%s%s", getString(R.string.location), "/"));

                // The picker always lists the root first, while selected_path keeps any value from
                // an earlier visit until a row is clicked.
                allfiles = Utils.getDir2("/");
                files = new ArrayAdapter<>(mContext, R.layout.row,
                        allfiles.keySet().toArray(new String[0]));

                fileslist = layout.findViewById(R.id.folder_creator_list);
                fileslist.setAdapter(files);
                fileslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        File file = allfiles.values().toArray(new File[0])[position];
                        String path = file.getPath();
                        // Paths without a leading slash are made absolute, so "storage" becomes
                        // "/storage" before the comparisons below.
                        if(!path.startsWith("/"))
                            path = "/" + path;

                        // Above API 23 the root row reopens the root directly, skipping the
                        // directory and readability checks below.
                        if (Utils.API_LEVEL > 23 && path.equals("/")) {
                            files = new ArrayAdapter<>(mContext, R.layout.row, Utils.getDir(path));
                            selected_path = path;
                            allfiles = Utils.getDir2(path);
                            myPath.setText(String.format("%s%s", getString(R.string.location), path));
                        } else if (file.isDirectory()) {
                            if (file.canRead()) {
                                files = new ArrayAdapter<>(mContext, R.layout.row, Utils.getDir(path));
                                selected_path = path;
                                allfiles = Utils.getDir2(path);
                                myPath.setText(String.format("%s%s", getString(R.string.location), path));
                            } else if (path.equals("/storage")) {
                                List<String> values = new ArrayList<>();
                                values.add("/");//root
                                values.add("../");//parent
                                if (!state.external_sdcard_path.isEmpty()) {
                                    values.add(state.external_sdcard_path);
                                }
                                files = new ArrayAdapter<>(mContext, R.layout.row, values);
                                selected_path = path;
                                allfiles = new LinkedHashMap<>();
                                allfiles.put("/", new File("/"));//root
                                // The parent falls back to the root when getParentFile returns
                                // null.
                                allfiles.put("../", file.getParentFile() == null ? new File("/") : file.getParentFile());//parent
                                if (!state.external_sdcard_path.isEmpty()) {
                                    File file1 = new File(path, state.external_sdcard_path);
                                    allfiles.put(file1.getName(), file1);
                                }
                                myPath.setText(String.format("%s%s", getString(R.string.location), path));
                            } else {
                                // Any other unreadable directory only shows an alert, and files,
                                // allfiles and selected_path keep their previous values.
                                new AlertDialog.Builder(getActivity())
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setTitle("[" + file.getName() + "] folder can't be read!")
                                        .setPositiveButton("OK", null).show();
                            }
                        }
                        // Runs on every click, including non-directory rows, where it reattaches
                        // the unchanged adapter.
                        fileslist.setAdapter(files);
                    }
                });
                ok = layout.findViewById(R.id.ok);

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies the last directory opened in the picker into the outer field,
                        // where it can still be edited before the outer OK.
                        dialogFolder.setText(selected_path);
                        dialog.cancel();
                    }
                });
                cancel = layout.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // The outer OK closes the dialog without change when a non-empty entry names a path that
        // does not exist, or when the path cannot be canonicalized.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dname = dialogFolder.getText().toString();
                String path;
                File f = new File(dname);
                if (!dname.isEmpty() && f.exists() == false) {
                    dialog.cancel();
                    return;
                } else {
                    try {
                        // getCanonicalPath resolves "." and ".." segments and symbolic links, so
                        // the database receives one normalized form of the folder.
                        path  = f.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        dialog.cancel();
                        return;
                    }
                    // The entry is created first. Then the directory stored under the "modsDir"
                    // preference is scanned (null if the preference is unset), and only after that
                    // is the playlist view asked to rescan.
                    songDatabase.createFileSystemBrowser(path);
                    String mDir = PlayerActivity.prefs.getString("modsDir", null);
                    songDatabase.scanSimple(mDir);
                    state.playListView.rescan();
                    dialog.cancel();
                }
            }
        });

        return(dialog);
    }
}
