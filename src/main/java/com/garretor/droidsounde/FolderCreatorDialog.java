/*
 * Lets the user browse directories and create a new folder inside the one currently opened, then
 * registers and scans it. The list starts at the root, and each row click replaces allfiles, files
 * and selected_path together. On API levels above 29, a click under /storage can be redirected to
 * the external volume root found through getExternalMediaDirs. OK opens a name-entry dialog whose
 * OK makes the folder under selected_path, reloads the list, adds the folder to the song database,
 * scans it and asks the playlist view to rescan.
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
import java.util.HashMap;
import java.util.regex.Pattern;

public class FolderCreatorDialog extends DialogFragment {
    private EditText folderName;
    private int dialog_width;
    private TextView myPath;
    private ArrayAdapter<String> files;
    private ListView fileslist;
    /**
     * Maps each row label to its File; clicks index values() by row position, so its iteration
     * order must match adapter rows built from the same directory.
     */
    private HashMap<String, File> allfiles;
    /**
     * Directory currently shown; null until a row click opens a directory, and no folder is
     * created while it is unset.
     */
    private String selected_path;
    private PlayState state;
    private SongDatabase songDatabase;
    public static FolderCreatorDialog newInstance() {
        return(new FolderCreatorDialog());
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
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.foldercreator, null);
        dialog.setContentView(layout);
        dialog_width = layout.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(dialog_width - 60, ViewGroup.LayoutParams.WRAP_CONTENT);

        myPath = layout.findViewById(R.id.folder_creator_path);
        myPath.setText(String.format("%s%s", getString(R.string.location), "/"));

        allfiles = Utils.getDir2("/");
        files = new ArrayAdapter<>(mContext, R.layout.row,
                allfiles.keySet().toArray(new String[0]));

        fileslist = layout.findViewById(R.id.folder_creator_list);
        fileslist.setAdapter(files);

        fileslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                File file = allfiles.values().toArray(new File[0])[position];
                String path = file.getPath();
                // Relative paths get a leading slash, so the regex and the "/storage" prefix test
                // below see absolute paths.
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                boolean visit;
                // Above API 23 the root row reopens the root directly, skipping the checks below.
                if (Utils.API_LEVEL > 23 && path.equals("/")) {
                    files = new ArrayAdapter<>(mContext, R.layout.row, Utils.getDir(path));
                    selected_path = path;
                    allfiles = Utils.getDir2(path);
                    myPath.setText(String.format("%s%s", getString(R.string.location), path));
                } else if (file.isDirectory()) {
                    // Above API 29, a directory under /storage that does not contain a volume root
                    // is swapped for the volume root taken from the second entry of
                    // getExternalMediaDirs.
                    if (Utils.API_LEVEL > 29) {
                        String externalDir;
                        // Matches "/storage/" followed by two groups of four hex digits joined by
                        // a dash, ignoring case; "/storage/1A2B-3c4d/Music" matches and is left as
                        // clicked.
                        String pattern = "(/storage/[0-9a-f]{4}-[0-9a-f]{4})";
                        java.util.regex.Pattern r = java.util.regex.Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                        java.util.regex.Matcher volumeMatcher = r.matcher(path);
                        visit = volumeMatcher.find();//path contains "/storage/xxxx-xxxx"??
                        if (!visit && path.startsWith("/storage")) {
                            File[] f = PlayerActivity.getState().context.getExternalMediaDirs();
                            // With fewer than two media directories, the empty string fails the
                            // prefix test below, so path and file stay as clicked.
                            externalDir = f.length > 1 ? f[1].getAbsolutePath() : "";//external storage???
                            if (externalDir.startsWith("/storage/")) {
                                volumeMatcher = r.matcher(externalDir);
                                if (volumeMatcher.find()) {
                                    // Keeps only the matched volume root; a media directory of
                                    // "/storage/1A2B-3C4D/x/y" turns path into
                                    // "/storage/1A2B-3C4D".
                                    path = volumeMatcher.group();
                                    file = new File(path);
                                }
                            }
                        }
                    }
                    // Readability is checked on the possibly redirected file; an unreadable one
                    // only raises an alert and leaves the current listing in place.
                    if (file.canRead()) {
                        files = new ArrayAdapter<>(mContext, R.layout.row, Utils.getDir(path));
                        selected_path = path;
                        allfiles = Utils.getDir2(path);
                        myPath.setText(String.format("%s%s", getString(R.string.location), path));
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setIcon(R.mipmap.ic_launcher)
                                .setTitle("[" + file.getName() + "] folder can't be read!")
                                .setPositiveButton("OK", null).show();
                    }
                }
                // Runs for every click, so non-directory rows reattach the current adapter.
                fileslist.setAdapter(files);
            }
        });
        ok = dialog.findViewById(R.id.ok);
        // OK leaves the browser open and shows a separate name-entry dialog on top of it.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog inputDialog;
                Button okButton, cancelButton;
                LayoutInflater inflater;
                View layout;
                inputDialog = new Dialog(mContext);
                inputDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = inflater.inflate(R.layout.folder_creator_input, null);
                inputDialog.setContentView(layout);
                inputDialog.getWindow().setLayout(dialog_width - 60, ViewGroup.LayoutParams.WRAP_CONTENT);
                cancelButton = inputDialog.findViewById(R.id.folder_creator_input_cancel);
                okButton = inputDialog.findViewById(R.id.folder_creator_input_ok);
                folderName = inputDialog.findViewById(R.id.editTextFolderName);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputDialog.dismiss();
                    }
                });
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String dname = folderName.getText().toString();
                        File ret = null;
                        // An empty name closes only the entry dialog and creates nothing.
                        if (dname.isEmpty()) {
                            inputDialog.dismiss();
                            return;
                        }
                        if (selected_path != null && !selected_path.isEmpty()) {
                            //Correcting the file/folder path if is within filesystem browser
                            if (selected_path.contains(".fsb_source"))
                                selected_path = PlayerActivity.translate_fss_sourcePath(selected_path);
                            File f = new File(selected_path, dname);
                            // mkdir fails if the folder already exists, the parent is missing or
                            // writing is refused; in each case the entry dialog closes without
                            // touching the database.
                            if (f.mkdir() == false) {
                                inputDialog.dismiss();
                                return;
                            }
                            // The map and the adapter are rebuilt from the same directory, which
                            // keeps row positions aligned and shows the new folder.
                            allfiles = Utils.getDir2(selected_path);
                            files = new ArrayAdapter<>(mContext, R.layout.row, Utils.getDir(selected_path));
                            fileslist.setAdapter(files);
                            ret = f;
                        } else {
                            inputDialog.dismiss();
                            return;
                        }
                        String mDir;
                        try {
                            // The canonical path is preferred, and on IOException mDir falls back
                            // to the created folder's absolute path.
                            mDir = ret.getCanonicalPath();
                        } catch (IOException e) {
                            e.printStackTrace();
                            mDir = null;
                        }
                        if (mDir == null) mDir = ret.getAbsolutePath();
                        // Create the folder's in/ex clusion to database to allow scan the created folder
                        songDatabase.createFolder(new File(mDir));
                        // The scan runs on the new folder after its database entry is made, and
                        // the playlist view rescans afterwards.
                        songDatabase.scanSimple(mDir);
                        state.playListView.rescan();
                        inputDialog.dismiss();
                    }
                });
                inputDialog.show();
            }
        });

        cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return(dialog);
    }
}
