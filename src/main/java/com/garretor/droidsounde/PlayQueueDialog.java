/*
 * Shows the current play queue in a filterable list sized to the screen, with a live item count.
 * Tapping an entry copies its details into the shared PlayState, marks it current in the queue and
 * starts playback through the player service. The add button copies the visible, filtered rows
 * into the active playlist on a background task, and both playlist buttons stay disabled until it
 * ends. The new-playlist button passes the same filtered rows to a PlaylistsDialogMini. Cancel
 * closes this dialog and the dialog it was opened from. As in the other dialogs, the no-argument
 * constructor is only for system recreation and closes at once.
 */
package com.garretor.droidsounde;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.garretor.droidsounde.playlistview.FileInfo;
import com.garretor.droidsounde.playlistview.PlayqueueAdapter;
import com.garretor.droidsounde.playlistview.PlayqueueView;

public class PlayQueueDialog extends DialogFragment {

    /**
     * The dialog this one was opened from; Cancel closes it together with this one.
     */
    private final Dialog ppDialog;
    private final Context context;
    private final PlayState state;
    private Button new_playlist_button;
    private Button add_to_playlist_button;
    private EditText playqueue_search;
    private Dialog dialog;
    private PlayqueueAdapter playqueueAdapter;

    /** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
    public PlayQueueDialog() {
        this(null, null, null);
    }

    public PlayQueueDialog(Context context, Dialog dialog, PlayState state){
        this.ppDialog = dialog;
        this.context = context;
        this.state = state;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored by the system without the state it was opened with.
        if (context == null) {
            dismiss();
            return new Dialog(getActivity());
        }

        this.dialog = new Dialog(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        @SuppressLint("InflateParams") View dialog_view = layoutInflater.inflate(R.layout.playqueue_dialog, null);
        this.dialog.setContentView(dialog_view);

        TextView status = dialog_view.findViewById(R.id.playqueue_status);
        PlayqueueView list_layout = dialog_view.findViewById(R.id.playqueue_items);
        playqueue_search = dialog_view.findViewById(R.id.playqueue_search);
        add_to_playlist_button = dialog_view.findViewById(R.id.add_to_plist);
        new_playlist_button = dialog_view.findViewById(R.id.new_playlist);
        Button cancel = dialog_view.findViewById(R.id.cancel);

        int dialog_width = dialog_view.getResources().getDisplayMetrics().widthPixels;
        int dialog_height = dialog_view.getResources().getDisplayMetrics().heightPixels;

        // In landscape the list gets 75% of the width and a height of whole 48dp rows minus three.
        // For example, with 1080 px of height and 144 px rows, 1080/144 gives 7 rows, so the list
        // is (7-3)*144 = 576 px high.
        if(dialog_view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            float mListItemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, dialog_view.getResources().getDisplayMetrics());
            int mListItemsPerRow = dialog_height / (int) mListItemHeight;
            float scaleValue = (mListItemsPerRow - 3) * mListItemHeight;
            LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams((int) (dialog_width * 0.75), (int)scaleValue);
            list_layout.setLayoutParams(layout_params);
        } else {
            // In portrait the list is 60 pixels narrower than the screen and half its height.
            LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(dialog_width - 60, dialog_height/2);
            list_layout.setLayoutParams(layout_params);
        }

        playqueueAdapter = new PlayqueueAdapter(this.context, this.state.currentQueue);
        list_layout.setAdapter(this.playqueueAdapter);

        // Highlights the playing entry and scrolls it to the top of the list when the dialog
        // opens.
        playqueueAdapter.setHilighted(state.currentQueue.getMusicListPos());
        list_layout.setSelectionFromTop(state.currentQueue.getMusicListPos(),0);
        // Keeps the status line in step with the adapter, for example after a search narrows the
        // list, and uses "item" only for a count of exactly 1.
        DataSetObserver observer = new DataSetObserver(){
            @Override
            public void onChanged() {
                int count = playqueueAdapter.getCount();
                if(count==1)
                    status.setText(String.format("%d item in queue", count));
                else
                    status.setText(String.format("%d items in queue", count));
            }
        };

        playqueueAdapter.registerDataSetObserver(observer);

        this.playqueue_search.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable charSequence) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter's filter runs its work asynchronously; the list and the status line
                // update when it publishes results.
                synchronized (playqueueAdapter) {
                    playqueueAdapter.getFilter().filter(s);
                }
            }
        });

        // The tapped position i is an index into the possibly filtered list. The queue index is
        // therefore looked up by path and subtune through isQueued before setCurrent is called.
        list_layout.setOnItemClickListener((adapterView, view, i, l) -> {
            PlayqueueView lv = (PlayqueueView) adapterView;
            FileInfo fObj = (FileInfo) lv.getItemAtPosition(i);
            int posi = state.currentQueue.isQueued(fObj.getPath(),fObj.subtune);
            state.songFile = new SongFile(fObj.getPath());
            state.reference = fObj.getPath();
            state.songSelected = true;
            state.dbID = fObj.dbid;
            state.modland_dbID = fObj.modland_dbid;
            state.subTune = fObj.subtune;
            state.position = i;
            state.songTitle = fObj.title;
            state.songComposer = fObj.composer;
            state.currentQueue.setCurrent(posi);
            state.rating = fObj.rating;
            PlayerActivity.isNetworkStream(state.songFile.getPath());
            lv.setSelectionFromTop(i,0);
            // The highlight is taken from the queue's position after setCurrent, not from the
            // tapped index.
            playqueueAdapter.setHilighted(state.currentQueue.getMusicListPos());
            playqueueAdapter.notifyDataSetChanged();
            state.playerServiceConnection.playList();
        });

        cancel.setOnClickListener(view -> {
            dialog.cancel();
            ppDialog.cancel();
        });

        add_to_playlist_button.setOnClickListener(view -> {
            // Lists longer than 1000 rows are refused with a message before any work starts.
            if(playqueueAdapter.getCount()>1000){
                Toast.makeText(PlayQueueDialog.this.context, "Too many items",Toast.LENGTH_SHORT).show();
                return;
            }

            // Both buttons stay disabled until PlaylistTask.onPostExecute turns them back on,
            // which blocks a second add while one is running.
            add_to_playlist_button.setEnabled(false);
            new_playlist_button.setEnabled(false);
            Playlist active = state.songDatabase.getActivePlaylist();
            // Only the rows that pass the current search filter are added.
            Cursor songItems = playqueueAdapter.getFilteredCursor();
            PlaylistTask pl = new PlaylistTask(active, songItems);
            pl.execute();

        });

        new_playlist_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if(playqueueAdapter.getCount()>1000){
                   Toast.makeText(PlayQueueDialog.this.context, "Too many items",Toast.LENGTH_SHORT).show();
                   return;
               }

                MatrixCursor songItems = playqueueAdapter.getFilteredCursor();
                PlaylistsDialogMini ppDialog_fragment = new PlaylistsDialogMini(PlayQueueDialog.this.context, state, songItems, add_to_playlist_button, new_playlist_button);

                // Keeps the mini dialog's fragment instance across configuration changes such as
                // rotation.
                ppDialog_fragment.setRetainInstance(true);
                ppDialog_fragment.show(getFragmentManager(), "Playlistsmini_fragment");
            }
        });

        // Initial text from the queue size; later updates come from the observer above.
        status.setText(String.format("%d items in queue", state.currentQueue.getQueueSize()));

        return this.dialog;
    }

    /**
     * Adds the given cursor rows to a playlist on a background thread. The start and result
     * messages and the re-enabling of the buttons run on the UI thread.
     */
    public class PlaylistTask extends AsyncTask<Void, Integer, Boolean> {
        private final String playlistName;
        private final Playlist playList;
        private final Cursor songItems;

        public PlaylistTask(Playlist playlist, Cursor songItems) {
            this.playList = playlist;
            this.songItems = songItems;
            // The title is read once here so both toasts show the same name.
            this.playlistName = this.playList.getTitle();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns the database's success flag, which chooses the message in onPostExecute; the
            // current queue position is passed along with the rows.
            return  PlayQueueDialog.this.state.songDatabase.addToPlaylist(this.playList, this.songItems,  PlayQueueDialog.this.state.currentQueue.getPosition());
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(PlayQueueDialog.this.context,"Adding to playlist '" + this.playlistName + "'",Toast.LENGTH_SHORT).show();
        }

        protected void onPostExecute(Boolean result) {
            PlayQueueDialog.this.add_to_playlist_button.setEnabled(true);
            PlayQueueDialog.this.new_playlist_button.setEnabled(true);
            if(result)
                Toast.makeText( PlayQueueDialog.this.context, "Added to playlist '" + this.playlistName + "'",Toast.LENGTH_SHORT).show();
            else
                Toast.makeText( PlayQueueDialog.this.context, "Failure in adding to playlist",Toast.LENGTH_SHORT).show();
        }
    }
}
