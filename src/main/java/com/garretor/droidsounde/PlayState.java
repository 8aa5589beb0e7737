package com.garretor.droidsounde;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.ArraySet;
import android.widget.SeekBar;

import com.garretor.droidsounde.database.SongDatabase;
import com.garretor.droidsounde.playlistview.PlayListView;
import com.garretor.droidsounde.plugins.DroidSoundPlugin;
import com.garretor.droidsounde.plugins.EffectsPlugin;
import com.garretor.droidsounde.plugins.FilterPlugin;
import com.garretor.droidsounde.service.PlayQueue;
import com.garretor.droidsounde.service.Player;
import com.garretor.droidsounde.utils.CueFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * The one state shared by the activity, the service, the player thread and the dialogs, reached
 * through PlayerActivity.getState().
 */
public class PlayState {
    /** Where the covers of the current stream are, and the names an archive scan extracted. */
    public static class CoverPath {
        public String netradioPath = "";
        public ArraySet<String> extractfileNames = new ArraySet<>();
    }

    public Context context;
    public File modsDir;
    public String external_sdcard_path = "";
    public CoverPath coverPath = new CoverPath();

    // playback
    public PlayerServiceConnection playerServiceConnection;
    public Player player;
    public PlayQueue currentQueue;
    public DroidSoundPlugin currentPlugin;
    public CueFile cuefile;
    public RingToneCreator.RingTone currentRingTone;
    public SongDatabase songDatabase;
    public PlayListView playListView, playlistsListView;

    // the current song, as the player reports it
    public SongFile songFile;
    public String reference;
    public String fileToPlay;
    public Map<String, Object> songDetails;
    public String songTitle, songComposer, subsongTitle, subsongComposer, songSource, songCopyright, songFormat;
    public String song_metadata, song_metadata_mono;
    public Typeface UI_typeface_mono;
    public String currentPluginName = "";
    public int songLength;
    public long songPos;
    public int songState;
    public int subTune, subTuneCount, defaultsubTune, defaultSonglength;
    public int buffering;
    public boolean canSeek, songInited, songSelected;
    public boolean isPaused, isStopped = true, isNetRadio, gapless;
    public int audioSession = -1;
    public int current_samplerate, current_channel_count;
    public SeekBar songSeeker;
    public int seekingSong;
    public float rating;
    public int dbID, modland_dbID;

    // play modes
    public int loopMode, shuffleState;
    public boolean songRepeat, genericLooping, shuffleSongs, partyShuffleSongs;
    public boolean started_from_subtune, playlist_single_entry_mode;

    // effects
    public EffectsPlugin.VolumePlugin volume_plugin;
    public EffectsPlugin.SharpenPlugin sharpen_plugin;
    public FilterPlugin filterPlugin;
    public float volume_level_song, volume_level_plugin;
    public boolean enabledDownmix;
    public boolean useRG;
    public int rg_mode, rg_source;

    // the row a list sheet or menu works on
    public int currentView, position, type, datasource;
    public SongFile operationSong;
    public String operationTitle;
    public int operationTuneCount;

    // search
    /** The fields searched; null until the search settings set them (TITLE is searched then). */
    public ArrayList<String> search_items;
    public int search_source;

    public Dialog progressDialog;
    public boolean scan_progress_ui_enabled;
    public boolean widgetEnabled, isImmersive;
}
