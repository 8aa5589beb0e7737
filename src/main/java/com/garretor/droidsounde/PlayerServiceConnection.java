package com.garretor.droidsounde;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.garretor.droidsounde.service.PlayerService;

import java.util.Map;

/**
 * The UI's handle on the player service: the commands of the play screen, the widget and the
 * dialogs, and the way the player's song info comes back to the activity.
 */
public class PlayerServiceConnection implements ServiceConnection {
    private final PlayerActivity activity;
    private PlayerService service;

    public PlayerServiceConnection(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((PlayerService.LocalBinder) binder).getService();
        service.setConnection(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public boolean isBound() {
        return service != null;
    }

    /** The player's song info, on the main thread; an activity that has ended shows nothing. */
    public void onInfo(Map<String, Object> info, boolean newSong) {
        if (!activity.isDestroyed()) activity.update(info, newSong);
    }

    public void playPause(boolean play) {
        if (service != null) service.paused(!play);
    }

    public void stop() {
        if (service != null) service.stop();
    }

    public void playNext() {
        if (service != null) service.playNextSong();
    }

    public void playPrev() {
        if (service != null) service.playPrevSong();
    }

    public void setSubSong(int subtune) {
        if (service != null) service.getPlayer().setSubSong(subtune);
    }

    public void seekTo(int ms) {
        if (service != null) service.getPlayer().seekTo(ms);
    }

    public void setOption(int option, String value) {
        if (service != null) service.setOption(option, value);
    }

    /** Plays the current queue from its current entry. */
    public void playList() {
        if (service != null) service.playQueue();
    }

    /** Reads a song's title and subtune count into the state, for the ringtone form. */
    public void initSong(String path) {
        if (service != null) service.getPlayer().initSong(path);
    }

    /** Writes lengthMs of the song from startMs on to a WAV file, fading over the last fadeMs. */
    public void dumpWav(String src, String dst, int lengthMs, int fadeMs, int startMs, int subtune) {
        if (service == null) return;
        service.getPlayer().dumpWav(src, dst, lengthMs, fadeMs, startMs, subtune, () -> activity.runOnUiThread(() ->
                Toast.makeText(activity, activity.getString(R.string.ringtone_created), Toast.LENGTH_SHORT).show()));
    }
}
