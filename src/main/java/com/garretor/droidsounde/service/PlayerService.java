/*
 * Runs music playback as an Android service that shares one PlayState with the activity and drives
 * a Player thread built on that state. Bound clients, the media-button receiver and the
 * notification buttons call the transport methods; the buttons arrive as intents in
 * onStartCommand. Every song start goes through beforePlay, which makes the service started and
 * foreground and requests audio focus. The player thread reports song info through
 * songStateChanged, which moves to the main thread and passes it to the UI connection, the Android
 * Auto session, the widget and the notification. The song states used are 0 stopped, 1 paused and
 * 2 playing.
 */
package com.garretor.droidsounde.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garretor.droidsounde.Constants;
import com.garretor.droidsounde.PlayState;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.PlayerServiceConnection;
import com.garretor.droidsounde.R;
import com.garretor.droidsounde.SongFile;
import com.garretor.droidsounde.widget.dse_widget;

import java.util.Map;

/**
 * The bound media-playback service. It owns the player thread and the play queue, keeps the
 * foreground notification, and passes the player's song info to the UI, the media session and
 * the widget.
 */
public class PlayerService extends Service implements PlayerInterface {
    /**
     * The id of the low-importance channel that showNotification creates before posting.
     */
    private static final String CHANNEL_ID = "droidsounde.player";
    /**
     * These are the intent actions that the notification buttons send back to this service through
     * bind; onStartCommand dispatches on them.
     */
    private static final String ACTION_PREV = "player_prev", ACTION_PLAY = "player_play",
            ACTION_PAUSE = "player_pause", ACTION_NEXT = "player_next",
            ACTION_STOP = "player_stop", ACTION_EXIT = "player_exit";

    /**
     * Set at the end of onCreate and cleared in onDestroy, so the static getters return null while
     * no service exists and callers must check for it.
     */
    private static PlayerService instance;

    /**
     * This is the same object as state.currentQueue, so queue changes made here or through the
     * state are seen by both.
     */
    public PlayQueue playQueue;
    private Player player;
    private PlayState state;
    private PlayerServiceConnection connection;
    /**
     * The player thread uses this handler in songStateChanged and songFailed to run UI, session
     * and widget work on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private AudioFocusRequest focusRequest;
    /**
     * Set in onDestroy so that callbacks already posted to the main handler do nothing once the
     * service is gone.
     */
    private boolean destroyed;

    /**
     * The binder returned to bound clients, which get the service object itself from getService.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    public static PlayerService getPlayerService() {
        return instance;
    }

    public static PlayerInterface getPlayerInterface() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reusing the activity's state keeps the UI and the service on one PlayState; a new state
        // and queue are made only when none exist yet.
        state = PlayerActivity.getState();
        if (state == null) state = new PlayState();
        if (state.currentQueue == null) state.currentQueue = new PlayQueue();
        playQueue = state.currentQueue;
        // The player is built after the queue is in place, and the state gets a back-reference to
        // it.
        player = new Player(this, state);
        state.player = player;
        // The instance is published last, so the static getters never hand out a service whose
        // player is not built.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. The plain start intent from beforePlay
        // carries no action, so it falls through every branch.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PREV.equals(action)) playPrevSong();
        else if (ACTION_PLAY.equals(action)) paused(false);
        else if (ACTION_PAUSE.equals(action)) paused(true);
        else if (ACTION_NEXT.equals(action)) playNextSong();
        else if (ACTION_STOP.equals(action)) stop();
        else if (ACTION_EXIT.equals(action)) {
            // Exit stops playback, removes the foreground notification and ends the started state;
            // clients that are still bound keep the service alive.
            stop();
            stopForeground(true);
            stopSelf();
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is raised before the player quits so that late posts from the player thread are
        // ignored.
        destroyed = true;
        player.quit();
        instance = null;
        super.onDestroy();
    }

    public void setConnection(PlayerServiceConnection connection) {
        this.connection = connection;
    }

    public Player getPlayer() {
        return player;
    }

    public PlayState getState() {
        return state;
    }

    public void paused(boolean pause) {
        player.pause(pause);
    }

    /**
     * Package-private; RemoteControlReceiver reads it to toggle play and pause.
     */
    boolean isPaused() {
        return state.isPaused;
    }

