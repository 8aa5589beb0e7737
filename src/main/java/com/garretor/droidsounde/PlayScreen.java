/*
 * Builds and drives the player's play screen: the constructor inflates one layout, caches its
 * views and wires every control (play, pause, stop, previous, next, repeat, shuffle, seek,
 * favourite, subtune picker) to the player connection and the shared PlayState. The playback side
 * pushes key/value info maps into update(), which copies them into PlayState, refreshes the time,
 * subtune and transport widgets, and calls updateInfo() when more than playback progress changed.
 * updateInfo() rebuilds the variables map from the accumulated song details, chooses the artwork,
 * shader view and background, and composes the metadata text that it stores back on PlayState.
 * Rating writes go through one static single-thread executor, so they run in submission order,
 * while rating reads run on the calling thread. MetaInfoDialog renders an HTML string and a
 * monospace string in a sized popup.
 */
package com.garretor.droidsounde;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.util.ArraySet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garretor.droidsounde.service.WidgetService;
import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Although it extends PreferenceActivity, the code here creates it with its own constructor and
 * works only through the Activity it is given; callers attach the view from getView() themselves.
 */
public class PlayScreen  extends PreferenceActivity {

    private final String TAG = "PlayScreen";

    private final Context context;
    private final Activity activity;
    private final PlayerServiceConnection player;
    private final ViewGroup parent;
    private final CardView playscreen_cardview;
    private final RelativeLayout playscreen_layout;
    private final ImageView imageView;
    private final ImageView imageViewFull;
    /**
     * Corner radius and elevation in pixels, from 12dp and 2dp times the screen density; with
     * density 3.0 they are 36px and 6px. They give the card its playing look and are set to 0 when
     * stopped or when cover art should fill the card.
     */
    private final float cardView_radius;
    private final float cardView_elevation;

    /**
     * Two shader views share the layout; dse_glslView always points at one of them, and the play,
     * next and previous handlers enable or disable only that one.
     */
    protected GLSLView dse_glslView_background;
    protected GLSLView dse_glslView_frame;
    protected GLSLView dse_glslView;
    /**
     * Public and not final because removeVisualizer() sets it to null.
     */
    public DSEVisualizer dse_visualizer;
    /**
     * Reassigned by getRating() from PlayerActivity.getState(); the listeners read
     * PlayScreen.this.state each time, so they act on the replacement object rather than the one
     * passed to the constructor.
     */
    private PlayState state;

    private final ImageView songFavourite;
    private final ImageButton shuffleButton;
    private final ImageButton repeatButton;
    private final ImageButton playButton;
    private final ImageButton pauseButton;
    private final TextView songSecondsText;
    private final TextView songTotalText;
    private final TextView songSubtunesText;
    private final SeekBar songSeeker;
    private TextView infoTitle;
    private TextView infoBasicInfo;
    private TextView infoSubtitle;

    /**
     * Last card side in dp applied for each orientation; both start at 0, which lies outside both
     * clamped ranges, so the first updateCardView call per orientation always lays out the card.
     */
    private int cardview_side_port_px;
    private int cardview_side_land_px;

    private Toast buttonToast;

    private final DisplayMetrics metrics;

    /**
     * Kept so updateInfo() can dismiss an open subtune picker or metadata dialog once the song
     * details change.
     */
    private SubtunesDialog subtunesDialog;

    private MetaInfoDialog metaInfoDialog;

    /**
     * Per-song lookup table built by updateInfo() from state.songDetails plus derived keys such as
     * "all", "title" and "sizeText"; it is cleared at the start of each updateInfo() call.
     */
    private Map<String,Object> variables = new HashMap<>();
    /**
     * Counts updateInfo() calls; taken modulo the number of cover images found, it makes each
     * refresh show the next picture of the song's folder.
     */
    private int cover_counter;
    /**
     * Last raw position in milliseconds written to the time text; it starts at -1 so the first
     * reported position, even 0, is always shown.
     */
    private long oldSeconds = -1;

    /**
     * Static, so every PlayScreen instance shares the same worker thread and rating writes from
     * all of them are queued one after another.
     */
    private static final ExecutorService ioExec = Executors.newSingleThreadExecutor();

    /**
     * Resets the elapsed-time text to 00:00 and the seekbar to 0; the text change is queued on the
     * view while the progress change happens immediately on the calling thread.
     */
    public void setSongSecondsText() {
        // post to the UI thread
        songSecondsText.post(() ->
                songSecondsText.setText(String.format(Locale.US, "%02d:%02d", 0, 0)));
        songSeeker.setProgress(0);
    }

