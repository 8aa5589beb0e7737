package com.garretor.droidsounde.playlistview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garretor.droidsounde.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list page of the main screen: the rows of a folder, a playlist or a search, read by column
 * name from the cursor its source gives for the current path.
 */
public class PlayListView extends ListView {
    /** Gives the rows for a path. */
    public interface Source {
        Cursor query(String path);
    }

    private final List<FileInfo> rows = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private Source source;
    private String path;

    public PlayListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    public void setSource(Source source) {
        this.source = source;
    }

    /** Shows the rows of a path from the source. */
    public void setPath(String path) {
        this.path = path;
        rescan();
    }

    public String getCurrentPath() {
        return path;
    }

    /** Queries the source again for the current path. */
    public void rescan() {
        if (source != null && path != null) {
            setCursor(source.query(path));
        }
    }

    /** Shows the rows of a cursor, which is read and closed; rows without a PATH lie in the path shown. */
    public void setCursor(Cursor c) {
        rows.clear();
        if (c != null) {
            while (c.moveToNext()) {
                String dir = text(c, "PATH");
                rows.add(new FileInfo(dir.isEmpty() && path != null ? path : dir, text(c, "FILENAME"), (int) num(c, "TYPE", 264), num(c, "ARCPOS", -1),
                        (int) num(c, "SUBTUNE", -1), text(c, "TITLE"), text(c, "COMPOSER"), (int) num(c, "_id", -1),
                        (int) num(c, "RATING", 0), -1, (int) num(c, "DATASOURCE", 8), num(c, "FILESIZE", -1), num(c, "DATE", 0)));
            }
            c.close();
        }
        redraw();
    }

    public void redraw() {
        adapter.notifyDataSetChanged();
    }

    public FileInfo getFileInfo(int position) {
        return rows.get(position);
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The full path of a row. */
    public String getPath(int position) {
        return position >= 0 && position < rows.size() ? rows.get(position).getPath() : null;
    }

    /** Whether the row lies in a file-system-browser source. */
    public boolean isFSB(int position) {
        String p = getPath(position);
        return p != null && p.contains(".fsb_source");
    }

    private static String text(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? "" : c.getString(i);
    }

    private static long num(Cursor c, String column, long fallback) {
        int i = c.getColumnIndex(column);
        if (i < 0 || c.isNull(i)) return fallback;
        try {
            return Long.parseLong(c.getString(i).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.songlist_item, parent, false);
            FileInfo f = rows.get(position);
            boolean folder = f.type != 264;
            ((TextView) v.findViewById(R.id.title)).setText(f.title.isEmpty() ? f.name : f.title);
            ((TextView) v.findViewById(R.id.subtitle)).setText(folder ? "" : f.composer);
            ((TextView) v.findViewById(R.id.sidetitle)).setText(folder ? "/" : "");
            ((RatingBar) v.findViewById(R.id.myratingBar1)).setRating(f.rating);
            v.findViewById(R.id.icon).setActivated(folder);
            return v;
        }
    }
}