    public void playNextSong() {
        // When the queue gives no song, nothing happens and the service stays as it was.
        SongFile next = playQueue.next();
        if (next != null) {
            beforePlay();
            player.playMod(next);
        }
    }

    public void playPrevSong() {
        SongFile prev = playQueue.prev();
        if (prev != null) {
            beforePlay();
            player.playMod(prev);
        }
    }

    public void stop() {
        player.stop();
    }

    /** Plays the queue from its current entry. */
    public void playQueue() {
        SongFile current = playQueue.current();
        if (current != null) {
            beforePlay();
            player.playMod(current);
        }
    }

    @Override
    public void playFromQueue(int index) {
        // setCurrent moves the queue, then playQueue plays that entry; what an out-of-range index
        // does depends on PlayQueue.
        playQueue.setCurrent(index);
        playQueue();
    }

    /** Goes foreground with the notification and takes the audio focus before a song starts. */
    public void beforePlay() {
        // Starting the service keeps it running after clients unbind; showNotification then calls
        // startForeground.
        startService(new Intent(this, PlayerService.class));
        showNotification();
        AudioManager am = getSystemService(AudioManager.class);
        // One focus request is built on the first play and reused afterwards. Its listener pauses
        // only on a permanent loss and ignores transient losses and regains.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setOnAudioFocusChangeListener(change -> {
                        if (change == AudioManager.AUDIOFOCUS_LOSS) paused(true);
                    }).build();
        }
        am.requestAudioFocus(focusRequest);
    }

    /** Sets a play mode: 3 shuffle ("0" off, "1" shuffle, "2" party), 4 repeat song, 8 loop. */
    public void setOption(int option, String value) {
        // The value must be a decimal integer or parseInt throws. For example, mode 2 saves
        // SHUFFLE false and PARTY_SHUFFLE true, and mode 0 saves both false.
        if (option == 3) {
            int mode = Integer.parseInt(value);
            playQueue.setShuffle(mode);
            state.shuffleState = mode;
            PlayerActivity.prefs.edit().putBoolean(Constants.SHUFFLE, mode == 1)
                    .putBoolean(Constants.PARTY_SHUFFLE, mode == 2).apply();
        } else if (option == 4) {
            // parseBoolean gives true only for "true" in any case; any other text, including null,
            // gives false.
            state.songRepeat = Boolean.parseBoolean(value);
        } else if (option == 8) {
            state.genericLooping = Boolean.parseBoolean(value);
            // The loop flag is kept in the state and also passed to the queue, which steps through
            // the songs.
            playQueue.setLoop(state.genericLooping);
        }
    }

    /** Called by the player thread with a song's info; passed on on the main thread. */
    void songStateChanged(Map<String, Object> info, boolean newSong) {
        // Everything below runs later on the main thread, not on the calling player thread.
        main.post(() -> {
            if (destroyed) return;
            // The UI connection gets every update, including maps that carry no "state" key.
            if (connection != null) connection.onInfo(info, newSong);
            // Without a "state" entry the session, widget and notification are not updated.
            if (!info.containsKey("state")) return;
            int songState = (Integer) info.get("state");
            state.songState = songState;
            if (newSong) {
                // Metadata and the queue view are refreshed only for a new song; later updates
                // publish only the playback state.
                AndroidAutoService.updateMetadata(text(info.get("title")), text(info.get("composer")),
                        (Integer) info.get("length"), playQueue.getPosition(), playQueue.getQueueSize());
                AndroidAutoService.refreshQueueAndChildren();
            }
            // Maps 2 to playing, 1 to paused and any other value, such as 0, to stopped.
            AndroidAutoService.publishState(songState == 2 ? PlaybackStateCompat.STATE_PLAYING
                    : songState == 1 ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED);
            updateWidget(info, songState);
            // A stopped song drops the foreground notification. Any other state rebuilds it, so
            // the play and pause buttons follow the songState stored just above.
            if (songState == 0) {
                stopForeground(true);
            } else {
                showNotification();
            }
        });
    }

    void songFailed(SongFile song) {
        // The toast is posted because this runs on the player thread, and it is skipped after
        // destruction. The player is stopped in every case.
        if (!destroyed) main.post(() -> Toast.makeText(this, getString(R.string.app_name) + ": " + song.getName(), Toast.LENGTH_SHORT).show());
        player.stop();
    }

    private void updateWidget(Map<String, Object> info, int songState) {
        // Installed widgets are checked on every update; with none, nothing is sent.
        state.widgetEnabled = AppWidgetManager.getInstance(this)
                .getAppWidgetIds(new ComponentName(this, dse_widget.class)).length > 0;
        if (!state.widgetEnabled) return;
        Intent intent = new Intent(this, WidgetService.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Text extras are copied only when present. The state flags are always sent, and
        // stop_state and isTerminated are both true only for state 0.
        if (info.containsKey("title")) intent.putExtra("title", text(info.get("title")));
        if (info.containsKey("composer")) intent.putExtra("composer", text(info.get("composer")));
        if (info.containsKey("format")) intent.putExtra("format", text(info.get("format")));
        intent.putExtra("pause_state", songState == 1);
        intent.putExtra("unpause_state", songState == 2);
        intent.putExtra("stop_state", songState == 0);
        intent.putExtra("isTerminated", songState == 0);
        startService(intent);
    }

    private void showNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not add a second one, so this can run on
        // every call.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        RemoteViews small = notificationViews(R.layout.custom_notification_small);
        RemoteViews big = notificationViews(R.layout.custom_notification_big);
        // Both layouts get previous, play, pause and next; only the big layout has stop and exit.
        bind(small, R.id.notification_layout_small_prev, ACTION_PREV);
        bind(small, R.id.notification_layout_small_play, ACTION_PLAY);
        bind(small, R.id.notification_layout_small_pause, ACTION_PAUSE);
        bind(small, R.id.notification_layout_small_forward, ACTION_NEXT);
        bind(big, R.id.notification_layout_big_prev, ACTION_PREV);
        bind(big, R.id.notification_layout_big_play, ACTION_PLAY);
        bind(big, R.id.notification_layout_big_pause, ACTION_PAUSE);
        bind(big, R.id.notification_layout_big_forward, ACTION_NEXT);
        bind(big, R.id.notification_layout_big_stop, ACTION_STOP);
        bind(big, R.id.notification_layout_big_exit, ACTION_EXIT);
        // Tapping the notification body opens PlayerActivity.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, PlayerActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCustomContentView(small)
                .setCustomBigContentView(big)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // From API 29 the foreground start also declares the media-playback service type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(Constants.NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(Constants.NOTIFICATION_ID, n);
        }
    }

    private RemoteViews notificationViews(int layout) {
        RemoteViews views = new RemoteViews(getPackageName(), layout);
        // Title and composer come from the shared state; null shows as empty text.
        views.setTextViewText(R.id.notification_title, state.songTitle == null ? "" : state.songTitle);
        views.setTextViewText(R.id.notification_composer, state.songComposer == null ? "" : state.songComposer);
        // Only one of play and pause is shown: while playing (state 2) pause is visible, in any
        // other state play is visible.
        boolean playing = state.songState == 2;
        // The layout decides which of the two id sets is used.
        views.setViewVisibility(layout == R.layout.custom_notification_small ? R.id.notification_layout_small_play : R.id.notification_layout_big_play,
                playing ? android.view.View.GONE : android.view.View.VISIBLE);
        views.setViewVisibility(layout == R.layout.custom_notification_small ? R.id.notification_layout_small_pause : R.id.notification_layout_big_pause,
                playing ? android.view.View.VISIBLE : android.view.View.GONE);
        return views;
    }

    private void bind(RemoteViews views, int id, String action) {
        // Every button uses request code 0, but each intent has a different action, so each gets
        // its own PendingIntent.
        Intent intent = new Intent(this, PlayerService.class).setAction(action);
        views.setOnClickPendingIntent(id, PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    private static String text(Object o) {
        // Absent values become empty strings, so null is never passed on as text.
        return o == null ? "" : o.toString();
    }
}
