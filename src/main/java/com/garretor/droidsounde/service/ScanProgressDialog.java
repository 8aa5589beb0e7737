/*
 * Shows, updates and removes a modal scan-progress dialog in response to intents whose action is
 * "check", "update" or "terminate". The dialog and an enabled flag are kept in the shared
 * PlayState from PlayerActivity.getState(), not in this service, and every method returns early
 * when that state is null. onStartCommand dispatches each action itself. Text updates and removal
 * are posted to the main looper. The dialog's cancel button stops the song database scan.
 */
package com.garretor.droidsounde.service;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garretor.droidsounde.PlayState;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.R;
import com.garretor.droidsounde.database.SongDatabase;

import java.util.Locale;

public class ScanProgressDialog  extends IntentService {

    /**
     * Text view of the dialog built by this instance; updateProgress writes into it, so it is set
     * only after checkProgress has built the dialog here.
     */
    private TextView tv;

    public ScanProgressDialog() {
        super("ScanProgressDialog");
    }

    private void checkProgress() {


        PlayState state = PlayerActivity.getState();

        if(state == null) return;

        // Builds the dialog only once: while a dialog exists or the flag is set, repeated check or
        // update calls return without creating another.
        if(state.progressDialog == null && state.scan_progress_ui_enabled == false ) {
            state.scan_progress_ui_enabled = true;
            Context context = PlayerActivity.getState().context;
            state.progressDialog = new Dialog(context);

            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);

            state.progressDialog.getWindow().setBackgroundDrawable(colorDrawable);

            state.progressDialog.setCancelable(false);

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.progress_dialog, null);
            state.progressDialog.setContentView(view);


            DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;

            // Width is the screen width in pixels minus 60, e.g. 1080 becomes 1020; height follows
            // the content.
            state.progressDialog.getWindow().setLayout(screenWidth-60, ViewGroup.LayoutParams.WRAP_CONTENT);

            Button btn = (Button) view.findViewById(R.id.progress_dialog_cancel);
            tv = (TextView) view.findViewById(R.id.progress_dialog_text);


            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancel leaves state.progressDialog and the flag set, so no new dialog is
                    // built until removeProgress has reset them.
                    SongDatabase.stopScanning();
                    state.progressDialog.dismiss();
                }
            });

            state.progressDialog.create();

            state.progressDialog.show();

            PlayerActivity.getState().scan_progress_ui_enabled = true;

        }

    }

    private void removeProgress() {

        PlayState state = PlayerActivity.getState();
        if(state == null) return;
        // Errors from dismiss are swallowed so the reset below still runs, letting a later check
        // build a fresh dialog.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {

            if(state.progressDialog != null) {

                try {
                    state.progressDialog.dismiss();
                } catch (Throwable ignored) {
                }
                state.progressDialog = null;
                state.scan_progress_ui_enabled = false;
            }

        });

    }


    private void updateProgress(int percent, String path) {


        // Creates the dialog on first use, so an update with no earlier check still shows one.
        checkProgress();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {

            if(PlayerActivity.getState().progressDialog!=null) {

                // Examples: 7 shows "path 07%", 150 shows "path 150" with no percent sign, and 0,
                // a negative value or a missing PERCENT extra shows only the path; a null path
                // prints as "null".
                if(percent > 0 && percent <= 100) {
                    tv.setText(String.format(Locale.US, "%s %02d%%", path, percent));
                } else if (percent > 100) {
                    tv.setText(String.format(Locale.US,"%s %d", path, percent));
                } else {
                    tv.setText(String.format(Locale.US,"%s", path));
                }

            }

        });
    }


    @Override
    protected void onHandleIntent(Intent intent) {

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {

            String command = intent.getAction();
            if (command != null) {

                switch (command) {

                    case "check":
                        checkProgress();
                        break;

                    case "update":

                        int progress = intent.getIntExtra("PERCENT", 0);
                        String path = intent.getStringExtra("PATH");
                        updateProgress(progress, path);
                        break;

                    case "terminate":
                        removeProgress();
                        break;


                }
            }
        }

        // If the process is killed, the service is not restarted until another intent arrives.
        return START_NOT_STICKY;
    }
}
