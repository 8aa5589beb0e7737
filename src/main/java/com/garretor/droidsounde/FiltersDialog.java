/*
 * Builds a parametric equalizer dialog that edits the FilterPlugin held in PlayerActivity's play
 * state: one row per biquad filter, a preamp slider, an on/off switch, and loading and saving of
 * presets. onCreateDialog inflates the main view, rebuilds rows for filters already in the plugin,
 * and wires buttons that swap the one dialog's content between the main view, a preset file picker
 * and a filter creator; each of those hands back to the main view when done. addItem binds one row
 * to one filter by its id, so a filter must be in the plugin before its row is bound. Presets are
 * written as '#'-separated text to files under droidsound/eqs and copied into shared preferences.
 */
package com.garretor.droidsounde;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garretor.droidsounde.dsp.BiquadFilter;
import com.garretor.droidsounde.dsp.BiquadType;
import com.garretor.droidsounde.plugins.FilterPlugin;
import com.garretor.droidsounde.utils.FilterParser;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * DialogFragment whose setup all happens in onCreateDialog; the fields below are the views and
 * creator values that its many listeners share.
 */
public class FiltersDialog extends DialogFragment {
	private Context context;
	private PlayState playState;
	private EditText editTextPreset;
	private TextView textViewPreAmp;
	private SeekBar seekBarPreAmp;
	private Button btnUsePreset;
	private Button btnDecPreAmp;
	private Button btnIncPreAmp;
	private LinearLayout itemsRoot;
	private ScrollView scrollView;
	private Spinner biquadType;
	/**
	 * Type chosen in the creator's spinner; it is set only by the spinner's selection callback and
	 * read by the creator's OK button.
	 */
	private BiquadType selectedBiquad;
	/**
	 * Creator values: freq in Hz and gain in dB. At most one of slope, bandwidth and qfactor is
	 * nonzero, because moving any of their sliders zeroes the other two.
	 */
	private double freq;
	private double slope;
	private double bandwidth;
	private double qfactor;
	private double gain;
	/**
	 * Name of the preset being loaded or saved. It comes from the file name, from the name stored
	 * in the file, or from the name box.
	 */
	private String presetName;
	private View filterDialog;
	/**
	 * Default width for every type except shelves and notch, used when the creator is in fixed
	 * mode or no width was chosen; the value equals 1/√2.
	 */
	private final double FIXED_Q = 0.7071067811865476;
	/**
	 * Default shelf width for the same cases. It is passed on unscaled, because the fixed path
	 * leaves isBandwidth_Slope false and skips the /12 step.
	 */
	private final double FIXED_S = 0.9;
	/**
	 * Labels indexed both by BiquadType ordinal and by spinner position, so their order must match
	 * the enum's order.
	 */
	final String[] spinner_items_filters = new String[] {
			"LowPass",
			"HighPass",
			"BandPass",
			"Notch",
			"AllPass",
			"Peaking",
			"LowShelf",
			"HighShelf"
	};

	public FiltersDialog() {
		super();
	}

	public static FiltersDialog newInstance() {
		return new FiltersDialog();
	}

	/**
	 * Looks up the live filter by id and uses the result without a check, so the row's filter must
	 * still be in the plugin.
	 */
	private void updateFreq(String filterId, double freq) {
		playState.filterPlugin.getFilter(filterId).updateFreq(freq);
	}

	private void updateGain(String filterId, double gain) {
		playState.filterPlugin.getFilter(filterId).updateGain(gain);
	}

	/**
	 * Sends the row's single width value, the same number its label shows as bandwidth, slope or
	 * Q.
	 */
	private void updateBW_S_Q(String filterId, double bw_s_q) {
		playState.filterPlugin.getFilter(filterId).updateBandwidth_Q_S(bw_s_q);
	}

