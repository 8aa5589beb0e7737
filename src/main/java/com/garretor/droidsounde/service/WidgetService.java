/*
 * Drives a home-screen player widget from a service that receives button taps and update requests
 * as intents, and pushes a RemoteViews snapshot to every placed widget. Each call to
 * onStartCommand reads the shared PlayState from PlayerActivity and takes its
 * PlayerServiceConnection. It then folds any extras into the cached title, composer, format and
 * state flags, and handles the intent action by calling the player or by rebuilding metadata
 * through UpdateWidgetMeta. It finally rewires every button to a PendingIntent that sends this
 * service its own action string again. Fields persist between calls on the same instance, so text
 * and flags from earlier intents carry over until something overwrites them.
 */
package com.garretor.droidsounde.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garretor.droidsounde.PlayState;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.PlayerServiceConnection;
import com.garretor.droidsounde.R;
import com.garretor.droidsounde.utils.Utils;
import com.garretor.droidsounde.widget.dse_widget;

import java.util.Locale;

public class WidgetService extends IntentService {
    private static final String TAG = WidgetService.class.getSimpleName();

    /**
     * Action strings handled in onStartCommand; the button ones are also the actions baked into
     * the PendingIntents built at the end of each call, so a tap comes back here with the matching
     * action.
     */
    public static final String ACTION_APPWIDGET_UPDATE_SHUFFLE = "widget_update_shuffle";
    public static final String TERMINATE = "widget_terminate";
    public static final String BUTTON_WIDGET_PREV_SONG = "widget_back_song";
    public static final String BUTTON_WIDGET_PLAY_SONG = "widget_play_song"; // unpause
    public static final String BUTTON_WIDGET_PAUSE_SONG = "widget_pause_song"; // pause
    public static final String BUTTON_WIDGET_NEXT_SONG = "widget_next_song";
    public static final String BUTTON_WIDGET_SHUFFLE = "widget_shuffle";
    // widget state : true when paused
    private boolean pauseState = false;
    // widget state : true when unpaused
    private boolean unpauseState = false;
    // widget state : true when stop was activated
    private boolean stopState = false;
    private boolean stopped = false;
    /**
     * Ids of every placed dse_widget, refreshed on each call; all of them receive the same views.
     */
    private int[] allIds;
    /**
     * Re-read from PlayerActivity on each call; this service changes subTune, isPaused and
     * shuffleState on it directly, so the activity sees those edits.
     */
    private PlayState state;
    private PlayerServiceConnection player;
    /**
     * When true and the player is in currentView 3, prev and next with widget_subtunes on do not
     * step subtunes (see the branches below).
     */
    private Boolean plEntryMode;
    /**
     * Mirrors the widget_subtunes preference, read on every call; false means prev and next always
     * change files.
     */
    private Boolean widget_subtunes;

    // current player states
    private String title;
    private String composer;
    private String format;
    private String source;
    /**
     * Set to true by a songState of 0 or by an isTerminated extra, and cleared only by an
     * isTerminated extra carrying false; while true the metadata is blanked and the play button is
     * shown.
     */
    private boolean exit;

    /**
     * IntentService requires a worker name; because onStartCommand is overridden without calling
     * super, onHandleIntent is never reached and all work runs on the main thread.
     */
    public WidgetService() {
        super("WidgetService");
    }

