/*
 * Builds the ringtone dialog from the ringtone_dialog layout and fills it from the play state's
 * operation song: a file-safe name taken from its title or file name, a 30 s length, a 3 s fade
 * and subtune 0. The plus and minus buttons step the two seek bars and a subtune counter that
 * stays between 0 and the tune count minus one. OK checks the input, packs it into a RingTone and
 * hands it to the callback set through onCreateWav, then closes the dialog.
 */
package com.garretor.droidsounde;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The ringtone form: name, length, fade, subtune and whether it is a notification sound. OK hands
 * the choice to the callback, which writes the WAV.
 */
public class RingToneCreator {
    public interface Callback {
        void createWav(RingTone rt);
    }

    public static class RingTone {
        public boolean isNotification;
        public String name;
        public int seconds;
        public int fade_seconds;
        public int subtune;
    }

    private final Activity activity;
    private final PlayState state;
    private Callback callback;
    /**
     * Zero-based subtune picked in the open dialog; it is reset to 0 on each createDialog call and
     * read by the OK listener.
     */
    private int subtune;

    public RingToneCreator(Activity activity, PlayState state) {
        this.activity = activity;
        this.state = state;
    }

    public void onCreateWav(Callback callback) {
        this.callback = callback;
    }

    public Dialog createDialog() {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.ringtone_dialog);
        EditText name = dialog.findViewById(R.id.tone_name);
        SeekBar length = dialog.findViewById(R.id.tone_length);
        SeekBar fade = dialog.findViewById(R.id.fade_length);
        TextView lengthText = dialog.findViewById(R.id.tone_current_lentext);
        TextView fadeText = dialog.findViewById(R.id.fade_current_lentext);
        TextView subtuneText = dialog.findViewById(R.id.rt_subtunes);
        CheckBox notification = dialog.findViewById(R.id.rt_is_notification);

        String title = state.operationTitle != null && !state.operationTitle.isEmpty()
                ? state.operationTitle : state.operationSong.getName();
        // Characters such as / \ : * ? " < > | become underscores, so a title "A/B: C" gives the
        // name "A_B_ C".
        name.setText(title.replaceAll("[/\\\\:*?\"<>|]", "_"));
        // A tune count of 0 or less counts as 1, so the counter shows "1/1" and the plus button
        // can't move past subtune 0.
        int tunes = Math.max(1, state.operationTuneCount);
        subtune = 0;
        subtuneText.setText(String.format(Locale.US, "%d/%d", subtune + 1, tunes));

        // The listeners go on before the progress is set, so setting 30 and 3 also fills in both
        // seconds texts.
        showSeconds(length, lengthText);
        showSeconds(fade, fadeText);
        length.setProgress(30);
        fade.setProgress(3);
        // SeekBar.setProgress clamps its value to the bar's range, so these buttons can't step the
        // length or fade below zero or past the maximum.
        dialog.findViewById(R.id.decr_ringtone_len).setOnClickListener(v -> length.setProgress(length.getProgress() - 1));
        dialog.findViewById(R.id.incr_ringtone_len).setOnClickListener(v -> length.setProgress(length.getProgress() + 1));
        dialog.findViewById(R.id.decr_ringtone_fade).setOnClickListener(v -> fade.setProgress(fade.getProgress() - 1));
        dialog.findViewById(R.id.incr_ringtone_fade).setOnClickListener(v -> fade.setProgress(fade.getProgress() + 1));
        dialog.findViewById(R.id.rt_dec_subtune).setOnClickListener(v -> {
            subtune = Math.max(0, subtune - 1);
            subtuneText.setText(String.format(Locale.US, "%d/%d", subtune + 1, tunes));
        });
        dialog.findViewById(R.id.rt_inc_subtune).setOnClickListener(v -> {
            subtune = Math.min(tunes - 1, subtune + 1);
            subtuneText.setText(String.format(Locale.US, "%d/%d", subtune + 1, tunes));
        });
        dialog.findViewById(R.id.rt_buttonCancel).setOnClickListener(v -> dialog.cancel());
        dialog.findViewById(R.id.rt_buttonOK).setOnClickListener(v -> {
            // An empty name or a zero length leaves the dialog open and creates nothing.
            if (name.getText().toString().trim().isEmpty() || length.getProgress() == 0) {
                return;
            }
            RingTone rt = new RingTone();
            rt.name = name.getText().toString().trim();
            rt.seconds = length.getProgress();
            // The fade is capped at the length: a 10 s tone with a 15 s fade gets a 10 s fade.
            rt.fade_seconds = Math.min(fade.getProgress(), rt.seconds);
            rt.subtune = subtune;
            rt.isNotification = notification.isChecked();
            // Without a callback the dialog still closes, but the choice is dropped.
            if (callback != null) callback.createWav(rt);
            dialog.dismiss();
        });
        return dialog;
    }

    /**
     * Shows the bar's value as whole seconds, for example "30 s", on every progress change,
     * whether made by the user or by code.
     */
    private static void showSeconds(SeekBar bar, TextView text) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text.setText(String.format(Locale.US, "%d s", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
