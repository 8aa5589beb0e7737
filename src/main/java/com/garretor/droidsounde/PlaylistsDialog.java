/*
 * Offers three flows in one dialog: naming and creating a new .plist playlist, listing the
 * playlists stored in the song database so checked ones can be deleted, and scanning external
 * storage for M3U files so checked ones can be imported into the database. Either the list button
 * or ScannerTask fills fileNames, files and the list adapter. The remove handler and ImportTask
 * then read those back through the row positions held in selectedItems, so one of the two must run
 * first. scanMedia starts the media scanner, whose callback fills files and then sets scanDone,
 * which ScannerTask polls from its background thread.
 */
package com.garretor.droidsounde;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class PlaylistsDialog extends DialogFragment
{
    /**
     * Checked row positions, each an index into the sorted fileNames list rather than a name; kept
     * up to date by the row click, select-all and deselect-all handlers.
     */
    private ArraySet<Integer> selectedItems;
    private Dialog dialog;
    /**
     * Set true only once the list button has shown database playlists, and cleared when a scan
     * starts, so the remove handler acts only on database entries.
     */
    private boolean canRemove;
    /**
     * Written by the media scanner callback after searchPlaylists returns, and polled by
     * ScannerTask until it turns true.
     */
    private boolean scanDone;
    private int dialog_width;
    /**
     * Row count of the current adapter; it stays 0 until a list is shown, and then select-all
     * checks nothing.
     */
    private int totalItems;
    private FloatingActionButton mFAB;
    private PlayState state;
    private ListView playlists;
    private Button select_all_button;
    private Button deselect_all_button;
    private Button import_button;
    private Button scan_button;
    private Button list_button;
    private TextView progressStatus;
    private Context mContext;
    /**
     * After a scan, maps each M3U file name to its full path; after the list button, maps each
     * playlist title to its file name from the database. Keys are unique, so a later entry with
     * the same key replaces an earlier one.
     */
    private HashMap<String, String> files;
    /**
     * Sorted keys of files in the order shown in the list, so a row position leads to a key and
     * then to its value.
     */
    private ArrayList<String> fileNames;
    private String[] mimeTypes = { "application/x-mpegurl" };

    public static PlaylistsDialog newInstance()
    {
        return new PlaylistsDialog();
    }

    /**
     * Resets scanDone, then asks the media scanner to scan the external storage root. The callback
     * fills files before setting scanDone, so whoever waits on the flag sees the finished map.
     */
    void scanMedia()
    {
        scanDone = false;
        Environment.getExternalStorageDirectory();
        MediaScannerConnection.scanFile(mContext, new String[]{Environment.getExternalStorageDirectory().getPath()},
                null, new MediaScannerConnection.OnScanCompletedListener()
                {
                    public void onScanCompleted(String path, Uri uri)
                    {
                        searchPlaylists();
                        scanDone = true;
                    }
                });
    }

    /**
     * Rebuilds files from every MediaStore row whose MIME type contains x-mpegurl, keyed by file
     * name with the full path as value. Files under /droidsound/dsroot/ or /.Trash/, any file
     * named !tags.m3u in any letter case, and paths that no longer exist are left out. For
     * example, /sdcard/Music/Rock.m3u becomes the key Rock.m3u mapped to that path.
     */
    private void searchPlaylists()
    {
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = null;
        String[] selectionArgs = null;
        final String[] columns = {MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATA };
        // Reset before the query, so a null cursor leaves an empty map rather than the previous
        // results.
        files = new HashMap<>();
        Cursor cursor = contentResolver.query(uri, columns, selection, selectionArgs, null);

        if (cursor == null)
            return;
        // Places the cursor before the first row so the loop's first moveToNext lands on row 0.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
            // Rows with no MIME type are skipped so contains is never called on null.
            if (mime == null)
                continue;
            if (mime.contains("x-mpegurl"))
            {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                File tmpFile = new File(path);
                String fileName = tmpFile.getName();
                if (path.contains("/droidsound/dsroot/") ||
                    path.contains("/.Trash/") ||
                    fileName.equalsIgnoreCase("!tags.m3u"))
                   continue;
                if (tmpFile.exists())
                   files.put(fileName, path);
            }
        }
        cursor.close();
    }

    /**
     * Shows the activity's floating playlists button again whenever the dialog goes away.
     */
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        mFAB.show();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        // The context, shared play state and floating button are captured here for the handlers
        // and tasks below.
        mContext = requireContext();
        state = PlayerActivity.getState();
        mFAB = PlayerActivity.playlistsButton;
        LayoutInflater inflater;
        Button add_button;
        Button create_button;
        Button remove_button;

        // Directory <external storage>/droidsound/playlists, where new .plist files are created
        // and removed ones are resolved.
        String playlistsDir = new File(Environment.getExternalStorageDirectory().toString() +
                "/droidsound", "playlists").getPath();
        dialog = new Dialog(mContext);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.playlists_dialog, null);
        dialog.setContentView(view);
        dialog_width = view.getResources().getDisplayMetrics().widthPixels;
        // Screen width less 60 pixels; for example, a width of 1080 gives a 1020 pixel wide
        // window.
        dialog.getWindow().setLayout(dialog_width - 60, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView playlistTitle = view.findViewById(R.id.playlist_title);
        import_button = view.findViewById(R.id.import_playlist);
        // Although named create_button, this is the cancel button and only dismisses the dialog.
        create_button = view.findViewById(R.id.cancel);
        add_button = view.findViewById(R.id.add);
        scan_button = view.findViewById(R.id.searchPlaylists);
        list_button = view.findViewById(R.id.list_items);
        select_all_button = view.findViewById(R.id.select_all);
        deselect_all_button = view.findViewById(R.id.deselect_all);
        remove_button = view.findViewById(R.id.remove_items);
        playlists = view.findViewById(R.id.playlists);

        progressStatus = view.findViewById(R.id.progressstatus);
        progressStatus.setText(R.string.idle);
        selectedItems = new ArraySet<>();

        deselect_all_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Unchecks only the positions recorded in selectedItems, then empties the set and
                // swaps the select and deselect buttons.
                for (int position : selectedItems)
                    playlists.setItemChecked(position, false);
                selectedItems.clear();
                deselect_all_button.setVisibility(View.GONE);
                select_all_button.setVisibility(View.VISIBLE);
            }
        });

        select_all_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Checks rows 0 to totalItems - 1 and records each one; with totalItems at 0
                // nothing is checked, but the buttons still swap.
                for (int i = 0; i < totalItems; ++i)
                {
                    playlists.setItemChecked(i, true);
                    selectedItems.add(i);
                }
                select_all_button.setVisibility(View.GONE);
                deselect_all_button.setVisibility(View.VISIBLE);
            }
        });

        playlists.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // In multiple choice mode the list toggles a row before calling this listener, so
                // the row's CheckedTextView already shows the new state.
                boolean isChecked  = ((CheckedTextView)view).isChecked();
                if (isChecked)
                    selectedItems.add(position);
                else
                    selectedItems.remove(position);
            }
        });

        import_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                new ImportTask().execute();
            }
        });

        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // An empty title is ignored. For a title such as Road, the file Road.plist in
                // playlistsDir is used; it is refused if it already exists or if the title is
                // Favorites. The empty file is created only after the database accepts the
                // playlist, and then the playlist views are refreshed and the dialog closes. If
                // the database refuses, the dialog stays open.
                CharSequence title = playlistTitle.getText();
                if (!title.toString().isEmpty())
                {
                    File playlist_file = new File(playlistsDir, title + ".plist");
                    if (playlist_file.exists() || playlist_file.getName().equals("Favorites.plist"))
                        return;
                    if (state.songDatabase.createPlaylist(playlist_file))
                    {
                        try {
                            //noinspection ResultOfMethodCallIgnored
                            playlist_file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        PlayerActivity.updatePlaylistsView();
                        state.playlistsListView.rescan();
                        state.playlistsListView.redraw();
                        Playlist.flushAll();
                        dismiss();
                    }
                }
            }
        });

        create_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Shows the database playlists other than Favorites for removal, reading the title from
        // column 4 and the file name from column 2. With no other playlist the dialog is left
        // unchanged; otherwise the remove button replaces the scan button and canRemove is set.
        list_button.setOnClickListener(view13 -> {
            Cursor result;
            result = state.songDatabase.getPlaylists();
            fileNames = new ArrayList<>();
            files = new HashMap<>();
            String fileName;
            String title;
            while (result.moveToNext())
            {
                title = result.getString(4);
                fileName = result.getString(2);
                if (title.equals("Favorites"))
                    continue;
                files.put(title, fileName);
                fileNames.add(title);
            }
            result.close();
            if (fileNames.size() > 0)
            {
                remove_button.setVisibility(View.VISIBLE);
                scan_button.setVisibility(View.GONE);
                canRemove = true;
                // More than five rows fix the list height at 800 pixels; shorter lists keep their
                // layout height.
                if (fileNames.size() > 5) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 800);
                    playlists.setLayoutParams(params);
                }
                Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext,
                        android.R.layout.simple_list_item_multiple_choice, fileNames);
                playlists.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                playlists.setAdapter(adapter);
                progressStatus.setVisibility(View.GONE);
                select_all_button.setVisibility(View.VISIBLE);
                list_button.setVisibility(View.GONE);
                totalItems = fileNames.size();
            }
        });

        remove_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (!canRemove)
                    return;
                else
                {
                    // Each checked position gives a title, whose mapped file name is resolved
                    // against playlistsDir and deleted through the database.
                    for (int position : selectedItems)
                    {
                        String fileName = fileNames.get(position);
                        String filePath = files.get(fileName);
                        if (filePath != null)
                            state.songDatabase.deletePList(new File(playlistsDir, filePath));
                    }
                    // Compares PLAYLIST_ plus the active playlist's title with the file names of
                    // all listed entries; on a match, Favorites.plist becomes the active playlist.
                    String currentList = state.songDatabase.getActivePlaylist().getTitle();
                    if (files.containsValue("PLAYLIST_" + currentList))
                        state.songDatabase.setActivePlaylist(new File(playlistsDir, "Favorites.plist"));
                    // With nothing checked the handler stops here, leaving the list and dialog as
                    // they are. Otherwise the shared maps are emptied, the views refreshed and the
                    // dialog closed.
                    if (selectedItems.isEmpty())
                        return;
                    fileNames.clear();
                    files.clear();
                    if (!selectedItems.isEmpty())
                    {
                        PlayerActivity.updatePlaylistsView();
                        state.playlistsListView.rescan();
                        state.playlistsListView.redraw();
                        dismiss();
                    }
                }
            }
        });

        scan_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clearing canRemove keeps the remove handler from acting on scan results, which
                // map names to full paths rather than to database file names.
                canRemove = false;
                progressStatus.setText(R.string.busy);
                new ScannerTask().execute();
            }
        });

        return dialog;
    }

    /**
     * Runs the media scan off the UI thread and then shows the M3U files it found, ready for
     * import.
     */
    public class ScannerTask extends AsyncTask<String, Integer, Boolean>
    {
        protected Boolean doInBackground(String... folder)
        {
            scanMedia();
            // The scanner reports through a callback, so this thread polls scanDone every 100 ms;
            // an interrupt while sleeping becomes a RuntimeException.
            while (!scanDone)
            {
                try {
                    //noinspection BusyWait
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return true;
        }

        protected void onPostExecute(Boolean result)
        {
            // If no files were found, only the status text returns to idle and the earlier buttons
            // stay. Otherwise the import and select-all buttons replace the list and scan buttons,
            // and the sorted file names fill the list.
            totalItems = 0;
            if (files.size() > 0)
            {
                if (files.size() > 5) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 800);
                    playlists.setLayoutParams(params);
                }
                import_button.setVisibility(View.VISIBLE);
                select_all_button.setVisibility(View.VISIBLE);
                progressStatus.setVisibility(View.GONE);
                list_button.setVisibility(View.GONE);
                scan_button.setVisibility(View.GONE);
                Set<String> names = files.keySet();
                fileNames = new ArrayList<>(names);
                Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext,
                        android.R.layout.simple_list_item_multiple_choice, fileNames);
                playlists.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                playlists.setAdapter(adapter);
                totalItems = fileNames.size();
            }
            progressStatus.setText(R.string.idle);
        }
    }

    /**
     * Adds each checked M3U file to the song database as a playlist titled by its name without the
     * extension.
     */
    public class ImportTask extends AsyncTask<String, Integer, Boolean>
    {
        protected void onPreExecute()
        {
            // Disabled until onPostExecute so a second tap cannot start another import.
            import_button.setEnabled(false);
        }

        protected Boolean doInBackground(String... folder)
        {
            for (int position : selectedItems)
            {
                String fileName = fileNames.get(position);
                String filePath = files.get(fileName);
                String title;
                // Takes the name up to its last period, so Rock.m3u gives Rock; a name with no
                // period gives position 0 and an empty title.
                int lastPeriodPos = fileName.contains(".") ? fileName.lastIndexOf(".") : 0;
                title = fileName.substring(0, lastPeriodPos);
                // The first file the database refuses stops the loop and leaves later selections
                // unimported; the task returns true either way.
                if (!state.songDatabase.addM3UPlaylist(title, filePath))
                    break;
            }
            return true;
        }

        protected void onPostExecute(Boolean result)
        {
            // Views are refreshed only if something was checked; the dialog closes in both cases.
            if (selectedItems.size() > 0)
            {
                PlayerActivity.updatePlaylistsView();
                state.playlistsListView.rescan();
                state.playlistsListView.redraw();
            }
            import_button.setEnabled(true);
            dismiss();
        }
    }
}