    /**
     * All PendingIntents share request code 0, but since the intent action takes part in
     * PendingIntent matching, each action string yields a distinct PendingIntent instead of
     * replacing the others.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    // updates the RemoteViews based on the current state of the player
    void UpdateWidgetMeta(Context context, RemoteViews views) {
        // Rebuilds the full widget state from PlayState when the system asks for an update;
        // returns early with views untouched if there is no state yet.
        Log.d(TAG, "called UpdateWidgetMeta");
        state = PlayerActivity.getState();
        if (state != null && state.songState == 0)
            exit = true;
        if (state == null) {
            Log.d(TAG, "state is null, exiting updatewidgetmeta");
            return;
        }
        // Blanking happens before the songDetails block, which is itself skipped while exit is
        // set, so the widget shows empty text.
        if (exit) {
            title = "";
            composer = "";
            format = "";
            source = "";
        }
        
        // update shuffle button colour depending of state
        if (state.shuffleState == 2)
            views.setInt(R.id.dsewidget_shuffle_button, "setColorFilter", Color.YELLOW);
        else
            views.setInt(R.id.dsewidget_shuffle_button, "setColorFilter", state.shuffleState == 1 ? Color.GREEN : Color.WHITE);

        // update the widget background colour based on user preference
        long color = Utils.getInt2("info_widget_bg_color_new", 0x80111111, 16);
        views.setInt(R.id.dsewidget, "setBackgroundColor", Color.argb((int) (color >> 24 & 0xFF),
                                                                      (int) (color >> 16 & 0xFF),
                                                                      (int) (color >> 8 & 0xFF),
                                                                      (int) (color & 0xFF)));

        // The two conditions are exact opposites, so exactly one of play or pause is visible after
        // these two blocks.
        if (state.isPaused || exit) {
            views.setViewVisibility(R.id.dsewidget_play_button, View.VISIBLE);
            views.setViewVisibility(R.id.dsewidget_pause_button, View.GONE);
        }
        if (!state.isPaused && !exit) {
            views.setViewVisibility(R.id.dsewidget_play_button, View.GONE);
            views.setViewVisibility(R.id.dsewidget_pause_button, View.VISIBLE);
        }
        // update subtune info if present
        if (!exit && state != null && state.subTuneCount > 0) {
            // subTune is zero-based, so subTune 2 of 12 is shown as [03/12].
            String subtunes = String.format(Locale.US, "[%02d/%02d]", state.subTune + 1, state.subTuneCount);
            views.setTextViewText(R.id.dsewidget_subtune, subtunes);
        } else {
            views.setTextViewText(R.id.dsewidget_subtune, "");
        }
        if (exit)
            views.setTextViewText(R.id.dsewidget_subtune, "");
            
        // only update tags if we're not playing net radio
        if (state != null && !state.isNetRadio && !exit) {
            // update source and format info if present
            if (state.songDetails != null && state.songDetails.containsKey("source")) {
                // Each key only overwrites its cached field when the value is non-empty, so a
                // missing or blank entry keeps the text from extras or earlier calls.
                if (state.songDetails.get("source") != null && !((String) state.songDetails.get("source")).isEmpty())
                    source = (String) state.songDetails.get("source");
            }
            if (state.songDetails != null && state.songDetails.containsKey("format")) {
                if (state.songDetails.get("format") != null && !((String) state.songDetails.get("format")).isEmpty())
                    format = (String) state.songDetails.get("format");
            }
            // With a cue file, the plain title is skipped here so the subtune title below can take
            // its place.
            if (state.songDetails != null && state.songDetails.containsKey("title") && state.cuefile == null) {
                if (state.songDetails.get("title") != null && !((String) state.songDetails.get("title")).isEmpty())
                    title = (String) state.songDetails.get("title");
            }
            if (state.songDetails != null && state.songDetails.containsKey("composer")) {
                if (state.songDetails.get("composer") != null && !((String) state.songDetails.get("composer")).isEmpty())
                    composer = (String) state.songDetails.get("composer");
            }
            if (!exit && state != null && state.subTuneCount > 0) {
                if (state.songDetails != null && state.songDetails.containsKey("subtune_title")) {
                    // With a cue file the subtune title replaces the title outright; without one
                    // it is appended, so songTitle Foo with subtune_title Intro gives Foo (Intro).
                    if (state.songDetails.get("subtune_title") != null && !((String) state.songDetails.get("subtune_title")).isEmpty() && state.cuefile != null)
                        title = (String) state.songDetails.get("subtune_title"); // override title with subtune title
                    else if (state.songDetails.get("subtune_title") != null && !((String) state.songDetails.get("subtune_title")).isEmpty())
                        title = state.songTitle + " (" + state.songDetails.get("subtune_title") + ")";
                }
                if (state.songDetails != null && state.songDetails.containsKey("subtune_composer")) {
                    if (state.songDetails.get("subtune_composer") != null && !((String) state.songDetails.get("subtune_composer")).isEmpty())
                        composer = (String) state.songDetails.get("subtune_composer");
                }
            }
        }
        views.setTextViewText(R.id.dsewidget_title, title);
        views.setTextViewText(R.id.dsewidget_composer, composer);
        // A non-empty source takes precedence over format in the single format text view.
        if (source != null && !source.isEmpty())
            views.setTextViewText(R.id.dsewidget_format, source);
        else
            views.setTextViewText(R.id.dsewidget_format, format);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because of the override, every intent lands here directly; any missing state, player
        // connection or widget manager stops the service without touching the widgets.
        String action = intent.getAction();
        Log.d(TAG, String.format("INTENT ACTION: %s", action));
        state = PlayerActivity.getState();
        if (state == null) {
            Log.d(TAG, "PlayState is null, exiting");
            this.stopSelf();
            return START_NOT_STICKY;
        }
        player = state.playerServiceConnection;
        if (player == null) {
            Log.d(TAG, "PlayerServiceConnection is null, exiting");
            this.stopSelf();
            return START_NOT_STICKY;
        }
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) {
            Log.d(TAG, "WidgetManager not available, exiting");
            this.stopSelf();
            return START_NOT_STICKY;
        }
        // Both preferences are read on every intent, so changes take effect on the next tap with
        // no restart.
        plEntryMode = PlayerActivity.prefs.getBoolean("playlist.entry_mode", true);
        // Subtune widget buttons enabled
        widget_subtunes = PlayerActivity.prefs.getBoolean("widget_subtunes", false);
        ComponentName dsewidget = new ComponentName(getApplicationContext(), dse_widget.class);
        allIds = appWidgetManager.getAppWidgetIds(dsewidget);
        state = PlayerActivity.getState();
        // A fresh RemoteViews on each call; updateAppWidget replaces the widgets' whole view
        // description, so anything not set on views in this call falls back to the layout's
        // defaults.
        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.dse_widget_sp);
        // read meta and state updates passed as extras
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("title")) {
                title = extras.getString("title");
            }
            if (extras.containsKey("composer")) {
                composer = extras.getString("composer");
            }
            if (extras.containsKey("format")) {
                format = extras.getString("format");
            }
            if (extras.containsKey("isTerminated")) {
                exit = extras.getBoolean("isTerminated");
                Log.d("WidgetService", "isTerminated triggered");
            }
            if (extras.containsKey("playscreen_prev_song")) {
                extras.getBoolean("playscreen_prev_song");
            }
            if (extras.containsKey("playscreen_next_song")) {
                extras.getBoolean("playscreen_next_song");
            }
            if (extras.containsKey("skip_update")) {
                extras.getBoolean("skip_update");
            }
            // These flags are fields and are only assigned when their key is present, so a value
            // sent once stays in force for later intents until sent again.
            if (extras.containsKey("pause_state")) {
                pauseState = extras.getBoolean("pause_state");
            }
            if (extras.containsKey("unpause_state")) {
                unpauseState = extras.getBoolean("unpause_state");
            }
            if (extras.containsKey("stop_state")) {
                stopState = extras.getBoolean("stop_state");
            }
            // The Unknown fallback is applied only when the intent carries extras; intents without
            // extras leave composer as it was.
            if (composer == null || composer.isEmpty())
                composer = "Unknown";
            if (pauseState || stopState) {
                views.setViewVisibility(R.id.dsewidget_play_button, View.VISIBLE);
                views.setViewVisibility(R.id.dsewidget_pause_button, View.GONE);
            }
            if (stopState) {
                views.setTextViewText(R.id.dsewidget_title, "");
                views.setTextViewText(R.id.dsewidget_composer, "");
                views.setTextViewText(R.id.dsewidget_format, "");
                views.setTextViewText(R.id.dsewidget_subtune, "");
            }
            // This block runs after the pause or stop block, so if both pause_state and
            // unpause_state are true the pause button ends up visible.
            if (unpauseState) {
                views.setViewVisibility(R.id.dsewidget_play_button, View.GONE);
                views.setViewVisibility(R.id.dsewidget_pause_button, View.VISIBLE);
            }
        }
        if (intent.getAction() != null) { // make sure intent is properly initialised
            // Terminate shows play and clears all four text views, as stop_state does.
            if (intent.getAction().equals(TERMINATE)) {
                views.setViewVisibility(R.id.dsewidget_play_button, View.VISIBLE);
                views.setViewVisibility(R.id.dsewidget_pause_button, View.GONE);
                views.setTextViewText(R.id.dsewidget_title, "");
                views.setTextViewText(R.id.dsewidget_composer, "");
                views.setTextViewText(R.id.dsewidget_format, "");
                views.setTextViewText(R.id.dsewidget_subtune, "");
            } else if (intent.getAction().equals(BUTTON_WIDGET_PREV_SONG)) {
                // switch to the previous file or subtune
                if (widget_subtunes == false) {
                    player.playPrev();
                }
                else { // subtune selection enabled
                    // Falls back to the previous file when on the first subtune or the file has no
                    // subtunes; e.g. subTune 0 of 5 calls playPrev.
                    if (state.subTune <= 0 || state.subTuneCount == 0) { // only switch files if there's no previous subtune
                        player.playPrev();
                    }
                    else if (state.currentView != 3 || (!plEntryMode && state.currentView == 3)) { // only if we're not in the playlist or the playlist entry mode is off
                        state.subTune--;
                        player.setSubSong(state.subTune);
                    }
                    if (!exit && state != null && state.subTuneCount > 0) {
                        String subtunes = String.format(Locale.US, "[%02d/%02d]", state.subTune + 1, state.subTuneCount);
                        views.setTextViewText(R.id.dsewidget_subtune, subtunes); // display subtune info
                    } else {
                        views.setTextViewText(R.id.dsewidget_subtune, ""); // no subtune
                    }
                }
                // After any prev tap the pause button is shown, regardless of isPaused.
                views.setViewVisibility(R.id.dsewidget_play_button, View.GONE);
                views.setViewVisibility(R.id.dsewidget_pause_button, View.VISIBLE);
            } else if (intent.getAction().equals(BUTTON_WIDGET_PAUSE_SONG)) {
                // pause song
                player.playPause(false);
                // The flag is set here as well as sent to the player, so a later play tap passes
                // its isPaused check.
                views.setViewVisibility(R.id.dsewidget_play_button, View.VISIBLE);
                views.setViewVisibility(R.id.dsewidget_pause_button, View.GONE);
                state.isPaused = true;
            } else if (intent.getAction().equals(BUTTON_WIDGET_PLAY_SONG)) {
                // unpause song
                if (state.isPaused) {
                    state.isPaused = false;
                    player.playPause(true);
                    views.setViewVisibility(R.id.dsewidget_play_button, View.GONE);
                    views.setViewVisibility(R.id.dsewidget_pause_button, View.VISIBLE);
                }
            } else if (intent.getAction().equals(BUTTON_WIDGET_SHUFFLE)) {
                // toggle shuffle
                state.shuffleState = (state.shuffleState + 1) % 2; // increase shuffle
                player.setOption(3, String.valueOf(state.shuffleState));
                // change action button colour depending on shuffle state
                if (state.shuffleState == 2)
                    views.setInt(R.id.dsewidget_shuffle_button, "setColorFilter", Color.YELLOW);
                else
                    views.setInt(R.id.dsewidget_shuffle_button, "setColorFilter", state.shuffleState == 1 ? Color.GREEN : Color.WHITE);
            } else if (intent.getAction().equals(BUTTON_WIDGET_NEXT_SONG)) {
                // switch to the next file or subtune
                if (widget_subtunes == false) {
                    player.playNext();
                }
                else { // subtune selection enabled
                    // A next subtune exists only when subTune + 1 < subTuneCount; e.g. subTune 4
                    // of 5 fails the test and moves to the next file.
                    if (state.subTune + 1 < state.subTuneCount ) {
                        // The condition reduces to currentView being 3 with plEntryMode on; then
                        // the file changes even though a later subtune exists.
                        if (state.currentView == 3 && (plEntryMode || state.currentView != 3)) { // switch files in the playlist when the playlist entry mode is on
                            player.playNext();
                        }
                        else {
                            state.subTune++;
                            player.setSubSong(state.subTune);
                        }
                    }
                    else {
                        player.playNext();
                    }
                    // The label is built from state right after the change, so it reflects the
                    // stepped subTune; after playNext it shows the old file's values until a later
                    // update.
                    if (!exit && state != null && state.subTuneCount > 0) {
                        String subtunes = String.format(Locale.US, "[%02d/%02d]", state.subTune + 1, state.subTuneCount);
                        views.setTextViewText(R.id.dsewidget_subtune, subtunes); // display subtune info
                    } else {
                        views.setTextViewText(R.id.dsewidget_subtune, ""); // no subtune
                    }
                }
                views.setViewVisibility(R.id.dsewidget_play_button, View.GONE);
                views.setViewVisibility(R.id.dsewidget_pause_button, View.VISIBLE);
            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                // Only this action rebuilds metadata from PlayState; button actions leave the
                // cached text unset on views.
                UpdateWidgetMeta(context, views);
            } else if (intent.getAction().equals(ACTION_APPWIDGET_UPDATE_SHUFFLE)) {
                // change action button colour depending on shuffle state
                if (state.shuffleState == 2)
                    views.setInt(R.id.dsewidget_shuffle_button, "setColorFilter", Color.YELLOW);
                else
                    views.setInt(R.id.dsewidget_shuffle_button, "setColorFilter", state.shuffleState == 1 ? Color.GREEN : Color.WHITE);
            }
        }
        // The click bindings are set on every call because each update replaces the whole view
        // description, and bindings not set again would be lost.
        Intent mainIntent = new Intent(context, PlayerActivity.class);
        PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.dsewidget_icon, pendingMainIntent);
        views.setOnClickPendingIntent(R.id.dsewidget_shuffle_button, getPendingSelfIntent(context, WidgetService.BUTTON_WIDGET_SHUFFLE));
        views.setOnClickPendingIntent(R.id.dsewidget_pause_button, getPendingSelfIntent(context, WidgetService.BUTTON_WIDGET_PAUSE_SONG));
        views.setOnClickPendingIntent(R.id.dsewidget_play_button, getPendingSelfIntent(context, WidgetService.BUTTON_WIDGET_PLAY_SONG));
        views.setOnClickPendingIntent(R.id.dsewidget_prevfile_button, getPendingSelfIntent(context, WidgetService.BUTTON_WIDGET_PREV_SONG));
        views.setOnClickPendingIntent(R.id.dsewidget_nextfile_button, getPendingSelfIntent(context, WidgetService.BUTTON_WIDGET_NEXT_SONG));
        // Pushes the same views to all widget ids at once.
        appWidgetManager.updateAppWidget(allIds, views);
        // Runs only after the widgets were updated, so the stopped display is shown before the
        // service stops.
        if (stopState) {
            stopped = this.stopService(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
