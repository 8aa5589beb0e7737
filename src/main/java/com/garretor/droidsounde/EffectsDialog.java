/*
 * Builds the audio-effects popup for the current player plugin and song: song and plugin volume,
 * sharpen strength, mid/side width, Haas delay and mix, and mono downmix. onCreateDialog reads the
 * starting values from the song database, the shared preferences and the PlayState, puts them on
 * seek bars, and wires each slider and its -/+ buttons. Volume changes reach the volume plugin and
 * PlayState as soon as they move. Cancel restores the snapshot taken at open, while OK writes
 * changed values back to the database and to per-plugin preference keys through one shared editor.
 */
package com.garretor.droidsounde;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garretor.droidsounde.database.SongDatabase;
import com.garretor.droidsounde.dsp.HaasSideWidenerPlugin;
import com.garretor.droidsounde.dsp.MidSidePlugin;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.garretor.droidsounde.plugins.EffectsPlugin;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;

public class EffectsDialog extends DialogFragment {

    private int dialog_width;
    private SongDatabase sdb;
    private DroidSoundPlugin currentPlugin;
    /**
     * Taken from mstate when the dialog is built; either may stay null, and most handlers check
     * for that before calling into them.
     */
    private EffectsPlugin.VolumePlugin volume_plugin = null;
    private EffectsPlugin.SharpenPlugin sharpen_plugin = null;
    /**
     * Values loaded when the dialog opens: the two volumes in dB, and sharpen as a raw slider
     * position (shown divided by 100).
     */
    private float volume_level_plugin, volume_level_song, sharpen_level_plugin;
    private SeekBar seekBarSharpen;
    private SeekBar seekBar_plugin;
    private SeekBar seekBar_song;
    private TextView volumelevelText_plugin;
    private TextView volumelevelText_song;
    private TextView sharpenLevelText;
    private PlayState mstate;
    /**
     * Live dB values that follow the volume sliders; OK saves these.
     */
    private float dB_song;
    private float dB_plugin;
    /**
     * Snapshot taken at open, used by Cancel to undo live changes and by OK to detect which values
     * changed.
     */
    private float oldVolume_plugin;
    private float oldVolume_song;
    private float oldSharpen_level_plugin;
    private String currentPluginName;
    private String path;
    private String filename;
    private boolean useRG;
    private Context context;

    private MidSidePlugin midSidePlugin;
    private HaasSideWidenerPlugin haasSideWidenerPlugin;
    private boolean old_downmix_enabled;
    private SeekBar seekBarMidSide;
    private SeekBar seekBarHaasDelay;
    private SeekBar seekBarHaasMix;
    private TextView textViewMidSideLevel;
    private TextView textViewHaasDelayLevel;
    private TextView textViewHaasMixLevel;
    private CheckBox monoDownmix;
    private float midSideLevel;
    private float haasDelayLevel;
    private float haasMixLevel;

    /** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
    public EffectsDialog() {
        this(null, null, null, null);
    }

    /**
     * Only stores the references; all views and listeners are created later in onCreateDialog,
     * which relies on context, sdb and mstate being set here.
     */
    public EffectsDialog(Context context, SongDatabase sdb, DroidSoundPlugin currentPlugin, PlayState mstate) {
        this.sdb = sdb;
        this.currentPlugin = currentPlugin;
        this.mstate = mstate;
        this.context = context;
    }

