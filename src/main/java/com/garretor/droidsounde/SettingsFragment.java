/*
 * Builds the settings screen from R.xml.preferences and connects its entries to actions: it
 * refreshes list entries from folders on external storage, enables or disables dependent SID
 * options, starts database scans and resets, holds wake locks and runs a sleep timer. Nested
 * preference screens are tracked on a stack, so back presses and saved state return to the screen
 * that was open. Edits go to SharedPreferences through the static prefs field,
 * PlayerActivity.prefs or the Utils helpers, and database work goes through the SongDatabase of
 * the shared PlayState. The static nested DialogFragments take their arguments through
 * constructors and are opened from click listeners that onCreate sets up. Each one that also has a
 * no-argument constructor closes itself when the system recreates it without those arguments.
 */
package com.garretor.droidsounde;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.garretor.droidsounde.database.HttpSongSource;
import com.garretor.droidsounde.database.SongDatabase;
import com.garretor.droidsounde.file.FileCache;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.garretor.droidsounde.utils.HVSCDB;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Unzipper;
import com.garretor.droidsounde.utils.Utils;
import com.rarepebble.colorpicker.ColorPickerView;
import com.rarepebble.colorpicker.ColorPreference;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * onCreate has to run before any other member is used, because it sets context, prefs, utils,
 * state, songDatabase and mActionBar. The listeners, the back-stack methods and the update*
 * helpers all read these fields.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
	protected static final String TAG = SettingsFragment.class.getSimpleName();
	/**
	 * Shared by every fragment instance and by SleepTimer. At most one countdown exists at a time,
	 * because startCountDownTimer cancels the previous one before it creates a new one.
	 */
	private static CountDownTimer countDownTimer;
	private Context context;
	/**
	 * Milliseconds left on the sleep timer. onTick refreshes it about every 10 seconds, and it is
	 * set to 0 when the countdown finishes or is cancelled. onCreate turns it into the sleep_timer
	 * summary, so a reopened screen shows the remaining time as of the last tick.
	 */
	private static long timeLeft;
	/**
	 * Default SharedPreferences, assigned in onCreate. onActivityResult, updateSoundfontView, the
	 * fcsize and sorting handlers, the font resets and the reset dialog use it. updateSidplay2fp,
	 * the buildermode listener and the picker dialogs use PlayerActivity.prefs instead.
	 */
	public static SharedPreferences prefs;
	private Utils utils;
	/**
	 * Root screen loaded under the key main_preferences. Two listeners look up checkboxes through
	 * it instead of through findPreference, which searches only the screen currently set on the
	 * fragment.
	 */
	private PreferenceScreen mainPreferenceScreen;
	private SongDatabase songDatabase;
	/**
	 * Static, so a lock taken from this screen stays referenced after the fragment is destroyed
	 * and can still be released when the checkbox is cleared later.
	 */
	private static WakeLock wakelock;
	private static WakeLock partialwakelock;
	/**
	 * Written by the scan dialog's checkbox and read by that dialog's OK button. showDialog resets
	 * it to false each time it builds the scan dialog.
	 */
	private boolean doFullScan;
	private PlayState state;
	private ActionBar mActionBar;
	/**
	 * Read once in onCreate from the modsDir key, so it can be null when that key was never
	 * stored. It is passed to the quick scan and to the full rescan.
	 */
	private String modsDir;
	/**
	 * Fixed folder for playlists on external storage. It is scanned together with modsDir in both
	 * the quick and the full scan paths.
	 */
	private String playlistsDir;

	/**
	 * Screens that were left when navigating into nested screens, with the one to return to on
	 * top. onSaveInstanceState also pushes the current screen, so onBackPressed and onResume
	 * remove the current screen before using the stack.
	 */
	private Stack<PreferenceScreen> preferenceScreens = new Stack<>();

	/**
	 * Nothing is built here; super.onCreate calls this method, and onCreate then loads the
	 * hierarchy itself with addPreferencesFromResource.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	/**
	 * Enables only the SID preferences that apply to the chosen builder mode. Mode "0" enables
	 * filter_bias and disables the two filter curves and filterRange6581; any other mode does the
	 * reverse. sid_model and video_mode follow force_options. Values are read from
	 * PlayerActivity.prefs, so a caller that changes them must commit there first, as the
	 * buildermode listener does.
	 */
	private void updateSidplay2fp() {
		// enable/disable filtercurve preference based on buildermode
		boolean resid = PlayerActivity.prefs.getString("SidplayfpPlugin.buildermode", "0").equals("0");
		findPreference("SidplayfpPlugin.filter_bias").setEnabled(resid);

		findPreference("SidplayfpPlugin.filterCurve6581").setEnabled(!resid);
		findPreference("SidplayfpPlugin.filterCurve8580").setEnabled(!resid);
		findPreference("SidplayfpPlugin.filterRange6581").setEnabled(!resid);

		boolean force_options = PlayerActivity.prefs.getBoolean("SidplayfpPlugin.force_options", false);
		findPreference("SidplayfpPlugin.sid_model").setEnabled(force_options);
		findPreference("SidplayfpPlugin.video_mode").setEnabled(force_options);
	}

	/**
	 * Handles only request code 4555 with result code 1. The chosen folder arrives in the mypath
	 * extra, is stored as MIDIPlugin.sf2_folder, and the soundfont list is rebuilt from the new
	 * folder.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4555 && resultCode == 1) {
			String filepath = data.getStringExtra("mypath");
			// Rewrites legacy paths onto the real external storage directory, for example
			// /mnt/sdcard/sf2 becomes <external dir>/sf2. Other paths are stored unchanged.
			if (filepath.startsWith("/mnt/sdcard")) {
				filepath = filepath.replace("/mnt/sdcard", Environment.getExternalStorageDirectory().toString());
			}
			Editor editor = prefs.edit();
			editor.putString("MIDIPlugin.sf2_folder", filepath);
			// The commit has to finish before updateSoundfontView, because that method reads
			// MIDIPlugin.sf2_folder back from prefs to choose the folder it lists.
			editor.commit();
			updateSoundfontView();
		}
	}

	/**
	 * Fills MIDISynthPlugin.select_wopl with the names in droidsound/wopl, using each name as both
	 * the label and the stored value. If the folder is missing it is created and the list is left
	 * as it was; a null listing also leaves it unchanged. There is no filtering, and names keep
	 * the order that File.list returns.
	 */
	private void updateADLWOPLView() {
		File wopl_file_dir = new File(Environment.getExternalStorageDirectory(), "/droidsound/wopl/");
		List<String> wopl_files = new ArrayList<>();

		if (!wopl_file_dir.exists()) {
			wopl_file_dir.mkdir();
		} else {
			// File.list returns null when the path cannot be listed, for example on an I/O error.
			// The early return keeps the previous entries instead of clearing them.
			String[] children = wopl_file_dir.list();
			if (children == null) {
				return;
			}
			for (String aChildren : children) {
				wopl_files.add(aChildren);
			}
			ListPreference select_wopl = (ListPreference) findPreference("MIDISynthPlugin.select_wopl");
			// The arrays are cleared and then replaced. Because toArray receives an array of
			// exactly the list size, it fills that array and returns it, so labels and values line
			// up index by index.
			select_wopl.setEntries(new CharSequence[0]);
			select_wopl.setEntryValues(new CharSequence[0]);
			CharSequence[] stockArr = new CharSequence[wopl_files.size()];
			stockArr = wopl_files.toArray(stockArr);
			select_wopl.setEntries(stockArr);
			select_wopl.setEntryValues(stockArr);
			select_wopl.setDefaultValue(0);
		}
	}

	/**
	 * Same steps as updateADLWOPLView, but for droidsound/opn_wopl and the
	 * MIDISynthPlugin.select_opn_wopl list.
	 */
	private void updateOPNWOPLView() {
		File wopl_file_dir = new File(Environment.getExternalStorageDirectory(), "/droidsound/opn_wopl/");
		List<String> wopl_files = new ArrayList<>();

		if (!wopl_file_dir.exists()) {
			wopl_file_dir.mkdir();
		} else {
			String[] children = wopl_file_dir.list();
			if (children == null) {
				return;
			}
			for (String aChildren : children) {
				wopl_files.add(aChildren);
			}
			ListPreference select_oplwopl = (ListPreference) findPreference("MIDISynthPlugin.select_opn_wopl");
			select_oplwopl.setEntries(new CharSequence[0]);
			select_oplwopl.setEntryValues(new CharSequence[0]);
			CharSequence[] stockArr = new CharSequence[wopl_files.size()];
			stockArr = wopl_files.toArray(stockArr);
			select_oplwopl.setEntries(stockArr);
			select_oplwopl.setEntryValues(stockArr);
			select_oplwopl.setDefaultValue(0);
		}
	}

	/**
	 * Lists droidsound/mt32 into MUNTMIDI.select_sysex and leaves out names that end in .ROM in
	 * any letter case. For example control.rom and PCM.ROM are hidden, while song.syx is listed. A
	 * missing folder is created, and the list keeps its old entries.
	 */
	private void updateSysexView() {
		File sysex_dir = new File(Environment.getExternalStorageDirectory(), "/droidsound/mt32/");
		List<String> sysex_files = new ArrayList<>();

		if (!sysex_dir.exists()) {
			sysex_dir.mkdir();
		} else {
			String[] children = sysex_dir.list();
			if (children == null) {
				return;
			}
			// remove roms
			for (String aChildren : children) {
				// Locale.US keeps the upper-casing independent of the device language. Under a
				// Turkish locale, for example, a lower-case i would otherwise become a dotted
				// capital and the suffix test would fail.
				if (!(aChildren.toUpperCase(Locale.US).endsWith(".ROM"))) {
					sysex_files.add(aChildren);
				}
			}
			ListPreference select_sysex = (ListPreference) findPreference("MUNTMIDI.select_sysex");
			select_sysex.setEntries(new CharSequence[0]);
			select_sysex.setEntryValues(new CharSequence[0]);
			CharSequence[] stockArr = new CharSequence[sysex_files.size()];
			stockArr = sysex_files.toArray(stockArr);
			select_sysex.setEntries(stockArr);
			select_sysex.setEntryValues(stockArr);
			select_sysex.setDefaultValue(0);
		}
	}

	/**
	 * Lists the stored sf2 folder into BASSMIDIPlugin.soundfont. When the stored path is empty or
	 * does not exist, it lists droidsound/soundfont instead. If the chosen folder is missing or
	 * unreadable the entries stay as they were, and a null listing gives an empty list. It runs at
	 * startup, after a folder is picked and each time the soundfont preference is tapped.
	 */
	private void updateSoundfontView() {
		String soundfont_folder_path = prefs.getString("MIDIPlugin.sf2_folder", "");
		File soundfont_dir = new File(soundfont_folder_path);
		// new File("") never exists, so an unset MIDIPlugin.sf2_folder falls through to the
		// default soundfont folder.
		if (!soundfont_dir.exists()) {
			soundfont_dir = new File(Environment.getExternalStorageDirectory(), "/droidsound/soundfont/");
		}
		if (soundfont_dir.exists() && soundfont_dir.canRead()) {
			List<String> soundfonts = new ArrayList<>();
			String[] children = soundfont_dir.list();
			if (children != null) {
				for (String aChildren : children) {
					soundfonts.add(aChildren);
				}
			}
			ListPreference select_soundfont = (ListPreference) findPreference("BASSMIDIPlugin.soundfont");
			select_soundfont.setEntries(new CharSequence[0]);
			select_soundfont.setEntryValues(new CharSequence[0]);
			CharSequence[] stockArr = new CharSequence[soundfonts.size()];
			stockArr = soundfonts.toArray(stockArr);
			select_soundfont.setEntries(stockArr);
			select_soundfont.setEntryValues(stockArr);
			select_soundfont.setDefaultValue(0);
		}
	}

	/**
	 * Shows the R.string.munthelp text in a custom layout on a transparent window in light grey
	 * text. The window is 60 pixels narrower than the screen, and the OK button cancels the
	 * dialog.
	 */
	void showMUNThelp() {
		final Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_dialog_with_ok, null);
		dialog.setContentView(view);
		int width = view.getResources().getDisplayMetrics().widthPixels;
		// The width is in pixels: on a 1080-pixel-wide screen the window is 1020 pixels wide. The
		// height wraps the content.
		dialog.getWindow().setLayout(width - 60, LayoutParams.WRAP_CONTENT);
		Button ok = view.findViewById(R.id.ok);
		TextView txt = view.findViewById(R.id.text);
		txt.setText(R.string.munthelp);
		txt.setTextColor(0xffcccccc);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Every toast on this screen goes through here and uses the fragment's context captured in
	 * onCreate.
	 */
	private Toast customToast(CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}


	/**
	 * Pushes the screen being left before swapping in the nested one, so onBackPressed can return
	 * to it. The action bar takes the new screen's title and an all-zero ARGB color, which is
	 * fully transparent.
	 */
	@Override
	public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
		super.onNavigateToScreen(preferenceScreen);
		preferenceScreens.push(getPreferenceScreen());
		setPreferenceScreen(preferenceScreen);
		// update the titlebar
		mActionBar.setTitle(preferenceScreen.getTitle());
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
	}

	/**
	 * Returns true when it moved back to an earlier screen. It returns false when no earlier
	 * screen remains, which leaves the back press for the caller to handle.
	 */
	public boolean onBackPressed() {
		// The current screen can be on the stack, possibly more than once, after
		// onSaveInstanceState pushes it. Removing every copy makes sure the pop below returns a
		// different screen.
		while (preferenceScreens.contains(getPreferenceScreen())) {
			preferenceScreens.remove(getPreferenceScreen());
		}
		if (!preferenceScreens.empty()) {
			setPreferenceScreen(preferenceScreens.pop());
			// update the titlebar
			mActionBar.setTitle(getPreferenceScreen().getTitle());
			mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		CharSequence title = getPreferenceScreen().getTitle();
		mActionBar.setTitle(title);
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		// Undoes the push that onSaveInstanceState makes when the fragment is stopped and shown
		// again. Stack.remove(Object) takes out only the first copy it finds.
		preferenceScreens.remove(getPreferenceScreen());
	}

	/**
	 * Saves the stack as preference keys, with the screen that is open last. For example, after
	 * opening A, then B, then C, it saves [A, B, C]. The push is not undone here, which is why
	 * onResume and onBackPressed remove the current screen again.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		preferenceScreens.push(getPreferenceScreen());
		ArrayList<String> preferenceScreenKeys = new ArrayList<>(preferenceScreens.size());
		for (PreferenceScreen preferenceScreen : preferenceScreens) {
			// A screen is saved by its key only, so every screen that can be navigated to needs a
			// key to be found again on restore.
			preferenceScreenKeys.add(preferenceScreen.getKey());
		}
		outState.putStringArrayList("PREFERENCE_SCREENS", preferenceScreenKeys);
	}

	/**
	 * Rebuilds the stack by looking up each saved key in the hierarchy loaded in onCreate. It then
	 * pops the last key, which is the screen that was open, and shows it unless it is already the
	 * current screen.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			ArrayList<String> preferenceScreenKeys = savedInstanceState.getStringArrayList("PREFERENCE_SCREENS");
			// Expects the list that onSaveInstanceState wrote. requireNonNull throws if a non-null
			// bundle lacks it.
			for (String preferenceScreenKey : Objects.requireNonNull(preferenceScreenKeys)) {
				preferenceScreens.push((PreferenceScreen) findPreference(preferenceScreenKey));
			}
			if (!preferenceScreens.isEmpty()) {
				PreferenceScreen preferenceScreen = preferenceScreens.pop();
				if (preferenceScreen != getPreferenceScreen()) {
					setPreferenceScreen(preferenceScreen);
				}
			}
		}
	}

	/**
	 * ColorPreference opens its own picker with this fragment and request code 0, and skips the
	 * library dialog. EditTextPreferences get their limits before super builds the dialog, so the
	 * bind listener is in place when the dialog binds its EditText.
	 */
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		if (preference instanceof ColorPreference) {
			((ColorPreference) preference).showDialog(this, 0);
		} else if (preference instanceof EditTextPreference) {
			// Sets input type and maximum length for specified EditTextPreferences
			setEditTextPreference((EditTextPreference) preference);
			super.onDisplayPreferenceDialog(preference);
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	/**
	 * Loads the preference XML and connects every action preference. context and prefs must be set
	 * before the update* helpers, and the helpers must run after addPreferencesFromResource, when
	 * the list preferences exist. Most findPreference results are used without a null check, so
	 * those keys must exist in R.xml.preferences.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The plugins get the context before anything else in this method uses them, including the
		// getPluginList call that builds the about entries.
		DroidSoundPlugin.setContext(this.getContext());

		context = this.getContext();

		// create an instance of the utils class to perform common actions
		utils = new Utils(context);
		// aquire global state object
		state = PlayerActivity.getState();

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		// set the first preferenceScreen
		mainPreferenceScreen = findPreference("main_preferences");


		// Taken once here. Navigation, back presses and onResume all update this action bar's
		// title and background.
		mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		// songDatabase is copied only when the global state exists. The scan dialogs use this
		// copy, while the other listeners read state.songDatabase when they are clicked.
		if (state != null) {
			songDatabase = state.songDatabase;
		}

		// This static field is assigned before the update* calls below, because
		// updateSoundfontView reads the sf2 folder through it.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		modsDir = prefs.getString("modsDir", null);
		// Built by appending to the external storage path, for example <external
		// dir>/droidsound/playlists.
		playlistsDir = Environment.getExternalStorageDirectory().toString() + "/droidsound/playlists";

		// update some viewable objects
		updateSoundfontView();
		updateSysexView();
		updateOPNWOPLView();
		updateADLWOPLView();
		// Sets the starting enabled state of the SID fields from the stored values. The two
		// listeners below keep it current after changes.
		updateSidplay2fp();

		// enable/disable sid model and video mode depending on force_options
		Preference setting2 = findPreference("SidplayfpPlugin.force_options");

		// A change listener runs before the new value is saved, so the code uses newValue instead
		// of reading prefs. Returning true then lets the checkbox save it.
		setting2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean value = (Boolean) newValue;
				findPreference("SidplayfpPlugin.sid_model").setEnabled(value);
				findPreference("SidplayfpPlugin.video_mode").setEnabled(value);
				return true;
			}
		});

		Preference sidplayfp_buildermode = findPreference("SidplayfpPlugin.buildermode");
		// Commits the new mode to PlayerActivity.prefs first, because updateSidplay2fp reads it
		// from there and the preference saves its own value only after this listener returns true.
		sidplayfp_buildermode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Editor editor = PlayerActivity.prefs.edit();
				editor.putString("SidplayfpPlugin.buildermode", String.valueOf(newValue));
				editor.commit();
				updateSidplay2fp();
				return true;
			}
		});

		Preference flush_hvsc_cursor_pref = findPreference("flush_cursor");
		// Clears the directory listings cached by HttpSongSource and confirms with a long toast.
		// The click always counts as handled.
		flush_hvsc_cursor_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "Flush directory listing");
				HttpSongSource.resetdirMap(context);
				customToast("Directory cache cleaned!", Toast.LENGTH_LONG).show();
				return true;
			}
		});

		Preference fcsize_pref = findPreference("FileCache.fcsize");
		// Returning false for text that does not parse rejects the edit, so the stored
		// FileCache.fcsize keeps its last numeric value.
		fcsize_pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Log.d(TAG, "Setting Filecache size");
				// The raw string is parsed before it is committed. The value is in megabytes, so
				// "200" sets a 200 MB limit. This key is not in the attribute table, so its field
				// takes up to five digits.
				int fcsize;
				try {
					fcsize = Integer.parseInt((String) newValue);
				} catch (NumberFormatException e) {
					return false;
				}
				Editor editor = prefs.edit();
				editor.putString("FileCache.fcsize", ((String) newValue));
				editor.commit();
				FileCache fileCache = FileCache.getInstance();
				// The new limit goes to the running FileCache singleton immediately, as well as to
				// storage.
				fileCache.setLimitSize(fcsize);
				customToast(String.format("Filecache set to %d MB", fcsize), Toast.LENGTH_LONG).show();
				return true;
			}
		});

		Preference autorescan_pref = findPreference("autorescan_db");
		// A checkbox preference toggles itself before its click listener runs, so isChecked here
		// is the new state. That state is passed to the database's rescan flag.
		autorescan_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean enabled = ((CheckBoxPreference) mainPreferenceScreen.findPreference("autorescan_db")).isChecked();
				state.songDatabase.setRescan(enabled);
				return true;
			}
		});

		Preference rescan_pref = findPreference("rescan_pref");
		// Opens the scan-options dialog. The choice between a quick and a full scan is made there.
		rescan_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "Rescan database");
				showDialog(R.string.scan_db);
				return true;
			}
		});

		Preference soundfont_pref = findPreference("BASSMIDIPlugin.soundfont");
		// Tapping the list rebuilds its entries from the current folder contents, so files added
		// since the screen opened are offered.
		soundfont_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "selecting soundfont");
				updateSoundfontView();
				return true;
			}
		});

		Preference soundfont_dir_selector = findPreference("BASSMIDIPlugin.select_sf2_folder");
		// Opens FileExplorer in the parent fragment manager. setRetainInstance keeps the same
		// dialog instance across configuration changes such as rotation.
		soundfont_dir_selector.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "selecting soundfont folder");
				FileExplorer fileExplorer = new FileExplorer(context);
				fileExplorer.setRetainInstance(true);
				fileExplorer.show(getParentFragmentManager(), "FileExplorerDialog_fragment");
				return true;
			}
		});

		Preference flush_filecache_pref = findPreference("flush_filecache");
		flush_filecache_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "Empty filecache");
				customToast("File Cache cleaned", Toast.LENGTH_LONG).show();
				// Empties the FileCache singleton. The toast is shown before emptyfileCache is
				// called.
				FileCache.getInstance().emptyfileCache();
				return true;
			}
		});

		Preference hvsc = findPreference("SidplayfpPlugin.build_HVSCDB");
		hvsc.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Starts the HVSCDB job with the context and the shared state. The click always
				// reports success.
				new HVSCDB(context, state).execute();
				return true;
			}
		});

		Preference reset_pref = findPreference("reset_sharedpreferences");
		// Only opens the confirmation dialog. The reset itself runs from that dialog's OK button.
		reset_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(R.string.reset_preferences_confirm);
				return true;
			}
		});

		Preference uadedb = findPreference("UADEPlugin.build_uadedb");
		// Unzips the bundled uadedb.zip asset into droidsound on external storage and then calls
		// doUADEDB. If no database is loaded it returns false and does nothing.
		uadedb.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "Building UADE DB");
				SongDatabase songDatabase = state.songDatabase;
				if (songDatabase != null) {
					File file = new File(Environment.getExternalStorageDirectory(), "/droidsound/");
					Unzipper.unzipAsset(context, "uadedb.zip", file);
					songDatabase.doUADEDB();
				} else {
					return false;
				}
				return true;
			}
		});
		// sync override preferences
		Preference nsf_override_nsfe = findPreference("nezplug.fmt_override_nsf");
		// The two format-override checkboxes exclude each other. Any click on this one clears
		// NSFPlugin.fmt_override_nsf, even a click that unchecks this one, so at most one stays
		// checked.
		nsf_override_nsfe.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference libnezplug_override = (CheckBoxPreference) findPreference("NSFPlugin.fmt_override_nsf");
				libnezplug_override.setChecked(false);
				return true;
			}
		});

		Preference libnezplug_override = findPreference("NSFPlugin.fmt_override_nsf");
		// Looks up its partner on the root screen and checks for null, so the lookup does not
		// depend on which screen is currently shown.
		libnezplug_override.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference nsf_override_nsfe = (CheckBoxPreference) mainPreferenceScreen.findPreference("nezplug.fmt_override_nsf");
				if (nsf_override_nsfe != null) {
					nsf_override_nsfe.setChecked(false);
				}
				return true;
			}
		});

		// for waking up during playback
		Preference wakelock_pref = findPreference("useWakelock");
		// When checked, a full wake lock is created and acquired only if none is held, so repeated
		// clicks do not stack locks. When unchecked, a held lock is released. The lock has no
		// timeout, so it stays held until the box is cleared, even after this screen closes.
		wakelock_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (((CheckBoxPreference) preference).isChecked()) {
					if (wakelock == null || !wakelock.isHeld()) {
						PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						if (pm != null) {
							wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getName());
							wakelock.acquire();
						}
					}
				} else {
					if (wakelock != null && wakelock.isHeld()) {
						wakelock.release();
					}
				}
				return true;
			}
		});
		// for keeping the cpu awake during playback
		Preference partial_wakelock_pref = findPreference("usePartialWakelock");
		// Same pattern with a partial wake lock. After releasing it the reference is cleared, so
		// the next check creates a new lock.
		partial_wakelock_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference partial_wakelock_pref = (CheckBoxPreference) preference;
				if (partial_wakelock_pref.isChecked()) {
					if (partialwakelock == null || !partialwakelock.isHeld()) {
						PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						partialwakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
						partialwakelock.acquire();
					}
				}
				if (!partial_wakelock_pref.isChecked() && (partialwakelock != null && partialwakelock.isHeld())) {
					partialwakelock.release();
					partialwakelock = null;
				}
				return true;
			}
		});

		// reset volume levels
		Preference volume_reset = findPreference("volume_level_reset");
		// Calls reset_volumelevels on the loaded database. A failure toast replaces it when no
		// database is loaded, and the click is still reported as handled.
		volume_reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SongDatabase songDatabase = state.songDatabase;
				if (songDatabase != null) {
					songDatabase.reset_volumelevels();
					customToast("Volume settings resetted", Toast.LENGTH_LONG).show();
				} else {
					customToast("Failed resetting volume settings", Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		Preference extract_files = findPreference("autoextract_files");
		// Calls extractSystem(true) and then shows a short confirmation toast.
		extract_files.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				utils.extractSystem(true);
				customToast("System files extracted", Toast.LENGTH_SHORT).show();
				return true;
			}
		});


		Preference shader_selector = findPreference("glsl_shader_selector");
		// Opens GLSLSelector bound to the GLSL_Shader key. On OK the picker writes the chosen file
		// name under that key.
		shader_selector.setOnPreferenceClickListener((new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				GLSLSelector glslselector = new GLSLSelector("GLSL_Shader");
				glslselector.setRetainInstance(true);
				glslselector.show(getParentFragmentManager(), "GLSLSelector_fragment");
				return true;
			}
		}));

		Preference font_selector = findPreference("font_selector");
		// Each font picker gets its own key. A key that contains "mono" makes FontSelector list
		// only names with "mono" in them, so UI_font1 and UI_font1_meta get the other fonts and
		// UI_font1_meta_mono gets the monospaced ones.
		font_selector.setOnPreferenceClickListener((new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FontSelector fontselector = new FontSelector("UI_font1");
				fontselector.setRetainInstance(true);
				fontselector.show(getParentFragmentManager(), "FontSelector_fragment");
				return true;
			}
		}));

		Preference font_selector_meta = findPreference("font_selector_meta");
		font_selector_meta.setOnPreferenceClickListener((new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FontSelector fontselector = new FontSelector("UI_font1_meta");
				fontselector.setRetainInstance(true);
				fontselector.show(getParentFragmentManager(), "FontSelector_meta_fragment");
				return true;
			}
		}));

		Preference  font_selector_meta_mono = findPreference("font_selector_meta_mono");
		font_selector_meta_mono.setOnPreferenceClickListener((new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FontSelector fontselector = new FontSelector("UI_font1_meta_mono");
				fontselector.setRetainInstance(true);
				fontselector.show(getParentFragmentManager(), "FontSelector_meta_mono_fragment");
				return true;
			}
		}));


		Preference bg_image_selector = findPreference("playscreen.bg_image_selector");
		// Opens BGImageSelector for playscreen.background_image. The picker stores a bare file
		// name from droidsound/backgrounds.
		bg_image_selector.setOnPreferenceClickListener((new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				BGImageSelector bgimageselector = new BGImageSelector("playscreen.background_image");
				bgimageselector.setRetainInstance(true);
				bgimageselector.show(getParentFragmentManager(), "PlayScreen_bg_image_fragment");
				return true;
			}
		}));

		Preference mediastore_folders = findPreference("mediastore_folders");
		// Opens MediaStoreFolderSelector. It takes no arguments and writes its choice to
		// droidsound/mediastorefolders.dat, not to preferences.
		mediastore_folders.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MediaStoreFolderSelector mssel = new MediaStoreFolderSelector();
				mssel.setRetainInstance(true);
				mssel.show(getParentFragmentManager(), "MediaStoreFolderCreatorDialog_fragment");
				return true;
			}
		});

		Preference ratings_reset = findPreference("ratings_reset");
		// Calls removeRatings on the loaded database, or shows a failure toast when no database is
		// loaded.
		ratings_reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "resetting ratings");
				SongDatabase songDatabase = state.songDatabase;
				if (songDatabase != null) {
					songDatabase.removeRatings();
					customToast("All ratings resetted", Toast.LENGTH_LONG).show();
				} else {
					customToast("Failed resetting ratings", Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		Preference ratings_update = findPreference("ratings_update");
		// Calls updateRatings on the loaded database, or shows a failure toast when no database is
		// loaded.
		ratings_update.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "updating ratings");
				SongDatabase songDatabase = state.songDatabase;
				if (songDatabase != null) {
					songDatabase.updateRatings();
					customToast("All ratings updated", Toast.LENGTH_LONG).show();
				} else {
					customToast("Failed updating ratings", Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		Preference sorting_pref = findPreference("sorting_pref");
		// Writes the new value itself and returns false, so the ListPreference does not apply the
		// value. The stored key changes only through this commit.
		sorting_pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String) newValue;
				Editor editor1 = prefs.edit();
				editor1.putString("sorting_pref", value);
				editor1.commit();
				return false;
			}
		});

		Preference sorting_click = findPreference("sorting_click");
		// isChecked is already the toggled state. It goes straight to
		// PlayerActivity.setClickDelay.
		sorting_click.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean clickdelay = ((CheckBoxPreference) preference).isChecked();
				if (clickdelay) {
					PlayerActivity.setClickDelay(true);
				} else {
					PlayerActivity.setClickDelay(false);
				}
				return true;
			}
		});

		Preference playlist_flush = findPreference("playlist.flush");
		// flushPlaylists(true) runs between showing and cancelling the first toast, and a second
		// toast reports that it finished. Nothing happens when no database is loaded.
		playlist_flush.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SongDatabase songDatabase = state.songDatabase;
				if (songDatabase != null) {
					Toast toast = customToast("Flushing playlist DB to files", Toast.LENGTH_SHORT);
					toast.show();
					songDatabase.flushPlaylists(true);
					toast.cancel();
					customToast("Flushed playlist DB to files", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		Preference playlist_reindex = findPreference("playlist.reindex");
		// checkPlaylists(true) is called first, and the toast follows. Nothing happens without a
		// loaded database.
		playlist_reindex.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SongDatabase songDatabase = state.songDatabase;
				if (songDatabase != null) {
					songDatabase.checkPlaylists(true);
					customToast("Refreshing playlist DB", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		Preference rg_reset_infos = findPreference("rg.reset_infos");
		// Calls reset_rg_info and confirms with a toast. Nothing happens without a loaded
		// database.
		rg_reset_infos.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				SongDatabase songDatabase = state.songDatabase;
				if (songDatabase != null) {
					songDatabase.reset_rg_info();
					customToast("ReplayGain DB cleaned", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		Preference font_selector_reset = findPreference("font_selector_reset");
		// putString with null removes the key from SharedPreferences, so anything reading UI_font1
		// falls back to its own default.
		font_selector_reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Editor editor = prefs.edit();
				editor.putString("UI_font1", null);
				editor.commit();
				customToast("UI font resetted", Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		Preference font_selector_meta_reset = findPreference("font_selector_meta_reset");
		// Same removal for UI_font1_meta. It leaves UI_font1_meta_mono as it is.
		font_selector_meta_reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Editor editor = prefs.edit();
				editor.putString("UI_font1_meta", null);
				editor.commit();
				customToast("UI metafont resetted", Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		Preference muntsysex = findPreference("MUNTMIDI.select_sysex");
		// Rebuilds the sysex list each time the preference is tapped, so files copied into
		// droidsound/mt32 appear without leaving the screen.
		muntsysex.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				updateSysexView();
				return true;
			}
		});

		Preference selectadlwopl = findPreference("MIDISynthPlugin.select_wopl");
		// Rebuilds the list from droidsound/wopl on each tap.
		selectadlwopl.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				updateADLWOPLView();
				return true;
			}
		});

		Preference selectoplwopl = findPreference("MIDISynthPlugin.select_opn_wopl");
		// Rebuilds the list from droidsound/opn_wopl on each tap.
		selectoplwopl.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				updateOPNWOPLView();
				return true;
			}
		});

		Preference munthelp = findPreference("MUNTMIDI.help");
		munthelp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showMUNThelp();
				return true;
			}
		});
		
		Preference ringtone_reset = findPreference("ringtone.remove_all");
		// Deletes the MediaStore audio rows that removeRingtones matches. No confirmation is asked
		// first.
		ringtone_reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				removeRingtones();
				return true;
			}
		});

		Preference update = findPreference("check_for_updates");
		// Opens the UpdateChecker dialog and returns false, which reports the click as not
		// handled.
		update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				UpdateChecker checkUpdate = new UpdateChecker((context));
				checkUpdate.setRetainInstance(true);
				checkUpdate.show(getParentFragmentManager(), "updater_fragment");
				return false;
			}
		});

		Preference gradient_creator = findPreference("GradientCreator");
		gradient_creator.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Portrait and landscape each get their own stored gradient.
				boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
				// The orientation is read when the preference is clicked. The dialog therefore
				// edits the gradient_land keys when opened in landscape and the gradient keys
				// otherwise.
				GradientCreator gradientCreator = new GradientCreator(context, landscape);
				gradientCreator.setRetainInstance(true);
				gradientCreator.show(getParentFragmentManager(), "Gradient_Creator");
				return true;
			}
		});

		Preference channel_mixer = findPreference("NSFPlugin.channel_mixer");
		// Opens the 32-row channel mixer. Its sliders and mute boxes write to storage directly,
		// with no separate save step.
		channel_mixer.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				NSFPluginChannelMixerNew nsfChannelMixer = new NSFPluginChannelMixerNew(context);
				nsfChannelMixer.setRetainInstance(true);
				nsfChannelMixer.show(getParentFragmentManager(), "NSFPlugin_Channel_Mixer_fragment");
				return true;
			}
		});

		// The visualizer toggle is usable only while RECORD_AUDIO is granted. Without it the
		// preference is greyed out and use_visualizer is written as false, which overwrites a true
		// stored while the permission was granted.
		boolean is_allowed = false;
		Preference visualizer_pref = findPreference("use_visualizer");

		if (PermissionChecker.checkCallingOrSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED) {
			is_allowed = true;
		}
		visualizer_pref.setEnabled(is_allowed);
		if (!is_allowed) {
			Utils.setBoolean("use_visualizer", is_allowed);
		}

		// getPluginList keeps insertion order. Copying it into a TreeMap sorts the about entries
		// by map key in String order, where capital letters sort before lower-case ones.
		LinkedHashMap<String, DroidSoundPlugin> unsortedMap = DroidSoundPlugin.getPluginList();
		TreeMap<String, DroidSoundPlugin> sortedPlugins = new TreeMap<>(unsortedMap);

		// The about screen is built in code each time the fragment is created. The null check lets
		// the rest of onCreate run when the XML has no about_prefs screen.
		PreferenceScreen about = (PreferenceScreen) findPreference("about_prefs");
		if (about != null) {
			PreferenceCategory droidsoundE = new PreferenceCategory(context);
			droidsoundE.setTitle("Droidsound-E");
			about.addPreference(droidsoundE);

			Preference version = new Preference(context);
			// SUPPORTED_ABIS[0] is the device's most preferred ABI. It is shown next to the older
			// Build.CPU_ABI value.
			String architecture = Build.SUPPORTED_ABIS[0];
			version.setSummary(String.format("Version: %s (build %s) (c) 2013-2026 sampledev\nPlatform: %s (%s)\nE-mail: sampledev@mail.example", PlayerActivity.VERSION_NAME, PlayerActivity.BUILD_NUMBER, Build.CPU_ABI, architecture));
			about.addPreference(version);

			PreferenceCategory plugins = new PreferenceCategory(context);
			plugins.setTitle("Plugins");
			about.addPreference(plugins);

			// Plugins whose getVersion returns null are left out. Each row is titled with the
			// plugin's class simple name, not its map key.
			for (Map.Entry<String, DroidSoundPlugin> entry : sortedPlugins.entrySet()) {
				String versionInfo = entry.getValue().getVersion();
				if (versionInfo != null) {
					String name = entry.getValue().getClass().getSimpleName();
					Preference plugin = new Preference(context);
					plugin.setTitle(name);
					plugin.setSummary(versionInfo);
					about.addPreference(plugin);
				}
			}

			// A fixed list of third-party credits follows the plugin rows, each added as a plain
			// preference with a title and a summary.
			PreferenceCategory other = new PreferenceCategory(context);
			other.setTitle("Other");
			about.addPreference(other);

			Preference sdk = new Preference(context);
			sdk.setTitle("LZMA SDK");
			sdk.setSummary("(c) Igor Pavlov");
			about.addPreference(sdk);

			Preference libogg_libvorbis_sdk = new Preference(context);
			libogg_libvorbis_sdk.setTitle("libogg and libvorbis libraries");
			libogg_libvorbis_sdk.setSummary("(c) 2002-2016 Xiph.Org Foundation");
			about.addPreference(libogg_libvorbis_sdk);

			Preference taglib_sdk = new Preference(context);
			taglib_sdk.setTitle("TagLib");
			taglib_sdk.setSummary("by Scott Wheeler (taglib.github.io)");
			about.addPreference(taglib_sdk);

			Preference unrar_sdk = new Preference(context);
			unrar_sdk.setTitle("UnRAR");
			unrar_sdk.setSummary("(c) 2002-2018 Alexander Roshal");
			about.addPreference(unrar_sdk);

			Preference viewpageindicator = new Preference(context);
			viewpageindicator.setTitle("ViewPageIndicator");
			viewpageindicator.setSummary("by Jake Wharton");
			about.addPreference(viewpageindicator);

			Preference zlib_sdk = new Preference(context);
			zlib_sdk.setTitle("zlib compression library");
			zlib_sdk.setSummary("(c) 1995-2013 Jean-loup Gailly and Mark Adler");
			about.addPreference(zlib_sdk);

			Preference hsv_colorpicker_sdk = new Preference(context);
			hsv_colorpicker_sdk.setTitle("HSV-Alpha Color Picker");
			hsv_colorpicker_sdk.setSummary("by Martin Stone");
			about.addPreference(hsv_colorpicker_sdk);
		}

		// show the remaining sleep time
		Preference timerPref = findPreference("sleep_timer");
		// The summary comes from the static timeLeft as of the latest tick, for example "1 hour(s)
		// 30 minute(s) remaining", or "Off" when no countdown is running.
		if (timerPref != null) {
			timerPref.setSummary(getTimerSummary(timeLeft));
		}
		// The preference is handed to SleepTimer so the dialog can rewrite its summary when a time
		// is set or cleared.
		timerPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SleepTimer sleepTimer = new SleepTimer(context, timerPref);
				sleepTimer.setRetainInstance(true);
				sleepTimer.show(getParentFragmentManager(), "SleepTimerTag");
				return true;
			}
		});

	}

	/**
	 * Builds one of four alert dialogs, chosen by message id: the reset confirmation, the
	 * full-rebuild confirmation, the scan options, or for any other id a plain message with OK.
	 * The scan branches use the songDatabase field, while the reset uses state.songDatabase.
	 */
	private void showDialog(final int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (messageId == R.string.reset_preferences_confirm) {
			builder.setMessage(messageId);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "resetting shared preferences");
					Editor editor = prefs.edit();
					// clear then commit deletes every key in the default preferences, including
					// keys written by other screens. Defaults from R.xml.preferences are then
					// applied through setDefaultValues with the named preference file.
					editor.clear();
					editor.commit();
					customToast("Settings restored to default, restart the app", Toast.LENGTH_LONG).show();
					PreferenceManager.setDefaultValues(context, "com.garretor.droidsounde_preferences", 0, R.xml.preferences, false);
					SongDatabase songDatabase = state.songDatabase;
					if (songDatabase != null) {
						songDatabase.setVersion(-1);
					}
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		} else if (messageId == R.string.recreate_confirm) {
			builder.setMessage(messageId);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The full path calls rescan on the mods folder, then scan(true) on the
					// playlists folder, and then closes the dialog.
					songDatabase.rescan(modsDir);
					songDatabase.scan(true, playlistsDir);
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		} else if (messageId == R.string.scan_db) {
			// create dialog with option to do a full scan

			doFullScan = false;
			// doFullScan was reset to false just before this, so if the dialog is confirmed with
			// nothing checked, OK runs the quick scan.
			builder.setTitle(messageId);
			builder.setMultiChoiceItems(R.array.scan_opts, null, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					Log.d(TAG, "%d %s", which, String.valueOf(isChecked));
					// The index of the toggled option is only logged. Whichever option was toggled
					// last sets doFullScan, so with one option in R.array.scan_opts this simply
					// follows its check mark.
					doFullScan = isChecked;
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					// A full scan asks for a second confirmation through the recreate_confirm
					// branch. Otherwise both folders get a quick scan(false) straight away.
					if (doFullScan) {
						showDialog(R.string.recreate_confirm);
					} else {
						songDatabase.scan(false, modsDir);
						songDatabase.scan(false, playlistsDir);
						dialog.dismiss();
					}
				}
			});
		} else {
			builder.setMessage(messageId);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Deletes every row in the external audio MediaStore whose artist equals the fixed artist
	 * string in the query, one delete per row by its _ID. The artist is passed as a selection
	 * argument, not spliced into the SQL text. A null cursor means nothing is deleted.
	 */
	public void removeRingtones() {
		Cursor cursor;
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		cursor = context.getContentResolver().query(uri, null, MediaStore.Audio.Media.ARTIST + "=?", new String[]{"Droidsound-E"}, null);
		if (cursor != null) {
			// The loop runs getCount times. An empty result therefore skips it, even though
			// moveToFirst returned false.
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int inx = 0; inx < count; ++inx) {
				// The _ID column index is looked up on every pass. getColumnIndexOrThrow throws if
				// the provider does not return that column.
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				Uri droidsound_E_title_uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				context.getContentResolver().delete(droidsound_E_title_uri, null, null);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Replaces any running countdown with one of countdown_time milliseconds that ticks every
	 * 10,000 ms. On finish it clears the static state and sends the EXIT_APP broadcast through the
	 * context of PlayerActivity's global state, so the broadcast does not depend on this fragment
	 * still existing.
	 */
	private static void startCountDownTimer(final long countdown_time) {
		cancelCountDownTimer();
		countDownTimer = new CountDownTimer(countdown_time, 10000) {
			// Keeps timeLeft current at 10-second steps, so a settings screen created later shows
			// roughly the time still left.
			public void onTick(long millisUntilFinished) {
				timeLeft = millisUntilFinished;
			}

			public void onFinish() {
				timeLeft = 0;
				// Clearing the reference means a later cancelCountDownTimer finds nothing to stop
				// and leaves timeLeft at 0.
				countDownTimer.cancel();
				countDownTimer = null;
				Intent intent = new Intent("com.garretor.droidsounde.EXIT_APP");
				PlayerActivity.getState().context.sendBroadcast(intent);
			}
		}.start();
	}

	/**
	 * Stops a running countdown and zeroes timeLeft. When no timer exists it does nothing, so
	 * timeLeft keeps its value.
	 */
	private static void cancelCountDownTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
			timeLeft = 0;
		}
	}

	/**
	 * Formats milliseconds as whole hours plus rounded minutes, and 0 gives "Off". For example,
	 * 5,400,000 ms is 5400 s, so hours is 1 and minutes is round(1800 / 60) = 30, giving "1
	 * hour(s) 30 minute(s) remaining". 90,000 ms gives 0 hours and round(1.5) = 2, so only "2
	 * minute(s) remaining".
	 */
	public String getTimerSummary(long millis) {
		if (millis == 0) {
			return "Off";
		}
		float seconds = millis / 1000.0f;
		// The cast truncates, so 5399 s gives 1 hour and the remaining 1799 s go into the minutes.
		int hours = (int) (seconds / 3600f);
		int minutes = Math.round((seconds - (hours * 3600f)) / 60f);
		if (hours > 0) {
			return String.format("%d hour(s) %d minute(s) remaining", hours, minutes);
		} else {
			return String.format("%d minute(s) remaining", minutes);
		}
	}

	/**
	 * Gives the maximum length and the input type for the listed EditTextPreference keys, or null
	 * for any other key. The map is rebuilt on every call.
	 */
	private int[] getEditTextAttribs(String key) {
		// {maximum length, input type}
		HashMap<String, int[]> attribs = new HashMap<>();
		// Input types are sums of android.text.InputType bits: 2 is the number class, 4098 adds
		// the signed flag (4096), 8194 adds the decimal flag (8192), and 12290 has both. So this
		// key accepts 3 plain digits, while SidplayfpPlugin.filter_bias accepts 9 characters of
		// signed decimal input.
		attribs.put("MP3Plugin.buffer_length_ms", new int[]{3, 2});
		attribs.put("ffmplugin.default_songlength", new int[]{3, 2});
		attribs.put("ffmplugin.buffer_sec", new int[]{1, 2});
		attribs.put("gmeplug.tempo", new int[]{4, 8194});
		attribs.put("gmeplug.stereo_separation", new int[]{4, 8194});
		attribs.put("gmeplug.echo", new int[]{4, 8194});
		attribs.put("MDXPlugin.loop_count", new int[]{2, 2});
		attribs.put("MDXPlugin.fm_volume", new int[]{3, 2});
		attribs.put("MDXPlugin.master_volume", new int[]{3, 2});
		attribs.put("MDXPlugin.pcm_volume", new int[]{3, 2});
		attribs.put("MDX2Plugin.loop_count", new int[]{2, 2});
		attribs.put("MDX2Plugin.master_volume", new int[]{3, 2});
		attribs.put("BASSMIDIPlugin.sfvolume", new int[]{4, 8194});
		attribs.put("BASSMIDIPlugin.midivoices", new int[]{6, 2});
		attribs.put("MIDISynthPlugin.adl_chips_count", new int[]{3, 2});
		attribs.put("MIDISynthPlugin.adl_chips_count_4op", new int[]{3, 4098});
		attribs.put("MIDISynthPlugin.opn_chip_count", new int[]{2, 2});
		attribs.put("MUNTMIDI.partials", new int[]{3, 2});
		attribs.put("OpenMPT.stereo_separation", new int[]{3, 2});
		attribs.put("OpenMPT.volume_ramping", new int[]{2, 4098});
		attribs.put("OpenMPT.volume_gain", new int[]{4, 2});
		attribs.put("OrgaPlugin.loop_count", new int[]{2, 2});
		attribs.put("NSFPlugin.lpf", new int[]{3, 4098});
		attribs.put("NSFPlugin.hpf", new int[]{3, 4098});
		attribs.put("NSFPlugin.quality", new int[]{2, 4098});
		attribs.put("NSFPlugin.stop_sec", new int[]{2, 4098});
		attribs.put("NSFPlugin.master_vol", new int[]{3, 4098});
		attribs.put("NSFPlugin.loop_num", new int[]{2, 4098});
		attribs.put("NSFPlugin.apu1_vol", new int[]{3, 4098});
		attribs.put("NSFPlugin.apu2_vol", new int[]{3, 4098});
		attribs.put("NSFPlugin.5b_vol", new int[]{3, 4098});
		attribs.put("NSFPlugin.mmc5_vol", new int[]{3, 4098});
		attribs.put("NSFPlugin.n163_vol", new int[]{3, 4098});
		attribs.put("NSFPlugin.vrc6_vol", new int[]{3, 4098});
		attribs.put("NSFPlugin.vrc7_vol", new int[]{3, 4098});
		attribs.put("NSFPlugin.fds_vol", new int[]{3, 4098});
		attribs.put("NSFPlugin.FDS_OPTION0", new int[]{5, 4098});
		attribs.put("PMDPlugin.adpcm_voldown", new int[]{3, 2});
		attribs.put("PMDPlugin.ssg_voldown", new int[]{3, 2});
		attribs.put("PMDPlugin.fm_voldown", new int[]{3, 2});
		attribs.put("PMDPlugin.ppz_voldown", new int[]{3, 2});
		attribs.put("PMDPlugin.rhythm_voldown", new int[]{3, 2});
		attribs.put("PMDPlugin.loop_count", new int[]{2, 2});
		attribs.put("S98Plugin.loop_count", new int[]{2, 2});
		attribs.put("s98plugin.opm_volume", new int[]{3, 4098});
		attribs.put("s98plugin.opn_psg_volume", new int[]{3, 4098});
		attribs.put("s98plugin.opn_fm_volume", new int[]{3, 4098});
		attribs.put("s98plugin.opn2_psg_volume", new int[]{3, 4098});
		attribs.put("s98plugin.opn2_fm_volume", new int[]{3, 4098});
		attribs.put("s98plugin.opn2_pcm_volume", new int[]{3, 4098});
		attribs.put("s98plugin.opna_psg_volume", new int[]{3, 4098});
		attribs.put("s98plugin.opna_fm_volume", new int[]{3, 4098});
		attribs.put("s98plugin.opna_adpcm_volume", new int[]{3, 4098});
		attribs.put("s98plugin.opna_rhythm_volume", new int[]{3, 4098});
		attribs.put("s98plugin.psg_volume", new int[]{3, 4098});
		attribs.put("SidplayfpPlugin.stereo_sep", new int[]{3, 2});
		attribs.put("SidplayfpPlugin.filter_bias", new int[]{9, 12290});
		attribs.put("SidplayfpPlugin.filterCurve6581", new int[]{9, 8194});
		attribs.put("SidplayfpPlugin.filterCurve8580", new int[]{5, 8194});
		attribs.put("SidplayfpPlugin.filterRange6581", new int[]{5, 8194});
		attribs.put("USFPlugin.custom_rate", new int[]{5, 2});
		attribs.put("VGMPlugin.loop_count", new int[]{2, 2});
		attribs.put("VGMPlugin.custom_sample_rate", new int[]{5, 2});
		attribs.put("VGMPlugin.custom_chip_smpl_rate", new int[]{5, 2});
		attribs.put("vgmstreamplugin.loop_count", new int[]{2, 2});
		attribs.put("vgmstreamplugin.downmix_chans", new int[]{1, 2});
		attribs.put("vgmstreamplugin.minimum_secs_to_play", new int[]{4, 2});
		attribs.put("fade_length", new int[]{2, 2});
		attribs.put("fadeout_minimum_length", new int[]{4, 2});
		attribs.put("default_length", new int[]{4, 2});
		attribs.put("minimum_songlength", new int[]{4, 2});
		attribs.put("audio_engine_buffersize", new int[]{6, 2});
		attribs.put("ringtone_ogg.quality", new int[]{1, 2});
		attribs.put("ringtone_mp3.quality", new int[]{1, 2});
		attribs.put("visualizer_updatespeed", new int[]{4, 2});
		attribs.put("visualizer_barcount", new int[]{3, 2});
		attribs.put("playscreen_cardview_size_port", new int[]{3, 2});
		attribs.put("playscreen_cardview_size_land", new int[]{3, 2});
		attribs.put("info_glsl_quality_level", new int[]{4, 8194});
		attribs.put("SNDHPlugin.panning_level", new int[]{3, 2});
		if (attribs.containsKey(key)) {
			return attribs.get(key);
		}
		return null;
	}

	/**
	 * Registers a bind listener that applies the limits each time the dialog binds its EditText: a
	 * length cap, the input type and single-line mode. Keys that are not listed get 5 characters
	 * of plain digits (type 2). A null preference is ignored.
	 */
	private void setEditTextPreference(EditTextPreference preference) {
		if (preference != null) {
			int[] attribs = getEditTextAttribs(preference.getKey());
			final int maxLength;
			final int inputType;
			if (attribs != null) {
				maxLength = attribs[0];
				inputType = attribs[1];
			} else {
				maxLength = 5;
				inputType = 2;
			}
			preference.setOnBindEditTextListener(editText -> {
				// setFilters replaces any filters already on the field with this single
				// LengthFilter, which blocks typing or pasting past maxLength.
				editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
				editText.setInputType(inputType);
				editText.setSingleLine();
			});
		}
	}

	/**
	 * Dialog that uses a 24-hour TimePicker as a duration picker. The hours and minutes chosen
	 * become the countdown length, and the summary of the preference passed in is rewritten to
	 * match. Context and preference are kept in fields, not in fragment arguments, so an instance
	 * recreated by the system has neither.
	 */
	public static class SleepTimer extends DialogFragment {
		private Context context;
		private Preference pref;

		/** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
		public SleepTimer() {
			this(null, null);
		}

		public SleepTimer(Context context, Preference pref) {
			super();
			this.context = context;
			this.pref = pref;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Restored by the system without the state it was opened with.
			if (context == null) {
				dismiss();
				// onCreateDialog must return a non-null Dialog, so an empty one is returned after
				// dismiss() has been requested.
				return new Dialog(getActivity());
			}

			final Dialog dialog = new Dialog(context);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.sleeptimer_dialog, null);
			dialog.setContentView(view);
			int width = view.getResources().getDisplayMetrics().widthPixels;
			// The width is in pixels: 1080 pixels of screen give a 1020-pixel dialog.
			dialog.getWindow().setLayout(width - 60, LayoutParams.WRAP_CONTENT);

			final TimePicker clock = view.findViewById(R.id.timePicker);
			// The picker is drawn 20% larger in both directions. This does not change its layout
			// size.
			clock.setScaleX(1.2f);
			clock.setScaleY(1.2f);
			Button ok = view.findViewById(R.id.timer_ok);
			Button cancel = view.findViewById(R.id.timer_cancel);

			// 24-hour mode and a 00:00 start let the hour field be read directly as a number of
			// hours, with no AM/PM split.
			clock.setIs24HourView(true);
			clock.setHour(0);
			clock.setMinute(0);

			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int hours = clock.getHour();
					int minutes = clock.getMinute();
					if (hours > 0 || minutes > 0) {
						// For example, 1 h 30 min gives (3600 + 1800) × 1000 = 5,400,000 ms. The L
						// suffixes make the whole product long arithmetic.
						long countdown_time = ((hours * 3600L) + (minutes * 60L)) * 1000L;
						startCountDownTimer(countdown_time);
						// This summary wording differs slightly from getTimerSummary, which
						// replaces it the next time the settings fragment is created.
						if (hours == 0) {
							pref.setSummary(String.format("%d minutes remaining", minutes));
						} else {
							pref.setSummary(String.format("%d hour(s) and %d minute(s) remaining", hours, minutes));
						}
					} else {
						// 00:00 means off: any running countdown is cancelled, and the summary
						// shows "Off".
						cancelCountDownTimer();
						pref.setSummary("Off");
					}
					dialog.dismiss();
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			dialog.setContentView(view);
			return dialog;
		}
	}

	/**
	 * Single-choice picker over the .glsl files in droidsound/shaders, sorted by name. OK stores
	 * the chosen file name, not a path, under the key given to the constructor. Cancel stores
	 * nothing.
	 */
	public static class GLSLSelector extends DialogFragment {
		private String pref_tag;
		private String selected_shader;

		/** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
		public GLSLSelector() {
			this(null);
		}

		public GLSLSelector(String pref_tag) {
			super();
			this.pref_tag = pref_tag;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Restored by the system without the state it was opened with.
			if (pref_tag == null) {
				dismiss();
				return new Dialog(getActivity());
			}
			File shaderFiles;

			FilenameFilter filenameFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// The match is case-sensitive, so a file named wave.GLSL is not listed.
					return name.endsWith(".glsl");
				}
			};

			String shaderDirPath = Environment.getExternalStorageDirectory().getPath() + "/droidsound/shaders";

			File shaderDir = new File(shaderDirPath);
			if (!shaderDir.exists()) {
				// The folder is created on first use, so the next time files can be copied into
				// it. On that first run the list is empty.
				shaderDir.mkdir();
			}

			shaderFiles = shaderDir;
			File[] listFiles = shaderFiles.listFiles(filenameFilter);
			if (listFiles != null) {
				Arrays.sort(listFiles, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						// String.compareTo sorts capital letters before lower-case ones, so
						// Zoom.glsl comes before alpha.glsl.
						return lhs.getName().compareTo(rhs.getName());
					}
				});
			} else {
				// A null listing becomes an empty array, so the dialog still opens, with no rows.
				listFiles = new File[0];
			}

			// Stays -1 when the stored name is not in the folder, so no row starts checked.
			int idx = -1;
			CharSequence shaders[];

			final String shader_name = PlayerActivity.prefs.getString(pref_tag, null);
			selected_shader = shader_name;
			shaders = new CharSequence[listFiles.length];
			for (int i = 0; i < listFiles.length; ++i) {
				shaders[i] = listFiles[i].getName();
				if (shaders[i].equals(shader_name)) {
					idx = i;
				}
			}
			// The builder gets a null item listener, so the list listener set below is the only
			// one. A row click records the pick and does not close the dialog.
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setSingleChoiceItems(shaders, idx, null)
					.setTitle("Select shader")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
					)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Editor editor = PlayerActivity.prefs.edit();
							// If nothing was stored and no row was clicked, selected_shader is
							// null. putString with null then removes the key.
							editor.putString(pref_tag, selected_shader);
							editor.commit();

						}
					}
					)
					.create();
			ListView listView = dialog.getListView();
			listView.setFocusable(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// selected_shader starts as the stored name, and OK stores the last clicked one.
					selected_shader = shaders[position].toString();
					Log.d(TAG, "Item clicked");
				}
			});
			// Marks the row of the stored shader, so the current choice shows as checked when the
			// dialog opens.
			if (idx >= 0) {
				listView.setItemChecked(idx, true);
			}
			return dialog;
		}
	}

	/**
	 * Single-choice picker over font files that stores the full path of the chosen file under its
	 * key. Keys containing "mono" list only file names containing "mono" in any case, and other
	 * keys list the rest. Files come from droidsound/fonts, plus /system/fonts when
	 * enable_sysfonts is on. The combined list is sorted by file name only.
	 */
	public static class FontSelector extends DialogFragment {
		private String pref_tag;
		private String selected_font;

		private File sysfonts_path;

		FilenameFilter monofilenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matches anywhere in the name and in any case, so AnyMono.ttf and monotype.otf
				// both count as monospaced.
				return name.toLowerCase(Locale.US).contains("mono");
			}
		};

		FilenameFilter filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// exclude monospaced fonts
				return !name.toLowerCase(Locale.US).contains("mono");
			}
		};

		/**
		 * Read once when the fragment object is constructed. A change to enable_sysfonts therefore
		 * applies from the next picker that is created.
		 */
		private boolean use_sysfonts = Utils.getBoolean("enable_sysfonts", false);


		/** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
		public FontSelector() {
			this(null);
		}

		public FontSelector(String pref_tag) {
			super();
			this.pref_tag = pref_tag;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Restored by the system without the state it was opened with.
			if (pref_tag == null) {
				dismiss();
				return new Dialog(getActivity());
			}

			if (use_sysfonts) {
				// When this flag is off, sysfonts_path stays null and the system folder is skipped
				// in both branches below.
				sysfonts_path = new File("/system/fonts");
			}

			List<File> fontFiles = new ArrayList<>();
			File fontDir = new File(Environment.getExternalStorageDirectory(), "/droidsound/fonts/");

			if (pref_tag.contains("mono")) {
				if (!fontDir.exists()) {
					fontDir.mkdir();
				}
				File[] fonts = fontDir.listFiles(monofilenameFilter);
				if (fonts != null) {
					fontFiles.addAll(Arrays.asList(fonts));
				}

				if (sysfonts_path != null) {
					fontFiles.addAll(Arrays.asList(sysfonts_path.listFiles(monofilenameFilter)));
				}
			} else {
				if (!fontDir.exists()) {
					fontDir.mkdir();
				}

				if (sysfonts_path != null) {
					fontFiles.addAll(Arrays.asList(sysfonts_path.listFiles(filenameFilter)));
				}

				File[] fonts = fontDir.listFiles(filenameFilter);
				if (fonts != null) {
					fontFiles.addAll(Arrays.asList(fonts));
				}
			}


			// Sorting happens after both folders are merged, so the order in which the two
			// branches add files makes no difference to the rows.
			Collections.sort(fontFiles, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return lhs.getName().compareTo(rhs.getName());
				}
			});

			int idx = -1;
			CharSequence fontnames[], fontpaths[];

			final String font_name = PlayerActivity.prefs.getString(pref_tag, null);
			selected_font = font_name;
			fontnames = new CharSequence[fontFiles.size()];
			fontpaths = new CharSequence[fontFiles.size()];
			for (int i = 0; i < fontFiles.size(); ++i) {
				fontnames[i] = fontFiles.get(i).getName();
				fontpaths[i] = fontFiles.get(i).getPath();
				// Stored values are full paths, so the match is made against fontpaths, not the
				// displayed names.
				if (fontpaths[i].equals(font_name)) {
					idx = i;
				}
			}
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setSingleChoiceItems(fontnames, idx, null)
					.setTitle("Select Font")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
					)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Editor editor = PlayerActivity.prefs.edit();
							// Stores the path of the last clicked row, or the value read at
							// opening when no row was clicked.
							editor.putString(pref_tag, selected_font);
							editor.commit();

						}
					}
					)
					.create();
			ListView listView = dialog.getListView();
			listView.setFocusable(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selected_font = fontpaths[position].toString();
					Log.d(TAG, "Item clicked");
				}
			});
			if (idx >= 0) {
				listView.setItemChecked(idx, true);
			}
			return dialog;
		}
	}

	/**
	 * Single-choice picker over droidsound/backgrounds that stores the bare file name under its
	 * key. Every entry of the directory becomes a row, in the order listFiles returns them.
	 */
	public static class BGImageSelector extends DialogFragment {
		private String pref_tag;
		private String selected_image;

		private CharSequence imageNames[];

		FilenameFilter imagefilenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase(Locale.US).endsWith(".png");
			}
		};

		/** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
		public BGImageSelector() {
			this(null);
		}

		public BGImageSelector(String pref_tag) {
			super();
			this.pref_tag = pref_tag;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Restored by the system without the state it was opened with.
			if (pref_tag == null) {
				dismiss();
				return new Dialog(getActivity());
			}
			List<File> bgImageFiles = new ArrayList<>();
			File bgImageDir = new File(Environment.getExternalStorageDirectory(), "/droidsound/backgrounds/");

			if (!bgImageDir.exists()) {
				bgImageDir.mkdir();
			}
			/* Replace a plain file with the background dir */
			if (bgImageDir.isFile()) {
				// exists() is also true for a plain file, so the mkdir above was skipped. The file
				// is deleted and the directory is created in its place.
				bgImageDir.delete();
				bgImageDir.mkdir();

			}

			File[] bgImages = bgImageDir.listFiles();
			if (bgImages != null) {
				bgImageFiles.addAll(Arrays.asList(bgImages));
			}
			int idx = -1;
			final String image_name = PlayerActivity.prefs.getString(pref_tag, null);
			// Starts as the stored name, so OK without a click writes the same value back.
			selected_image = image_name;
			imageNames = new CharSequence[bgImageFiles.size()];
			for (int i = 0; i < bgImageFiles.size(); ++i) {
				imageNames[i] = bgImageFiles.get(i).getName();
				if (imageNames[i].equals(image_name)) {
					idx = i;
				}
			}
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setSingleChoiceItems(imageNames, idx, null)
					.setTitle("Select background image")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
					)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Editor editor = PlayerActivity.prefs.edit();
							editor.putString(pref_tag, selected_image);
							editor.commit();

						}
					}
					)
					.create();
			ListView listView = dialog.getListView();
			listView.setFocusable(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only records the clicked name. Storage changes when OK is pressed.
					selected_image = imageNames[position].toString();
				}
			});
			if (idx >= 0) {
				listView.setItemChecked(idx, true);
			}
			return dialog;
		}
	}

	/**
	 * Multi-choice list of the entries at the top level of external storage. OK overwrites
	 * droidsound/mediastorefolders.dat with the checked names, one per line. Rows are entry names
	 * with a trailing slash for directories, and those names, not full paths, are stored and
	 * matched when the dialog reopens.
	 */
	public static class MediaStoreFolderSelector extends DialogFragment {
		/**
		 * items holds the display names and paths the full paths, added together and kept index
		 * for index.
		 */
		private List<String> items = null;
		private List<String> paths = null;

		/**
		 * Names checked so far. It starts from the names found in the .dat file and changes with
		 * each row click.
		 */
		private List<String> selectedPaths = null;
		private String root = "/";

		Comparator<? super File> comparator;

		/**
		 * Directories sort before files, and within each group names compare without regard to
		 * case. For example [b.txt, beta/, Alpha/] sorts to Alpha/, beta/, b.txt.
		 */
		Comparator<? super File> filecomparatorByAlphabetically = new Comparator<File>() {
			public int compare(File o1, File o2) {
				if (o1.isDirectory()) {
					if (o2.isDirectory()) {
						return String.valueOf(o1.getName().toLowerCase()).compareTo(o2.getName().toLowerCase());
					} else {
						return -1;
					}
				} else if (o2.isDirectory()) {
					return 1;
				} else {
					return String.valueOf(o1.getName().toLowerCase()).compareTo(o2.getName().toLowerCase());
				}
			}
		};

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			selectedPaths = new ArrayList<>();
			comparator = filecomparatorByAlphabetically;

			root = Environment.getExternalStorageDirectory().toString();
			// dirPath equals root here, so getDir adds no root or "../" rows, and items holds only
			// the entries that passed its filter.
			items = getDir(root);

			File mediastore_file_droidsound = new File(Environment.getExternalStorageDirectory().toString(), "droidsound/mediastorefolders.dat");

			boolean[] checkedBooleans = new boolean[items.size()];
			CharSequence[] charSequence = new CharSequence[items.size()];

			for (int i = 0; i < items.size(); ++i) {
				charSequence[i] = items.get(i);
			}

			if (mediastore_file_droidsound.exists()) {
				try {
					// readLines gives one string per line. A row starts checked when its exact
					// text, trailing slash included, appears as a line. A read error is only
					// printed, which leaves every row unchecked.
					List<String> lines = FileUtils.readLines(mediastore_file_droidsound, "UTF-8");
					for (int i = 0; i < items.size(); ++i) {
						String file = items.get(i);
						if (lines.contains(file)) {
							checkedBooleans[i] = true;
							selectedPaths.add(file);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMultiChoiceItems(charSequence, checkedBooleans, null)
					.setTitle("Select Folders")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
					)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String path = Environment.getExternalStorageDirectory().toString();
							// FileWriter without the append flag truncates the file, so afterwards
							// it holds exactly selectedPaths. A write error is only printed.
							File file = new File(path + "/droidsound", "mediastorefolders.dat");
							try {
								FileWriter FW = new FileWriter(file);
								Iterator<String> it = selectedPaths.iterator();
								while (it.hasNext()) {
									FW.append(it.next() + "\n");
								}
								FW.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					)
					.create();


			ListView listView = dialog.getListView();
			listView.setFocusable(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			// Keeps selectedPaths in step with the row's check mark. In multiple-choice mode the
			// list toggles the row before calling this listener, so isChecked is the new state.
			// The contains checks stop a name from being added twice.
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CheckedTextView ctv = (CheckedTextView) view;
					String clickedItem = (String) ctv.getText();
					if (ctv.isChecked()) {
						if (!selectedPaths.contains(clickedItem)) {
							selectedPaths.add(clickedItem);
						}
					} else {
						if (selectedPaths.contains(clickedItem)) {
							selectedPaths.remove(clickedItem);
						}
					}
					Log.d(TAG, "Item clicked");
				}
			});
			listView.setItemChecked(0, true);
			return dialog;
		}



		/**
		 * Lists dirPath into items and paths and returns items. For any dirPath other than root, a
		 * root row and a "../" row for the parent come first. Both lists are recreated on every
		 * call, and comparator must be set before the call.
		 */
		private List<String> getDir(String dirPath) {
			items = new ArrayList<>();
			paths = new ArrayList<>();

			File f = new File(dirPath);
			File[] files = f.listFiles();

			if (!dirPath.equals(root)) {
				items.add(root);
				paths.add(root);
				items.add("../");
				paths.add(f.getParent());
			}

			Arrays.sort(files, comparator);
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];

				// && binds tighter than ||, so an entry is kept when it is visible, readable and
				// writable, or when its path starts with /storage, or when it is exactly /mnt.
				if (!file.isHidden() && file.canRead() && file.canWrite() || file.getPath().startsWith("/storage") || file.getPath().equals("/mnt"))
				{
					paths.add(file.getPath());
					if (file.isDirectory()) {
						items.add(file.getName() + "/");
					} else {
						items.add(file.getName());
					}
				}
			}
			return items;
		}


	}

	/**
	 * Editor for a three-color gradient stored under the gradient or gradient_land key prefix.
	 * loadValues reads the stored values and the widgets are filled from them. Each color pick,
	 * spinner change or accepted text edit calls updateGradient, which reads the widgets back and
	 * repaints the preview. Only the OK button calls storeValues, so Cancel leaves storage
	 * unchanged.
	 */
	public static class GradientCreator extends DialogFragment {
		private final Context context;
		private int centerColor, endColor, type;
		private GradientDrawable.Orientation orientation;
		private float centerX, centerY, radius, startOffset, centerOffset, endOffset;
		private View gradientResult;
		private EditText gradientCenterX, gradientCenterY, gradientRadius;
		private EditText gradientStartOffsetText, gradientCenterOffsetText, gradientEndOffsetText;
		private Button startColorButton, centerColorButton, endColorButton;
		private Dialog dialog, colordialog;
		private int startColor;
		private boolean isLandscape;
		private String prefKey;

		private Spinner gradientAngle;
		private Spinner gradientType;

		/** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
		public GradientCreator() {
			// With a null context, onCreateDialog dismisses the recreated dialog at once.
			this(null, false);
		}

		public GradientCreator(Context context, boolean isLandscape) {
			super();
			this.context = context;
			this.isLandscape = isLandscape;
			// Every stored value uses this prefix, for example gradient.startColor or
			// gradient_land.startColor.
			prefKey = "gradient";
			if (isLandscape) {
				prefKey = "gradient_land";
			}
		}

		/**
		 * When nothing is stored, the defaults are three fixed opaque colors, type 0, orientation
		 * index 0, center (0.5, 0.5), radius 100, and offsets 0, 0.5 and 1.
		 */
		private void loadValues() {
			startColor = Utils.getInt(prefKey + ".startColor", 0xFF003549);
			centerColor = Utils.getInt(prefKey + ".centerColor", 0xFF002438);
			endColor = Utils.getInt(prefKey + ".endColor", 0xFF121212);
			type = Utils.getInt(prefKey + ".type", 0);
			int angle = Utils.getInt(prefKey + ".orientation", 0);
			// Indexes 0 to 7 map to GradientDrawable.Orientation in its declaration order, so each
			// index equals the constant's ordinal, which is what storeValues writes back. Any
			// other stored value leaves orientation unchanged.
			switch (angle) {
				case 0:
					orientation = GradientDrawable.Orientation.TOP_BOTTOM;
					break;
				case 1:
					orientation = GradientDrawable.Orientation.TR_BL;
					break;
				case 2:
					orientation = GradientDrawable.Orientation.RIGHT_LEFT;
					break;
				case 3:
					orientation = GradientDrawable.Orientation.BR_TL;
					break;
				case 4:
					orientation = GradientDrawable.Orientation.BOTTOM_TOP;
					break;
				case 5:
					orientation = GradientDrawable.Orientation.BL_TR;
					break;
				case 6:
					orientation = GradientDrawable.Orientation.LEFT_RIGHT;
					break;
				case 7:
					orientation = GradientDrawable.Orientation.TL_BR;
					break;
				default:
					break;
			}
			centerX = Utils.getFloat2(prefKey + ".centerX", 0.5f);
			centerY = Utils.getFloat2(prefKey + ".centerY", 0.5f);
			radius = Utils.getFloat2(prefKey + ".radius", 100);
			startOffset = Utils.getFloat2(prefKey + ".startOffset", 0.0f);
			centerOffset = Utils.getFloat2(prefKey + ".centerOffset", 0.5f);
			endOffset = Utils.getFloat2(prefKey + ".endOffset", 1.0f);
		}

		/**
		 * Writes every field under the prefix. orientation must already be set, which loadValues
		 * or updateGradient does, and it is stored by ordinal so loadValues and the angle spinner
		 * can map it back.
		 */
		private void storeValues() {
			Utils.setInt(prefKey + ".startColor", startColor);
			Utils.setInt(prefKey + ".centerColor", centerColor);
			Utils.setInt(prefKey + ".endColor", endColor);
			Utils.setInt(prefKey + ".orientation", orientation.ordinal());
			Utils.setInt(prefKey + ".type", type);
			Utils.setFloat(prefKey + ".centerX", centerX);
			Utils.setFloat(prefKey + ".centerY", centerY);
			Utils.setFloat(prefKey + ".radius", radius);
			Utils.setFloat(prefKey + ".startOffset", startOffset);
			Utils.setFloat(prefKey + ".centerOffset", centerOffset);
			Utils.setFloat(prefKey + ".endOffset", endOffset);
		}

		/**
		 * Rebuilds the preview from the current widget state. Each field is reset to its default,
		 * and each text box whose text is non-empty and does not start with "." then replaces its
		 * default. Clearing the radius box therefore draws radius 100. A new GradientDrawable is
		 * made on each call and set as the background of gradientResult.
		 */
		private void updateGradient() {
			switch (gradientAngle.getSelectedItemPosition()) {
				case 0:
					orientation = GradientDrawable.Orientation.TOP_BOTTOM;
					break;
				case 1:
					orientation = GradientDrawable.Orientation.TR_BL;
					break;
				case 2:
					orientation = GradientDrawable.Orientation.RIGHT_LEFT;
					break;
				case 3:
					orientation = GradientDrawable.Orientation.BR_TL;
					break;
				case 4:
					orientation = GradientDrawable.Orientation.BOTTOM_TOP;
					break;
				case 5:
					orientation = GradientDrawable.Orientation.BL_TR;
					break;
				case 6:
					orientation = GradientDrawable.Orientation.LEFT_RIGHT;
					break;
				case 7:
					orientation = GradientDrawable.Orientation.TL_BR;
					break;
				default:
					break;
			}

			// The spinner's item id is used as the GradientDrawable type (0 linear, 1 radial, 2
			// sweep), so its entries have to stay in that order.
			type = (int) gradientType.getSelectedItemId();

			centerX = 0.5f;
			centerY = 0.5f;
			radius = 100;

			startOffset = 0.0f;
			centerOffset = 0.5f;
			endOffset = 1.0f;

			// Text such as ".5" is skipped until a leading 0 is typed, so the default stays in
			// effect. "0." already parses, to 0.0.
			if (gradientCenterX.getText().length() > 0 && !gradientCenterX.getText().toString().startsWith(".")) {
				centerX = Float.parseFloat(gradientCenterX.getText().toString());
			}

			if (gradientCenterY.getText().length() > 0 && !gradientCenterY.getText().toString().startsWith(".")) {
				centerY = Float.parseFloat(gradientCenterY.getText().toString());
			}

			if (gradientRadius.getText().length() > 0 && !gradientRadius.getText().toString().startsWith(".")) {
				radius = Float.parseFloat(gradientRadius.getText().toString());
			}

			if (gradientStartOffsetText.getText().length() > 0 && !gradientStartOffsetText.getText().toString().startsWith(".")) {
				startOffset = Float.parseFloat(gradientStartOffsetText.getText().toString());
			}

			if (gradientCenterOffsetText.getText().length() > 0 && !gradientCenterOffsetText.getText().toString().startsWith(".")) {
				centerOffset = Float.parseFloat(gradientCenterOffsetText.getText().toString());
			}

			if (gradientEndOffsetText.getText().length() > 0 && !gradientEndOffsetText.getText().toString().startsWith(".")) {
				endOffset = Float.parseFloat(gradientEndOffsetText.getText().toString());
			}

			GradientDrawable gradient = new GradientDrawable();
			gradient.setDither(true);
			gradient.setGradientType(type);
			gradient.setGradientCenter(centerX, centerY);

			DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
			float dpWidth = metrics.widthPixels / metrics.density;
			// The radius is scaled by the screen width in dp. For example, 1080 pixels at density
			// 2.625 is about 411 dp, so the factor is about 0.486 and radius 100 draws as about
			// 48.6.
			gradient.setGradientRadius(radius * (200.0f / dpWidth));
			// Per-color offsets need API 29. Below that, setColors spreads the three colors
			// evenly, so the offset boxes have no visible effect, although their values are still
			// stored on OK.
			if (Build.VERSION.SDK_INT > 28) {
				gradient.setColors(new int[]{startColor, centerColor, endColor}, new float[]{startOffset, centerOffset, endOffset});
			} else {
				gradient.setColors(new int[]{startColor, centerColor, endColor});
			}
			gradient.setShape(GradientDrawable.RECTANGLE);
			gradient.setOrientation(orientation);
			gradientResult.setBackground(gradient);
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Restored by the system without the state it was opened with.
			if (context == null) {
				dismiss();
				return new Dialog(getActivity());
			}
			dialog = new Dialog(context);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.gradient_creator, null);
			dialog.setContentView(view);
			int width = view.getResources().getDisplayMetrics().widthPixels;
			dialog.getWindow().setLayout(width - 60, LayoutParams.WRAP_CONTENT);

			// Runs before any widget is filled, because the text boxes, spinners and color buttons
			// all take their starting values from these fields.
			loadValues();
			Button ok = view.findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saving happens only here. Color pickers and text edits change only the
					// fields and the preview.
					storeValues();
					dialog.cancel();
				}
			});
			Button cancel = view.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			this.startColorButton = view.findViewById(R.id.startColorButton);
			this.startColorButton.setBackgroundColor(startColor);

			this.centerColorButton = view.findViewById(R.id.centerColorButton);
			this.centerColorButton.setBackgroundColor(centerColor);

			this.endColorButton = view.findViewById(R.id.endColorButton);
			this.endColorButton.setBackgroundColor(endColor);

			this.gradientType = view.findViewById(R.id.gradientType);

			gradientStartOffsetText = view.findViewById(R.id.gradientStartOffset);
			gradientCenterOffsetText = view.findViewById(R.id.gradientCenterOffset);
			gradientEndOffsetText = view.findViewById(R.id.gradientEndOffset);

			gradientCenterX = view.findViewById(R.id.gradientCenterX);
			gradientCenterY = view.findViewById(R.id.gradientCenterY);
			gradientAngle = view.findViewById(R.id.gradientOrientation);
			gradientRadius = view.findViewById(R.id.gradientRadius);

			gradientResult = view.findViewById(R.id.gradient_result);

			// The widgets are filled before any listener is attached below, so setting their text
			// does not trigger updateGradient.
			gradientCenterX.setText(String.format("%.02f", centerX));
			gradientCenterY.setText(String.format("%.02f", centerY));
			// The radius is shown as a whole number, so a stored 48.7 appears as 48. That value is
			// stored if OK is pressed after any redraw.
			gradientRadius.setText(String.format("%d", (int) radius));

			gradientStartOffsetText.setText(String.format("%.02f", startOffset));
			gradientCenterOffsetText.setText(String.format("%.02f", centerOffset));
			gradientEndOffsetText.setText(String.format("%.02f", endOffset));

			gradientType.setSelection(type);
			gradientAngle.setSelection(orientation.ordinal());

			startColorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a new picker dialog with the current start color. Its OK copies the
					// picked color into the field, repaints the button and redraws the preview;
					// its Cancel discards the pick.
					colordialog = new Dialog(context);

					View colorView = inflater.inflate(R.layout.color_picker, null);
					final ColorPickerView colorPicker = colorView.findViewById(R.id.colorPicker);
					colorPicker.setCurrentColor(startColor);
					colorPicker.setColor(startColor);

					final Button btnOk = colorView.findViewById(R.id.ok);
					Button btnCancel = colorView.findViewById(R.id.cancel);

					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							colordialog.cancel();
						}
					});

					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startColor = colorPicker.getColor();
							startColorButton.setBackgroundColor(startColor);
							colordialog.cancel();
							updateGradient();
						}
					});

					colordialog.setContentView(colorView);
					colordialog.show();
				}
			});

			// Same flow as the start color, for centerColor.
			centerColorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colordialog = new Dialog(context);

					View colorView = inflater.inflate(R.layout.color_picker, null);
					final ColorPickerView colorPicker = colorView.findViewById(R.id.colorPicker);
					colorPicker.setCurrentColor(centerColor);
					colorPicker.setColor(centerColor);

					final Button btnOk = colorView.findViewById(R.id.ok);
					Button btnCancel = colorView.findViewById(R.id.cancel);

					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							colordialog.cancel();
						}
					});

					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							centerColor = colorPicker.getColor();
							centerColorButton.setBackgroundColor(centerColor);
							colordialog.cancel();
							updateGradient();
						}
					});

					colordialog.setContentView(colorView);
					colordialog.show();
				}
			});

			// Same flow as the start color, for endColor.
			endColorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colordialog = new Dialog(context);

					View colorView = inflater.inflate(R.layout.color_picker, null);
					final ColorPickerView colorPicker = colorView.findViewById(R.id.colorPicker);
					colorPicker.setCurrentColor(endColor);
					colorPicker.setColor(endColor);

					final Button btnOk = colorView.findViewById(R.id.ok);
					Button btnCancel = colorView.findViewById(R.id.cancel);

					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							colordialog.cancel();
						}
					});

					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							endColor = colorPicker.getColor();
							endColorButton.setBackgroundColor(endColor);
							colordialog.cancel();
							updateGradient();
						}
					});

					colordialog.setContentView(colorView);
					colordialog.show();
				}
			});

			gradientType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Skips the redraw when the spinner reports the type already held, which is
					// the case when it reports the selection made from the loaded values.
					if (type == position) {
						return;
					}
					updateGradient();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					updateGradient();
				}
			});


			// A text edit redraws only for non-empty text that does not start with ".", which is
			// the same test updateGradient uses. Partly typed values such as ".4" therefore do not
			// cause a redraw.
			gradientStartOffsetText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (!s.toString().isEmpty() && !s.toString().startsWith("."))
						updateGradient();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});

			gradientCenterOffsetText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (!s.toString().isEmpty() && !s.toString().startsWith("."))
						updateGradient();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});

			gradientEndOffsetText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (!s.toString().isEmpty() && !s.toString().startsWith("."))
						updateGradient();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});

			gradientCenterX.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (!s.toString().isEmpty() && !s.toString().startsWith("."))
						updateGradient();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});

			gradientCenterY.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (!s.toString().isEmpty() && !s.toString().startsWith("."))
						updateGradient();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});

			gradientAngle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The position is compared with the current orientation's ordinal. These match
					// because updateGradient maps each position to the constant with that ordinal.
					if (orientation.ordinal() == position) {
						return;
					}
					updateGradient();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					updateGradient();
				}
			});

			gradientRadius.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (!s.toString().isEmpty() && !s.toString().startsWith(".")) {
						updateGradient();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});

			// Draws the preview once from the loaded values, before the user touches anything.
			updateGradient();
			return dialog;
		}
	}

    /**
     * Single-channel mixer. A spinner picks one of 32 channels, and two bars show that channel's
     * NSFPlugin.CHANNEL_nn_PAN and _VOL values, 128 when unset. A bar drag is saved when it ends.
     * The ±1 buttons only move the bars, and Close saves the current channel's two values. Reset
     * and Spread write storage for all channels.
     */
    public static class NSFPlugin_Channel_Mixer extends DialogFragment {
        private String panning_key;
        private String volume_key;
        private Dialog dialog;
        private SeekBar seekBar_panning, seekBar_volume;
        private TextView textView_panning, textView_volume;
        private Button pan_increase, pan_decrease, vol_increase, vol_decrease;
        private Context context;
        /**
         * Spinner index of the channel on display. Spread uses it to move the panning bar to that
         * channel's new value.
         */
        private int currentPosition;

        /**
         * 32 labels, where the index is the channel number in the keys. For example, index 3
         * (NOISE) edits CHANNEL_03.
         */
        final String[] channel_mixer_items = new String[]{
                "SQR0", "SQR1", "TRI", "NOISE", "DMC", "FDS", "MMC5:S0", "MMC5:S1", "MMC5:PCM",
                "5B:0", "5B:1", "5B:2", "VRC6:S0", "VRC6:S1", "VRC6:SAW",
                "N163:0", "N163:1", "N163:2", "N163:3", "N163:4", "N163:5", "N163:6", "N163:7",
                "VRC7:0", "VRC7:1", "VRC7:2", "VRC7:3", "VRC7:4", "VRC7:5", "VRC7:6", "VRC7:7","VRC7:8"
        };

        public NSFPlugin_Channel_Mixer(Context context) {
            super();
            this.context = context;
        }


        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = new Dialog(context);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.panning_dialog, null);
            seekBar_panning = view.findViewById(R.id.channel_mixer_panning);
            seekBar_volume = view.findViewById(R.id.channel_mixer_volume);
            textView_panning = view.findViewById(R.id.channel_mixer_panning_text);
            textView_volume = view.findViewById(R.id.channel_mixer_volume_text);

            vol_decrease = view.findViewById(R.id.decr_channel_vol);
            vol_increase = view.findViewById(R.id.incr_channel_vol);
            pan_decrease = view.findViewById(R.id.decr_channel_pan);
            pan_increase = view.findViewById(R.id.incr_channel_pan);
            vol_decrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentProgress = seekBar_volume.getProgress();
                    // Steps the volume down by one and never goes below 0. Nothing is stored until
                    // Close or a drag of the bar.
                    if (currentProgress > 0) {
                        currentProgress--;
                    }
                    seekBar_volume.setProgress(currentProgress);

                }
            });
            vol_increase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentProgress = seekBar_volume.getProgress();
                    // Steps the volume up by one and stops at 128.
                    if (currentProgress < 128) {
                        currentProgress++;
                    }
                    seekBar_volume.setProgress(currentProgress);
                }
            });
            pan_decrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentProgress = seekBar_panning.getProgress();
                    if (currentProgress > 0) {
                        currentProgress--;
                    }
                    seekBar_panning.setProgress(currentProgress);
                }
            });
            pan_increase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentProgress = seekBar_panning.getProgress();
                    // Steps the panning up by one and stops at 256.
                    if (currentProgress < 256) {
                        currentProgress++;
                    }
                    seekBar_panning.setProgress(currentProgress);
                }
            });

            Spinner spinner = view.findViewById(R.id.channel_mixer_spinner);
            Button close = view.findViewById(R.id.channel_mixer_dismiss);
            Button reset = view.findViewById(R.id.channel_mixer_reset);
            Button spread = view.findViewById(R.id.channel_mixer_spread);

            // Writes 128 for the volume and panning of all 32 channels, then moves both bars of
            // the shown channel to 128.
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
		    int channel_count = 32;
                    for (int channel = 0; channel < channel_count; ++channel) {
                        // %02d pads the number to two digits, so channel 5 uses
                        // NSFPlugin.CHANNEL_05_PAN.
                        String panning_key = String.format("NSFPlugin.CHANNEL_%02d_PAN", channel);
                        String volume_key = String.format("NSFPlugin.CHANNEL_%02d_VOL", channel);
                        Utils.setInt(panning_key, 128);
                        Utils.setInt(volume_key, 128);
                    }
                    seekBar_volume.setProgress(128);
                    seekBar_panning.setProgress(128);
                }
            });

            spread.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One panning value per channel. The 32 entries are written in index order.
                    final int[] nsfpan = new int[]{
                            64, 192, 118, 138, 122, 136, 48, 208, 134, 58, 198,
                            143, 38, 218, 138,
                            98, 158, 58, 198, 38, 218, 108, 148, 88, 168,
                            53, 203, 29, 227,
                            128, 128, 128
                    };
                    for (int channel = 0; channel < 32; ++channel) {
                        String pan_key = String.format("NSFPlugin.CHANNEL_%02d_PAN", channel);
                        Utils.setInt(pan_key, nsfpan[channel]);
                    }
                    // Only the shown channel's bar moves. The other channels' new values went
                    // straight to storage.
                    seekBar_panning.setProgress(nsfpan[currentPosition]);
                }
            });

            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, channel_mixer_items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            seekBar_panning.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs for every change of progress, including setProgress calls, so the label
                    // always shows the bar's value.
                    textView_panning.setText(String.format("%d", progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The value is saved when the user releases the bar. Programmatic setProgress
                    // calls update only the label.
                    Utils.setInt(panning_key, seekBar_panning.getProgress());
                }
            });

            seekBar_volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    textView_volume.setText(String.format("%d", progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Utils.setInt(volume_key, seekBar_volume.getProgress());
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the current channel's values, which picks up changes made with the ±1
                    // buttons.
                    Utils.setInt(panning_key, seekBar_panning.getProgress());
                    Utils.setInt(volume_key, seekBar_volume.getProgress());
                    dialog.dismiss();
                }
            });

            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each selection switches the keys to the new channel and loads its stored
                    // values into the bars, with 128 when a value is unset.
                    currentPosition = position;
                    panning_key = String.format("NSFPlugin.CHANNEL_%02d_PAN", position);
                    volume_key = String.format("NSFPlugin.CHANNEL_%02d_VOL", position);
                    int panning = Utils.getInt(panning_key, 128);
                    int volume = Utils.getInt(volume_key, 128);
                    seekBar_panning.setProgress(panning);
                    seekBar_volume.setProgress(volume);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}

            });

            dialog.setContentView(view);
            return dialog;
        }
    }

	/**
	 * Per-row widgets and indexes for NSFPluginChannelMixerNew. It is stored as the row view's tag
	 * so Reset and Spread can reach each row's widgets.
	 */
	private static class MixerItemHolder {
		/**
		 * Channel number used in the CHANNEL_nn keys, from 0 to 31.
		 */
		private Integer channelIdx;
		/**
		 * Bit position in NSFPlugin.mask. It stays null for the rows that have no mute checkbox.
		 */
		private Integer maskIdx;
		SeekBar sbPanning, sbVolume;
		TextView tvMixerName, tvPanning, tvVolume;
		CheckBox cbMask;
		Button btnDecVol, btnIncVol, btnDecPan, btnIncPan;
	}

	/**
	 * Shows all 32 channels at once. Each row has volume and panning bars, ±1 buttons and a mute
	 * checkbox. A bar drag writes NSFPlugin.CHANNEL_nn_VOL or _PAN when it ends, and a checkbox
	 * click updates the NSFPlugin.mask bit field, where a set bit goes with an unchecked box.
	 * Reset and Spread rewrite storage and every row.
	 */
	public static class NSFPluginChannelMixerNew extends DialogFragment {

		private final Context context;
		private LinearLayout itemsRoot;
		private Dialog dialog;

		/**
		 * Row labels by channel index. Rows 21 to 23 are VRC7:6 to VRC7:8, the rows shown without
		 * a mute checkbox.
		 */
		final String[] channelMixerItems = {
				"SQR0", "SQR1", "TRI", "NOISE", "DMC", "FDS", "MMC5:S0", "MMC5:S1", "MMC5:PCM",
				"5B:0", "5B:1", "5B:2", "VRC6:S0", "VRC6:S1", "VRC6:SAW",
				"VRC7:0", "VRC7:1", "VRC7:2", "VRC7:3", "VRC7:4", "VRC7:5", "VRC7:6", "VRC7:7", "VRC7:8",
				"N163:0", "N163:1", "N163:2", "N163:3", "N163:4", "N163:5", "N163:6", "N163:7"};

		/** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
		public NSFPluginChannelMixerNew() {
			this(null);
		}

		public NSFPluginChannelMixerNew(Context context) {
			super();
			this.context = context;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Restored by the system without the state it was opened with.
			if (context == null) {
				dismiss();
				return new Dialog(getActivity());
			}
			dialog = new Dialog(context);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.nsfplug_channel_mixer, null);
			ScrollView scroller = view.findViewById(R.id.mixerScrollView);
			itemsRoot = view.findViewById(R.id.channelItemsRoot);

			dialog.setContentView(view);

			// Read once to set the starting checkbox states. Later clicks read the stored mask
			// again.
			int mask = Utils.getInt("NSFPlugin.mask", 0);
			int maskIdxCounter = 0;

			int channelCount = 32;
			for (int i=0;i<channelCount;i++) {
				View itemView = inflater.inflate(R.layout.nsfplug_channel_mixer_item, null);
				MixerItemHolder itemHolder = new MixerItemHolder();

				// Each loop pass creates its own holder, so the lambdas and listeners below
				// capture this row's widgets only.
				itemHolder.channelIdx = i;
				itemHolder.sbVolume = itemView.findViewById(R.id.channel_mixer_volume);
				itemHolder.sbPanning = itemView.findViewById(R.id.channel_mixer_panning);
				itemHolder.tvMixerName = itemView.findViewById(R.id.channelName);
				itemHolder.cbMask = itemView.findViewById(R.id.channelMuted);
				itemHolder.btnDecVol = itemView.findViewById(R.id.decr_vol);
				itemHolder.btnIncVol =itemView.findViewById(R.id.incr_vol);
				itemHolder.btnDecPan = itemView.findViewById(R.id.decr_pan);
				itemHolder.btnIncPan = itemView.findViewById(R.id.incr_pan);

				itemHolder.tvVolume = itemView.findViewById(R.id.volString);
				itemHolder.tvPanning = itemView.findViewById(R.id.panString);

				// channels 21-23 have no mute bit
				if (i > 20 && i < 24) {
					// INVISIBLE, unlike GONE, keeps the checkbox's space, so these rows stay
					// aligned with the others.
					itemHolder.cbMask.setVisibility(View.INVISIBLE);
				} else {
					// all other channels get the next bit in the mask
					itemHolder.maskIdx = maskIdxCounter;
					// Channels 0 to 20 get bits 0 to 20 and channels 24 to 31 get bits 21 to 28.
					// For example, N163:0 on channel 24 uses bit 21.
					maskIdxCounter++;
				}

				// Set channel name
				itemHolder.tvMixerName.setText(channelMixerItems[i]);

				// Steps the volume down by one and never goes below 0. The value is not written
				// here.
				itemHolder.btnDecVol.setOnClickListener(v -> {
					int currentProgress = itemHolder.sbVolume.getProgress();
					if (currentProgress > 0) {
						currentProgress--;
					}
					itemHolder.sbVolume.setProgress(currentProgress);
				});
				itemHolder.btnIncVol.setOnClickListener(v -> {
					int currentProgress = itemHolder.sbVolume.getProgress();
					if (currentProgress < 128) {
						currentProgress++;
					}
					itemHolder.sbVolume.setProgress(currentProgress);
				});
				itemHolder.btnDecPan.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int currentProgress = itemHolder.sbPanning.getProgress();
						if (currentProgress > 0) {
							currentProgress--;
						}
						itemHolder.sbPanning.setProgress(currentProgress);
					}
				});
				itemHolder.btnIncPan.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int currentProgress = itemHolder.sbPanning.getProgress();
						if (currentProgress < 256) {
							currentProgress++;
						}
						itemHolder.sbPanning.setProgress(currentProgress);
					}
				});

				itemHolder.sbPanning.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						itemHolder.tvPanning.setText(String.format("%d", progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The key comes from channelIdx, so the drag is saved for this row's
						// channel, for example NSFPlugin.CHANNEL_07_PAN for row 7.
						Utils.setInt(String.format("NSFPlugin.CHANNEL_%02d_PAN", itemHolder.channelIdx), itemHolder.sbPanning.getProgress());
					}
				});

				itemHolder.sbVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						itemHolder.tvVolume.setText(String.format("%d", progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						Utils.setInt(String.format("NSFPlugin.CHANNEL_%02d_VOL", itemHolder.channelIdx), itemHolder.sbVolume.getProgress());
					}
				});

				itemHolder.cbMask.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int currentMask = Utils.getInt("NSFPlugin.mask", 0);
						// A checked box clears the channel's bit, and an unchecked box sets it.
						// For example, unchecking channel 24 (bit 21) turns mask 0 into 2,097,152.
						// Reading the stored mask on every click keeps edits from different rows
						// from overwriting each other.
						int maskVal = (((CheckBox)v).isChecked()) ?
								currentMask & (~(1 << itemHolder.maskIdx)) :
								currentMask | (1 << itemHolder.maskIdx);
						Utils.setInt("NSFPlugin.mask", maskVal);
					}
				});

				// Lets Reset and Spread get back to this holder through itemsRoot.getChildAt.
				itemView.setTag(itemHolder);

				itemsRoot.addView(itemView);

				String pan = String.format("NSFPlugin.CHANNEL_%02d_PAN", itemHolder.channelIdx);
				String vol = String.format("NSFPlugin.CHANNEL_%02d_VOL", itemHolder.channelIdx);
				int panning = Utils.getInt(pan, 128);
				int volume = Utils.getInt(vol, 128);

				if (i < 21 || i > 23) {
					// << binds tighter than &, so this tests bit maskIdx of mask. The box starts
					// checked when that bit is clear. With mask 5, bits 0 and 2 are set, so
					// channels 0 and 2 start unchecked and the others checked.
					boolean checked = (1 << itemHolder.maskIdx & mask) != 1 << itemHolder.maskIdx;
					itemHolder.cbMask.setChecked(checked);
				}

				// The bars are set after their listeners are attached, so the labels show the
				// loaded values.
				itemHolder.sbVolume.setProgress(volume);
				itemHolder.sbPanning.setProgress(panning);

			}

			Button close = view.findViewById(R.id.channel_mixer_dismiss);
			Button reset = view.findViewById(R.id.channel_mixer_reset);
			Button spread = view.findViewById(R.id.channel_mixer_spread);

			close.setOnClickListener(v -> dialog.dismiss());

			reset.setOnClickListener(v -> {
				// Mask 0 sets no bits, which matches every box being checked, as the loop below
				// does.
				Utils.setInt("NSFPlugin.mask", 0);

				int channelCount1 = 32;
				for (int i=0;i<channelCount1;i++) {
					String pan = String.format("NSFPlugin.CHANNEL_%02d_PAN", i);
					String vol = String.format("NSFPlugin.CHANNEL_%02d_VOL", i);
					Utils.setInt(pan, 128);
					Utils.setInt(vol, 128);

					// Child i is the row for channel i, because the rows were appended in channel
					// order.
					MixerItemHolder holder = (MixerItemHolder) itemsRoot.getChildAt(i).getTag();
					holder.sbVolume.setProgress(128);
					holder.sbPanning.setProgress(128);
					// unmute all channels that have a mute checkbox
					if (i < 21 || i > 23) {
						holder.cbMask.setChecked(true);
					}
				}
			});

			spread.setOnClickListener(v -> {
				// The same 32-entry panning table as the single-channel mixer. Here every row's
				// bar is moved as well as storage.
				final int[] nsfpan = new int[]{
                        64, 192, 118, 138, 122, 136, 48, 208, 134, 58, 198,
                        143, 38, 218, 138,
                        98, 158, 58, 198, 38, 218, 108, 148, 88, 168,
                        53, 203, 29, 227,
                        128, 128, 128
				};
				for (int i=0;i<32;i++) {
					String pan = String.format("NSFPlugin.CHANNEL_%02d_PAN", i);
					Utils.setInt(pan, nsfpan[i]);

					// Set seek bar to spread position
					MixerItemHolder holder = (MixerItemHolder) itemsRoot.getChildAt(i).getTag();
					holder.sbPanning.setProgress(nsfpan[i]);
				}
			});


			int width = view.getResources().getDisplayMetrics().widthPixels;
			int height = view.getResources().getDisplayMetrics().heightPixels;

			// The scroll area is as tall as half the screen and 20 pixels narrower than it. On a
			// 1080×2400 display it is 1060 by 1200 pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width - 20, height/2);
			scroller.setLayoutParams(params);

			// The window is 20 pixels narrower than the screen, matching the scroll area, and its
			// height wraps the content.
			dialog.getWindow().setLayout(width - 20, LayoutParams.WRAP_CONTENT);

			return dialog;
		}
	}
}
