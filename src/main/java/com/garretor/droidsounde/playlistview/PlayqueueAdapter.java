/*
 * Shows a PlayQueue's parallel lists (titles, composers, paths, sizes and more) as list rows and
 * adds a text filter. The filter stores the matching queue indices in filtered and a count of
 * non-matches in filteredOut, and the row count is always rebuilt as the queue size minus
 * filteredOut. getItem, getView and getFilteredCursor all map a row to a queue index the same way:
 * through filtered when it is non-empty and shorter than the queue, otherwise one-to-one.
 * hilighted and each row's stored position are queue indices, not row positions. The remove button
 * edits the queue and the filter mapping in place.
 */
package com.garretor.droidsounde.playlistview;

import android.app.Activity;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garretor.droidsounde.R;
import com.garretor.droidsounde.service.PlayQueue;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayqueueAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;

    private final PlayQueue playQueue;
    private final Context context;

    /**
     * Queue index of the highlighted entry, or -1 for none.
     */
    private int hilighted;
    private int itemCount;

    /**
     * Number of queue entries the last filter excluded; it is kept across removals.
     */
    private int filteredOut;
    /**
     * Queue indices that matched the last filter, in queue order.
     */
    private final List<Integer> filtered;

    /**
     * Last cursor built by getFilteredCursor; it is closed when the next one is built.
     */
    private MatrixCursor mCursor;

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering and swaps in the new mapping before
                // redrawing.
                filtered.clear();
                filtered.addAll((List<Integer>) results.values);
                filteredOut=results.count;
                // E.g. a queue of 10 with 7 non-matches gives 3 rows.
                itemCount=playQueue.getQueueSize()-filteredOut;
                notifyDataSetChanged();
                setHilighted(playQueue.getPosition());
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Integer> matches=new ArrayList<>();
                int out=0;
                // Runs on a worker thread. It matches case-sensitive substrings of the title
                // first, then of the composer, so each index is added or counted once.
                for (int i = 0; i< playQueue.queueSize; i++) {
                    if (playQueue.titles.get(i).contains(constraint)) {
                        matches.add(i);
                    } else if (playQueue.composers.get(i).contains(constraint)) {
                        matches.add(i);
                    } else {
                        out+=1;
                    }
                }

                FilterResults results=new FilterResults();
                results.values=matches;
                results.count=out;
                return results;
            }
        };
    }

    public PlayqueueAdapter(Context ctx, PlayQueue playQueue) {
        this.inflater = ((Activity) ctx).getLayoutInflater();
        this.playQueue = playQueue;
        this.context = ctx;
        filtered=new ArrayList<>();
        this.itemCount=playQueue.getQueueSize();
        setHilighted(-1);
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        var queuePos = position;
        // If every entry matches, filtered is as long as the queue and the mapping is one-to-one;
        // an empty list also means one-to-one.
        if (!(filtered.size() <= 0) && filtered.size()<playQueue.queueSize)
            queuePos = filtered.get(position);
        String title = playQueue.titles.get(queuePos);
        String composer = playQueue.composers.get(queuePos);
        // A URL keeps its whole text as path with an empty file name. A local path is split, e.g.
        // "/sdcard/mods/x.mod" becomes "/sdcard/mods" and "x.mod".
        String path = playQueue.musicNames.get(queuePos),filename;
        if (path.contains("://")) {
            filename = "";
        } else {
            path = new File(path).getParent();
            filename = new File(playQueue.musicNames.get(queuePos)).getName();
        }
        long arcpos = playQueue.arcpositions.get(queuePos);
        int subtune=playQueue.subtunes.get(queuePos);
        int rating=playQueue.ratings.get(queuePos);
        long date=playQueue.dates.get(queuePos);
        long len = playQueue.filesizes.get(queuePos);
        int dataSource=len!=-1?8:4;
        int type=264;
        int author = 0;
        return new FileInfo(path, filename, type, arcpos, subtune, title, composer, author, rating, -1, dataSource, len, date);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup vg = (ViewGroup) convertView;

        boolean useDynamicColors = Utils.getBoolean("use_dynamic_colors", false);
        // A holder is built only for newly inflated rows. Children are taken by index 0 to 4, so
        // the order in playqueue_item must match.
        if (convertView == null) {
            vg = (ViewGroup) inflater.inflate(R.layout.playqueue_item, parent, false);
            final PlayqueueItem plqi = new PlayqueueItem();
            plqi.icon = (ImageView) vg.getChildAt(0);
            plqi.title = (TextView) vg.getChildAt(1);
            plqi.subtitle = (TextView) vg.getChildAt(2);
            plqi.sidetitle = (TextView) vg.getChildAt(3);
            plqi.remove = (ImageView) vg.getChildAt(4);
            plqi.title.setTag("main");
            plqi.subtitle.setTag("subtitle");
            plqi.sidetitle.setTag("sidetitle");
            plqi.remove.setTag("remove");
            vg.setTag(plqi);
        }
        final PlayqueueItem plqi = (PlayqueueItem) vg.getTag();

        // Text is cleared first because rows are recycled; sidetitle is never filled below and
        // would otherwise keep old text.
        plqi.title.setText(null);
        plqi.subtitle.setText(null);
        plqi.sidetitle.setText(null);
        if (playQueue != null) {
            if (playQueue.queueSize == 0) {
            } else {
                // A row past the end of the mapping is returned blank.
                if (position>=filtered.size() && filtered.size()>0)
                    return vg;
                var queuePos = position;
                if (!(filtered.size() <= 0) && filtered.size()<playQueue.queueSize) {
                    queuePos = filtered.get(position);
                }
                String composer = playQueue.composers.get(queuePos);
                String title = playQueue.titles.get(queuePos);
                long len = playQueue.filesizes.get(queuePos);
                plqi.title.setText(title);
                // A known size replaces a missing or "Unknown" composer, e.g. "2048 bytes".
                if ((len != -1) && (composer == null || composer.equals("Unknown"))) {
                    plqi.subtitle.setText(String.format("%d bytes",playQueue.filesizes.get(queuePos)));
                } else {
                    plqi.subtitle.setText(composer);
                }
                plqi.icon.setImageResource(R.drawable.ic_audiotrack);
                // The system_accent colors exist only from API 31 on, and this branch requires a
                // level above 31.
                if (useDynamicColors && Build.VERSION.SDK_INT > 31) {
                    vg.setBackgroundColor(0);
                    plqi.title.setTextColor(context.getResources().getColor(android.R.color.system_accent1_10));
                    plqi.subtitle.setTextColor(context.getResources().getColor(android.R.color.system_accent2_100));
                    plqi.sidetitle.setTextColor(context.getResources().getColor(android.R.color.system_accent3_400));
                } else {
                    // The background is reset on every bind so that a recycled row does not keep
                    // the highlight colour.
                    vg.setBackgroundColor(0);
                    plqi.title.setTextColor(Color.WHITE);
                    plqi.subtitle.setTextColor(0xffaaaaaa);
                }
                if (queuePos == hilighted) {
                    // The highlight colours come from Utils.getInt2, with these defaults.
                    vg.setBackgroundColor(Utils.getInt2("item_hilight_bg", 0xff14415d, 16));
                    int color = Utils.getInt2("item_hilight_title_text", 0xffdaf400, 16);
                    plqi.title.setTextColor(color);
                }
                // The queue index is stored in the holder so the remove listener, which is
                // replaced on every bind, acts on the entry now shown.
                plqi.position = queuePos;
                plqi.remove.setOnClickListener(v -> {
                    if (plqi.position== hilighted)
                        hilighted=-1;
                    playQueue.removeEntryFromQueue(plqi.position);
                    // Removes by value, not by index. Higher indices then shift down one to follow
                    // the queue, e.g. filtered [2,5,7] with 5 removed becomes [2,6].
                    filtered.remove(Integer.valueOf(plqi.position));
                    for (int i = 0; i < filtered.size(); i++)
                        if (filtered.get(i) > plqi.position)
                            filtered.set(i, filtered.get(i) - 1);
                    // filteredOut stays the same, so removing a shown entry from a queue of 10
                    // with 7 filtered out leaves 9 - 7 = 2 rows.
                    itemCount=playQueue.getQueueSize()-filteredOut;
                    // Unless it was just cleared, the highlight is taken again from the queue's
                    // current position, which may have moved.
                    if (hilighted != -1)
                        hilighted=playQueue.getPosition();
                    notifyDataSetChanged();
                });
            }

        }
        return vg;
    }

    /**
     * Expects a queue index, or -1 for none.
     */
    public void setHilighted(int hilighted) {
        this.hilighted = hilighted;
    }

    /**
     * Builds a cursor of the visible rows in display order and closes the previous one, so a
     * cursor from an earlier call must not be used after this. FORMAT is the upper-cased
     * extension, e.g. "x.mod" gives "MOD"; URL entries have no file name and get an empty FORMAT.
     */
    public MatrixCursor getFilteredCursor() {
        if (mCursor != null)
            mCursor.close();
        int count=getCount();
        mCursor = new MatrixCursor(new String[] {
                "TITLE",
                "PATH",
                "FILENAME",
                "COMPOSER",
                "DATE",
                "TYPE",
                "RATING",
                "SUBTUNE",
                "ARCPOS",
                "FILESIZE",
                "FORMAT",
                "DATASOURCE"
        });
        for (int position = 0; position < count; position++) {
            var queuePos=position;
            if (!(filtered.size() <= 0) && filtered.size() < playQueue.queueSize)
                queuePos = filtered.get(position);

            String title = playQueue.titles.get(queuePos);

            String composer = playQueue.composers.get(queuePos);
            Long date = playQueue.dates.get(queuePos);
            Integer rating = playQueue.ratings.get(queuePos);
            Integer subtune = playQueue.subtunes.get(queuePos);
            Long arcpos = playQueue.arcpositions.get(queuePos);
            Long len = playQueue.filesizes.get(queuePos);
            String fullPath=playQueue.musicNames.get(queuePos);
            String path = "",filename="";
            if (fullPath.contains("://")) {
                path=fullPath;
                filename="";
            } else {
                path=new File(fullPath).getParent();
                filename = new File(fullPath).getName();
            }
            String filetype="";

            if (filename.contains("."))
                filetype=filename.substring(filename.lastIndexOf(".")+1).toUpperCase();
            int dataSource = len != -1 ? 8 : 4;
            mCursor.addRow(new Object[] {
                    title,
                    path,
                    filename,
                    composer,
                    date,
                    264,
                    rating,
                    subtune,
                    arcpos,
                    len,
                    filetype,
                    dataSource
            });
        }
        return mCursor;
    }


    /**
     * View holder kept as each row's tag; position holds the queue index shown in that row.
     */
    private static class PlayqueueItem {
        private ImageView icon;
        private TextView title;
        private TextView subtitle;
        private TextView sidetitle;
        private ImageView remove;
        private Drawable background;
        private int position;
    }

}
