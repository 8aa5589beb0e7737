/*
 * Builds a dialog with two volume sliders, one for the current song file and one for the current
 * plugin, plus a mono-downmix checkbox and a ReplayGain status line. Levels come from
 * SongDatabase, keyed by file path and name or by plugin name, and map onto slider positions at
 * 0.1 dB per step around 200. Slider moves are applied at once to the volume plugin and the shared
 * PlayState. OK keeps them and saves changed levels and the downmix flag; Cancel puts back what
 * was loaded. Another button opens the filters dialog and closes this one.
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
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garretor.droidsounde.database.SongDatabase;
import com.garretor.droidsounde.plugins.EffectsPlugin;

import java.io.File;

public class DspDialog extends DialogFragment {
    private SongDatabase songDatabase;
    private PlayState playState;
    private TextView textViewSongVolume;
    private TextView textViewPluginVolume;
    private SeekBar seekBarSongVolume;
    private SeekBar seekBarPluginVolume;
    /**
     * Levels as loaded. OK compares against these, and Cancel restores them.
     */
    private float volumeSongLevel;
    private float volumePluginLevel;
    private float oldVolumeSongLevel;
    private float oldVolumePluginLevel;
    /**
     * Current slider values in dB; these are what OK stores.
     */
    private float dB_song;
    private float dB_plugin;
    private EffectsPlugin.VolumePlugin volumePlugin;
    private String path;
    private String filename;
    private String currentPluginName;
    private boolean useRG;
    private CheckBox checkBoxForceMono;
    private boolean oldMonoDownmixEnabled;
    public static DspDialog newInstance() {

        return new DspDialog();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final SharedPreferences.Editor prefsEditor = PlayerActivity.prefs.edit();
        playState = PlayerActivity.getState();
        songDatabase = playState.songDatabase;
        currentPluginName = playState.currentPlugin != null ? playState.currentPluginName : "";
        useRG = playState.useRG;
        Context context = requireContext();
        final Dialog dialog = new Dialog(context);

        // requestWindowFeature must come before setContentView, which Android requires before
        // content is added.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_dsp_panel, null,false);

        dialog.setContentView(layout);


        textViewSongVolume = layout.findViewById(R.id.textViewSongVolume);
        textViewPluginVolume = layout.findViewById(R.id.textViewPluginVolume);
        RadioButton radioButtonVolumeStatus = dialog.findViewById(R.id.volume_status_rg);
        radioButtonVolumeStatus.setChecked(false);
        String rg_mode = "-";
        String rg_source = "-";
        // Codes other than those listed show "-", so a status might read "ReplayGain: Album/Gain".
        if(playState.rg_mode == 1) rg_mode = "Gain";
        else if (playState.rg_mode == 2) rg_mode = "Gain+Peak";
        else if (playState.rg_mode == 3) rg_mode = "Peak";

        if(playState.rg_source == 1) rg_source = "Album";
        else if (playState.rg_source == 2) rg_source = "Track";

        radioButtonVolumeStatus.setText( String.format("%s %s/%s", "ReplayGain:", rg_source, rg_mode) );
        // Display only; it is checked when ReplayGain is in use.
        radioButtonVolumeStatus.setClickable(false);
        if(useRG) radioButtonVolumeStatus.setChecked(true);

        checkBoxForceMono = layout.findViewById(R.id.checkBoxForceMono);


        // Filters Button
        ImageButton buttonOpenPEQ = layout.findViewById(R.id.buttonOpenPEQ);
        // Plugin Volume Buttons
        Button buttonPluginVolumeDec = layout.findViewById(R.id.buttonPluginVolumeDec);
        Button buttonPluginVolumeInc = layout.findViewById(R.id.buttonPluginVolumeInc);
        // Song Volume Buttons
        Button buttonSongVolumeDec = layout.findViewById(R.id.buttonSongVolumeDec);
        Button buttonSongVolumeInc = layout.findViewById(R.id.buttonSongVolumeInc);
        // OK/Cancel Buttons
        Button buttonEffectsCancel = layout.findViewById(R.id.buttonEffectsCancel);
        Button buttonEffectsOK = layout.findViewById(R.id.buttonEffectsOK);

        seekBarPluginVolume = layout.findViewById(R.id.seekBarPluginVolume);
        seekBarSongVolume = layout.findViewById(R.id.seekBarSongVolume);

        int progress_plugin;
        int progress_song;

        volumePlugin = playState.volume_plugin;

        path = "";
        filename = "";
        String location = playState.reference;
        if(location != null && location.contains("://"))
            location = location.substring(location.indexOf("://")+3);
        if (location != null) {
            path = new File(location).getParent();
            filename = new File(location).getName();
        }

        // The name becomes the plugin's class name. For MIDI the player preference is appended, so
        // "2" gives "MIDIPlugin.ADLMIDI" and each engine keeps its own volume and downmix key.
        // parseInt throws on a non-numeric preference.
        if(playState.currentPlugin != null) {
            currentPluginName = playState.currentPlugin.getClass().getSimpleName();
            if (currentPluginName.startsWith("MIDIPlugin")) {
                String midiPlayer;
                int player = Integer.parseInt(PlayerActivity.prefs.getString("MIDIPlugin.player", "0"));
                switch (player) {
                    case 0:
                        midiPlayer = "OPNMIDI";
                        break;
                    case 2:
                        midiPlayer = "ADLMIDI";
                        break;
                    case 3:
                        midiPlayer = "FMMIDI";
                        break;
                    case 4:
                        midiPlayer = "MUNT";
                        break;
                    case 5:
                        midiPlayer = "Nuclear";
                        break;
                    default:
                        midiPlayer = "";
                        break;
                }
                currentPluginName = "MIDIPlugin." + midiPlayer;
            }
        }

        volumeSongLevel = songDatabase.getvolumeLevel(path, filename);
        volumePluginLevel = songDatabase.getvolumeLevelPlugin(currentPluginName);

        // Maps dB to slider position as dB·10 + 200: −3.5 dB gives 165, and 0 dB gives 200. The
        // buttons keep the position within 0–400, which is −20 to +20 dB.
        progress_plugin = (int)(volumePluginLevel/0.1 + 200);
        progress_song = (int)(volumeSongLevel/0.1 + 200);

        // The downmix flag is stored per plugin name, including any MIDI suffix.
        final String sDownmixKey = "downmix." + currentPluginName;

        oldMonoDownmixEnabled = PlayerActivity.prefs.getBoolean(sDownmixKey,false);
        checkBoxForceMono.setChecked(oldMonoDownmixEnabled);
        oldVolumeSongLevel = volumeSongLevel;
        oldVolumePluginLevel = volumePluginLevel;
        dB_song = volumeSongLevel;
        dB_plugin = volumePluginLevel;

        // The change listeners are attached later, so this does not set dB_song or dB_plugin. Both
        // keep the loaded levels until a slider moves.
        seekBarSongVolume.setProgress(progress_song);
        seekBarPluginVolume.setProgress(progress_plugin);
        textViewSongVolume.setText( String.format("%.1f dB", volumeSongLevel) );
        textViewPluginVolume.setText( String.format("%.1f dB", volumePluginLevel) );

        // Dismissal is posted so it runs after the filters dialog has been shown.
        buttonOpenPEQ.setOnClickListener(view -> {
            FiltersDialog filtersDialog = FiltersDialog.newInstance();
            filtersDialog.show(getParentFragmentManager(), "filters_fragment");
            view.post(this::dismiss);
        });

        // One press moves one step (0.1 dB), clamped at 0. setProgress fires onProgressChanged,
        // which applies the change.
        buttonSongVolumeDec.setOnClickListener(v -> {
            int i = seekBarSongVolume.getProgress();
            if(i>0){
                i=i-1;
            }
            seekBarSongVolume.setProgress(i);
        });

        buttonSongVolumeInc.setOnClickListener(v -> {
            int i = seekBarSongVolume.getProgress();
            if(i<400){
                i=i+1;
            }
            seekBarSongVolume.setProgress(i);
        });
        seekBarSongVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar sbar) {
                // Both sliders call setVolumeDB on the same plugin, so the slider moved last
                // decides the level heard.
                if (volumePlugin != null) {
                    volumePlugin.setVolumeDB(dB_song);
                }
                if(playState != null) playState.volume_level_song = dB_song;
            }

            public void onStartTrackingTouch(SeekBar sbar) {
            }

            public void onProgressChanged(SeekBar sbar, int progress, boolean fromUser) {
                // Inverse of the load mapping: position 230 gives 3.0 dB.
                float dB = (float) ((progress - 200) * 0.1);
                textViewSongVolume.setText( String.format("%.1f dB", dB));
                dB_song = dB;
                if (volumePlugin != null) {
                    volumePlugin.setVolumeDB(dB_song);
                }
                if(playState != null) playState.volume_level_song = dB_song;

            }
        });

        // Same stepping as the song buttons, clamped to 0–400.
        buttonPluginVolumeDec.setOnClickListener(v -> {
            int i = seekBarPluginVolume.getProgress();
            if(i>0){
                i=i-1;
            }
            seekBarPluginVolume.setProgress(i);
        });

        buttonPluginVolumeInc.setOnClickListener(v -> {
            int i = seekBarPluginVolume.getProgress();
            if(i<400){
                i=i+1;
            }
            seekBarPluginVolume.setProgress(i);
        });
        seekBarPluginVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar sbar) {
                if (volumePlugin != null) {
                    volumePlugin.setVolumeDB(dB_plugin);
                }
                if(playState != null) playState.volume_level_plugin = dB_plugin;
            }

            public void onStartTrackingTouch(SeekBar sbar) {
            }

            public void onProgressChanged(SeekBar sbar, int progress, boolean fromUser) {
                float dB = (float) ((progress - 200) * 0.1);
                textViewPluginVolume.setText( String.format("%.1f dB", dB) );
                dB_plugin = dB;
                if (volumePlugin != null) {
                    volumePlugin.setVolumeDB(dB_plugin);
                }
                if(playState != null) playState.volume_level_plugin = dB_plugin;
            }
        });

        buttonEffectsCancel.setOnClickListener(v -> {
            // With ReplayGain on, nothing is restored. Otherwise the old level is re-applied as
            // the player applies it: the song level when it is set, else the plugin level.
            if (volumePlugin != null && !useRG) {
                if (oldVolumeSongLevel != 0)
                    volumePlugin.setVolumeDB(oldVolumeSongLevel);
                else
                    volumePlugin.setVolumeDB(oldVolumePluginLevel);
            }
            if(!useRG) {
                playState.volume_level_plugin = oldVolumePluginLevel;
                playState.volume_level_song = oldVolumeSongLevel;
            }
            // Restores the downmix preference only when there is a plugin name, the same condition
            // under which it can be saved.
            if(!currentPluginName.isEmpty()){
                prefsEditor.putBoolean(sDownmixKey,oldMonoDownmixEnabled);
                prefsEditor.apply();
            }
            dialog.dismiss();
        });

        buttonEffectsOK.setOnClickListener(v -> {
            if(playState != null) {
                playState.volume_level_plugin = dB_plugin;
                playState.volume_level_song = dB_song;
            }

            // Writes to the database only values that changed. The song level also needs a known
            // path, and the plugin level needs a plugin name.
            if (dB_plugin != volumePluginLevel && !currentPluginName.isEmpty()) {
                songDatabase.addvolumeLevelPlugin(currentPluginName,dB_plugin);
            }
            if (!path.isEmpty() && dB_song != volumeSongLevel && playState != null) {

                songDatabase.addvolumeLevel(path,filename,dB_song);
            }
            if(!currentPluginName.isEmpty()) {
                boolean isChecked = checkBoxForceMono.isChecked();
                playState.enabledDownmix = isChecked;
                prefsEditor.putBoolean(sDownmixKey,isChecked);
                prefsEditor.apply();
            }
            dialog.dismiss();
        });
        // Applies immediately, which is why Cancel has to write the old value back.
        checkBoxForceMono.setOnClickListener(v -> {
            if(currentPluginName.isEmpty()) return;
            boolean isChecked = checkBoxForceMono.isChecked();
            playState.enabledDownmix = isChecked;
            prefsEditor.putBoolean(sDownmixKey,isChecked);
            prefsEditor.apply();

        });
        // Set after the content is attached so the dialog fills the screen width.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }
}
