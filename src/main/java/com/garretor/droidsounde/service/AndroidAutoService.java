/*
 * Publishes the player's queue and transport controls to media browser clients such as car head
 * units. onCreate builds a media session whose callbacks forward play, pause, skip, stop and queue
 * selection to the running PlayerService, then publish the new playback state and rebuild the
 * queue. The browse tree is a root holding one browsable "queue" node, whose children are playable
 * items with ids "queue:<index>". The session and a weak reference to the live service are static,
 * so publishState, updateMetadata and refreshQueueAndChildren can be called without an instance;
 * all three return early once onDestroy has cleared the session or instance. Queue titles fall
 * back to the file name when the title is missing, empty or "Unknown".
 */
package com.garretor.droidsounde.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.garretor.droidsounde.PlayState;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    private static final String ROOT_ID = "root";
    private static final String MEDIA_ID_QUEUE = "queue";

    /**
     * Media ids for queue entries are this prefix followed by the index, for example "queue:3" for
     * index 3.
     */
    private static final String MEDIA_ID_QUEUE_PREFIX = "queue:";

    /**
     * Created in onCreate and set to null in onDestroy; the static methods test it before use.
     */
    private static MediaSessionCompat session;
    private static WeakReference<AndroidAutoService> instance =new WeakReference<>(null);

    private PlayState playState;
    @Override
    public void onCreate() {
        super.onCreate();
        playState = PlayerActivity.getState();
        // Falls back to an empty PlayState so publishState can always read songPos from the live
        // instance.
        if(playState==null) playState = new PlayState();
        instance = new WeakReference<>(this);

        final ComponentName receiverName = new ComponentName(this, RemoteControlReceiver.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(receiverName);
        // Media button presses are delivered as a broadcast to RemoteControlReceiver; recent
        // Android versions require the immutability flag on PendingIntents.
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        session = new MediaSessionCompat(this, "AndroidAutoSession", receiverName, mbrIntent);
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                PlayerService ps = PlayerService.getPlayerService();
                // Each transport callback does nothing when no PlayerService is running.
                if (ps == null) return;
                ps.paused(false);
                publishState(PlaybackStateCompat.STATE_PLAYING);
                refreshQueueAndChildren();
            }

            @Override
            public void onPause() {
                PlayerService ps = PlayerService.getPlayerService();
                if (ps == null) return;
                ps.paused(true);
                // Pausing leaves the queue unchanged, so no refresh follows.
                publishState(PlaybackStateCompat.STATE_PAUSED);
            }

            @Override
            public void onSkipToNext() {
                PlayerService ps = PlayerService.getPlayerService();
                if (ps == null) return;
                ps.playNextSong();
                publishState(PlaybackStateCompat.STATE_PLAYING);
                refreshQueueAndChildren();
            }

            @Override
            public void onSkipToPrevious() {
                PlayerService ps = PlayerService.getPlayerService();
                if (ps == null) return;
                ps.playPrevSong();
                publishState(PlaybackStateCompat.STATE_PLAYING);
                refreshQueueAndChildren();
            }
            @Override
            public void onStop() {
                PlayerService ps = PlayerService.getPlayerService();
                if (ps == null) return;
                ps.stop();
                publishState(PlaybackStateCompat.STATE_STOPPED);
            }
            @Override
            public void onSkipToQueueItem(long id) {
                // Queue item ids are the queue indexes assigned in updateSessionQueue, so the id
                // converts straight back to an index.
                playFromQueueIndex((int) id);
            }
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                if (mediaId == null) return;
                // Only queue ids are playable; any other id, or one whose suffix does not parse,
                // is ignored.
                if (mediaId.startsWith(MEDIA_ID_QUEUE_PREFIX)) {
                    int idx = parseQueueIndex(mediaId);
                    if (idx >= 0) playFromQueueIndex(idx);
                }
            }
        });

        // Browser clients can only attach to the session once its token is set.
        setSessionToken(session.getSessionToken());
        session.setActive(true);
        publishState(PlaybackStateCompat.STATE_NONE);
        refreshQueueAndChildren();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Bundle extras = new Bundle();
        // The same content style value is sent for browsable and playable items.
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 3);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 3);
        return new BrowserRoot(ROOT_ID, extras);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

        // The root always has exactly one child, the browsable queue node.
        if (ROOT_ID.equals(parentId)) {
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId(MEDIA_ID_QUEUE)
                    .setTitle("Current queue")
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            result.sendResult(items);
            return;
        }

        if (MEDIA_ID_QUEUE.equals(parentId)) {
            PlayQueue q = getCurrentQueue();
            if (q != null && q.musicNames != null) {
                for (int i = 0; i < q.musicNames.size(); i++) {
                    // The titles and composers lists may be shorter than musicNames; an index past
                    // their end gives null.
                    String title = (q.titles != null && i < q.titles.size()) ? q.titles.get(i) : null;
                    String subtitle = (q.composers != null && i < q.composers.size()) ? q.composers.get(i) : null;
                    if (title == null || title.isEmpty() || "Unknown".equals(title)) {
                        title = q.musicNames.get(i);
                    }
                    MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                            .setMediaId(MEDIA_ID_QUEUE_PREFIX + i)
                            .setTitle(title)
                            .setSubtitle(subtitle)
                            .build();
                    items.add(new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }
            }
            result.sendResult(items);
            return;
        }

        // Any other parent id gets an empty list.
        result.sendResult(items);
    }

    @Override
    public void onDestroy() {
        if (session != null) {
            session.setActive(false);
            session.release();
            session = null;
            // After this, publishState and updateMetadata still return early because session is
            // null, and refreshQueueAndChildren checks instance for null.
            instance.clear();instance=null;
        }
        super.onDestroy();
    }

    public static void publishState(int state) {
        if (session == null) return;
        // PAUSE is offered while playing and PLAY otherwise; the other actions are offered in
        // every state.
        long actions =  PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM |
                        (state == PlaybackStateCompat.STATE_PLAYING ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY);
        // With speed 1.0 while playing, clients advance the position from the elapsedRealtime
        // timestamp; any other state freezes it with speed 0.
        long pos = instance.get().playState.songPos;
        PlaybackStateCompat pb = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, pos, state == PlaybackStateCompat.STATE_PLAYING ? 1.0f : 0.0f, SystemClock.elapsedRealtime())
                .build();
        session.setPlaybackState(pb);
    }

    public static void updateMetadata(String title, String artist, long durationMs, int currentSongNo, int nbSongs) {
        if (session == null) return;
        // The icon is decoded on every call; if decoding returns null, no metadata is set at all.
        Bitmap icon = BitmapFactory.decodeResource(instance.get().getResources(), R.drawable.controls_bg);
        if(icon==null) return;
        // The song number is zero based, so currentSongNo 2 of 12 with title "Intro" becomes
        // "[03/12] Intro".
        if(nbSongs>0) title = String.format("[%02d/%02d] %s",currentSongNo+1,nbSongs,title);
        // The artist string fills the subtitle, artist, album artist and composer fields.
        MediaMetadataCompat.Builder mb = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, icon)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon);
        session.setMetadata(mb.build());
    }

    private int parseQueueIndex(String mediaId) {
        try {
            // "queue:7" gives 7; a non-numeric suffix throws, which is caught and turned into -1.
            return Integer.parseInt(mediaId.substring(MEDIA_ID_QUEUE_PREFIX.length()));
        } catch (Throwable t) {
            return -1;
        }
    }

    private void playFromQueueIndex(int idx) {
        PlayerInterface pi = PlayerService.getPlayerInterface();
        if (pi == null) return;
        PlayQueue q = getCurrentQueue();
        // Indexes outside the current queue are dropped without starting playback.
        if (q == null || q.musicNames == null || idx < 0 || idx >= q.musicNames.size()) return;
        pi.playFromQueue(idx);
        publishState(PlaybackStateCompat.STATE_PLAYING);
        refreshQueueAndChildren();
    }
    public static void refreshQueueAndChildren() {
        // Does nothing when no service instance is alive.
        if (instance != null&&instance.get()!=null) {
           instance.get().updateSessionQueue();
            try {
                // Both the root and queue nodes are reported as changed; any exception from the
                // notification is swallowed.
                instance.get().notifyChildrenChanged(ROOT_ID);
                instance.get().notifyChildrenChanged(MEDIA_ID_QUEUE);
            } catch (Throwable ignored) {}
        }
    }
    /**
     * Prefers the queue held by PlayerActivity's state and falls back to PlayerService's queue;
     * exceptions from either lookup are ignored, giving null.
     */
    private PlayQueue getCurrentQueue() {
        try {
            PlayState st = PlayerActivity.getState();
            if (st != null && st.currentQueue != null) return st.currentQueue;
        } catch (Throwable ignored) {}
        try {
            PlayerService ps = PlayerService.getPlayerService();
            if (ps != null && ps.playQueue != null) return ps.playQueue;
        } catch (Throwable ignored) {}
        return null;
    }

    private void updateSessionQueue() {
        if (instance == null||instance.get()==null) return;
        PlayQueue q = instance.get().getCurrentQueue();
        // A missing or empty queue clears the session queue rather than leaving the old one.
        if (q == null || q.musicNames == null || q.musicNames.isEmpty()) {
            session.setQueue(new java.util.ArrayList<>());
            return;
        }
        List<MediaSessionCompat.QueueItem> qi = new java.util.ArrayList<>();
        for (int i = 0; i < q.musicNames.size(); i++) {
            String title = (q.titles != null && i < q.titles.size()) ? q.titles.get(i) : null;
            String subtitle = (q.composers != null && i < q.composers.size()) ? q.composers.get(i) : null;
            if (title == null || title.isEmpty() || "Unknown".equals(title)) title = q.musicNames.get(i);
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId(MEDIA_ID_QUEUE_PREFIX + i)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .build();
            // The item id is the index i, which onSkipToQueueItem later converts back.
            qi.add(new MediaSessionCompat.QueueItem(desc, i));
        }
        session.setQueueTitle("Current queue");
        session.setQueue(qi);
    }
}
