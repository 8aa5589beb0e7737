/*
 * Shows the settings page of the plugin that is currently playing. onCreate loads the whole
 * preferences XML, then shows only the subscreen whose key is the plugin name plus
 * ".preferencescreen", and attaches listeners that only that plugin's screen needs. Some list
 * preferences (soundfonts, WOPL banks, sysex files) are refilled from folders on external storage,
 * so their entries always match the files on disk. Nested screens are kept on a stack, so the host
 * can call onBackPressed to go back up one level and restore the action bar title. Number fields
 * get a length limit and an input type from a key table just before their dialog opens.
 */
package com.garretor.droidsounde;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.garretor.droidsounde.utils.HVSCDB;
import com.garretor.droidsounde.utils.Unzipper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Stack;

/**
 * Preference fragment whose screen changes at runtime; the host activity must send back presses to
 * onBackPressed for nested screens to unwind.
 */
public class PluginSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Taken in onCreate and used later by listeners and dialogs, which run after the fragment is
     * attached.
     */
    private Context context;

    /**
     * Parent screens left through onNavigateToScreen, most recent on top; onBackPressed pops them
     * to go back.
     */
    private Stack<PreferenceScreen> preferenceScreens = new Stack<>();
    /**
     * Set in onCreate and given a new title on every screen change.
     */
    private ActionBar mActionBar;

    /**
     * Left empty because the hierarchy is loaded and filtered in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }


    @Override
    public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
        super.onNavigateToScreen(preferenceScreen);
        // The push must come before setPreferenceScreen, otherwise the child would be pushed
        // instead of the parent and back would return to the same screen.
        preferenceScreens.push(getPreferenceScreen());
        setPreferenceScreen(preferenceScreen);
        mActionBar.setTitle(preferenceScreen.getTitle());
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
    }

    /**
     * Edit text dialogs are set up before super builds the dialog, so the bind listener is in
     * place when the EditText is bound.
     */
    @Override
    public void onDisplayPreferenceDialog(@NonNull Preference preference) {

        if (preference instanceof EditTextPreference) {
            EditTextPreference t = (EditTextPreference) preference;

            setEditTextPreference(t);
            super.onDisplayPreferenceDialog(preference);

        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Returns true when it went back to a parent screen and false at the top level, so the caller
     * should then do its own back handling. It first removes every copy of the shown screen from
     * the stack, because Stack.remove drops only one copy per call; this way the pop can never
     * return the screen already showing. For example, with stack [root, A] and A showing, A is
     * removed and root is shown with its title.
     */
    public boolean onBackPressed() {

        while (preferenceScreens.contains(getPreferenceScreen())) {
            preferenceScreens.remove(getPreferenceScreen());
        }
        if (!preferenceScreens.empty()) {
            setPreferenceScreen(preferenceScreens.pop());
            mActionBar.setTitle(getPreferenceScreen().getTitle());
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            return true;
        }


        return false;
    }

    /**
     * Handles only request code 45554 with result code 1, and reads the chosen folder from the
     * "mypath" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 45554) {

            if (resultCode == 1) {

                String selectedPath = data.getStringExtra("mypath");
                // A path under "/mnt/sdcard" is rewritten onto the device's external storage
                // directory, for example "/mnt/sdcard/sf2" becomes "<external storage>/sf2".
                final String prefix = "/mnt/sdcard";

                if (selectedPath.startsWith(prefix)) {
                    selectedPath = selectedPath.replace(prefix, Environment.getExternalStorageDirectory().toString());
                }


                // commit writes synchronously, so updateSoundfontView on the next line already
                // reads the new folder from "MIDIPlugin.sf2_folder".
                SharedPreferences.Editor edit = PlayerActivity.prefs.edit();
                edit.putString("MIDIPlugin.sf2_folder", selectedPath);
                edit.commit();
                updateSoundfontView();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The plugin to configure comes from the shared play state, not from arguments, so the
        // state must already hold currentPluginName.
        PlayState state = PlayerActivity.getState();
        context = getContext();

        // Loads every plugin's settings; only one subscreen of it is shown at the end.
        addPreferencesFromResource(R.xml.preferences);

        String pluginName = state.currentPluginName;

        // Two plugin names are compared in any letter case and mapped to the case the XML keys
        // use, for example "OPENMPTPLUGIN" becomes "OpenMPTPlugin"; every other name has to match
        // exactly.
        if (pluginName.toLowerCase(Locale.US).equals("openmptplugin")) {
            pluginName = "OpenMPTPlugin";
        }
        if (pluginName.toLowerCase(Locale.US).equals("mdx2plugin")) {
            pluginName = "MDX2Plugin";
        }


        // Null when the XML has no screen for this plugin; the title is then left as it is and the
        // screen set at the end is null.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(pluginName + ".preferencescreen");
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (mActionBar != null && preferenceScreen != null) {
            mActionBar.setTitle(preferenceScreen.getTitle());
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        }


        // Each branch looks up keys that must exist in the loaded XML; a missing key would make
        // the lookup return null before the listener is set.
        if (pluginName.equals("BASSMIDIPlugin")) {
            Preference button = (Preference) findPreference("BASSMIDIPlugin.select_sf2_folder");
            // Opens the folder browser dialog; returning true consumes the click.
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {

                    FileExplorer advDialog = new FileExplorer(context);
                    advDialog.setRetainInstance(true);
                    advDialog.show(getParentFragmentManager(), "FileExplorerDialog_fragment");
                    return true;
                }
            });


            Preference listPref = (Preference) findPreference("BASSMIDIPlugin.soundfont");
            // Each click lists the folder again, so soundfonts added while the app runs show up.
            listPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    updateSoundfontView();
                    return true;
                }
            });
            // Fills the list once at start so it has entries before the first click.
            updateSoundfontView();


        } else if (pluginName.equals("MIDIPlugin")) {
            Preference sysex = (Preference) findPreference("MUNTMIDI.select_sysex");
            // The sysex, OPL and OPN bank lists are all refilled from their folders when clicked
            // and once at the end of this branch.
            sysex.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    updateSysexView();
                    return true;
                }
            });
            Preference help = (Preference) findPreference("MUNTMIDI.help");
            help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showMUNThelp();
                    return true;
                }
            });

            Preference adl_wopl = (Preference) findPreference("MIDISynthPlugin.select_wopl");
            adl_wopl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    updateADLWOPLView();
                    return true;
                }
            });

            Preference opn_wopl = (Preference) findPreference("MIDISynthPlugin.select_opn_wopl");
            opn_wopl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    updateOPNWOPLView();
                    return true;
                }
            });

            updateSysexView();
            updateADLWOPLView();
            updateOPNWOPLView();

        } else if (pluginName.equals("SidplayfpPlugin")) {
            Preference buildermode = (Preference) findPreference("SidplayfpPlugin.buildermode");
            // The listener saves the value itself before updateSidplay2fp reads it, because a
            // change listener runs before the preference saves its new value; without this the
            // dependent fields would follow the old value.
            buildermode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences.Editor edit = PlayerActivity.prefs.edit();
                    edit.putString("SidplayfpPlugin.buildermode", String.valueOf(newValue));
                    edit.commit();
                    updateSidplay2fp();
                    return true;
                }
            });

            Preference force_options = (Preference) findPreference("SidplayfpPlugin.force_options");
            force_options.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    SharedPreferences.Editor edit = PlayerActivity.prefs.edit();
                    // The cast needs a Boolean new value, which a two-state preference gives.
                    edit.putBoolean("SidplayfpPlugin.force_options", (boolean) newValue);
                    edit.commit();
                    updateSidplay2fp();
                    return true;
                }
            });

            Preference hvscdb = (Preference) findPreference("SidplayfpPlugin.build_HVSCDB");
            hvscdb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PlayState state = PlayerActivity.getState();
                    // Starts building the HVSC database in the background with the current play
                    // state.
                    new HVSCDB(context, state).execute();
                    return true;
                }
            });

            updateSidplay2fp();
        } else if (pluginName.equals("UADEPlugin")) {
            Preference uadedb = (Preference) findPreference("UADEPlugin.build_uadedb");
            // Unpacks the bundled uadedb.zip into the droidsound folder, then builds the database
            // from it. When there is no song database it returns false and extracts nothing.
            uadedb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PlayState state = PlayerActivity.getState();
                    if (state.songDatabase != null) {
                        File mPath = new File(Environment.getExternalStorageDirectory(), "/droidsound/");
                        Unzipper.unzipAsset(context, "uadedb.zip", mPath);
                        state.songDatabase.doUADEDB();
                        return true;
                    }

                    return false;
                }
            });

        } else if (pluginName.equals("NSFPlugin")) {
            Preference channel_mixer = (Preference) findPreference("NSFPlugin.channel_mixer");
            channel_mixer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the NSF channel mixer as a retained dialog fragment.
                    SettingsFragment.NSFPluginChannelMixerNew advDialog = new SettingsFragment.NSFPluginChannelMixerNew(context);
                    advDialog.setRetainInstance(true);
                    advDialog.show(getParentFragmentManager(), "Effects_fragment");
                    return true;
                }
            });
        }

        // Shows only the chosen plugin's subscreen in place of the full hierarchy loaded above.
        setPreferenceScreen(preferenceScreen);

    }

    /**
     * Shows the MT-32 help text in a dialog that is 60 pixels narrower than the screen, for
     * example 1020 pixels wide on a 1080 pixel screen. The window background is transparent so
     * only the layout's own drawing shows.
     */
    void showMUNThelp() {
        final Dialog dialog = new Dialog(context);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_dialog_with_ok, null);
        dialog.setContentView(view);

        int dialogWidth = view.getResources().getDisplayMetrics().widthPixels - 60;
        Objects.requireNonNull(dialog.getWindow()).setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        Button ok = (Button) view.findViewById(R.id.ok);
        TextView message = (TextView) view.findViewById(R.id.text);

        message.setText(R.string.munthelp);
        message.setTextColor(Color.LTGRAY);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel rather than dismiss, so any cancel listener would also run.
                dialog.cancel();

            }
        });
        dialog.show();

    }

    /**
     * Lists the files in the droidsound/wopl folder as both entries and values, so the saved value
     * is the file name. If the folder is missing it is created and the list is left as it was.
     * File.list gives null when the folder can't be read, which also leaves the list unchanged.
     */
    private void updateADLWOPLView() {
        File wopl = new File(Environment.getExternalStorageDirectory(), "/droidsound/wopl/");
        List<CharSequence> wopl_files = new ArrayList<>();
        if (!wopl.exists()) {
            wopl.mkdir();
            return;
        }
        String[] wopl_list = wopl.list();
        if (wopl_list == null) {
            return;
        }
        for (String file : wopl_list) {
            wopl_files.add(file);
        }


        ListPreference adl_wopl_list = (ListPreference) findPreference("MIDISynthPlugin.select_wopl");
        // The old entries are cleared before the new ones are set.
        adl_wopl_list.setEntries(new CharSequence[0]);
        adl_wopl_list.setEntryValues(new CharSequence[0]);
        CharSequence[] list = new CharSequence[wopl_files.size()];
        list = wopl_files.toArray(list);
        adl_wopl_list.setEntries(list);
        adl_wopl_list.setEntryValues(list);
        adl_wopl_list.setDefaultValue(0);


    }

    /**
     * Same steps as updateADLWOPLView, for the droidsound/opn_wopl folder and the OPN bank key.
     */
    private void updateOPNWOPLView() {
        File wopl = new File(Environment.getExternalStorageDirectory(), "/droidsound/opn_wopl/");
        List<CharSequence> wopl_files = new ArrayList<>();
        if (!wopl.exists()) {
            wopl.mkdir();
            return;
        }
        String[] wopl_list = wopl.list();
        if (wopl_list == null) {
            return;
        }
        for (String file : wopl_list) {
            wopl_files.add(file);
        }


        ListPreference opn_wopl_list = (ListPreference) findPreference("MIDISynthPlugin.select_opn_wopl");
        opn_wopl_list.setEntries(new CharSequence[0]);
        opn_wopl_list.setEntryValues(new CharSequence[0]);
        CharSequence[] list = new CharSequence[wopl_files.size()];
        list = wopl_files.toArray(list);
        opn_wopl_list.setEntries(list);
        opn_wopl_list.setEntryValues(list);
        opn_wopl_list.setDefaultValue(0);


    }

    /**
     * Lists the droidsound/mt32 folder, leaving out names ending in ".ROM" in any case, so
     * "control.rom" is skipped and "song.syx" is kept. Unlike the WOPL lists, a missing folder is
     * not created; list then gives null and the preference is left alone.
     */
    private void updateSysexView() {
        CharSequence[] list;
        File sysex = new File(Environment.getExternalStorageDirectory(), "/droidsound/mt32/");
        List<CharSequence> sysex_files = new ArrayList<>();

        String[] sysex_list = sysex.list();
        if (sysex_list == null) {
            return;
        }
        for (String file : sysex_list) {
            if (!file.toUpperCase(Locale.US).endsWith(".ROM")) {
                sysex_files.add(file);
            }
        }

        ListPreference sysex_list_pref = (ListPreference) findPreference("MUNTMIDI.select_sysex");
        sysex_list_pref.setEntries(new CharSequence[0]);
        sysex_list_pref.setEntryValues(new CharSequence[0]);
        list = new CharSequence[sysex_files.size()];

        list = sysex_files.toArray(list);

        sysex_list_pref.setEntries(list);
        sysex_list_pref.setEntryValues(list);

        sysex_list_pref.setDefaultValue(0);
    }


    /**
     * Lists every file in the saved soundfont folder, with no filter on extension. If that folder
     * doesn't exist, including when nothing was saved and the path is empty, it uses
     * droidsound/soundfont instead. If neither exists, the list is left unchanged.
     */
    private void updateSoundfontView() {
        CharSequence[] list;
        String pt = PlayerActivity.prefs.getString("MIDIPlugin.sf2_folder", "");

        File sf2 = new File(pt);

        if (!sf2.exists()) {
            sf2 = new File(Environment.getExternalStorageDirectory(), "/droidsound/soundfont/");
        }

        if (sf2.exists()) {
            List<CharSequence> sf2_files = new ArrayList<>();


            String[] sf2_list = sf2.list();
            if (sf2_list == null) {
                return;
            }

            for (String file : sf2_list) {
                sf2_files.add(file);
            }


            ListPreference listPref = (ListPreference) findPreference("BASSMIDIPlugin.soundfont");
            listPref.setEntries(new CharSequence[0]);
            listPref.setEntryValues(new CharSequence[0]);

            list = new CharSequence[sf2_files.size()];
            list = sf2_files.toArray(list);


            listPref.setEntries(list);
            listPref.setEntryValues(list);

            listPref.setDefaultValue(0);

        }
    }

    /**
     * Enables one group of SID filter fields and disables the other, depending on the saved
     * builder mode: "0", which is also the default, enables only filter_bias, and any other value
     * enables only the three curve and range fields. Forced options enable the SID model and video
     * mode fields. It reads the saved prefs, so callers must save first.
     */
    private void updateSidplay2fp() {
        boolean mos6581mode = PlayerActivity.prefs.getString("SidplayfpPlugin.buildermode", "0").equals("0");
        findPreference("SidplayfpPlugin.filter_bias").setEnabled(mos6581mode);
        findPreference("SidplayfpPlugin.filterCurve6581").setEnabled(!mos6581mode);
        findPreference("SidplayfpPlugin.filterCurve8580").setEnabled(!mos6581mode);
        findPreference("SidplayfpPlugin.filterRange6581").setEnabled(!mos6581mode);

        boolean custom_options = PlayerActivity.prefs.getBoolean("SidplayfpPlugin.force_options", false);
        findPreference("SidplayfpPlugin.sid_model").setEnabled(custom_options);
        findPreference("SidplayfpPlugin.video_mode").setEnabled(custom_options);
    }


    /**
     * Returns {maximum length, InputType flags} for a preference key, or null for keys not in the
     * table. Keys are matched exactly with case, so "ffmplugin" and "s98plugin" must match the XML
     * spelling. For example "NSFPlugin.lpf" gives 3 characters of signed digits, so "-12" fits and
     * "-120" doesn't. The map is built again on each call.
     */
    private int[] getEditTextAttribs(String key) {

        HashMap<String, int[]> attribs = new HashMap<>();
        attribs.put("MP3Plugin.buffer_length_ms", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("ffmplugin.default_songlength", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("ffmplugin.buffer_sec", new int[]{1, InputType.TYPE_CLASS_NUMBER});
        attribs.put("gmeplug.tempo", new int[]{4, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL});
        attribs.put("gmeplug.stereo_separation", new int[]{4, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL});
        attribs.put("gmeplug.echo", new int[]{4, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL});
        attribs.put("MDXPlugin.loop_count", new int[]{2, InputType.TYPE_CLASS_NUMBER});
        attribs.put("MDXPlugin.fm_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("MDXPlugin.master_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("MDXPlugin.pcm_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("MDX2Plugin.loop_count", new int[]{2, InputType.TYPE_CLASS_NUMBER});
        attribs.put("MDX2Plugin.master_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("BASSMIDIPlugin.sfvolume", new int[]{4, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL});
        attribs.put("BASSMIDIPlugin.midivoices", new int[]{6, InputType.TYPE_CLASS_NUMBER});
        attribs.put("MIDISynthPlugin.adl_chips_count", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("MIDISynthPlugin.adl_chips_count_4op", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("MIDISynthPlugin.opn_chip_count", new int[]{2, InputType.TYPE_CLASS_NUMBER});
        attribs.put("MUNTMIDI.partials", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("OpenMPT.stereo_separation", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("OpenMPT.volume_ramping", new int[]{2, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("OpenMPT.volume_gain", new int[]{4, InputType.TYPE_CLASS_NUMBER});
        attribs.put("OrgaPlugin.loop_count", new int[]{2, InputType.TYPE_CLASS_NUMBER});
        attribs.put("NSFPlugin.lpf", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.hpf", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.quality", new int[]{2, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.stop_sec", new int[]{2, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.master_vol", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.loop_num", new int[]{2, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.apu1_vol", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.apu2_vol", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.5b_vol", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.mmc5_vol", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.n163_vol", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.vrc6_vol", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.vrc7_vol", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.fds_vol", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("NSFPlugin.FDS_OPTION0", new int[]{5, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("PMDPlugin.adpcm_voldown", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("PMDPlugin.ssg_voldown", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("PMDPlugin.fm_voldown", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("PMDPlugin.ppz_voldown", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("PMDPlugin.rhythm_voldown", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("PMDPlugin.loop_count", new int[]{2, InputType.TYPE_CLASS_NUMBER});
        attribs.put("S98Plugin.loop_count", new int[]{2, InputType.TYPE_CLASS_NUMBER});
        attribs.put("s98plugin.opm_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("s98plugin.opn_psg_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("s98plugin.opn_fm_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("s98plugin.opn2_psg_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("s98plugin.opn2_fm_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("s98plugin.opn2_pcm_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("s98plugin.opna_psg_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("s98plugin.opna_fm_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("s98plugin.opna_adpcm_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("s98plugin.opna_rhythm_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("s98plugin.psg_volume", new int[]{3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED});
        attribs.put("SidplayfpPlugin.stereo_sep", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("SidplayfpPlugin.filter_bias", new int[]{9, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL});
        attribs.put("SidplayfpPlugin.filterCurve6581", new int[]{9, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL});
        attribs.put("SidplayfpPlugin.filterCurve8580", new int[]{5, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL});
        attribs.put("SidplayfpPlugin.filterRange6581", new int[]{5, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL});
        attribs.put("USFPlugin.custom_rate", new int[]{5, InputType.TYPE_CLASS_NUMBER});
        attribs.put("VGMPlugin.loop_count", new int[]{2, InputType.TYPE_CLASS_NUMBER});
        attribs.put("VGMPlugin.custom_sample_rate", new int[]{5, InputType.TYPE_CLASS_NUMBER});
        attribs.put("VGMPlugin.custom_chip_smpl_rate", new int[]{5, InputType.TYPE_CLASS_NUMBER});
        attribs.put("vgmstreamplugin.loop_count", new int[]{2, InputType.TYPE_CLASS_NUMBER});
        attribs.put("vgmstreamplugin.downmix_chans", new int[]{1, InputType.TYPE_CLASS_NUMBER});
        attribs.put("vgmstreamplugin.minimum_secs_to_play", new int[]{4, InputType.TYPE_CLASS_NUMBER});
        attribs.put("fade_length", new int[]{2, InputType.TYPE_CLASS_NUMBER});
        attribs.put("fadeout_minimum_length", new int[]{4, InputType.TYPE_CLASS_NUMBER});
        attribs.put("default_length", new int[]{4, InputType.TYPE_CLASS_NUMBER});
        attribs.put("minimum_songlength", new int[]{4, InputType.TYPE_CLASS_NUMBER});

        attribs.put("audio_engine_buffersize", new int[]{6, InputType.TYPE_CLASS_NUMBER});
        attribs.put("ringtone_ogg.quality", new int[]{1, InputType.TYPE_CLASS_NUMBER});
        attribs.put("ringtone_mp3.quality", new int[]{1, InputType.TYPE_CLASS_NUMBER});

        attribs.put("visualizer_updatespeed", new int[]{4, InputType.TYPE_CLASS_NUMBER});
        attribs.put("visualizer_barcount", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("playscreen_cardview_size_port", new int[]{3, InputType.TYPE_CLASS_NUMBER});
        attribs.put("playscreen_cardview_size_land", new int[]{3, InputType.TYPE_CLASS_NUMBER});

        attribs.put("info_glsl_quality_level", new int[]{4, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL});

        attribs.put("SNDHPlugin.panning_level", new int[]{3, InputType.TYPE_CLASS_NUMBER});

        // The key check keeps unknown keys returning null, which setEditTextPreference then
        // replaces with its defaults.
        if (attribs.containsKey(key)) {
            return attribs.get(key);
        }
        return null;
    }

    /**
     * Gives the preference a bind listener that limits its EditText to one line, a length limit
     * and an input type. A key not in the table gets 5 characters of plain digits. It does nothing
     * for a null preference.
     */
    private void setEditTextPreference(EditTextPreference preference) {
        if (preference != null) {
            int length;
            int input;


            int[] attribs = getEditTextAttribs(preference.getKey());

            if (attribs != null) {
                length = attribs[0];
                input = attribs[1];

            } else {
                length = 5;
                input = InputType.TYPE_CLASS_NUMBER;
            }
            // Copied into effectively final locals because the lambda below captures them.
            int finalLength = length;
            int finalInput = input;
            // Runs each time the dialog binds its EditText, so the limits hold every time the
            // dialog opens.
            preference.setOnBindEditTextListener(editText -> {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(finalLength)});
                editText.setInputType(finalInput);
                editText.setSingleLine();

            });

        }

    }

}
