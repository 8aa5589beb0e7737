/*
 * Asks for a network radio stream URL and a name, and saves them as a .m3u link file in the
 * Network/NetRadio folder under the player's module directory. It then rescans that folder in the
 * song database and in the first playlist view. The three-argument constructor supplies the
 * context, database and play state that every click handler uses. When the system recreates the
 * fragment through the no-argument constructor, these are null, so onCreateDialog closes at once.
 */
package com.garretor.droidsounde;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garretor.droidsounde.database.SongDatabase;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class NetRadioDialog extends DialogFragment {
    private EditText dialogURI;
    private EditText dialogName;
    private final Context mContext;
    private final SongDatabase sdb;
    private final PlayState state;
    /**
     * Screen width in pixels, kept so the window can be sized 60 pixels narrower than the screen.
     */
    private int dialog_width;

    /** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
    public NetRadioDialog() {
        this(null, null, null);
    }

    public NetRadioDialog(Context context, SongDatabase songDatabase, PlayState state){
        this.mContext = context;
        this.sdb = songDatabase;
        this.state = state;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored by the system without the state it was opened with.
        if (mContext == null) {
            dismiss();
            return new Dialog(getActivity());
        }

        Dialog dialog = new Dialog(mContext);
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own background
        // shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialog_view= layoutInflater.inflate(R.layout.radiostation_creator_input, null);
        dialog.setContentView(dialog_view);

        this.dialog_width = dialog_view.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(this.dialog_width -60, LinearLayout.LayoutParams.WRAP_CONTENT);

        dialogURI = dialog_view.findViewById(R.id.editText01);
        dialogName = dialog_view.findViewById(R.id.editText02);

        Button cancel = dialog.findViewById(R.id.cancel);
        Button ok = dialog.findViewById(R.id.ok);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetRadioDialog.this.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String uri = NetRadioDialog.this.dialogURI.getText().toString();
                String fname = NetRadioDialog.this.dialogName.getText().toString();
                try {
                    // Text with no known protocol throws MalformedURLException; the catch below
                    // only prints it, and the dialog still closes at the end without a message.
                    URL url = new URL(uri);

                    String Shortcut = NetRadioDialog.this.state.modsDir.getPath() + "/Network/NetRadio";

                    File NetStream = new File(Shortcut);
                    // canWrite is false both for a read-only folder and for one that does not
                    // exist, so nothing is written in either case.
                    if (!NetStream.canWrite()) {
                        Toast.makeText(NetRadioDialog.this.mContext, "Non-Writable path", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The file is named after the typed name plus .m3u, for example "Jazz" gives
                    // Jazz.m3u, and any existing file of that name is deleted first so the link
                    // replaces it.
                    File destFile = new File(Shortcut, fname+".m3u");
                    if(destFile.exists())
                        //noinspection ResultOfMethodCallIgnored
                        destFile.delete();
                    if (!NetRadioDialog.this.sdb.createLink(destFile, url.toString())) {
                        Toast.makeText(NetRadioDialog.this.mContext, "Failed to create Netradio", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        return;
                    }
                    // Only the NetRadio folder is rescanned, so the new entry reaches the database
                    // without a full scan.
                    NetRadioDialog.this.sdb.scan( false, Shortcut);
                    PlayerActivity.getPlaylistView(0).rescan();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                NetRadioDialog.this.dismiss();
            }
        });


        return dialog;
    }
}