	/**
	 * Binds one inflated row to the filter described by params. It finds the views, copies the
	 * filter's identity into the holder, and wires listeners that push edits to the plugin by
	 * filterId. Only then does it set each bar from params, so the listeners fill in the labels
	 * and holder fields. Gain views exist only in the gain layout, so every gain step is guarded
	 * by the same three-type check that chooses that layout.
	 */
	private void addItem(View root, FilterItemHolder item, FilterPlugin.BiquadParams params) {

		item.tvFilterName = root.findViewById(R.id.filterName);
		// The type's ordinal indexes the label array, which depends on the array and the enum
		// having the same order.
		item.tvFilterName.setText(spinner_items_filters[params.type.ordinal()]);

		item.cbEnabled = root.findViewById(R.id.filterEnabled);
		item.tvRemove = root.findViewById(R.id.filterRemove);

		item.btnDecFreq = root.findViewById(R.id.decrFreq);
		item.btnIncFreq = root.findViewById(R.id.incrFreq);

		if (params.type.equals(BiquadType.PEAKING) ||
				params.type.equals(BiquadType.LOW_SHELF) ||
				params.type.equals(BiquadType.HIGH_SHELF)) {
			item.btnDecGain = root.findViewById(R.id.decrGain);
			item.btnIncGain = root.findViewById(R.id.incrGain);
			item.tvGain = root.findViewById(R.id.filterGain);
			item.sbGain = root.findViewById(R.id.seekGain);
		}

		item.btnDecBW_Q_S = root.findViewById(R.id.decrBW_Q_S);
		item.btnIncBW_Q_S = root.findViewById(R.id.incrBW_Q_S);

		item.tvFreq = root.findViewById(R.id.filterFreq);
		item.tvBandwidth_Q_S = root.findViewById(R.id.filterBW_Q_S);

		item.sbFreq = root.findViewById(R.id.seekFreq);
		item.sbBW_Q_S = root.findViewById(R.id.seekBW_Q_S);

		item.filterId = params.filterId;
		item.isCornerFreq = params.isCornerFreq;
		item.isBandwidth_Slope = params.isBandwidth_Slope;
		item.sampleRate = params.sampleRate;
		item.type = params.type;

		// Pass filters are always labelled as corner, shelves show their stored corner or center
		// choice, and other types get no tag.
		if (item.type == BiquadType.LOW_PASS || item.type == BiquadType.HIGH_PASS) {
			item.tvFreq.setText(String.format(Locale.US, "Frequency (%sHz) (Corner)", params.freq));
		} else if (item.type == BiquadType.LOW_SHELF || item.type == BiquadType.HIGH_SHELF) {
			item.tvFreq.setText(String.format(Locale.US, "Frequency (%sHz) (%s)",
					params.freq, params.isCornerFreq ? "Corner" : "Center"));
		} else {
			item.tvFreq.setText(String.format(Locale.US, "Frequency (%sHz)", params.freq));
		}

		if (params.type.equals(BiquadType.PEAKING) ||
				params.type.equals(BiquadType.LOW_SHELF) ||
				params.type.equals(BiquadType.HIGH_SHELF)) {
			item.tvGain.setText(String.format(Locale.US, "Gain (%.2fdB)", params.gain));
		}

		// Drops the row and its filter together, then resizes the scroll area because the count
		// may have fallen to two or fewer.
		item.tvRemove.setOnClickListener(v -> {
			itemsRoot.removeView(root);
			playState.filterPlugin.removeFilter(item.filterId);
			adjustScrollView();
		});

		// Also fires when addItem's final setChecked changes the box, which is one reason the
		// filter must already be in the plugin.
		item.cbEnabled.setOnCheckedChangeListener((buttonView, isChecked) ->
				playState.filterPlugin.getFilter(item.filterId).setEnabled(isChecked));

		// Buttons step the frequency by one Hz within 20..20000 and push the new value at once,
		// unlike the slider, which waits until it is released.
		item.btnIncFreq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = item.sbFreq.getProgress();
				if (progress < 20000) {
					++progress;
				}
				item.sbFreq.setProgress(progress);
				updateFreq(item.filterId, progress);
			}
		});

		item.btnDecFreq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = item.sbFreq.getProgress();
				if (progress > 20) {
					--progress;
				}
				item.sbFreq.setProgress(progress);
				updateFreq(item.filterId, progress);
			}
		});

		if (params.type.equals(BiquadType.PEAKING) ||
				params.type.equals(BiquadType.LOW_SHELF) ||
				params.type.equals(BiquadType.HIGH_SHELF)) {
			// Gain progress p means (p-200)*0.1 dB, so the increase stops at 400, which is +20 dB.
			// For example 215 gives +1.5 dB and 185 gives -1.5 dB.
			item.btnIncGain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int progress = item.sbGain.getProgress();
					if (progress < 400) {
						++progress;
					}
					item.sbGain.setProgress(progress);
					updateGain(item.filterId, (progress - 200) * 0.1);
				}
			});

			item.btnDecGain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int progress = item.sbGain.getProgress();
					if (progress > 1) {
						--progress;
					}
					item.sbGain.setProgress(progress);
					updateGain(item.filterId, (progress - 200) * 0.1);
				}
			});

			// Dragging only updates the label and item.gain; the filter receives the gain once the
			// touch ends.
			item.sbGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					float gain = (float) ((progress - 200) * 0.1);
					item.tvGain.setText(String.format(Locale.US, "Gain (%.1fdB)", gain));
					item.gain = gain;
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					updateGain(item.filterId, item.gain);
				}
			});
		}

		// Width progress p means p*0.01, so the buttons keep it within 0.01..30.00. item.bw_q_s is
		// set before setProgress so that the label listener, which can show item.bw_q_s, already
		// sees the new value.
		item.btnIncBW_Q_S.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = item.sbBW_Q_S.getProgress();
				if (progress < 3000) {
					++progress;
				}
				item.bw_q_s = progress * 0.01;
				item.sbBW_Q_S.setProgress(progress);
				updateBW_S_Q(item.filterId, item.bw_q_s);
			}
		});

		item.btnDecBW_Q_S.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = item.sbBW_Q_S.getProgress();
				if (progress > 1) {
					--progress;
				}
				item.bw_q_s = progress * 0.01;
				item.sbBW_Q_S.setProgress(progress);
				updateBW_S_Q(item.filterId, item.bw_q_s);
			}
		});

		item.sbBW_Q_S.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 is shown as 0.01, the smallest width allowed.
				float bw_qs = (float) (progress < 1 ? 1 * 0.01 : progress * 0.01);
				// With the bandwidth/slope flag set, a type before LOW_SHELF in the enum uses an
				// octave bandwidth and any later type uses a slope. Without the flag the value is
				// a Q.
				if (item.isBandwidth_Slope && item.type.ordinal() < BiquadType.LOW_SHELF.ordinal()) {
					item.tvBandwidth_Q_S.setText(String.format(Locale.US, "Bandwidth (%.2f Oct)", bw_qs));
					if (fromUser) {
						item.bw_q_s = bw_qs;
					}
				} else if (item.isBandwidth_Slope) {
					item.tvBandwidth_Q_S.setText(String.format(Locale.US, "Slope (%.2f dB/Oct)", bw_qs));
					if (fromUser) {
						item.bw_q_s = bw_qs;
					}
				} else if(!fromUser){
					item.tvBandwidth_Q_S.setText(String.format(Locale.US, "Q-factor (%.4f)", item.bw_q_s));
				} else {
					item.tvBandwidth_Q_S.setText(String.format(Locale.US, "Q-factor (%.4f)", bw_qs));
					item.bw_q_s =  bw_qs;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A release at 0 snaps the bar to 1, which is 0.01, so a zero width is never sent.
				if (seekBar.getProgress() < 1) {
					item.bw_q_s = 1 * 0.01;
					seekBar.setProgress(1);
				}
				updateBW_S_Q(item.filterId, item.bw_q_s);
			}
		});

		// Progress is used directly as Hz; anything below 20 is shown and stored as 20.
		item.sbFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int freq;
				if (progress < 20) {
					freq = 20;
				}
				else {
					freq = progress;
				}
				if (item.type == BiquadType.LOW_PASS || item.type == BiquadType.HIGH_PASS) {
					item.tvFreq.setText(String.format(Locale.US, "Frequency (%sHz) (Corner)", freq));
				} else if (item.type == BiquadType.LOW_SHELF || item.type == BiquadType.HIGH_SHELF) {
					item.tvFreq.setText(String.format(Locale.US, "Frequency (%sHz) (%s)",
							freq, params.isCornerFreq ? "Corner" : "Center"));
				} else {
					item.tvFreq.setText(String.format(Locale.US, "Frequency (%sHz)", freq));
				}
				item.freq = freq;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Moves the bar up to the 20 Hz floor before pushing item.freq, which
				// onProgressChanged has already clamped.
				if (seekBar.getProgress() < 20) {
					seekBar.setProgress(20);
				}
				updateFreq(item.filterId, item.freq);
			}
		});

		// Bars are set last so the listeners above fill in labels and holder fields. A setProgress
		// equal to the bar's current value does not call them.
		item.sbFreq.setProgress(params.freq.intValue());
		// Width is stored on the bar in hundredths: 0.7071 becomes 71.
		Long bwq = Math.round(params.bandwidth_q_s*100);
		// Set before the bar so that a Q label refreshed from code shows this exact value.
		item.bw_q_s = params.bandwidth_q_s;
		item.sbBW_Q_S.setProgress(bwq.intValue());
		item.cbEnabled.setChecked(params.isEnabled);
		if (params.type.equals(BiquadType.PEAKING) ||
				params.type.equals(BiquadType.LOW_SHELF) ||
				params.type.equals(BiquadType.HIGH_SHELF)) {
			// Gain is stored on the bar in tenths of a dB offset by 200: -3.5 dB gives
			// -35+200=165.
			Long gain = Math.round(params.gain*10) + 200;
			item.sbGain.setProgress(gain.intValue());
		}
	}

	/**
	 * With more than two filters the scroll area is fixed at half the screen height, for example
	 * 960 px on a 1920 px screen. Otherwise it wraps its rows. It is called on open, after a
	 * remove, after an add and after a load.
	 */
	public void adjustScrollView() {
		LinearLayout.LayoutParams params;
		if (playState.filterPlugin.filters.size() > 2) {
			int height = filterDialog.getResources().getDisplayMetrics().heightPixels;
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height / 2);
		} else {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		scrollView.setLayoutParams(params);
	}

	/**
	 * Serialises the plugin as DSEQ#name#config#...#preamp. There is one config per filter in list
	 * order, and the preamp has two decimals in Locale.US, so one filter at -3 dB gives
	 * 'DSEQ#Rock#<config>#-3.00'.
	 */
	public void saveFilterToFile(File presetFile, FilterPlugin plugin) {
		String filter = "DSEQ#";
		filter += plugin.getPresetName()+"#";
		for (BiquadFilter bq : plugin.filters) {
			filter += bq.config+"#";
		}
		filter += String.format(Locale.US, "%.2f", plugin.getPreAmp().getDbGain());
		String path = presetFile.getPath();
		// A .txt path is saved as .dseq, so loading a .txt preset writes a .dseq copy beside it.
		if (path.toLowerCase().endsWith(".txt")) {
			path = path.replace(".txt", ".dseq");
		}
		// A failed write is only logged; the preference copy below is still saved.
		if (!Utils.writeFile(new File(path), filter)) {
			Log.d("FiltersDialog", "saving eq to file failed");
		}
		saveFilterToPreferences(filter);
	}

	/**
	 * Keeps the last serialised preset under Biquad.Configs, written asynchronously by apply().
	 * Clear stores an empty string here.
	 */
	public void saveFilterToPreferences(String filter) {
		//Save Filter to prefs
		SharedPreferences.Editor editor = PlayerActivity.prefs.edit();
		editor.putString("Biquad.Configs", filter);
		editor.apply();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = requireContext();
		playState = PlayerActivity.getState();

		final Dialog dialog = new Dialog(context);
		// Transparent window background and no title bar, so only the inflated layout shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		filterDialog = inflater.inflate(R.layout.filters_dialog, null);
		dialog.setContentView(filterDialog);

		scrollView = filterDialog.findViewById(R.id.filtersScrollView);
		Button dismiss = filterDialog.findViewById(R.id.filters_dismiss);
		Button clear = filterDialog.findViewById(R.id.filters_clear);
		Button addFilter = filterDialog.findViewById(R.id.addFilter);
		SwitchMaterial biquadsEnabled = filterDialog.findViewById(R.id.biquadsEnabled);
		btnUsePreset = filterDialog.findViewById(R.id.usePreset);
		textViewPreAmp = filterDialog.findViewById(R.id.preAmp);
		editTextPreset = filterDialog.findViewById(R.id.presetName);
		seekBarPreAmp = filterDialog.findViewById(R.id.seekPreAmp);
		btnIncPreAmp = filterDialog.findViewById(R.id.incPreAmp);
		btnDecPreAmp = filterDialog.findViewById(R.id.decPreAmp);
		itemsRoot = filterDialog.findViewById(R.id.filterItemsRoot);
		// Created here if absent so that all later code can use playState.filterPlugin directly.
		if (playState.filterPlugin == null) {
			playState.filterPlugin = new FilterPlugin();
		}

		final File eqsFolder = new File(Environment.getExternalStorageDirectory(), "droidsound/eqs");
		//-- Biquads
		boolean isEnabled = Utils.getBoolean("Biquads.Enabled", true);
		biquadsEnabled.setChecked(isEnabled);
		this.playState.filterPlugin.setEnabled(isEnabled);

		// If the name box is not empty, the current filters are first saved under that name. The
		// dialog then switches to a list of the .txt and .dseq files in the eqs folder.
		btnUsePreset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!editTextPreset.getText().toString().isEmpty()) {
					saveFilterToFile(new File(eqsFolder,
									editTextPreset.getText().toString()+".dseq"),
									playState.filterPlugin);
				}
				View eqDialog = inflater.inflate(R.layout.eq_selector, null);
				Button cancel = eqDialog.findViewById(R.id.cancel);
				ListView list = eqDialog.findViewById(R.id.eq_list);
				dialog.setContentView(eqDialog);

				if (!eqsFolder.exists()) {
					eqsFolder.mkdir();
				}
				String[] patches = eqsFolder.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name.toLowerCase().endsWith(".txt")) {
							return true;
						}
						return name.toLowerCase().endsWith(".dseq");
					}
				});
				// list() returns null when the folder cannot be read; the handler then stops with
				// the picker still shown.
				if (patches == null) {
					return;
				}
				List<String> patches_list = Arrays.asList(patches);
				list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, patches_list));

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Goes back to the main view without changing anything.
						dialog.setContentView(filterDialog);
					}
				});

				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The row text is the bare file name, so it is resolved against the eqs
						// folder.
						String item = ((TextView)view).getText().toString();
						File file = new File(eqsFolder, item);
						if (!file.exists()) {
							Log.d("FiltersDialog", "eq file missing");
							return;
						}

						FilterParser.ParametricEq eqData = new FilterParser.ParametricEq();
						byte[] bytes = Utils.readFile2(file);

						// Unreadable or too-short files return before anything is cleared, so the
						// current filters remain.
						if (bytes == null || bytes.length < 4) {
							return;
						}

						// From here on the plugin is emptied and rebuilt from the file, starting
						// from 0 dB preamp.
						itemsRoot.removeAllViews();
						playState.filterPlugin.reset();
						playState.filterPlugin.getPreAmp().setGain(0);

						// Name without its last extension: 'bass.eq.txt' becomes 'bass.eq'. For
						// the '#'-separated format this is later replaced by the name stored in
						// the file.
						String name = file.getName();
						if (name.contains(".")) {
							int index = name.lastIndexOf(".");
							presetName = name.substring(0, index);
						} else {
							presetName = name;
						}
						editTextPreset.setText(presetName);
						// Content that starts with this four-byte signature is the '#'-separated
						// format that saveFilterToFile writes, and substring(5) skips the
						// signature and the separator after it. Any other content goes to
						// FilterParser.parse.
						if (bytes[0] == 68 && bytes[1] == 83 && bytes[2] == 69 && bytes[3] == 81) {
							String filter = new String(bytes, StandardCharsets.UTF_8);
							String[] biquads = filter.substring(5).split("#");
							// The first field is the preset name and the last is the preamp. Each
							// field in between is one filter config, keyed by a fresh random id.
							LinkedList<String> bqsList = new LinkedList<>(Arrays.asList(biquads));
							presetName = bqsList.removeFirst();
							// Commas become dots so values written with a decimal comma still
							// parse.
							eqData.preamp = Double.parseDouble(bqsList.removeLast().replace(",", "."));
							for (String bq : bqsList) {
								String uid = UUID.randomUUID().toString();
								eqData.configs.put(uid, bq);
							}
						} else {
							eqData = FilterParser.parse(bytes);
							if (eqData == null) {
								Log.d("FiltersDialog", "eq data null");
								return;
							}
						}
						for (Map.Entry<String, String> entry : eqData.configs.entrySet()) {
							String key = entry.getKey();
							// Each config is ';'-separated: type ordinal, frequency, gain, width,
							// bandwidth/slope flag, corner flag, enabled. Numbers may use a
							// decimal comma, and the first field must be a valid BiquadType
							// ordinal.
							String[] params = eqData.configs.get(key).split(";");
							FilterItemHolder holder = new FilterItemHolder();
							int typeInt = Integer.parseInt(params[0]);
							BiquadType type = BiquadType.values()[typeInt];
							double freq = Double.parseDouble(params[1].replace(",", "."));
							double gain = Double.parseDouble(params[2].replace(",", "."));
							double b_q_s = Double.parseDouble(params[3].replace(",", "."));
							boolean isBandwidthSlope = Boolean.parseBoolean(params[4]);
							boolean isCornerFreq = Boolean.parseBoolean(params[5]);
							boolean isEnabled = Boolean.parseBoolean(params[6]);
							View v;
							// The three gain-bearing types need the layout that has gain controls.
							if (type.equals(BiquadType.LOW_SHELF) || type.equals(BiquadType.HIGH_SHELF) ||
									type.equals(BiquadType.PEAKING)) {
								v = inflater.inflate(R.layout.biquad_item, null);
							} else {
								v = inflater.inflate(R.layout.biquad_item_no_gain, null);
							}
							FilterPlugin.BiquadParams filterParams =
									new FilterPlugin.BiquadParams(key, type, freq,
											gain, b_q_s,
											isCornerFreq, isBandwidthSlope,
											playState.current_samplerate,
											isEnabled,
											playState.current_channel_count);
							// Added to the plugin before addItem, whose listeners and initial
							// setChecked look the filter up by id.
							playState.filterPlugin.addFilter(filterParams);
							addItem(v, holder, filterParams);
							v.setTag(holder);
							itemsRoot.addView(v);
						}
						playState.filterPlugin.getPreAmp().setGain(eqData.preamp);
						// The (int) cast truncates toward zero: a preamp of -3.55 gives -35 and
						// progress 165. If that changes the bar, its listener then re-applies -3.5
						// dB.
						seekBarPreAmp.setProgress(200+((int)(eqData.preamp*10)));
						adjustScrollView();
						dialog.setContentView(filterDialog);
						playState.filterPlugin.setPresetName(presetName);
						// Re-saves the loaded preset under the file's path, which also records it
						// in preferences.
						saveFilterToFile(file, playState.filterPlugin);
					}
				});
			}
		});

		// Each toggle is stored and applied to the plugin immediately.
		biquadsEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.setBoolean("Biquads.Enabled", isChecked);
				playState.filterPlugin.setEnabled(isChecked);
			}
		});

		// Preamp buttons step one tenth of a dB within progress 0..400, and the bar's listener
		// applies the gain.
		btnDecPreAmp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = seekBarPreAmp.getProgress();
				if (progress > 0) {
					--progress;
				}
				seekBarPreAmp.setProgress(progress);
			}
		});

		btnIncPreAmp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = seekBarPreAmp.getProgress();
				if (progress < 400) {
					++progress;
				}
				seekBarPreAmp.setProgress(progress);
			}
		});

		// Unlike the per-filter bars, the preamp is applied on every change, at (p-200)*0.1 dB;
		// for example 180 gives -2.0 dB.
		seekBarPreAmp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				double preamp = (progress - 200) * 0.1;
				playState.filterPlugin.getPreAmp().setGain(preamp);
				textViewPreAmp.setText(String.format(Locale.US, "PreAmp (%.1fdB)", preamp));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// After confirmation, removes every row and filter, zeroes the preamp, clears the name box
		// and blanks the stored preference.
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
						.setMessage("Really remove filters?")
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								itemsRoot.removeAllViews();
								playState.filterPlugin.reset();
								playState.filterPlugin.getPreAmp().setGain(0);
								// Progress 200 is 0 dB.
								seekBarPreAmp.setProgress(200);
								editTextPreset.setText("");
								saveFilterToPreferences("");
								// Resets the scroll area to wrap its content, because no rows are
								// left.
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.MATCH_PARENT,
														LinearLayout.LayoutParams.WRAP_CONTENT);
								scrollView.setLayoutParams(params);
								dialog.dismiss();
							}
						})
						.show();
			}
		});

		// Closing saves only when a name is entered and there is something to keep, meaning at
		// least one filter or a nonzero preamp. The preset then goes to droidsound/eqs/<name>.dseq
		// and to preferences.
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presetName = editTextPreset.getText().toString();
				if (presetName.isEmpty()) {
					dismiss();
					return;
				}
				if (playState.filterPlugin.filters.isEmpty() &&
						playState.filterPlugin.getPreAmp().getDbGain() == 0.0) {
					dismiss();
					return;
				}
				playState.filterPlugin.setPresetName(presetName);
				File eqFolder = new File(Environment.getExternalStorageDirectory(),
						"droidsound/eqs/");
				if (!eqFolder.exists()) {
					eqFolder.mkdir();
				}
				File presetFile = new File(eqFolder, presetName+".dseq");
				saveFilterToFile(presetFile, playState.filterPlugin);
				dismiss();
			}
		});

		// Rebuilds rows from each existing filter's stored config string. addFilter is not called
		// because these filters are already in the plugin.
		if (!playState.filterPlugin.filters.isEmpty()) {
			for (BiquadFilter bq : playState.filterPlugin.filters) {
				String key = bq.filterId;
				String[] params = bq.config.split(";");
				FilterItemHolder holder = new FilterItemHolder();
				int typeInt = Integer.parseInt(params[0]);
				BiquadType type = BiquadType.values()[typeInt];
				double freq = Double.parseDouble(params[1].replace(",", "."));
				double gain = Double.parseDouble(params[2].replace(",", "."));
				double b_q_s = Double.parseDouble(params[3].replace(",", "."));
				boolean isBandwidthSlope = Boolean.parseBoolean(params[4]);
				boolean isCornerFreq = Boolean.parseBoolean(params[5]);
				boolean filterEnabled = Boolean.parseBoolean(params[6]);
				View v;
				if (type.equals(BiquadType.LOW_SHELF) || type.equals(BiquadType.HIGH_SHELF) ||
						type.equals(BiquadType.PEAKING)) {
					v = inflater.inflate(R.layout.biquad_item, null);
				} else {
					v = inflater.inflate(R.layout.biquad_item_no_gain, null);
				}
				FilterPlugin.BiquadParams filterParams =
						new FilterPlugin.BiquadParams(key, type, freq,
								gain, b_q_s,
								isCornerFreq, isBandwidthSlope,
								playState.current_samplerate,
								filterEnabled,
								playState.current_channel_count);

				addItem(v, holder, filterParams);
				v.setTag(holder);
				itemsRoot.addView(v);
			}
		}

		// Swaps in the creator view. This local filterDialog hides the field of the same name,
		// which is why the creator's cancel and OK restore FiltersDialog.this.filterDialog.
		addFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View filterDialog = inflater.inflate(R.layout.filters_creator_dialog, null);
				dialog.setContentView(filterDialog);
				biquadType = filterDialog.findViewById(R.id.filterType);
				Button decrFreq = filterDialog.findViewById(R.id.decrFreq);
				Button incrFreq = filterDialog.findViewById(R.id.incrFreq);
				Button decrGain = filterDialog.findViewById(R.id.decrGain);
				Button incrGain = filterDialog.findViewById(R.id.incrGain);
				Button decrBandwidth = filterDialog.findViewById(R.id.decrBandwidth);
				Button incrBandwidth = filterDialog.findViewById(R.id.incrBandwidth);
				Button decrSlope = filterDialog.findViewById(R.id.decrSlope);
				Button incrSlope = filterDialog.findViewById(R.id.incrSlope);
				Button decrQfactor = filterDialog.findViewById(R.id.decrQfactor);
				Button incrQfactor = filterDialog.findViewById(R.id.incrQfactor);

				SeekBar seekBarFreq = filterDialog.findViewById(R.id.seekFreq);
				SeekBar seekBarGain = filterDialog.findViewById(R.id.seekGain);
				SeekBar seekBarBandwidth = filterDialog.findViewById(R.id.seekBandwidth);
				SeekBar seekBarSlope = filterDialog.findViewById(R.id.seekSlope);
				SeekBar seekBarQfactor = filterDialog.findViewById(R.id.seekQfactor);

				TextView tvFreq = filterDialog.findViewById(R.id.filterFreq);
				TextView tvGain = filterDialog.findViewById(R.id.filterGain);
				TextView tvBandwidth = filterDialog.findViewById(R.id.filterBandwidth);
				TextView tvSlope = filterDialog.findViewById(R.id.filterSlope);
				TextView tvQfactor = filterDialog.findViewById(R.id.filterQFactor);

				CheckBox cbCornerFreq = filterDialog.findViewById(R.id.cbCornerFreq);
				CheckBox cbFixed_Q_S = filterDialog.findViewById(R.id.cbFixedQ_S);
				// Starts in fixed mode, where OK uses the default width for the chosen type.
				cbFixed_Q_S.setChecked(true);
				Button dismiss = filterDialog.findViewById(R.id.filters_dismiss);
				Button ok = filterDialog.findViewById(R.id.ok);

				// Uses the same labels as the rows, so spinner positions equal BiquadType
				// ordinals.
				ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinner_items_filters);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				biquadType.setAdapter(adapter);

				seekBarGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						float gain = (float) ((progress - 200) * 0.1);
						tvGain.setText(String.format(Locale.US, "Gain (%.1fdB)", gain));
						FiltersDialog.this.gain = gain;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				// Slope, Q and bandwidth exclude each other: moving one zeroes the other two bars
				// and fields, and a move by the user leaves fixed mode.
				seekBarSlope.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						float slope = (float) (progress * 0.01);
						tvSlope.setText(String.format(Locale.US, "Slope (%.2f dB/Oct)", slope));
						FiltersDialog.this.slope = slope;
						seekBarQfactor.setProgress(0);
						seekBarBandwidth.setProgress(0);
						qfactor = 0;
						bandwidth = 0;
						if (fromUser) {
							cbFixed_Q_S.setChecked(false);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				// Same exclusive rule as slope; the buttons keep the bar at 0..3000, which is Q
				// 0..30.
				seekBarQfactor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						float qfactor = (float) (progress * 0.01);
						tvQfactor.setText(String.format(Locale.US, "Q-factor (%.4f)", qfactor));
						FiltersDialog.this.qfactor = qfactor;
						seekBarSlope.setProgress(0);
						seekBarBandwidth.setProgress(0);
						slope = 0;
						bandwidth = 0;
						if (fromUser) {
							cbFixed_Q_S.setChecked(false);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				seekBarBandwidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						float bandwidth = (float) (progress * 0.01);
						tvBandwidth.setText(String.format(Locale.US, "Bandwidth (%.2f Oct)", bandwidth));
						FiltersDialog.this.bandwidth = bandwidth;
						seekBarSlope.setProgress(0);
						seekBarQfactor.setProgress(0);
						slope = 0;
						qfactor = 0;
						if (fromUser) {
							cbFixed_Q_S.setChecked(false);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				// Same 20 Hz floor as the rows; the creator's label carries no corner or center
				// tag.
				seekBarFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (progress < 20) {
							progress = 20;
						}
						tvFreq.setText(String.format(Locale.US, "Frequency (%sHz)", progress));
						freq = progress;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (seekBar.getProgress() < 20) {
							seekBar.setProgress(20);
						}
					}
				});

				incrFreq.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int progress = seekBarFreq.getProgress();
						if (progress < 20000) {
							++progress;
						}
						seekBarFreq.setProgress(progress);
					}
				});

				decrFreq.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int progress = seekBarFreq.getProgress();
						if (progress > 20) {
							--progress;
						}
						seekBarFreq.setProgress(progress);
					}
				});

				// Width buttons keep the bar at 0..3000 and always leave fixed mode, even when the
				// value does not change.
				incrBandwidth.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int progress = seekBarBandwidth.getProgress();
						if (progress < 3000) {
							++progress;
						}
						seekBarBandwidth.setProgress(progress);
						cbFixed_Q_S.setChecked(false);
					}
				});

				decrBandwidth.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int progress = seekBarBandwidth.getProgress();
						if (progress > 0) {
							--progress;
						}
						seekBarBandwidth.setProgress(progress);
						cbFixed_Q_S.setChecked(false);
					}
				});

				incrQfactor.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int progress = seekBarQfactor.getProgress();
						if (progress < 3000) {
							++progress;
						}
						seekBarQfactor.setProgress(progress);
						cbFixed_Q_S.setChecked(false);
					}
				});

				decrQfactor.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int progress = seekBarQfactor.getProgress();
						if (progress > 0) {
							--progress;
						}
						seekBarQfactor.setProgress(progress);
						cbFixed_Q_S.setChecked(false);
					}
				});

				incrSlope.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int progress = seekBarSlope.getProgress();
						if (progress < 3000) {
							++progress;
						}
						seekBarSlope.setProgress(progress);
						cbFixed_Q_S.setChecked(false);
					}
				});

				decrSlope.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int progress = seekBarSlope.getProgress();
						if (progress > 0) {
							--progress;
						}
						seekBarSlope.setProgress(progress);
						cbFixed_Q_S.setChecked(false);
					}
				});

				// Gain buttons keep progress at 0..400, which is -20..+20 dB.
				incrGain.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int progress = seekBarGain.getProgress();
						if (progress < 400) {
							++progress;
						}
						seekBarGain.setProgress(progress);
					}
				});

				decrGain.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int progress = seekBarGain.getProgress();
						if (progress > 0) {
							--progress;
						}
						seekBarGain.setProgress(progress);
					}
				});

				// Turning fixed mode back on zeroes all three width choices.
				cbFixed_Q_S.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							qfactor = 0;
							slope = 0;
							bandwidth = 0;
							seekBarQfactor.setProgress(0);
							seekBarSlope.setProgress(0);
							seekBarBandwidth.setProgress(0);
						}
					}
				});

				biquadType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Positions 0 and 1, the pass filters, force a corner frequency; 2..5
						// force center; only 6 and 7, the shelves, let the user choose.
						selectedBiquad = BiquadType.values()[position];
						if (position == 0 || position == 1) {
							cbCornerFreq.setChecked(true);
							cbCornerFreq.setEnabled(false);
						} else if (position == 2 || position == 3 || position == 4 || position == 5){
							cbCornerFreq.setChecked(false);
							cbCornerFreq.setEnabled(false);
						} else {
							cbCornerFreq.setChecked(false);
							cbCornerFreq.setEnabled(true);
						}
						// PEAK | LOW && HIGH SHELF
						seekBarGain.setEnabled(position > 4);
						// Gain is enabled for positions 5..7.
						decrGain.setEnabled(position > 4);
						incrGain.setEnabled(position > 4);
						// Disable Bandwidth for SHELF FILTERS
						seekBarBandwidth.setEnabled(position < 6);
						decrBandwidth.setEnabled(position < 6);
						incrBandwidth.setEnabled(position < 6);
						// Only LOW | HIGH SHELF
						seekBarSlope.setEnabled(position > 5);
						decrSlope.setEnabled(position > 5);
						incrSlope.setEnabled(position > 5);
						// Bandwidth only for PEAK
						seekBarBandwidth.setEnabled(position == 5);
						decrBandwidth.setEnabled(position == 5);
						incrBandwidth.setEnabled(position == 5);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

				dismiss.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.setContentView(FiltersDialog.this.filterDialog);
					}
				});

				// Builds the new filter from creator state. An explicit bandwidth wins over slope,
				// and slope wins over Q; fixed mode, or no choice at all, falls back to the type's
				// default width.
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FilterItemHolder item = new FilterItemHolder();
						View item_view;

						if (selectedBiquad.equals(BiquadType.LOW_SHELF) ||
								selectedBiquad.equals(BiquadType.HIGH_SHELF) ||
								selectedBiquad.equals(BiquadType.PEAKING)) {
							item_view = inflater.inflate(R.layout.biquad_item, null);
						} else {
							item_view = inflater.inflate(R.layout.biquad_item_no_gain, null);
						}
						double b_q_s = 0;
						boolean isBandwidth_Slope = false;
						if (!cbFixed_Q_S.isChecked()) {
							// Here bandwidth is the field; the local variable of the same name is
							// declared only further down.
							if (bandwidth > 0) {
								b_q_s = bandwidth;
								isBandwidth_Slope = true;
							} else if (slope > 0) {
								b_q_s = slope;
								isBandwidth_Slope = true;
							} else if (qfactor > 0) {
								b_q_s = qfactor;
							}
						} else {
							if (selectedBiquad == BiquadType.LOW_SHELF || selectedBiquad == BiquadType.HIGH_SHELF ) {
								b_q_s = FIXED_S;
							} else if (selectedBiquad == BiquadType.NOTCH) {
								b_q_s = 30;
							} else {
								b_q_s = FIXED_Q;
							}
						}
						// Covers fixed mode being off while all three values are still 0.
						if (b_q_s == 0) {
							if (selectedBiquad == BiquadType.LOW_SHELF || selectedBiquad == BiquadType.HIGH_SHELF ) {
								b_q_s = FIXED_S;
							} else if (selectedBiquad == BiquadType.NOTCH) {
								b_q_s = 30;
							} else {
								b_q_s = FIXED_Q;
							}
						}
						double bandwidth = b_q_s;
						// A shelf slope chosen by the user is divided by 12 before it is stored,
						// so 6 becomes 0.5.
						if ((selectedBiquad == BiquadType.LOW_SHELF || selectedBiquad == BiquadType.HIGH_SHELF) && isBandwidth_Slope) {
							bandwidth = b_q_s / 12.0;
						}
						boolean isCornerFreq = false;
						// Shelves take the corner choice from the checkbox, pass filters are
						// always corner, and every other type is center.
						if (selectedBiquad == BiquadType.LOW_SHELF || selectedBiquad == BiquadType.HIGH_SHELF) {
							isCornerFreq = cbCornerFreq.isChecked();
						}
						if (selectedBiquad == BiquadType.LOW_PASS || selectedBiquad == BiquadType.HIGH_PASS) {
							isCornerFreq = true;
						}
						BiquadType type = selectedBiquad;
						// A new filter gets a random UUID as its id and starts enabled.
						String filterId = UUID.randomUUID().toString();
						FilterPlugin.BiquadParams params =
								new FilterPlugin.BiquadParams(filterId, type, freq, gain, bandwidth,
										isCornerFreq, isBandwidth_Slope,
										playState.current_samplerate,
										true,
										playState.current_channel_count);
						// Added to the plugin before addItem binds the row, because the row's
						// listeners look the filter up by id.
						playState.filterPlugin.addFilter(params);
						addItem(item_view, item, params);
						item_view.setTag(item);
						itemsRoot.addView(item_view);
						dialog.setContentView(FiltersDialog.this.filterDialog);
						adjustScrollView();
					}
				});

				// Defaults are set after the listeners so labels and fields update: 100 Hz,
				// progress 200 for 0 dB gain, and no width chosen.
				seekBarFreq.setProgress(100);
				seekBarGain.setProgress(200);
				seekBarQfactor.setProgress(0);
				seekBarSlope.setProgress(0);
				seekBarBandwidth.setProgress(0);
			}
		});

		// Sizes the scroll area for the rows rebuilt above.
		adjustScrollView();

		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Syncs the bar from the plugin's preamp using the same truncating cast as a load, so
		// -3.55 dB gives progress 165.
		seekBarPreAmp.setProgress(200+(int)(playState.filterPlugin.getPreAmp().getDbGain()*10));
		editTextPreset.setText(playState.filterPlugin.getPresetName());

		return dialog;
	}

	/**
	 * Per-row state, kept as the row view's tag: references to the row's views, plus the last
	 * values its bars produced, which are pushed to the filter on release. Gain views stay null
	 * for rows inflated from the layout without gain.
	 */
	private static class FilterItemHolder {
		private String filterId;
		private TextView tvFilterName;
		private CheckBox cbEnabled;
		private Button btnDecFreq;
		private Button btnIncFreq;
		private Button btnDecGain;
		private Button btnIncGain;
		private Button btnDecBW_Q_S;
		private Button btnIncBW_Q_S;
		private TextView tvRemove;
		private TextView tvFreq;
		private TextView tvGain;
		private TextView tvBandwidth_Q_S;
		private SeekBar sbFreq;
		private SeekBar sbGain;
		private SeekBar sbBW_Q_S;
		private boolean isBandwidth_Slope;
		private boolean isCornerFreq;
		private int sampleRate;
		private BiquadType type;
		private double freq;
		private double gain;
		/**
		 * Width in the filter's own unit. On load it holds the exact stored value rather than the
		 * bar's hundredths.
		 */
		private double bw_q_s;
	}
}
