/*
 * Turns headset and Bluetooth media-button broadcasts into calls on the running PlayerService.
 * Only key-down events are handled, so a press acts once rather than again on release.
 */
package com.garretor.droidsounde.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Hands the media buttons of headsets and Bluetooth devices to the player service.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PlayerService ps = PlayerService.getPlayerService();
        // With no live service, or any other broadcast, the event is dropped.
        if (ps == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        // Play-pause and the headset hook toggle from the service's current paused flag; other key
        // codes are ignored.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                ps.paused(false);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                ps.paused(true);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                ps.paused(!ps.isPaused());
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                ps.playNextSong();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                ps.playPrevSong();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                ps.stop();
                break;
        }
    }
}
