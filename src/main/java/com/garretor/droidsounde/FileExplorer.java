/*
 * Shows one folder at a time as a list, lets the user step down into readable subfolders, and on
 * Select hands the folder being shown to a settings fragment or, if none is present, saves it to
 * preferences. showFolder keeps currentPath, the entries map and the list adapter in step. The row
 * click listener depends on this, because it finds the tapped file by indexing the map's values
 * with the row position.
 */
package com.garretor.droidsounde;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Picks a folder (the soundfont folder). The choice goes to the settings fragment that opened
 * the picker, through its onActivityResult with the request code it waits for (4555 for
 * SettingsFragment, 45554 for PluginSettingsFragment), result code 1 and the folder in "mypath".
 */
public class FileExplorer extends DialogFragment {
    /**
     * Null when the fragment is built through the no-argument constructor; onCreateDialog then
     * falls back to the fragment's own context.
     */
    private Context context;
    private String currentPath;
    /**
     * Maps each row label to its file. Insertion order is the row order, so row n is the n-th
     * value.
     */
    private LinkedHashMap<String, File> entries;
    private TextView pathView;
    private ListView list;

    /**
     * The framework needs this constructor to re-create the fragment; context stays null in that
     * case.
     */
    public FileExplorer() {
    }

    public FileExplorer(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (context == null) context = requireContext();
        Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = LayoutInflater.from(context).inflate(R.layout.fileexplorer_main, null);
        dialog.setContentView(view);
        int width = view.getResources().getDisplayMetrics().widthPixels;
        // Leaves 60 pixels of the screen width unused; for example, a 1080-pixel-wide screen gives
        // a 1020-pixel dialog. The height follows the content.
        dialog.getWindow().setLayout(width - 60, ViewGroup.LayoutParams.WRAP_CONTENT);

        pathView = view.findViewById(R.id.path);
        list = view.findViewById(R.id.list);
        Button select = view.findViewById(R.id.button_select_folder);
        Button cancel = view.findViewById(R.id.button_cancel);

        // Opens at the folder chosen last, else droidsound/soundfont, else the storage root.
        File start = new File(PlayerActivity.prefs.getString("MIDIPlugin.sf2_folder", ""));
        // Used when the stored folder is missing or is no longer a directory.
        if (!start.isDirectory()) start = new File(Environment.getExternalStorageDirectory(), "droidsound/soundfont");
        if (!start.isDirectory()) start = Environment.getExternalStorageDirectory();
        showFolder(start.getPath());

        list.setOnItemClickListener((parent, v, position, id) -> {
            File f = entries.values().toArray(new File[0])[position];
            // Files and unreadable folders are ignored, so the view only moves into folders that
            // can be listed.
            if (f.isDirectory() && f.canRead()) {
                showFolder(f.getPath());
            }
        });
        select.setOnClickListener(v -> {
            // Delivers the folder currently shown, not a tapped row. Cancel closes the dialog
            // without delivering anything.
            deliver(currentPath);
            dismiss();
        });
        cancel.setOnClickListener(v -> dismiss());
        return dialog;
    }

    private void showFolder(String path) {
        currentPath = path;
        // Rebuilds the map and the adapter in the same call, so row positions and map order stay
        // matched.
        entries = Utils.getDir2(path);
        pathView.setText(path);
        list.setAdapter(new ArrayAdapter<>(context, R.layout.row, new ArrayList<>(entries.keySet())));
    }

    /**
     * Hands the folder to the settings fragment beside this dialog; without one the folder is
     * stored as those fragments store it.
     */
    private void deliver(String path) {
        Intent data = new Intent();
        data.putExtra("mypath", path);
        // The first settings fragment found in the manager's list receives the result; any later
        // one gets nothing.
        for (Fragment f : getParentFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                f.onActivityResult(4555, 1, data);
                return;
            }
            if (f instanceof PluginSettingsFragment) {
                f.onActivityResult(45554, 1, data);
                return;
            }
        }
        // commit writes synchronously, so the value is stored by the time the dialog closes.
        PlayerActivity.prefs.edit().putString("MIDIPlugin.sf2_folder", path).commit();
    }
}