    /**
     * Builds and wires the whole dialog in one pass; every handler closes over the local dialog
     * and editor created here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored by the system without the state it was opened with.
        if (context == null) {
            dismiss();
            return new Dialog(getActivity());
        }
        // One editor shared by Cancel, OK and the downmix checkbox, each of which calls apply()
        // for its own writes.
        SharedPreferences.Editor editor = PlayerActivity.prefs.edit();
        Dialog dialog = new Dialog(context);
        // The window feature is requested before setContentView, since Android accepts feature
        // requests only before content is added.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.effects_dialog, null);
        dialog.setContentView(content);
        // The dialog spans the screen width less 60 pixels, e.g. 1080 gives 1020.
        dialog_width = content.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(dialog_width - 60, ViewGroup.LayoutParams.WRAP_CONTENT);

        volume_plugin = mstate.volume_plugin;
        sharpen_plugin = mstate.sharpen_plugin;
        String test = mstate.reference;
        path = ""; filename = "";
        if(test != null) {
            if (test.contains("://")) test = test.substring(test.indexOf("://") + 3);
        }
        if(test != null) {
            File f = new File(test);
            path = f.getParent();
            filename = f.getName();
        }
        volume_level_plugin = 0;
        volume_level_song = 0;
        sharpen_level_plugin = 0;
        useRG = mstate.useRG;
        if(currentPlugin != null) {
            currentPluginName = currentPlugin.getClass().getSimpleName();
            // MIDI settings are kept per synth, so the player index from preferences picks a
            // suffix such as "MIDIPlugin.ADLMIDI"; an index not listed here leaves the suffix
            // empty.
            if(currentPluginName.startsWith("MIDIPlugin")) {
                String s = "";
                int n = Integer.parseInt(PlayerActivity.prefs.getString("MIDIPlugin.player", "0"));
                if (n == 0) s = "OPNMIDI";
                if (n == 2) s = "ADLMIDI";
                if (n == 3) s = "FMMIDI";
                if (n == 4) s = "MUNT";
                if (n == 5) s = "Nuclear";
                currentPluginName = "MIDIPlugin."+s;
            }
            // Plugin volume is looked up by the resolved plugin name, so each MIDI synth has its
            // own level.
            volume_level_plugin = sdb.getvolumeLevelPlugin(currentPluginName);
            sharpen_level_plugin = PlayerActivity.prefs.getFloat("sharpen_level." + currentPluginName, 0.0f);
        }
        if(mstate != null) {
            // Song volume is looked up by folder and file name, the same pair that OK uses when
            // saving.
            volume_level_song = sdb.getvolumeLevel(path, filename);
        }
        old_downmix_enabled = PlayerActivity.prefs.getBoolean("downmix."+currentPluginName, false);

        // seekbar progress 0..400 maps to -20.0..+20.0 dB in 0.1 dB steps
        int seekBar_plugin_level = (int) (((double) volume_level_plugin) / 0.1 + 200);
        // For example a stored level of -3.5 dB gives -35 + 200 = 165.
        int seekBar_song_level = (int) (((double) volume_level_song) / 0.1 + 200);

        // dB_* start equal to the stored levels, so pressing OK without moving anything writes no
        // volume to the database.
        dB_song = oldVolume_song = volume_level_song;
        dB_plugin = oldVolume_plugin = volume_level_plugin;

        oldSharpen_level_plugin = sharpen_level_plugin;

        // Used only as a read-only indicator of ReplayGain, labelled with its source and mode,
        // e.g. rg_source 1 and rg_mode 2 give "Album/Gain+Peak"; an unknown value shows "-".
        RadioButton rgCheckbox = (RadioButton) dialog.findViewById(R.id.volume_status_rg);
        rgCheckbox.setChecked(false);
        String rgm = "-", rgs = "-";
        if(mstate.rg_mode ==1) rgm = "Gain";
        else if(mstate.rg_mode ==2) rgm = "Gain+Peak";
        else if(mstate.rg_mode ==3) rgm = "Peak";
        if(mstate.rg_source ==1) rgs = "Album";
        else if(mstate.rg_source ==2) rgs = "Track";
        rgCheckbox.setText(String.format("%s %s/%s", context.getString(R.string.rg), rgs, rgm));
        rgCheckbox.setClickable(false);
        if(useRG) rgCheckbox.setChecked(true);

        monoDownmix = (CheckBox) dialog.findViewById(R.id.monoDownmix);
        if(old_downmix_enabled) monoDownmix.setChecked(true);

        volumelevelText_plugin = (TextView) dialog.findViewById(R.id.volume_value_plugin);
        volumelevelText_song = (TextView) dialog.findViewById(R.id.volume_value_song);
        seekBar_plugin = (SeekBar) dialog.findViewById(R.id.volume_level_setting_plugin);
        seekBar_song = (SeekBar) dialog.findViewById(R.id.volume_level_setting_song);
        Button decr_songvol = (Button) dialog.findViewById(R.id.decr_songvol);
        Button incr_songvol = (Button) dialog.findViewById(R.id.incr_songvol);
        Button decr_plugvol = (Button) dialog.findViewById(R.id.decr_plugvol);
        Button incr_plugvol = (Button) dialog.findViewById(R.id.incr_plugvol);
        Button decr_sharp = (Button) dialog.findViewById(R.id.decr_sharp);
        Button incr_sharp = (Button) dialog.findViewById(R.id.incr_sharp);
        Button cancel_button = (Button) dialog.findViewById(R.id.effect_buttonCancel);
        Button ok_button = (Button) dialog.findViewById(R.id.effects_buttonOK);

        // With ReplayGain active, the volume sliders cannot be dragged, and Cancel leaves volume
        // untouched.
        if(useRG) {
            seekBar_plugin.setEnabled(false);
            seekBar_song.setEnabled(false);
        }

        // Progress is set before the listeners are attached, so loading the initial values does
        // not push anything to the volume plugin.
        seekBar_song.setProgress(seekBar_song_level);
        seekBar_plugin.setProgress(seekBar_plugin_level);
        volumelevelText_song.setText(String.format("%.1f", volume_level_song));
        volumelevelText_plugin.setText(String.format("%.1f", volume_level_plugin));

        decr_songvol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The -/+ buttons step one position, 0.1 dB, clamped to 0..400; the change reaches
                // the plugin through the slider listener.
                int progress = seekBar_song.getProgress();
                if (progress > 0) progress--;
                seekBar_song.setProgress(progress);
            }
        });
        incr_songvol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = seekBar_song.getProgress();
                if (progress < 400) progress++;
                seekBar_song.setProgress(progress);
            }
        });
        // Both the song and plugin sliders drive the same volume plugin through setVolumeDB, so
        // whichever changed last sets the gain heard.
        seekBar_song.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-applies the final value when a drag ends, even though each step was already
                // pushed in onProgressChanged.
                if (volume_plugin != null) volume_plugin.setVolumeDB(dB_song);
                if (mstate != null) mstate.volume_level_song = dB_song;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the mapping above, e.g. progress 215 gives 1.5 dB and 0 gives -20.0
                // dB.
                double num = ((double) (progress - 200) * 0.1);
                volumelevelText_song.setText(String.format("%.1f", (float) num));
                dB_song = (float) num;
                if (volume_plugin != null) volume_plugin.setVolumeDB(dB_song);
                if (mstate != null) mstate.volume_level_song = dB_song;
            }
        });
        decr_plugvol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = seekBar_plugin.getProgress();
                if (progress > 0) progress--;
                seekBar_plugin.setProgress(progress);
            }
        });
        incr_plugvol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = seekBar_plugin.getProgress();
                if (progress < 400) progress++;
                seekBar_plugin.setProgress(progress);
            }
        });
        seekBar_plugin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same release handling as the song slider, but the value is recorded as the
                // plugin level in mstate.
                if (volume_plugin != null) volume_plugin.setVolumeDB(dB_plugin);
                if (mstate != null) mstate.volume_level_plugin = dB_plugin;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Uses the same 0..400 to -20.0..+20.0 dB mapping as the song slider.
                double num = ((double) (progress - 200) * 0.1);
                volumelevelText_plugin.setText(String.format("%.1f", (float) num));
                dB_plugin = (float) num;
                if (volume_plugin != null) volume_plugin.setVolumeDB(dB_plugin);
                if (mstate != null) mstate.volume_level_plugin = dB_plugin;
            }
        });
        seekBarSharpen = (SeekBar) dialog.findViewById(R.id.sharpen_level_setting);
        sharpenLevelText = (TextView) dialog.findViewById(R.id.sharpen_level_value);
        // Sharpen is saved as the raw slider position, so it loads back without scaling; the label
        // shows it divided by 100, e.g. 250 reads "2.50".
        seekBarSharpen.setProgress((int) oldSharpen_level_plugin);
        double num = (oldSharpen_level_plugin) * 0.01;
        sharpenLevelText.setText(String.format("%.2f", (float) num));
        decr_sharp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = seekBarSharpen.getProgress();
                if (progress > 0) progress--;
                seekBarSharpen.setProgress(progress);
            }
        });
        incr_sharp.setOnClickListener(view -> {
            int progress = seekBarSharpen.getProgress();
            // The + button stops at 800, shown as "8.00".
            if (progress < 800) progress++;
            seekBarSharpen.setProgress(progress);
        });
        seekBarSharpen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Strength reaches the sharpen plugin only when a drag ends; steps from the -/+
                // buttons only change the stored level until OK applies it.
                if (sharpen_plugin != null) sharpen_plugin.setStrength(sharpen_level_plugin);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sharpen_level_plugin = progress;
                double num = ((double) progress) * 0.01;
                sharpenLevelText.setText(String.format("%.2f", (float) num));
            }
        });

        /*START MIDSIDE*/
        midSideLevel = Utils.getFloat2("mid_side_level." + currentPluginName, 0.0f);
        Button decrMidSide = (Button) dialog.findViewById(R.id.decr_midside_width);
        Button incrMidSide = (Button) dialog.findViewById(R.id.incr_midside_width);
        seekBarMidSide = (SeekBar) dialog.findViewById(R.id.seekbar_midside_width);
        textViewMidSideLevel = (TextView) dialog.findViewById(R.id.textview_midside_value);

