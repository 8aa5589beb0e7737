/*
 * Shows the subtunes of the song in PlayState and switches playback to the one the user taps. The
 * constructor builds every row once, either from the current plugin's song map, visited in the
 * order its conversion map gives when both have the same size, or, with no map, as subTuneCount
 * rows using the default length. The fragment is its own ListAdapter over that fixed list;
 * onCreateDialog wires it and the click listener into the list view, and a tap stores the subtune
 * in PlayState, tells the player to switch and closes the dialog.
 */
package com.garretor.droidsounde;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garretor.droidsounde.plugins.DroidSoundPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;

public class SubtunesDialog extends DialogFragment implements ListAdapter {

    private final Context context;
    /**
     * Filled only by the constructor; a list view position indexes straight into it.
     */
    private ArrayList<Subtune> listItems;
    private PlayState state;
    private LayoutInflater inflater;
    /**
     * Set in onCreateDialog and dismissed by the click listener, which can only fire once the
     * dialog exists.
     */
    private Dialog mDialog;
    private PlayerServiceConnection player;
    private AdapterView.OnItemClickListener listClickListener;

    /**
     * Used when the system recreates the fragment; state stays null, so onResume closes it.
     */
    public SubtunesDialog() {
        this.context = null;
        this.listItems = new ArrayList<>();
    }

    /**
     * Needs state.currentPlugin, state.reference and state.songDatabase set, since all three are
     * dereferenced here.
     */
    public SubtunesDialog(final Context context, final PlayerServiceConnection player, final PlayState playstate) {
        this.state = playstate;
        this.player = player;
        this.context = context;

        this.listItems = new ArrayList<>();

        DroidSoundPlugin plugin = state.currentPlugin;

        SortedMap<Integer, Integer> songConv;
        songConv = plugin.getSongConv();

        Map<Integer, DroidSoundPlugin.SubtuneEntry> songMap;
        songMap = plugin.getSongMap();

        String filename = new File(state.reference).getName();
        // Song directory with the external storage root removed, e.g. with root /sdcard and
        // reference /sdcard/C64/tune.sid, relpath is /C64 and filename is tune.sid; both key the
        // rating lookup.
        String relpath = new File(state.reference).getParent().replace(Environment.getExternalStorageDirectory().getPath(), "");

        if (songMap != null) {
            for (int i = 0; i < songMap.size(); i++) {
                Integer key = i;
                // With a conversion map of the same size, display index i is mapped to its song
                // map key; otherwise i is the key itself.
                if (songConv != null && songConv.size() == songMap.size()) key = songConv.get(i);

                Subtune tmpTune = new Subtune();

                DroidSoundPlugin.SubtuneEntry subtuneEntry = songMap.get(key);
                // Keys with no entry are skipped, so the list can be shorter than songMap.size().
                if (subtuneEntry == null) continue;
                int tune = subtuneEntry.subtune_order;
                // Milliseconds to m:ss, e.g. 125000 gives 125 s, so 2 minutes 5 seconds and
                // "Length: 2:05".
                int seconds = subtuneEntry.subtunelength / 1000;
                int minutes;
                minutes = seconds / 60;
                seconds = seconds % 60;
                // A zero length, or one under a second, shows the default song length instead.
                if (minutes == 0 && seconds == 0) {
                    seconds = state.defaultSonglength / 1000;
                    minutes = seconds / 60;
                    seconds = seconds % 60;
                }
                String length = String.format("Length: %d:%02d", minutes, seconds);
                tmpTune.title = subtuneEntry.subtunetitle;
                if (tmpTune.title == null || tmpTune.title.isEmpty()) tmpTune.title = state.songTitle;
                // subtune_order, not the loop index, is what gets played and rated.
                tmpTune.subtune = tune;
                tmpTune.subtitle = length;
                tmpTune.rating = state.songDatabase.getRating(state, relpath, filename, tmpTune.subtune);

                listItems.add(tmpTune);

            }
        } else {
            // No song map: one row per subtune, numbered from 0, all with the song title and the
            // default length.
            for (int i = 0; i < state.subTuneCount; i++) {

                Subtune tmpTune = new Subtune();

                int seconds = state.defaultSonglength / 1000;
                int minutes;
                minutes = seconds / 60;
                seconds = seconds % 60;
                String length = String.format("Length: %d:%02d", minutes, seconds);
                tmpTune.subtune = i;
                tmpTune.subtitle = length;
                tmpTune.title = state.songTitle;
                tmpTune.rating = state.songDatabase.getRating(state, relpath, filename, tmpTune.subtune);

                listItems.add(tmpTune);
            }
        }

        listClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes listItems; the stored subtune number is what the player
                // receives.
                int tune = listItems.get(position).subtune;
                state.subTune = tune;
                player.setSubSong(tune);
                mDialog.dismiss();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment recreated by the system has no PlayState to work with.
        if (state == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(final Bundle save) {
        final Context context = this.context != null ? this.context : getActivity();
        mDialog = new Dialog(context);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Window features must be requested before setContentView adds content.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.subtunes_dialog, null);
        mDialog.setContentView(view);
        int dialog_width = view.getResources().getDisplayMetrics().widthPixels;
        mDialog.getWindow().setLayout(dialog_width - 60, ViewGroup.LayoutParams.WRAP_CONTENT);

        final ListView subSongView = mDialog.findViewById(R.id.subtunesView);
        subSongView.setOnItemClickListener(listClickListener);
        subSongView.setAdapter(this);
        return mDialog;

    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * One view type, so every recycled convertView came from subtunelist_item and carries a
     * ViewItem tag.
     */
    @Override
    public int getItemViewType(int i) {
        int tmp;
        tmp = 0;
        return tmp;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Clicks are handled by position, so the null item and the zero id are never read by the
     * listener.
     */
    @Override
    public Object getItem(int position) {
        return null;

    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * listItems never changes after the constructor, so no observers are kept or notified.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewItem holder;

        if (convertView == null) {
            // The row layout's first four children must be, in this order, the title, subtitle and
            // side title text views and the rating bar.
            convertView = (ViewGroup) inflater.inflate(R.layout.subtunelist_item, parent, false);

            holder = new ViewItem();

            holder.textView_title = (TextView) ((ViewGroup) convertView).getChildAt(0);
            holder.textView_subtitle = (TextView) ((ViewGroup) convertView).getChildAt(1);
            holder.textView_sidetitle = (TextView) ((ViewGroup) convertView).getChildAt(2);
            holder.rating = (RatingBar) ((ViewGroup) convertView).getChildAt(3);
            convertView.setTag(holder);
        } else {
            holder = (ViewItem) convertView.getTag();
        }

        // Subtune numbers start at 0 but are shown from 1, e.g. subtune 0 becomes #1.
        String title = String.format("#%d", listItems.get(position).subtune + 1);
        holder.textView_title.setText(listItems.get(position).title);
        holder.textView_subtitle.setText(listItems.get(position).subtitle);
        holder.textView_sidetitle.setText(title);
        holder.rating.setRating(listItems.get(position).rating);

        return convertView;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    /**
     * One list row, built in the constructor and read in getView and the click listener.
     */
    private class Subtune {
        private String title;
        private String subtitle;
        private int subtune;
        private int rating;
    }

    /**
     * Row views cached in the row's tag so recycled rows skip the child lookups.
     */
    private class ViewItem {
        private TextView textView_title;
        private TextView textView_subtitle;
        private TextView textView_sidetitle;
        private RatingBar rating;
    }
}
