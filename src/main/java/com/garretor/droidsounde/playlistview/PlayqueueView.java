/*
 * List view for the play queue. Only the constructor used when inflating from XML sets a thin
 * divider in the transparent_black2 colour; the code-only constructor keeps the default divider.
 */
package com.garretor.droidsounde.playlistview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.garretor.droidsounde.R;

public class PlayqueueView extends ListView {

    public PlayqueueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(new ColorDrawable(getResources().getColor(R.color.transparent_black2)));
        // The height is set after setDivider because setDivider resets it to the drawable's
        // intrinsic height.
        setDividerHeight(1);
    }

    public PlayqueueView(Context context) {
        super(context);
    }

}
