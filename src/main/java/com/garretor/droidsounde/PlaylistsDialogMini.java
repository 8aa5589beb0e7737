/*
 * Asks for a playlist title, creates that playlist in the song database and then, in a background
 * task, adds every row of a cursor supplied by the caller to it. The caller passes the context,
 * play state, cursor and its two playlist buttons through the constructor. The buttons are
 * disabled while the task runs and are re-enabled in its onPostExecute.
 */
package com.garretor.droidsounde;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.File;

public class PlaylistsDialogMini extends DialogFragment {
    private final Context context;
    private Dialog dialog;
    private PlayState state;
    private Button cancel_button;
    private Button add_button;
    /**
     * Rows handed over by the caller; the task passes the whole cursor to addAllToPlaylist.
     */
    private Cursor filteredCursor;
    private int dialog_width;
    /**
     * The caller's buttons, disabled here during the add and re-enabled when the task ends.
     */
    private Button add_to_playlist_button;
    private Button new_playlist_button;

    /** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
    public PlaylistsDialogMini() {
        this(null, null, null, null, null);
    }

    public PlaylistsDialogMini(Context context, PlayState state, Cursor filteredCursor,
                               Button add_to_playlist_button, Button new_playlist_button)
    {
        this.state = state;
        this.context = context;
        this.filteredCursor = filteredCursor;
        this.add_to_playlist_button = add_to_playlist_button;
        this.new_playlist_button = new_playlist_button;
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        // Restored by the system without the state it was opened with.
        if (context == null) {
            dismiss();
            return new Dialog(getActivity());
        }
        dialog = new Dialog(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.playlists_dialog_mini, null);
        dialog.setContentView(view);
        dialog_width = view.getResources().getDisplayMetrics().widthPixels;

        // Landscape uses half the screen width, so a width of 2400 gives 1200 pixels; portrait
        // uses the width less 60 pixels.
        if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            dialog.getWindow().setLayout((int)(dialog_width * 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
        else
            dialog.getWindow().setLayout(dialog_width - 60, ViewGroup.LayoutParams.WRAP_CONTENT);

        EditText playlistTitle = view.findViewById(R.id.playlist_title);
        cancel_button = view.findViewById(R.id.cancel);
        add_button = view.findViewById(R.id.add);

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No title check is made here; createPlaylist decides, and if it refuses, the
                // dialog stays open and nothing is started.
                String title = playlistTitle.getText().toString();
                File playlist_file = new File(PlayerActivity.getPlaylistsDir(), title + ".plist");

                if (!state.songDatabase.createPlaylist(playlist_file))
                    return;
                // The buttons are disabled before the task starts, and the dialog closes right
                // away while the task keeps working.
                add_to_playlist_button.setEnabled(false);
                new_playlist_button.setEnabled(false);
                Playlist playList = Playlist.getPlaylist(playlist_file);
                (new PlaylistTaskMini(playList, filteredCursor, state, context)).execute();
                dialog.cancel();
            }
        });

        return dialog;
    }

    /**
     * An inner class, so its onPostExecute can reach the outer dialog's buttons. It shows a toast
     * before starting and another that reports the database's result.
     */
    public class PlaylistTaskMini extends AsyncTask<Void, Integer, Boolean>
    {
        private final Playlist playList;
        private final Cursor cursor;
        private final PlayState state;
        private final Context context;

        public PlaylistTaskMini(Playlist playList, Cursor cursor, PlayState state, Context context)
        {
            this.playList = playList;
            this.cursor = cursor;
            this.state = state;
            this.context = context;
        }

        protected void onPreExecute()
        {
            Toast.makeText(context, "Adding to playlist...", Toast.LENGTH_SHORT).show();
        }

        protected Boolean doInBackground(Void... param)
        {
            // Runs off the UI thread and reads the cursor after the dialog has already been
            // cancelled.
            return state.songDatabase.addAllToPlaylist(playList, cursor);
        }

        protected void onPostExecute(Boolean result)
        {
            add_to_playlist_button.setEnabled(true);
            new_playlist_button.setEnabled(true);
            if (result)
                Toast.makeText(context, "Added to playlist", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, "Failure in adding to playlist", Toast.LENGTH_SHORT).show();
        }
    }
}
