/*
 * Lets the user pick which fields a search matches (title, composer, date, filename) and which
 * source it searches, keeping both in the shared PlayState. onCreateDialog seeds search_items with
 * TITLE when it is null, mirrors that list into four check boxes and selects the spinner at
 * state.search_source. A spinner change writes its position back at once and enables the boxes
 * only for ids 0 and 1, while the box states reach search_items only when the set button is
 * pressed, which then closes the dialog.
 */
package com.garretor.droidsounde;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

public class SearchDialog extends DialogFragment {

    /**
     * Null only when built by the no-arg constructor; onCreateDialog tests it to spot that case.
     */
    private final Context mContext;
    private Spinner search_source;
    private CheckBox search_radio_title;
    private CheckBox search_radio_composer;
    private CheckBox search_radio_filename;
    private CheckBox search_radio_date;
    private Button set_button;
    /**
     * Shared with the caller, which reads search_items and search_source after the dialog closes;
     * must be non-null whenever mContext is, since onCreateDialog dereferences it.
     */
    private PlayState state;
    private int dialog_width;

    /** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
    public SearchDialog() {
        this(null, null);
    }

    public SearchDialog(final Context context, final PlayState playstate) {
        mContext = context;
        state = playstate;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(final Bundle save) {
        // Restored by the system without the state it was opened with.
        if (mContext == null) {
            dismiss();
            // onCreateDialog must return a Dialog, so an empty one is handed back after dismiss().
            return new Dialog(getActivity());
        }
        final Dialog dialog = new Dialog(mContext);
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final View view = inflater.inflate(R.layout.search_dialog2, null);
        dialog.setContentView(view);
        dialog_width = view.getResources().getDisplayMetrics().widthPixels;
        // Leaves 60 pixels of the screen width free, e.g. a 1080-pixel-wide screen gives a
        // 1020-pixel window.
        dialog.getWindow().setLayout(dialog_width - 60, ViewGroup.LayoutParams.WRAP_CONTENT);

        search_radio_title = view.findViewById(R.id.search_radio_titl);
        search_radio_composer = view.findViewById(R.id.search_radio_auth);
        search_radio_filename = view.findViewById(R.id.search_radio_file);
        search_radio_date = view.findViewById(R.id.search_radio_date);

        // A state without a list gets searching by title as its default.
        if (state.search_items == null) {
            state.search_items = new ArrayList<>();
            state.search_items.add("TITLE");
        }

        // All boxes are cleared first so only names present in the list end up checked; any other
        // strings in the list are ignored.
        search_radio_title.setChecked(false);
        search_radio_composer.setChecked(false);
        search_radio_date.setChecked(false);
        search_radio_filename.setChecked(false);
        if (state.search_items.contains("TITLE")) search_radio_title.setChecked(true);
        if (state.search_items.contains("COMPOSER")) search_radio_composer.setChecked(true);
        if (state.search_items.contains("DATE")) search_radio_date.setChecked(true);
        if (state.search_items.contains("FILENAME")) search_radio_filename.setChecked(true);

        search_source = view.findViewById(R.id.search_source);
        // search_source is used as a spinner position, so it must lie within the spinner's item
        // range.
        search_source.setSelection(state.search_source);

        set_button = view.findViewById(R.id.set_search_settings);

        search_source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Search fields apply only to the first two sources
                search_radio_title.setEnabled(id <= 1L);
                search_radio_composer.setEnabled(id <= 1L);
                search_radio_filename.setEnabled(id <= 1L);
                search_radio_date.setEnabled(id <= 1L);
                // Stored at once, so a source change stays in effect even if the dialog is closed
                // without pressing the button.
                state.search_source = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        set_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same list object is emptied and refilled in a fixed order; if no box is
                // checked it stays empty, and since it is no longer null it is not reseeded with
                // TITLE on the next open.
                state.search_items.clear();
                if (search_radio_title.isChecked()) state.search_items.add("TITLE");
                if (search_radio_composer.isChecked()) state.search_items.add("COMPOSER");
                if (search_radio_date.isChecked()) state.search_items.add("DATE");
                if (search_radio_filename.isChecked()) state.search_items.add("FILENAME");
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