    /**
     * Order matters here: metrics, the layout and the card view must be assigned before
     * updateCardView() reads them, and state must be set before setFonts() writes the typeface
     * into it.
     */
    public PlayScreen(PlayState state, PlayerServiceConnection player, Activity activity) {
        this.player = player;
        this.state = state;
        this.activity = activity;
        // The application context outlives the activity; it is used below for strings, services
        // and the cache directory.
        context = activity.getApplicationContext();
        state.isStopped = true;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = (ViewGroup) inflater.inflate(R.layout.info2,null);
        metrics = activity.getResources().getDisplayMetrics();
        imageView = (ImageView) parent.findViewById(R.id.playscreen_imageView2);
        imageViewFull = (ImageView) parent.findViewById(R.id.playscreen_imageViewFull);

        playscreen_layout = (RelativeLayout) parent.findViewById(R.id.play_screen_layout);
        playscreen_cardview = (CardView) parent.findViewById(R.id.play_screen_cardview);
        // Pixel values are derived once from density; updateCardView, start_song and updateInfo
        // reuse them.
        cardView_radius = 12 * metrics.density;
        cardView_elevation = 2 * metrics.density;

        // Applies the not-playing look (no radius, no elevation, fixed background colour) before
        // anything is playing.
        updateCardView(false);

        setFonts();

        // create and init GLSLViews
        dse_glslView_background = parent.findViewById(R.id.glslView_background);
        dse_glslView_frame = parent.findViewById(R.id.glslView);
        // Both shader views are initialised and kept disabled until playback starts; only later
        // handlers turn the active one on.
        dse_glslView_frame.init();
        dse_glslView_background.init();
        dse_glslView_frame.isEnabled(false);
        dse_glslView_background.isEnabled(false);
        // choose the current glslView
        if(Utils.getBoolean("glsl_background_enabled", false)) {
            dse_glslView = dse_glslView_background;
        } else {
            dse_glslView = dse_glslView_frame;
        }

        // create and init DSEVisualizer
        dse_visualizer = parent.findViewById(R.id.visualizerView);
        dse_visualizer.initialize();

        songFavourite = parent.findViewById(R.id.favourite);
        // Toggles the heart, derives the directory and file name to store the rating under,
        // updates the queue and state immediately, queues the database write and refreshes the
        // other lists. Example: a reference starting with /mnt/MLDB and a played path ending
        // ".../pub/modules/Artist/song.mod" gives currFilePath ".../pub/modules/Artist"; the text
        // after "/pub/modules/" (13 characters) is "Artist", so the stored directory becomes
        // "/mnt/MLDB/Artist".
        songFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PlayScreen.this.state.songFile == null) {
                    // state is uninitialized
                    return;
                }
                // first gather current state of favourite button
                boolean currState = songFavourite.isActivated();
                currState = !currState;
                songFavourite.setActivated(currState);
                // then db stuff
                String currFile = PlayScreen.this.state.songFile.getPath();
                int lastSlash = currFile.lastIndexOf("/");
                String currFileName = currFile.substring(lastSlash + 1);
                String currFilePath = currFile.substring(0, lastSlash);
                // NetRadio, streams and files played from world tracker should be handled
                if (!currFile.equals(PlayScreen.this.state.reference)) {
                    // The reference replaces name and directory only when the played path differs
                    // from it, the played directory contains ":/" and the reference is not under
                    // /mnt/MLDB/; local files keep the names taken from songFile.
                    if (currFilePath.contains(":/") && !PlayScreen.this.state.reference.contains("/mnt/MLDB/")) {
                        // NetRadio or files played from world tracker
                        lastSlash = PlayScreen.this.state.reference.lastIndexOf("/");
                        currFileName = PlayScreen.this.state.reference.substring(lastSlash + 1);
                        currFilePath = PlayScreen.this.state.reference.substring(0, lastSlash);
                    }
                }
                // For MLDB entries the directory must contain "/pub/modules/"; otherwise the click
                // returns here, after the heart was toggled but before anything is stored.
                if(PlayScreen.this.state.reference.startsWith("/mnt/MLDB")) {
                    if(currFilePath.contains("/pub/modules/")) {
                        int index = currFilePath.indexOf("/pub/modules/");
                        currFilePath = "/mnt/MLDB/" + currFilePath.substring(index + 13);
                    } else {
                        // not started from remote dir
                        return;
                    }
                }
                // Ratings are binary here: 1 when the heart is active, 0 when not.
                PlayScreen.this.state.currentQueue.setCurrentRating(currState ? 1 : 0);
                PlayScreen.this.state.rating = currState ? 1f : 0f;
                // The lambda below needs effectively final values, and currFileName and
                // currFilePath were reassigned above, hence these copies.
                String finalCurrFileName = currFileName;
                String finalCurrFilePath = currFilePath;
                // update the rating in the database off the UI thread
                ioExec.execute(() ->
                    PlayScreen.this.state.songDatabase.addRating(PlayScreen.this.state, PlayScreen.this.state.rating, finalCurrFilePath, finalCurrFilePath, finalCurrFileName));
                // These refreshes run immediately on the UI thread, while the database write is
                // still queued on ioExec, so a list may be redrawn before the new rating is
                // stored.
                PlayerActivity.updateFileViewCursor();
                PlayerActivity.updatePlaylistsView();
                PlayerActivity.updateSearchView();
            }
        });
        shuffleButton = parent.findViewById(R.id.shuffle_button);

        repeatButton = parent.findViewById(R.id.repeat_button);
        ImageButton stopButton = parent.findViewById(R.id.stop_button);
        playButton = parent.findViewById(R.id.play_button);
        pauseButton = parent.findViewById(R.id.pause_button);
        ImageButton backButton = parent.findViewById(R.id.back_button);
        ImageButton fwdButton = parent.findViewById(R.id.fwd_button);
        TextView moreButton = parent.findViewById(R.id.more_vert_button);

        songSecondsText = parent.findViewById(R.id.seconds_text);
        songTotalText = parent.findViewById(R.id.total_text);
        songSubtunesText = parent.findViewById(R.id.songs_text);
        songSeeker = parent.findViewById(R.id.song_seek);

        // Copies max and progress from the seekbar previously held in state, so a newly built
        // screen continues at the same position, then stores this seekbar in state.songSeeker in
        // its place.
        if(state != null) {
            songSeeker.setEnabled(state.canSeek);
            if (state.songSeeker != null) {
                songSeeker.setMax(state.songSeeker.getMax());
                songSeeker.setProgress(state.songSeeker.getProgress());
            }
            state.songSeeker = songSeeker;
        }

        infoTitle = parent.findViewById(R.id.title_text);
        infoBasicInfo = parent.findViewById(R.id.basicInfo);
        infoTitle.setSelected(true);
        infoSubtitle = parent.findViewById(R.id.subtitle_text);
        // Black drop shadow with blur radius 5 and offset (4, 4) pixels keeps the text readable
        // over artwork and shader backgrounds.
        infoTitle.setShadowLayer(5.0f, 4.0f, 4.0f, Color.BLACK);
        infoSubtitle.setShadowLayer(5.0f, 4.0f, 4.0f, Color.BLACK);
        infoBasicInfo.setShadowLayer(5.0f, 4.0f, 4.0f, Color.BLACK);

        // The shared UI typeface is applied only when PlayerActivity has loaded one; otherwise the
        // layout's fonts stay.
        if(PlayerActivity.UI_typeface1 != null) {
            infoTitle.setTypeface(PlayerActivity.UI_typeface1);
            infoSubtitle.setTypeface(PlayerActivity.UI_typeface1);
            infoBasicInfo.setTypeface(PlayerActivity.UI_typeface1);

            songSecondsText.setTypeface(PlayerActivity.UI_typeface1);
            songTotalText.setTypeface(PlayerActivity.UI_typeface1);
            songSubtunesText.setTypeface(PlayerActivity.UI_typeface1);
        }

        // Sizes come from Constants in sp, so they scale with the user's font size setting.
        infoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.TITLE_SIZE_SP);
        infoSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.SUBTITLE_SIZE_SP);
        infoBasicInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.SUBTITLE_SIZE_SP);

        songSecondsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.SECONDS_SIZE_SP);
        songTotalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.SECONDS_SIZE_SP);
        songSubtunesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.SECONDS_SIZE_SP);
        // Shuffle colour mapping, also used by the shuffle click handler and updateInfo(): 1 shows
        // green, 2 yellow, any other value white.
        if (state.shuffleState == 1) {
            shuffleButton.setColorFilter(Color.argb(255, 0, 255, 0));
        } else if(state.shuffleState == 2) {
            shuffleButton.setColorFilter(Color.argb(255, 255, 255, 0));
        } else {
            shuffleButton.setColorFilter(Color.argb(255, 255, 255, 255));
        }

        // The bottom sheet is shown through the support fragment manager, so the activity must be
        // a FragmentActivity or the cast throws ClassCastException.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomBottomSheet leftoverDialog = new CustomBottomSheet(R.layout.bottomsheetdialog_playscreen, activity, PlayScreen.this.state);
                leftoverDialog.setRetainInstance(true);
                leftoverDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "CustomBottomSheet_playscreen");
            }
        });

        // Cycles loopMode 0 to 1 to 2 and back to 0: 1 repeats the current song, 2 sets generic
        // looping, 0 clears both. Example: loopMode 2 becomes (2 + 1) % 3 = 0, both flags turn
        // false and the icon turns white. update() applies the same mapping on every info refresh.
        repeatButton.setOnClickListener(view -> {

            this.state.loopMode = (this.state.loopMode + 1) % 3;
            if(this.state.loopMode == 2) {
                this.state.genericLooping = true;
                this.state.songRepeat = false;
                repeatButton.setImageResource(R.drawable.ic_repeat_36);
                repeatButton.setColorFilter(Color.argb(255, 0, 255, 0));
            } else if (this.state.loopMode == 1) {
                this.state.songRepeat = true;
                this.state.genericLooping = false;
                repeatButton.setImageResource(R.drawable.ic_repeat_one_36);
                repeatButton.setColorFilter(Color.argb(255, 0, 255, 0));
            } else {
                this.state.songRepeat = false;
                this.state.genericLooping = false;
                repeatButton.setImageResource(R.drawable.ic_repeat_36);
                repeatButton.setColorFilter(Color.argb(255, 255, 255, 255));
            }
            // Both flags are always sent, as option 4 and option 8 in string form, so the player
            // never keeps the value of the mode just left.
            player.setOption(4, Boolean.toString(this.state.songRepeat));
            player.setOption(8, Boolean.toString(this.state.genericLooping));

            // The mode is stored under a key taken from string resources; apply() writes it in the
            // background without blocking the click.
            SharedPreferences.Editor prefseditor = PlayerActivity.prefs.edit();
            prefseditor.putInt(context.getString(R.string.loopmode), this.state.loopMode);
            prefseditor.apply();
        });

        // Stop, play and pause delegate to the public methods below, which other code can call as
        // well.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stop_song();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start_song();
            }
        });
        pauseButton.setOnClickListener(view -> pause_song());

        // Steps back one subtune when the current subtune is above 0 and a subtune count is known,
        // except in single-entry playlist mode for a song started from a subtune, where it goes to
        // the previous playlist entry; at subtune 0 it always goes to the previous entry. Example:
        // subtune 3 becomes 2, setSubSong(2) is called and subtunechanged is true. The visualizer
        // restarts when an audio session exists, and the widget service is told whether the change
        // stayed inside the song.
        backButton.setOnClickListener(view -> {
            if(this.state != null && this.state.currentPlugin != null) {
                boolean subtunechanged = false;
                if(this.state.subTune > 0 && this.state.subTuneCount != 0) {
                    int oldSubtune = this.state.subTune;
                    int subTune = oldSubtune - 1;
                    if(subTune >= 0) {
                        if (this.state.started_from_subtune && this.state.playlist_single_entry_mode) {
                            player.playPrev();
                        } else {
                            this.state.subTune--;
                            player.setSubSong(this.state.subTune);
                            subtunechanged = true;
                        }
                    }
                } else {
                    player.playPrev();
                }

                if(this.state.audioSession >= 0) {
                    dse_visualizer.start(this.state.audioSession);
                    dse_glslView.isEnabled(true);
                }

                if(this.state.widgetEnabled) {
                    Intent intent = new Intent(context, WidgetService.class);
                    // The same one-element id array is used by each widget intent in this class.
                    int [] appWidgetIds  = new int[]{371198223};
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.putExtra(context.getString(R.string.playscreen_prev_song), subtunechanged);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                    context.startService(intent);
                }
            }
        });
        // A long press always jumps to the previous entry, ignoring subtunes; returning true
        // consumes the press so no click follows it.
        backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                player.playPrev();
                return true;
            }
        });
        // Acts only once a plugin is loaded. Advances one subtune while subTune + 1 is below
        // subTuneCount, else moves to the next playlist entry. Example: subtune 4 of 5 gives 5 <
        // 5, false, so playNext() runs; with a count of 0 it also runs playNext(). Single-entry
        // playlist mode for a song started from a subtune always uses playNext().
        fwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayScreen.this.state == null || PlayScreen.this.state.currentPlugin != null) {
                    if(PlayScreen.this.state != null) {
                        boolean subtunechanged = false;
                        if ((PlayScreen.this.state.subTune + 1) < PlayScreen.this.state.subTuneCount) {
                            if (PlayScreen.this.state.started_from_subtune && PlayScreen.this.state.playlist_single_entry_mode) {
                                player.playNext();
                            } else {
                                PlayScreen.this.state.subTune++;
                                player.setSubSong(PlayScreen.this.state.subTune);
                                subtunechanged = true;
                            }
                        } else {
                            player.playNext();
                        }

                        if (PlayScreen.this.state.audioSession >= 0) {
                            dse_visualizer.start(PlayScreen.this.state.audioSession);
                            dse_glslView.isEnabled(true);
                        }

                        if (PlayScreen.this.state.widgetEnabled) {
                            Intent intent = new Intent(PlayScreen.this.context, WidgetService.class);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            int[] appWidgetIds = new int[]{371198223};
                            intent.putExtra(PlayScreen.this.context.getString(R.string.playscreen_next_song), subtunechanged);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                            PlayScreen.this.context.startService(intent);
                        }
                    }
                }
            }
        });
        // A long press skips straight to the next entry; it returns false, so the press is not
        // consumed, when there is no state or no plugin loaded.
        fwdButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (PlayScreen.this.state == null || PlayScreen.this.state.currentPlugin != null) {
                    if(PlayScreen.this.state == null) {
                        return false;
                    } else {
                        player.playNext();
                        if (PlayScreen.this.state.audioSession >= 0) {
                            dse_glslView.isEnabled(true);
                            dse_visualizer.start(PlayScreen.this.state.audioSession);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // While the user drags, the time text follows the thumb and seekingSong is set to 1, which
        // stops update() from overwriting the text with the player's position. Example: progress
        // 125000 ms gives 125 s, shown as "02:05".
        songSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(b) {
                    int secs = seekBar.getProgress() / 1000;
                    songSecondsText.setText(String.format(Locale.US, "%02d:%02d", secs / 60, secs % 60));
                    PlayScreen.this.state.seekingSong = 1;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                PlayScreen.this.state.seekingSong = 1;
            }

            // The target is rounded down to a whole second before seeking, for example 125678
            // becomes 125000, and seekingSong returns to 0 so position updates show again.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                progress = progress - progress % 1000;
                player.seekTo(progress);
                PlayScreen.this.state.seekingSong = 0;
            }
        });
        // Advances shuffleState as (state + 1) % 2, sets the matching shuffle flags and colour,
        // sends the state as option 3 in string form and asks the widget service for a shuffle
        // refresh. Example: state 1 becomes (1 + 1) % 2 = 0, option "0", white icon.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String option = "0";
                PlayScreen.this.state.shuffleState = (PlayScreen.this.state.shuffleState + 1) % 2;
                if (PlayScreen.this.state.shuffleState == 1) {
                    option = "1";
                    PlayScreen.this.state.shuffleSongs = false;
                    PlayScreen.this.state.partyShuffleSongs = false;
                    shuffleButton.setColorFilter(Color.argb(255, 0, 255, 0));
                } else if(PlayScreen.this.state.shuffleState == 2) {
                    option = "2";
                    PlayScreen.this.state.shuffleSongs = true;
                    PlayScreen.this.state.partyShuffleSongs = true;
                    shuffleButton.setColorFilter(Color.argb(255, 255, 255, 0));
                } else {
                    PlayScreen.this.state.partyShuffleSongs = false;
                    PlayScreen.this.state.shuffleSongs = false;
                    shuffleButton.setColorFilter(Color.argb(255, 255, 255, 255));
                }
                player.setOption(3, option);

                if(PlayScreen.this.state.widgetEnabled) {
                    Intent intent = new Intent(PlayScreen.this.context, WidgetService.class);
                    intent.setAction("widget_update_shuffle");
                    int[] appWidgetIds = new int[]{371198223};
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                    PlayScreen.this.context.startService(intent);
                }
            }
        });

        // The subtune picker opens only for songs with more than one subtune while songState is
        // not 0; it uses the platform fragment manager, unlike the bottom sheet above.
        songSubtunesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayScreen.this.state.subTuneCount <= 1 || PlayScreen.this.state.songState == 0) {
                    return;
                }
                subtunesDialog = new SubtunesDialog(activity,player,PlayScreen.this.state);
                subtunesDialog.setRetainInstance(true);
                subtunesDialog.show(activity.getFragmentManager(), "SubtunesSelector_fragment");
            }
        });
    }

    /**
     * Reads the card side in dp for the current orientation, clamps it (portrait 160 to 400,
     * default 200; landscape 50 to 300, default 100) and returns early when it equals the last
     * size applied for that orientation, in which case radius, elevation and colour are not
     * changed either. Example: a portrait value of "500" is clamped to 400; at density 2.0 that is
     * 800 pixels. Portrait centres the card horizontally with a 20dp top margin, landscape centres
     * it vertically with a 20dp left margin.
     */
    public void updateCardView(boolean playing) {
        int orientation = activity.getResources().getConfiguration().orientation;
        int side_pixels;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            side_pixels = Utils.getInt("playscreen_cardview_size_port", "200", 10);
            if(side_pixels > 400) side_pixels = 400;
            if(side_pixels < 160) side_pixels = 160;
            if(side_pixels == cardview_side_port_px) return;
            cardview_side_port_px = side_pixels;
        } else {
            side_pixels = Utils.getInt("playscreen_cardview_size_land", "100", 10);
            if(side_pixels > 300) side_pixels = 300;
            if(side_pixels < 50) side_pixels = 50;
            if(side_pixels == cardview_side_land_px) return;
            cardview_side_land_px = side_pixels;
        }

        int cardview_side_px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, side_pixels, metrics));

        RelativeLayout.LayoutParams params_cardView = new RelativeLayout.LayoutParams(cardview_side_px, cardview_side_px);

        playscreen_cardview.setRadius(playing ? cardView_radius : 0);
        playscreen_cardview.setElevation(playing ? cardView_elevation : 0);
        int backGroundColor = getBackGroundColor(playing);

        playscreen_cardview.setCardBackgroundColor(backGroundColor);
        playscreen_layout.updateViewLayout(playscreen_cardview,params_cardView);
        float margin_px_top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        float margin_px_left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params_cardView.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params_cardView.setMargins(0,(int) margin_px_top,0,0);
        } else {
            params_cardView.addRule(RelativeLayout.CENTER_VERTICAL);
            params_cardView.setMargins((int) margin_px_left,0,0,0);
        }
    }

    /**
     * Root of the inflated layout; the caller adds it to its own hierarchy.
     */
    public View getView() {
        return parent;
    }

    /**
     * Removes the visualizer and clears the field only when it reports that it is playing;
     * otherwise the field keeps its object.
     */
    public void removeVisualizer() {
        if(dse_visualizer.isPlaying()) {
            dse_visualizer.remove();
            dse_visualizer = null;
        }
    }

    /**
     * Marks the state stopped, stops the player, blanks all text and artwork, stops the visualizer
     * and shader, flattens the card in the not-playing colour and disables the seekbar at 0.
     */
    public void stop_song() {
        state.isPaused = false;
        state.isStopped = true;
        player.stop();
        infoTitle.setText("");
        infoSubtitle.setText("");
        infoBasicInfo.setText("");

        if(dse_visualizer.isPlaying()) {
            dse_visualizer.remove();
        }
        dse_glslView.isEnabled(false);
        imageViewFull.setImageDrawable(null);
        imageView.setImageDrawable(null);
        // The same colour value that getBackGroundColor(false) returns for the rest of the stopped
        // screen.
        imageView.setBackgroundColor(0xff121212);

        int backGroundColor = getBackGroundColor(false);
        playscreen_layout.setBackgroundColor(backGroundColor);
        playscreen_cardview.setElevation(0);
        playscreen_cardview.setCardBackgroundColor(backGroundColor);

        songSeeker.setEnabled(false);
        songSeeker.setProgress(0);
    }

    /**
     * Pausing sets isPaused and clears isStopped; the seekbar stays disabled until start_song()
     * enables it again.
     */
    public void pause_song() {
        state.isPaused = true;
        state.isStopped = false;
        player.playPause(false);
        songSeeker.setEnabled(false);
    }

    /**
     * Does nothing until the state reports an initialised song. Otherwise resumes playback, starts
     * the visualizer and shader only with a valid audio session, restores the card's playing look
     * and enables seeking only when the song allows it.
     */
    public void start_song() {
        if(state.songInited) {
            state.isPaused = false;
            state.isStopped = false;
            player.playPause(true);
            if(state.audioSession >= 0) {
                dse_glslView.isEnabled(true);
                dse_visualizer.start(state.audioSession);
            }
            playscreen_cardview.setElevation(cardView_elevation);
            playscreen_cardview.setRadius(cardView_radius);
            songSeeker.setEnabled(state.canSeek);
        }
    }

    /**
     * Picks the monospace typeface for metadata text: DroidSansMono from the system font folder by
     * default, or the font named in preferences, either as an absolute path or a name relative to
     * /system/fonts, used only when that file exists. Example: "Foo.ttf" becomes
     * "/system/fonts/Foo.ttf"; null or "Default" keeps the default font.
     */
    public void setFonts() {
        String font = PlayerActivity.prefs.getString("UI_font1_meta_mono", null);
        Typeface tf = Typeface.createFromFile("/system/fonts/DroidSansMono.ttf");
        if (font != null && !font.equals("Default")) {
            if (!font.startsWith("/")) {
                font = "/system/fonts/" + font;
            }
            File file = new File(font);
            if (file.exists()) {
                tf = Typeface.createFromFile(font);
            }
        }
        state.UI_typeface_mono = tf;
    }

    /**
     * Formats seconds as mm:ss with two-digit minutes and seconds; minutes are not wrapped into
     * hours. Example: 3725 gives 62 minutes and 5 seconds, written "62:05".
     */
    private String secToString(int seconds) {
        StringBuilder secStringBuilder = new StringBuilder();
        int minutesInt = seconds / 60;
        int secondsInt = seconds % 60;
        if (minutesInt < 10) {
            secStringBuilder.append('0');
        }
        secStringBuilder.append(minutesInt);
        if (secondsInt < 10) {
            secStringBuilder.append(":0");
        } else {
            secStringBuilder.append(':');
        }
        secStringBuilder.append(secondsInt);
        return secStringBuilder.toString();
    }

    /**
     * Looks up the stored rating of the current song and subtune, returning -1 when no path can be
     * formed, for an MLDB song outside "/pub/modules/", and for any remote path containing ":/".
     * It first replaces the cached state with PlayerActivity's current one and falls back to the
     * reference when no song file is set.
     */
    public int getRating() {
        state = PlayerActivity.getState();
        SongFile songFile = state.songFile;
        String filename;
        String filepath;
        int subTune;
        if(songFile == null) {
            if(state.reference == null) {
                return -1;
            } else {
                songFile = new SongFile(state.reference);
            }
        }
        filename = songFile.getName();
        filepath = songFile.getParent();
        subTune = state.subTune;
        // A single-subtune song is looked up with subtune -1, both for remote paths and when the
        // current subtune is 0.
        if(state.subTuneCount <= 1 && filepath.contains(":/")) {
            subTune = -1;
        }
        if(state.subTuneCount <= 1 && subTune == 0) {
            subTune = -1;
        }
        // Same directory rewrite as the favourite button, so reads and writes use matching paths.
        if(state.reference != null && state.reference.contains("/MLDB")) {
            if(filepath.contains("/pub/modules/")) {
                int index = filepath.indexOf("/pub/modules/");
                filepath = "/mnt/MLDB/" + filepath.substring(index + 13);
            } else {
                return -1;
            }
        }
        // check for local sd directory
        if(filepath != null && !filepath.contains(":/")) {
            // The external storage prefix is removed so local ratings are keyed by paths relative
            // to it.
            String sdPath = Environment.getExternalStorageDirectory().getPath();
            filepath = filepath.replace(sdPath, "");
            // For a path starting with "/", strings[0] is empty and strings[1] is the first
            // folder. If that folder resolves to the storage root it is dropped too. Example:
            // "/sdcard/Music" splits to "", "sdcard", "Music"; cutting "sdcard".length() + 1 = 7
            // characters leaves "/Music".
            String[] strings = filepath.split("/");
            String sdPath2;
            if(strings.length > 1) {
                try {
                    sdPath2 = new File(strings[1]).getCanonicalPath();
                    if(sdPath2.equals(sdPath)) {
                        // cut through symlink!
                        filepath = filepath.substring(strings[1].length()+1);
                    }
                } catch (IOException e) {
                    // On failure the path keeps its current form and the lookup continues.
                    e.printStackTrace();
                }
            }
            // clean filepath from dsroot
            int idxfr = filepath.indexOf("/dsroot");
            // Keeps only what follows "/dsroot". Example: "/Music/dsroot/C64" has "/dsroot" at
            // index 6, and substring(6 + 7) gives "/C64".
            if(idxfr >= 0) {
                filepath = filepath.substring(idxfr + 7);
            }
            // The database read runs on the calling thread, unlike the rating write in the
            // favourite handler.
            return state.songDatabase.getRating(state, filepath, filename, subTune);
        } else {
            return -1;
        }
    }

    /**
     * Entry point for the player's info maps; each call may carry any subset of keys. It merges
     * them into state.songDetails, updates time, subtune, transport and seek widgets from the keys
     * present, refreshes the favourite when a new song or subtune arrives, and calls updateInfo()
     * only when some key other than playback progress was present.
     */
    public void update(Map<String,Object> info, boolean newSong) {
        if(newSong) {
            Log.d(TAG,"update called with newsong");
        }

        // A state of 0 blanks the title and composer at once; later steps then return before
        // updateInfo() runs.
        if (info.containsKey("state")) {
            state.songState = (Integer) info.get("state");
            if(((Integer)info.get("state")) == 0) {
                infoTitle.setText("");
                infoSubtitle.setText("");
            }
        }
        // A subtune change within the same song re-reads the rating, since ratings are stored per
        // subtune; any rating above 0 lights the heart.
        if(info.containsKey("subtune") && !newSong) {
            int songRating = getRating();
            boolean activate_favourite_button = false;
            if(songRating > 0) {
                activate_favourite_button = true;
            }
            songFavourite.setActivated(activate_favourite_button);
        }

        // For a new song the incoming map itself becomes songDetails, so the putAll below then
        // merges it into itself and later updates write into this same map object. The first
        // subtune reported for a new song is remembered as defaultsubTune.
        if(newSong || state.songDetails == null) {
            state.songDetails = info;
            state.songPos = 0;
            if(info.containsKey("subtune") && newSong) {
                state.defaultsubTune = (Integer) info.get("subtune");
            }
        }
        if(state.songDetails != null) {
            state.songDetails.putAll(info);
        } else {
            state.songDetails = info;
        }

        // A new song restarts buffering and position at 0 and shows "00:00" in the subtune label
        // until the subtune or track keys overwrite it.
        if(newSong) {
            state.buffering = 0;
            state.songPos = 0;
            songSubtunesText.setText(secToString(0));
        }

        // Re-applies the loop mode on every update with the same mapping as the repeat button, and
        // sends both flags to the player again.
        if(state.loopMode == 1) {
            state.songRepeat = true;
            state.genericLooping = false;
            repeatButton.setImageResource(R.drawable.ic_repeat_one_36);
            repeatButton.setColorFilter(Color.argb(255, 0, 255, 0));
        } else if(state.loopMode == 2) {
            state.songRepeat = false;
            state.genericLooping = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_36);
            repeatButton.setColorFilter(Color.argb(255, 0, 255, 0));
        } else {
            state.songRepeat = false;
            state.genericLooping = false;
            repeatButton.setImageResource(R.drawable.ic_repeat_36);
            repeatButton.setColorFilter(Color.argb(255, 255, 255, 255));
        }
        player.setOption(4, Boolean.toString(state.songRepeat));
        player.setOption(8, Boolean.toString(state.genericLooping));

        String timeStr;
        // States up to 1 show the play button, state 2 the pause button; other values leave both
        // as they were. State 0 also zeroes the total length.
        if (info.containsKey("state")) {
            state.songState = (Integer) info.get("state");
            if(state.songState == 0) {
                state.songLength = 0;
                timeStr = secToString(state.songLength);
                songTotalText.setText(timeStr);
            }
            if(state.songState <= 1) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            } else if(state.songState == 2) {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

        if(info.containsKey("length")) {
            // Length arrives in milliseconds. Example: 185500 becomes 185 seconds, shown "03:05".
            // Integer division turns any value above -1000 into 0, which keeps the total visible;
            // -5000 becomes -5, which is set to 0 and hides the total.
            state.songLength = (Integer) info.get("length") / 1000;
            if(state.songLength < 0) {
                state.songLength = 0;
                songTotalText.setVisibility(View.GONE);
            } else {
                songTotalText.setVisibility(View.VISIBLE);
            }
            timeStr = secToString(state.songLength);
            songTotalText.setText(timeStr);
        }

        if (info.containsKey("position")) {
            // Position arrives in milliseconds and is compared with oldSeconds in that unit, so
            // each new millisecond value rewrites the text. Example: 65432 becomes 65, shown
            // "01:05". Updates are skipped while the user drags the seekbar.
            int pos = (Integer) info.get("position");
            if (state.seekingSong == 0 && pos != oldSeconds) {
                oldSeconds = pos;
                pos = pos / 1000;
                state.songPos = pos;
                timeStr = secToString((int) state.songPos);
                songSecondsText.setText(timeStr);
            }
        }
        if (info.containsKey("buffering")) {
            // Buffering time shares the subtune label; 4000 ms is shown as "00:04".
            state.buffering = (Integer) info.get("buffering");
            songSubtunesText.setText(secToString(state.buffering / 1000));
        }
        if (info.containsKey("track")) {
            // A track number is shown only for songs with fewer than two subtunes, so it does not
            // replace the [n/m] label.
            if(state.subTuneCount < 2) {
                String track = (String) info.get("track");
                songSubtunesText.setText("#" + track);
            }
        }
        // The count is read before the subtune key below, so the label uses the count from the
        // same map. Example: subtune 2 with 10 subtunes shows "[03/10]", since subtunes count from
        // 0 for display as 1.
        if (info.containsKey("total_subtunes")) {
            state.subTuneCount = (Integer) info.get("total_subtunes");
        }
        if (info.containsKey("subtune")) {
            state.subTune = (Integer) info.get("subtune");
            if (state.subTuneCount > 0)
                songSubtunesText.setText(String.format(Locale.US, "[%02d/%02d]", state.subTune + 1, state.subTuneCount));
        }
        // For a new song the seekbar is enabled only when the song can seek; otherwise its
        // progress drawable alpha is set to 255, fully opaque.
        if (newSong) {
            songSeeker.setEnabled(false);
            if (state.canSeek) {
                songSeeker.setEnabled(true);
            } else {
                songSeeker.getProgressDrawable().setAlpha(255);
            }
        }
        if (info.containsKey("can_seek")) {
            // Installs a touch listener that returns false when seeking is not possible and
            // removes it when it is; a listener returning false leaves touch handling to the
            // seekbar itself.
            if((Boolean)info.get("can_seek")) {
                songSeeker.setOnTouchListener(null);
            } else {
                songSeeker.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return false;
                    }
                });
            }
        }
        if (info.containsKey("title")) {
            state.songTitle = getString(info, "title");
        }
        if (info.containsKey("subtune_title")) {
            state.subsongTitle = getString(info, "subtune_title");
        }
        if (info.containsKey("subtune_composer")) {
            state.subsongComposer = getString(info, "subtune_composer");
        }
        if (info.containsKey("composer")) {
            state.songComposer = getString(info, "composer");
        }
        // The artist fills the composer field only when no composer text is already set.
        if (info.containsKey("artist") && state.songComposer.isEmpty()) {
            state.songComposer = getString(info, "artist");
        }
        if (info.containsKey("total_subtunes")) {
            state.subTuneCount = (Integer) info.get("total_subtunes");
        }
        if (info.containsKey("source")) {
            state.songSource = (String) info.get("source");
        }
        if (info.containsKey("copyright")) {
            state.songCopyright = (String) info.get("copyright");
        }

        // Nothing else is refreshed for a stopped song; the heart is switched off and updateInfo()
        // is skipped.
        if(state.songState == 0) {
            songFavourite.setActivated(false);
            return;
        }
        // refresh the info only if more than playback progress changed
        boolean do_update = newSong;
        // The loop also copies instrument and sample name lists into variables; do_update becomes
        // true at the first key outside the progress set (position, buffering, state, can_seek,
        // length) and the loop stops there.
        for (Map.Entry<String, Object> e : info.entrySet()) {
            String key = e.getKey();
            if (key.equals("instruments")) {
                variables.put("instruments", e.getValue());
            }
            else if (key.equals("samplenames")) {
                variables.put("samplenames", e.getValue());
            }
            if (key != "position" && key != "buffering" && key != "state" && key != "can_seek" && key != "length") {
                do_update = true;
                break;
            }
        }

        // The rating read for a new song runs before updateInfo() so the heart matches the song
        // that is about to be displayed.
        if(newSong) {
            int songRating = getRating();
            boolean activate_favourite_button = false;
            if(songRating > 0) {
                activate_favourite_button = true;
            }
            songFavourite.setActivated(activate_favourite_button);
        }

        if (do_update) {
            updateInfo(newSong);
        }
    }

    /**
     * Casts without checking; a non-String value under the key throws ClassCastException.
     */
    private String getString(Map<String,Object> info, String key) {
        return (String) info.get(key);
    }
    /**
     * Returns "Unknown" for a missing key or an empty value, so the basic info line never shows an
     * empty slot for those cases.
     */
    private String getVarString(String key) {
        if(variables.containsKey(key)) {
            String value = (String) variables.get(key);
            if(value != null && value.equals("")) return "Unknown";
            else return value;
        }
        return "Unknown";
    }

    /**
     * Returns null for a missing key or an empty value, letting callers test presence with a
     * single null check.
     */
    private String getVar(String key) {
        if(variables.containsKey(key)) {
            String value = (String) variables.get(key);
            if(value.equals("")) return null;
            else return value;
        }
        return null;
    }

    /**
     * Scales down with the aspect ratio kept, only when scale is true, both limits are positive
     * and the bitmap exceeds a limit; otherwise the same bitmap is returned. Example: 1024x768
     * into 512x512 has ratio 1.333, the limit ratio 1 is not larger, so the height becomes 512 /
     * 1.333 = 384 and the result is 512x384; 600x1200 becomes 256x512. Filtering is off in
     * createScaledBitmap.
     */
    private Bitmap resize_bitmap(Bitmap bitmap_in, int width_limit, int height_limit, boolean scale) {
        Bitmap ret_b = bitmap_in;
        int w1 = bitmap_in.getWidth();
        int h1 = bitmap_in.getHeight();
        int w2 = w1;
        int h2 = h1;

        if(scale && (h1 > height_limit || w1 > width_limit) && width_limit > 0 && height_limit > 0) {
            float ratio = (float) w1 / h1;

            if((float) width_limit / height_limit > ratio) {
                w2 = (int) (((float)height_limit) * ratio);
                h2 = height_limit;
            } else {
                h2 = (int) (((float)width_limit) / ratio);
                w2 = width_limit;
            }
            ret_b = Bitmap.createScaledBitmap(bitmap_in, w2, h2, false);
        }
        return ret_b;
    }

    /**
     * While playing, the colour comes from a hex preference (default 0xFF003549); otherwise a
     * fixed value. The value is split into its alpha, red, green and blue bytes and recombined
     * with Color.argb.
     */
    private int getBackGroundColor(boolean playing) {
        long a_long = playing ? Utils.getInt2("info_background_color_new", 0xFF003549, 16) : 0xFF121212L;
        int alpha = (int) ((a_long >> 24) & 0xFF);
        int red = (int) ((a_long >> 16) & 0xFF);
        int green = (int) ((a_long >> 8) & 0xFF);
        int blue = (int) ((a_long) & 0xFF);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Collects image paths to use as cover art for a local file: a picture embedded in files whose
     * extension is in the streamable list, written to the cache, plus every non-hidden .png, .jpg
     * or .jpeg in the same folder. Returns null when the path is null or has no parent folder.
     * ArraySet drops duplicate paths and keeps its own order, not the order in which paths were
     * added.
     */
    private ArraySet<String> searchCoverArt(String localFile) {
        byte[] embeddedPicture = null;

        if(localFile == null) return null;
        File containingDir = new File(localFile).getParentFile();
        if(containingDir == null) {
            return null;
        }
        File fileToPlay = new File(localFile);
        String fileName = fileToPlay.getName();
        // The extension is the text after the last dot, compared in upper case. Example:
        // "a.tar.gz" gives "gz", checked as "GZ"; a name without a dot gives an empty extension.
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";
        if(FileIdentifier.STREAMABLE_EXTENSIONS.contains(extension.toUpperCase())) {
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(localFile);
                embeddedPicture = mmr.getEmbeddedPicture();
                mmr.release();
            } catch (Exception ignored) {
                Log.d(TAG, "mmr failed");
            }
        }
        ArraySet<String> imageFiles = new ArraySet<>();

        if(embeddedPicture != null) {
            // PNG signature bytes, otherwise assume JPEG
            String embeddedCoverSuffix = ".jpg";
            if(embeddedPicture[1] == 0x50 &&
               embeddedPicture[2] == 0x4E &&
               embeddedPicture[3] == 0x47) embeddedCoverSuffix = ".png";
            // The cache file has a fixed name per suffix, so each new embedded picture overwrites
            // the previous one.
            File outputFile = new File(context.getCacheDir(), "embed01" + embeddedCoverSuffix);
            try (FileOutputStream fos = new FileOutputStream(outputFile.getPath())) {
                fos.write(embeddedPicture);
                imageFiles.add(outputFile.getPath());
            } catch (IOException ignored) {
                Log.d(TAG, "save failed");
            }

        }
        // Hidden files starting with "." are skipped; the extension test ignores case.
        String[] files = containingDir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                if(filename.startsWith(".")) return false;
                if(filename.toLowerCase().endsWith(".png")) return true;
                if(filename.toLowerCase().endsWith(".jpg")) return true;
                return filename.toLowerCase().endsWith(".jpeg");
            }
        });
        // list() returns null when the folder cannot be read, in which case only the embedded
        // picture, if any, is returned.
        if(files != null) {
            for(String file : files) {
                imageFiles.add(new File(containingDir,file).getPath());
            }
        }

        return imageFiles;
    }

    /**
     * Rebuilds everything derived from the song details: the variables map, the active shader
     * view, the card artwork, the screen background, the title lines and the metadata strings
     * stored on state. It runs from update() for new songs and whenever non-progress keys arrive.
     */
    private void updateInfo(boolean newSong) {
        cover_counter += 1;
        if (state.shuffleState == 1) {
            shuffleButton.setColorFilter(Color.argb(255, 0, 255, 0));
        } else if(state.shuffleState == 2) {
            shuffleButton.setColorFilter(Color.argb(255, 255, 255, 0));
        } else {
            shuffleButton.setColorFilter(Color.argb(255, 255, 255, 255));
        }
        Log.d(TAG,"called updateInfo");

        // Applies the playing look only when the card size for this orientation changed; otherwise
        // updateCardView returns early and the steps below set radius and elevation.
        updateCardView(true);
        // variables is rebuilt from songDetails on every call, and "all" receives every key and
        // value as one "key:value" line each.
        variables.clear();
        if(dse_visualizer != null) {
            dse_visualizer.invalidate();
            dse_visualizer.start(state.audioSession);
        }
        // Open dialogs would show stale details, so they are dismissed here.
        if(subtunesDialog != null) {
            subtunesDialog.dismiss();
        }
        if(metaInfoDialog != null) {
            metaInfoDialog.dismiss();
        }
        String variablestr_mono = "";
        String variablestr = "";
        if(state != null && state.songDetails != null) {
            StringBuilder strBuilder = new StringBuilder();
            for (Map.Entry<String, Object> e : state.songDetails.entrySet()) {
                Object o = e.getValue();
                strBuilder.append(e.getKey()).append (":").append(String.valueOf(o)).append("\n");
                variables.put(e.getKey(), e.getValue());
            }
            variables.put("all", strBuilder.toString());
        }

        String title = getVar("title");

        // subtune title replaces the normal title if available
        String subtune_title = getVar("subtune_title");
        // A subtune title or composer, when present and not empty, replaces the song's own value
        // in variables.
        String subtune_composer = getVar("subtune_composer");
        if(subtune_title != null) {
            title = subtune_title;
        }
        variables.put("title", title);
        if(subtune_composer != null) {
            variables.put("composer", subtune_composer);
        }

        if (variables.containsKey("size")) {
            // "size" must hold an Integer; it is widened to long and rendered as, for example,
            // "2048 bytes" under sizeText.
            String sizeText = makeSize((Integer)variables.get("size"));
            variables.put("sizeText", sizeText);
        }

        if(variables != null) {
            // When a game name is present the album entry is dropped, so only one of them is
            // shown.
            if(variables.containsKey("game")) {
                variables.remove("album");
            }

            // Labels and headings are parallel arrays: the heading at index i titles the value
            // under the label at index i, and their order is the display order. NetRadio and
            // Streaming use the shorter stream set.
            String [] variables_labels = default_tags;
            String [] variables_texts = default_headings;

            // handle NetRadio and streams
            if(state.currentPluginName != null && (state.currentPluginName.equals("NetRadio") || state.currentPluginName.equals("Streaming"))) {
                variables_labels = stream_tags;
                variables_texts = stream_headings;
            }

            // reset cover art before setting image
            imageView.setImageDrawable(null);
            imageViewFull.setImageDrawable(null);

            // With the shader enabled, mode 1 uses the background view and mode 0 the frame view;
            // any other mode leaves the previous choice. With it disabled both views are turned
            // off, but dse_glslView keeps pointing at its last view.
            boolean glsl_bg_enabled = Utils.getBoolean("glsl_bg_enabled", false);
            int glsl_mode = Utils.getInt("glsl_mode", "0", 10);

            if(glsl_bg_enabled && glsl_mode == 1) {
                // glsl as background enabled
                dse_glslView_background.isEnabled(true);
                dse_glslView_frame.isEnabled(false);
                dse_glslView = dse_glslView_background;
            } else if (glsl_bg_enabled && glsl_mode == 0) {
                // glsl as vis framework enabled
                dse_glslView_background.isEnabled(false);
                dse_glslView_frame.isEnabled(true);
                dse_glslView = dse_glslView_frame;
            }
            if(!glsl_bg_enabled) {
                // disable all glsl views
                dse_glslView_background.isEnabled(false);
                dse_glslView_frame.isEnabled(false);
            }

            boolean use_bg_image = Utils.getBoolean("playscreen.use_bg_image", false);
            boolean background_image_dse_plugin = Utils.getBoolean("playscreen.background_image_dse_plugin", false);
            boolean use_cover_art = Utils.getBoolean("playscreen.use_cover_art", false);
            boolean hide_cardview = Utils.getBoolean("playscreen.hide_cardview", false);
            boolean use_bg_full = Utils.getBoolean("playscreen.use_bg_full", false);

            boolean background_image_dse_plugin2 = PlayerActivity.prefs.getBoolean("playscreen.background_image_dse_plugin", false);
            String background_image_file = PlayerActivity.prefs.getString("playscreen.background_image","");
            // The backgrounds folder under external storage is created when missing; mkdir's
            // result is not checked, and later steps test for files instead.
            String path = Environment.getExternalStorageDirectory().getPath() + "/droidsound/backgrounds/";
            if(!(new File(path).exists())) {
                new File(path).mkdir();
            }
            String filepath;

            // Animate title, composer and infotext
            if(newSong) {
                infoBasicInfo.setAlpha(0f);
                infoBasicInfo.animate().alpha(1f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                infoTitle.setAlpha(0f);
                infoTitle.animate().alpha(1f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                infoSubtitle.setAlpha(0f);
                infoSubtitle.animate().alpha(1f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }
            // use cover art if enabled
            boolean cover_art_shown = false;
            // Cover art is tried only when the shader is off or in background mode and the
            // preference is on. For NetRadio an existing station image file is added to the
            // candidates.
            if ((glsl_mode == 1 || !glsl_bg_enabled) && use_cover_art) {
                ArraySet<String> coverArtFiles = searchCoverArt(state.fileToPlay);

                if(state.currentPluginName.equals("NetRadio") &&
                   !state.coverPath.netradioPath.isEmpty()) {
                    // add to normal cover art files
                    File netRadioPath = new File(state.coverPath.netradioPath);
                    if(netRadioPath.exists()) {
                        if (coverArtFiles == null) {
                            coverArtFiles = new ArraySet<>();
                        }
                        coverArtFiles.add(netRadioPath.getPath());
                    }
                }

                if (coverArtFiles != null && coverArtFiles.size() > 0) {
                    // Cheap trick to cycle through pictures in a cover
                    int image_index = cover_counter % coverArtFiles.size();

                    // Example: with 3 images and cover_counter 7, index 7 % 3 = 1 picks the second
                    // entry.
                    String imgpath = coverArtFiles.valueAt(image_index);
                    File imgfile = new File(imgpath);

                    Bitmap myBitmap = BitmapFactory.decodeFile(imgfile.getAbsolutePath());
                    if (myBitmap != null) {

                        // Cover art is scaled down to fit 512x512, and the card loses radius,
                        // elevation and background colour so the picture fills it.
                        Bitmap resized = resize_bitmap(myBitmap,512,512,true);
                        playscreen_cardview.setRadius(0);
                        playscreen_cardview.setElevation(0);
                        playscreen_cardview.setCardBackgroundColor(0);
                        imageView.setImageBitmap(resized);
                        imageView.setBackgroundColor(0);
                        cover_art_shown = true;
                    }
                }
            }

            // check for dse image setting
            boolean dse_image_shown = false;
            // Without cover art, a per-plugin picture named dse_ plus the lower-cased plugin name
            // plus ".png" is looked up in the backgrounds folder; "SidPlay" gives
            // "dse_sidplay.png". The name is built only when the second read of the same
            // preference is also true. It is passed with scale false, so it is shown at its own
            // size.
            if(!cover_art_shown && background_image_dse_plugin) {
                filepath = "";
                if(background_image_dse_plugin2) {
                    String plugin = "";
                    if(variables.containsKey("plugin")) {
                        plugin = (String) variables.get("plugin");
                    }
                    String dseFilename = String.format("dse_%s.png", plugin.toLowerCase());
                    filepath = path + dseFilename;
                }
                if(new File(filepath).exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(filepath);
                    if (myBitmap != null) {
                        Bitmap resized = resize_bitmap(myBitmap,512,512,false);
                        playscreen_cardview.setElevation(0);
                        playscreen_cardview.setRadius(0);
                        playscreen_cardview.setCardBackgroundColor(0);
                        imageView.setImageBitmap(resized);
                        imageView.setBackgroundColor(0);
                        dse_image_shown = true;
                    }
                }
            }

            // check for bg image for full screen background first
            if (use_bg_image && use_bg_full) {
                filepath = new File(path, background_image_file).getPath();
                Bitmap myBitmap = BitmapFactory.decodeFile(filepath);
                if (myBitmap != null) {
                    imageViewFull.setImageBitmap(myBitmap);
                }
            }

            // check for user smaller image setting
            boolean bg_image_shown = false;
            // The user's small picture is used only when neither cover art nor the plugin picture
            // was shown, and unlike those it keeps the card's rounded, raised look.
            if(!cover_art_shown && !dse_image_shown && use_bg_image && !use_bg_full && new File(path).exists()) {
                filepath = new File(path, background_image_file).getPath();
                File file = new File(filepath);
                if(file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());
                    if (myBitmap != null) {
                        Bitmap resized = resize_bitmap(myBitmap,512,512,false);
                        playscreen_cardview.setElevation(cardView_elevation);
                        playscreen_cardview.setRadius(cardView_radius);
                        playscreen_cardview.setCardBackgroundColor(0);
                        imageView.setImageBitmap(resized);
                        imageView.setBackgroundColor(0);
                        bg_image_shown = true;
                    }
                }
            }
            // use music note icon if glsl vis framework is not active and no images were shown otherwise
            if((!glsl_bg_enabled || glsl_mode == 1) && !cover_art_shown && !dse_image_shown && !bg_image_shown) {
                playscreen_cardview.setElevation(cardView_elevation);
                playscreen_cardview.setCardBackgroundColor(0);
                playscreen_cardview.setCardElevation(cardView_elevation);
                playscreen_cardview.setRadius(cardView_radius);
                imageView.setBackgroundColor(0xff4caf50);
                Drawable d = ResourcesCompat.getDrawable(context.getResources(), R.drawable.sharp_music_note_512, null);
                imageView.setImageDrawable(d);
            }
            // if glsl_mode as vis framework is enabled, clear the card view image
            if(glsl_bg_enabled && glsl_mode == 0) {
                imageView.setImageDrawable(null);
                imageView.setBackgroundColor(0x00000000);
                playscreen_cardview.setElevation(cardView_elevation);
                playscreen_cardview.setRadius(cardView_radius);
            }

            if(hide_cardview) {
                // INVISIBLE rather than GONE keeps the card's space in the layout, so the other
                // views do not move.
                playscreen_cardview.setVisibility(View.INVISIBLE);
            } else {
                playscreen_cardview.setVisibility(View.VISIBLE);
            }

            int backGroundColor = getBackGroundColor(true);
            // check for gradient background
            if(Utils.getBoolean("playscreen.use_gradient", true) &&
               (glsl_mode == 0 || !glsl_bg_enabled )) {
                // landscape and portrait have their own gradient settings
                String gradient_prefix;
                if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    gradient_prefix = "gradient_land";
                } else {
                    gradient_prefix = "gradient";
                }
                int gradient_type = Utils.getInt(gradient_prefix + ".type", 0);
                int gradient_orientation = Utils.getInt(gradient_prefix + ".orientation", 0);

                GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                // Values 0 to 7 move the gradient's start point clockwise in 45-degree steps from
                // the top; any other value keeps TOP_BOTTOM.
                switch(gradient_orientation) {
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

                float centerX = Utils.getFloat2(gradient_prefix + ".centerX", 0.5f);
                float centerY = Utils.getFloat2(gradient_prefix + ".centerY", 0.5f);
                float radius = Utils.getFloat2(gradient_prefix + ".radius", 100f);
                float startOffset = Utils.getFloat2(gradient_prefix + ".startOffset", 0f);
                float centerOffset = Utils.getFloat2(gradient_prefix + ".centerOffset", 0.5f);
                float endOffset = Utils.getFloat2(gradient_prefix + ".endOffset", 1f);
                int startColor = Utils.getInt(gradient_prefix + ".startColor", 0xFF003549);
                int centerColor = Utils.getInt(gradient_prefix + ".centerColor", 0xFF002438);
                int endColor = Utils.getInt(gradient_prefix + ".endColor", 0xFF121212);

                GradientDrawable gd = new GradientDrawable();
                gd.setDither(true);
                // The type value goes straight to GradientDrawable, where 0 is linear, 1 radial
                // and 2 sweep; the radius is given to setGradientRadius as read from preferences.
                gd.setGradientType(gradient_type);
                gd.setGradientCenter(centerX, centerY);
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, metrics);
                gd.setGradientRadius(radius);
                // Colour offsets need setColors(int[], float[]), which exists from API 29; older
                // systems spread the three colours evenly and ignore the offset preferences.
                if(Build.VERSION.SDK_INT > 28) {
                    gd.setColors(new int[]{startColor, centerColor, endColor}, new float[]{startOffset, centerOffset, endOffset});
                } else {
                    gd.setColors(new int[]{startColor, centerColor, endColor});
                }
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setOrientation(orientation);
                playscreen_layout.setBackground(gd);
            } else {
                // use standard single color background if not using gradient
                playscreen_layout.setBackgroundColor(backGroundColor);
            }

            String variable_text;
            String strinfo;

            // variable number of labels for small textview
            variablestr = "";
            // fixed number of labels for small monospace textview
            variablestr_mono = "";
            // For each label present in variables the value is turned into text: an Integer by
            // String.valueOf, a String as is, a String[] as numbered lines. Example: {"Bass",
            // "Lead"} becomes "01 : Bass", a line break, "02 : Lead", then a final line break; an
            // array whose first entry is empty is treated as empty. Empty texts are skipped.
            for (int i = 0; i < variables_labels.length; i++) {
                String var = variables_labels[i];
                if (variables.containsKey(var)) {
                    strinfo = variables_texts[i];
                    Object value = variables.get(var);
                    variable_text = "";
                    if(value instanceof Integer) {
                        variable_text = String.valueOf((Integer) value);
                    } else if(value instanceof String) {
                        variable_text = (String) value;
                    } else if(value instanceof String[]) {
                        StringBuilder sb = new StringBuilder();
                        String[] sinstruments = (String[]) variables.get(var);

                        if(sinstruments.length > 0 && !sinstruments[0].isEmpty()) {
                            for (int j = 0; j < sinstruments.length; j++) {
                                sb.append(String.format("%02d : ", (j+1))).append(sinstruments[j]);
                                if(j < (sinstruments.length-1)) sb.append("\n");
                            }
                            sb.append("\n");
                        }
                        variable_text = sb.toString();
                    }
                    if(variable_text.isEmpty()) continue;

                    // Long free-form fields go to the monospace text as heading, line break and
                    // value; every other field becomes an HTML line with the heading in yellow and
                    // the value in white, and the source heading gets its own line above its
                    // value.
                    if(var.equals("instruments") || var.equals("samplenames") || var.equals("comment") || var.equals("description")) {
                        String variable_string = strinfo + "\n" + variable_text;
                        variablestr_mono += variable_string;
                    } else {
                        String variable_string = String.format("<font color=#ffff88><b>%s</b></font><font color=#ffffff><b>%s</b></font><br>",strinfo,variable_text);
                        if(var.equals("filesource")) {
                            variable_string = String.format("<font color=#ffff88><b>%s</b></font><br><font color=#ffffff><b>%s</b></font><br>",strinfo,variable_text);
                        }
                        variablestr = variablestr + variable_string;
                    }
                }
            }
        }
        // Builds the top line from plugin, channels, frequency and format, with "Unknown" in place
        // of missing values. Example: "SIDPLAY  |  STEREO  |  44100  |  PSID".
        String plugin = getVarString("plugin");
        plugin = plugin.toUpperCase();

        // basic info section on top of playscreen
        String channels = getVarString("channels").toUpperCase();
        String frequency = getVarString("frequency");
        String channel_label = channels;
        String format = getVarString("format");
        String strinfo = String.format(Locale.US, "%s  |  %s  |  %s  |  %s",plugin, channel_label, frequency, format);
        infoBasicInfo.setText(strinfo);

        // A missing title shows "Unknown". A subsong title replaces the whole title for cue files
        // and is otherwise appended in brackets, as "Title (Sub)".
        if(state.songTitle == null || state.songTitle.isEmpty()) state.songTitle = "Unknown";
        infoTitle.setText(state.songTitle);
        if(state.subsongTitle != null && !state.subsongTitle.isEmpty()) {
            if(state.cuefile != null) {
                infoTitle.setText(state.subsongTitle);
            } else {
                infoTitle.setText(state.songTitle + " (" + state.subsongTitle + ")");
            }
        }
        // A missing composer is stored and shown as "Unknown". The subsong composer replaces it
        // only past the first subtune and only when it is not "Unknown" itself.
        if(state.songComposer == null || state.songComposer.isEmpty()) {
            state.songComposer = "Unknown";
            infoSubtitle.setText(state.songComposer);
        } else {
            infoSubtitle.setText(state.songComposer);
        }
        if(state.subsongComposer == null || state.subsongComposer.isEmpty() ) {
            infoSubtitle.setText(state.songComposer);
        }
        if(state.subsongComposer != null && !state.subsongComposer.isEmpty() && state.subTune > 0) {
            if(!state.subsongComposer.equals("Unknown")) {
                infoSubtitle.setText(state.subsongComposer);
            }
        }

        // A stopped state blanks the three text lines even after they were filled above.
        if(state.songState == 0) {
            infoTitle.setText("");
            infoSubtitle.setText("");
            infoBasicInfo.setText("");
        }

        // The two metadata strings are stored on state, not shown on this screen.
        state.song_metadata = variablestr;
        state.song_metadata_mono = variablestr_mono;
        Log.d(TAG,"called updateInfo() done");
    }

    private String makeSize(long size) {
        return String.format(Locale.US,"%d bytes", size);
    }

    /**
     * Double-brace initialisation builds an anonymous HashMap subclass that holds a reference to
     * this PlayScreen instance.
     */
    private final HashMap<String, String> tags_headings_map = new HashMap<String, String>() {{
        put("plugin", "Plugin: ");
        put("album", "Album: ");
        put("album artist", "Album Artist: ");
        put("arranger", "Arranger: ");
        put("comment", "Comment: ");
        put("copyright", "Copyright: ");
        put("format", "Plugin: ");
        put("game", "Game: ");
        put("genre", "Genre: ");
        put("frequency", "Sample Rate: ");
        put("system_name", "System name: ");
        put("year", "Year: ");
    }};

    /**
     * Must stay the same length as default_headings and in the same order, since updateInfo()
     * reads the heading by this array's index; a shorter headings array would throw
     * ArrayIndexOutOfBoundsException. Both hold 41 entries, and the order sets the order of the
     * metadata lines.
     */
    private final String default_tags[] = {
            "plugin",
            "album",
            "album artist",
            "arranger",
            "game",
            "copyright",
            "year",
            "system_name",
            "genre",
            "format",
            "sidmodel",
            "videomode",
            "replayrate",
            "hardware",
            "platform",
            "can_asid",
            "timer",
            "ripper",
            "converter",
            "channels",
            "tracks",
            "frequency",
            "editor_name",
            "tagger",
            "dumper",
            "devices",
            "load_addr",
            "init_addr",
            "play_addr",
            "fcurve",
            "frange",
            "meta",
            "layout",
            "coding",
            "bitrate",
            "sizeText",
            "filesource",
            "instruments",
            "samplenames",
            "description",
            "comment"
    };

    private final String default_headings[] = {
            "Plugin: ",
            "Album: ",
            "Album Artist: ",
            "Arranger: ",
            "Game: ",
            "Copyright: ",
            "Year: ",
            "System name: ",
            "Genre: ",
            "Format: ",
            "Sid Model: ",
            "Video Mode: ",
            "Song frequency: ",
            "Hardware: ",
            "Platform: ",
            "Can aSID: ",
            "Uses Timer: ",
            "Ripped by: ",
            "Converted by: ",
            "Channels: ",
            "Module channels: ",
            "Replay rate: ",
            "Tracker: ",
            "Tagged by: ",
            "Dumped by: ",
            "Devices: ",
            "Load Address: ",
            "Init Address: ",
            "Play Address: ",
            "Filter Curve(6581): ",
            "Filter Range(6581): ",
            "Meta: ",
            "Layout: ",
            "Coding: ",
            "Bitrate: ",
            "Size: ",
            "Source: ",
            "Instruments: ",
            "Samples: ",
            "Description: ",
            "Comment: ",
    };

    /**
     * Parallel to stream_headings, 12 entries each; "name" has an empty heading, so a stream's
     * name appears as a bare bold line.
     */
    private final String stream_tags[] = {
        "name",
        "plugin",
        "album",
        "copyright",
        "channels",
        "format",
        "frequency",
        "genre",
        "bitrate",
        "sizeText",
        "filesource",
        "description"
    };

    private final String stream_headings[] = {
        "",
        "Plugin: ",
        "Album: ",
        "Copyright: ",
        "Channels: ",
        "Format: ",
        "Replay rate: ",
        "Genre: ",
        "Bitrate: ",
        "Size: ",
        "Source: ",
        "Description: "
    };

    /**
     * Popup with two metadata texts: an HTML string in a proportional font and a plain string in a
     * given monospace typeface. All content arrives through the constructor, which is why the
     * restored no-argument case closes itself.
     */
    public static class MetaInfoDialog extends DialogFragment {

        private final Context context;
        private final String metaStr;
        private final String metaStrMono;
        private final Typeface monofont;

        /** The system recreates a shown dialog through this; it then closes, see onCreateDialog. */
        public MetaInfoDialog() {
            this(null, null, null, null);
        }

        public MetaInfoDialog(Context context, String metaStr, String metaStrMono, Typeface monofont) {
            this.context = context;
            this.metaStr = metaStr;
            this.metaStrMono = metaStrMono;
            this.monofont = monofont;
        }

        /**
         * Sizes the popup from the display: in portrait full width minus 4% and one third of the
         * height, in landscape both reduced by 30%. Example: 1080x2400 portrait gives 1080 - 43 =
         * 1037 by 800; 2400x1080 landscape gives 1680 by 756.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Restored by the system without the state it was opened with.
            if (context == null) {
                dismiss();
                return new Dialog(getActivity());
            }
            Dialog metaInfoDialog = new Dialog(context);
            // A transparent window background leaves only the inflated content visible; the title
            // feature is removed before setContentView, which the platform requires.
            metaInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            metaInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.metainfo, null);
            metaInfoDialog.setContentView(contentView);
            int dialogWidth = contentView.getResources().getDisplayMetrics().widthPixels;
            int dialogHeight = contentView.getResources().getDisplayMetrics().heightPixels;
            if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                dialogHeight = dialogHeight / 3;
                metaInfoDialog.getWindow().setLayout(dialogWidth - (int) (dialogWidth * 0.04), dialogHeight);
            } else {
                metaInfoDialog.getWindow().setLayout(dialogWidth - (int) (dialogWidth * 0.3), dialogHeight - (int) (dialogHeight * 0.3));
            }

            TextView metaText = contentView.findViewById(R.id.metaText);
            // Text sizes are in sp: 14 for the HTML text and 10 for the monospace text, each with
            // its own fixed colour.
            metaText.setTextSize(14f);
            TextView metaTextMono = contentView.findViewById(R.id.metaTextMono);
            metaTextMono.setTypeface(monofont, Typeface.NORMAL);
            metaTextMono.setTextSize(10f);
            metaText.setText(Html.fromHtml(metaStr));
            metaText.setTextColor(0xffeeeeee);
            metaTextMono.setText(metaStrMono);
            metaTextMono.setTextColor(0xff99aaff);

            return metaInfoDialog;
        }
    }

}
