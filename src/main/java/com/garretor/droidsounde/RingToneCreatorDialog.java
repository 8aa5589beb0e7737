/*
 * Runs the ringtone export: it loads the selected song in the player service and shows the dialog
 * from RingToneCreator. When that dialog reports a RingTone, the song is written as a WAV into the
 * Ringtones folder, or into the Notifications folder for a notification. Cancelling stops the
 * player and clears the current ringtone. After the system recreates the dialog, state is null,
 * and onCreateDialog closes it at once.
 */
package com.garretor.droidsounde;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.File;

public class RingToneCreatorDialog extends DialogFragment {

    private PlayState state;
    private RingToneCreator ringToneCreator;

    /** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
    public RingToneCreatorDialog() {
        this(null, null);
    }

    public RingToneCreatorDialog(PlayState state, RingToneCreator ringToneCreator) {
        this.state = state;
        this.ringToneCreator = ringToneCreator;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored by the system without the state it was opened with.
        if (state == null) {
            dismiss();
            return new Dialog(getActivity());
        }

        String fileName = state.operationSong.getPath();
        // The song is loaded before the dialog is shown.
        state.playerServiceConnection.initSong(fileName);
        ringToneCreator.onCreateWav(new RingToneCreator.Callback() {
            @Override
            public void createWav(RingToneCreator.RingTone rt) {
                String path = Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_RINGTONES;
                if (rt.isNotification) {
                    path = Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_NOTIFICATIONS;
                }

                File dir = new File(path);
                // Creates only the last folder in the path; if it already exists, nothing changes.
                dir.mkdir();

                File fullPath = new File(dir, rt.name + ".wav");

                // Any old file with the same name is deleted first, so the dump writes a new file.
                if (fullPath.exists()) {
                    fullPath.delete();
                }

                state.currentRingTone = rt;
                // Seconds become milliseconds, so a 30 second tone with a 2 second fade sends
                // 30000 and 2000.
                state.playerServiceConnection.dumpWav(state.operationSong.getPath(), fullPath.getPath(), rt.seconds * 1000, rt.fade_seconds * 1000, 0, rt.subtune);
            }
        });
        return ringToneCreator.createDialog();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Cancel uses state, which onCreateDialog only works with when it is not null.
        state.player.stop();
        state.currentRingTone = null;
        super.onCancel(dialog);
    }


}