        // Width is stored as a fraction and the slider holds hundredths, e.g. 0.35 becomes
        // progress 35.
        seekBarMidSide.setProgress((int) (midSideLevel * 100.0f));
        textViewMidSideLevel.setText(String.format("%.2f", midSideLevel));
        // Buttons step 0.01 within 0 and the slider's maximum from the layout, and update
        // midSideLevel before moving the slider.
        decrMidSide.setOnClickListener(v -> {
            int progress = seekBarMidSide.getProgress();
            if (progress > 0) progress--;
            midSideLevel = (float) (progress * 0.01);
            seekBarMidSide.setProgress(progress);
        });
        incrMidSide.setOnClickListener(v -> {
            int progress = seekBarMidSide.getProgress();
            if (progress < seekBarMidSide.getMax()) progress++;
            midSideLevel = (float) (progress * 0.01);
            seekBarMidSide.setProgress(progress);
        });

        seekBarMidSide.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                midSideLevel = (float) (progress * 0.01);
                textViewMidSideLevel.setText(String.format("%.2f", midSideLevel));
                // Changes made from code, such as the buttons, go to the plugin at once, while a
                // user drag is applied only on release.
                if(!fromUser && midSidePlugin != null) midSidePlugin.setWidth(midSideLevel);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Without a mid/side plugin the value is only shown, and is still saved on OK.
                if(midSidePlugin == null) return;
                midSidePlugin.setWidth(midSideLevel);
            }
        });
        /*END MIDSIDE*/

        /*START HAAS SIDE WIDENER*/
        /*delay*/
        haasDelayLevel = Utils.getFloat2("haas_delay_level." + currentPluginName, 0.0f);
        Button decrHaasDelay = (Button) dialog.findViewById(R.id.decr_haas_delay);
        Button incrHaasDelay = (Button) dialog.findViewById(R.id.incr_haas_delay);
        seekBarHaasDelay = (SeekBar) dialog.findViewById(R.id.seekbar_haas_delay);
        textViewHaasDelayLevel = (TextView) dialog.findViewById(R.id.haas_delay_value);

        seekBarHaasDelay.setProgress((int) (haasDelayLevel * 100.0f));
        textViewHaasDelayLevel.setText(String.format("%.2f", haasDelayLevel));
        decrHaasDelay.setOnClickListener(v -> {
            int progress = seekBarHaasDelay.getProgress();
            if (progress > 0) progress--;
            haasDelayLevel = (float) (progress * 0.01);
            seekBarHaasDelay.setProgress(progress);
        });
        incrHaasDelay.setOnClickListener(v -> {
            int progress = seekBarHaasDelay.getProgress();
            if (progress < seekBarHaasDelay.getMax()) progress++;
            haasDelayLevel = (float) (progress * 0.01);
            seekBarHaasDelay.setProgress(progress);
        });

        seekBarHaasDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                haasDelayLevel = (float) (progress * 0.01);
                textViewHaasDelayLevel.setText(String.format("%.2f", haasDelayLevel));
                // As with mid/side, button steps reach the plugin immediately and drags wait for
                // release.
                if(!fromUser && haasSideWidenerPlugin != null) haasSideWidenerPlugin.setDelay(haasDelayLevel);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(haasSideWidenerPlugin == null) return;
                haasSideWidenerPlugin.setDelay(haasDelayLevel);
            }
        });

        /*mix*/
        haasMixLevel = Utils.getFloat2("haas_mix_level." + currentPluginName, 0.0f);
        Button decrHaasMix = (Button) dialog.findViewById(R.id.decr_haas_mix);
        Button incrHaasMix = (Button) dialog.findViewById(R.id.incr_haas_mix);
        seekBarHaasMix = (SeekBar) dialog.findViewById(R.id.seekbar_haas_mix);
        textViewHaasMixLevel = (TextView) dialog.findViewById(R.id.haas_mix_value);

        seekBarHaasMix.setProgress((int) (haasMixLevel * 100.0f));
        textViewHaasMixLevel.setText(String.format("%.2f", haasMixLevel));
        decrHaasMix.setOnClickListener(v -> {
            int progress = seekBarHaasMix.getProgress();
            if (progress > 0) progress--;
            haasMixLevel = (float) (progress * 0.01);
            seekBarHaasMix.setProgress(progress);
        });
        incrHaasMix.setOnClickListener(v -> {
            int progress = seekBarHaasMix.getProgress();
            if (progress < seekBarHaasMix.getMax()) progress++;
            haasMixLevel = (float) (progress * 0.01);
            seekBarHaasMix.setProgress(progress);
        });

        seekBarHaasMix.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                haasMixLevel = (float) (progress * 0.01);
                textViewHaasMixLevel.setText(String.format("%.2f", haasMixLevel));
                // Button steps apply the mix immediately; a user drag is applied in
                // onStopTrackingTouch.
                if(!fromUser && haasSideWidenerPlugin != null) haasSideWidenerPlugin.setMix(haasMixLevel);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(haasSideWidenerPlugin == null) return;
                haasSideWidenerPlugin.setMix(haasMixLevel);
            }
        });
        /*END HAAS SIDE WIDENER*/

        cancel_button.setOnClickListener(view -> {
            // A single volume plugin carries both levels, so Cancel restores the song level when
            // it was non-zero and otherwise the plugin level, e.g. song 0 and plugin -2.0 restores
            // -2.0 dB.
            if (volume_plugin != null && !useRG) {
                if (oldVolume_song != 0) volume_plugin.setVolumeDB(oldVolume_song);
                else volume_plugin.setVolumeDB(oldVolume_plugin);
            }
            // Strength is reset only if the slider moved, since a drag may already have applied a
            // new value.
            if (sharpen_plugin != null && oldSharpen_level_plugin != sharpen_level_plugin) {
                sharpen_plugin.setStrength(oldSharpen_level_plugin);
            }
            if (!useRG) {
                mstate.volume_level_plugin = oldVolume_plugin;
                mstate.volume_level_song = oldVolume_song;
            }
            // The downmix checkbox writes its preference on every click, so Cancel writes the
            // value read at open back over it.
            editor.putBoolean("downmix."+currentPluginName, old_downmix_enabled);
            editor.apply();
            dialog.dismiss();
        });
        // OK commits the live values to mstate first, then stores only what changed compared with
        // the values loaded at open.
        ok_button.setOnClickListener(view -> {
            if (mstate != null) {
                mstate.volume_level_plugin = dB_plugin;
                mstate.volume_level_song = dB_song;
            }
            // Plugin volume is stored under the resolved plugin name, so a MIDI synth keeps its
            // own level.
            if (dB_plugin != volume_level_plugin) if (currentPluginName != null) sdb.addvolumeLevelPlugin(currentPluginName, dB_plugin);
            // Song volume is stored only when the reference gave a folder; a bare file name leaves
            // path null and nothing is written.
            if (path != null && !path.isEmpty()) if (dB_song != volume_level_song) {
                if (mstate != null) sdb.addvolumeLevel(path, filename, dB_song);
            }
            // The new strength is stored under the plugin's key and applied to the sharpen plugin,
            // since button steps alone never pushed it.
            if (oldSharpen_level_plugin != sharpen_level_plugin && currentPluginName != null) {
                editor.putFloat("sharpen_level." + currentPluginName, sharpen_level_plugin);
                sharpen_plugin.setStrength(sharpen_level_plugin);
            }
            /*START SAVE VALUES*/
            editor.putFloat("mid_side_level." + currentPluginName, midSideLevel);
            editor.putFloat("haas_delay_level." + currentPluginName, haasDelayLevel);
            editor.putFloat("haas_mix_level." + currentPluginName, haasMixLevel);
            // The checkbox state is copied into mstate and preferences again here, matching what
            // each click already wrote.
            boolean downmix_enabled = monoDownmix.isChecked();
            mstate.enabledDownmix = downmix_enabled;
            editor.putBoolean("downmix."+currentPluginName, downmix_enabled);
            /*END SAVE VALUES*/
            editor.apply();
            dialog.dismiss();
        });

        // Downmix takes effect as soon as the box is clicked, updating mstate and the preference
        // before OK or Cancel.
        monoDownmix.setOnClickListener(v -> {
            boolean downmix_enable = monoDownmix.isChecked();
            mstate.enabledDownmix = downmix_enable;
            editor.putBoolean("downmix."+currentPluginName, downmix_enable);
            editor.apply();
        });

        return dialog;
    }
}
