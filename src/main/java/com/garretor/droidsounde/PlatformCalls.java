/*
 * Wraps platform constructors and methods added in API 23 or later. Each wrapper takes the object
 * it acts on, where there is one, and passes its arguments through unchanged, so callers reach
 * these calls through one static method.
 */
package com.garretor.droidsounde;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioTrack;
import android.util.ArraySet;
import android.view.WindowManager;

import com.garretor.droidsounde.service.PlayerService;

/**
 * Static one-line forwarders to platform constructors and methods.
 */
public final class PlatformCalls {
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for one permission;
     * PlayerActivity checks each permission it wants this way.
     */
    public static int checkSelfPermission(PlayerActivity playerActivity, String str) {
        return playerActivity.checkSelfPermission(str);
    }

    /**
     * The string is the notification channel id; on API 26 and later that channel must exist
     * before the notification is posted, or the notification is not shown.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static NotificationChannel newNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * The int holds registration flags such as Context.RECEIVER_NOT_EXPORTED. The return value is
     * the current sticky broadcast matching the filter, or null.
     */
    public static Intent registerReceiver(PlayerActivity playerActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return playerActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * The int is the audio focus gain type, for example AudioManager.AUDIOFOCUS_GAIN.
     */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static AudioTrack.Builder newAudioTrackBuilder() {
        return new AudioTrack.Builder();
    }

    /**
     * Returns a raw-typed set, so callers work with unchecked element types.
     */
    public static ArraySet newArraySet() {
        return new ArraySet();
    }

    /**
     * Empty body: calling m_3 or m$1 has no effect.
     */
    public static void m_3() {
    }

    public static void setPreferredDisplayModeId(WindowManager.LayoutParams layoutParams, int i) {
        // This takes effect only once these layout params are applied to a window.
        layoutParams.preferredDisplayModeId = i;
    }

    /**
     * Results arrive through the activity's onRequestPermissionsResult, tagged with the given
     * request code.
     */
    public static void requestPermissions(PlayerActivity playerActivity, String[] strArr, int i) {
        playerActivity.requestPermissions(strArr, i);
    }

    public static void startForeground(PlayerService playerService, int i, Notification notification, int i2) {
        // The last argument is the foreground service type bitmask.
        playerService.startForeground(i, notification, i2);
    }

    public static void m$1() {
    }
}
