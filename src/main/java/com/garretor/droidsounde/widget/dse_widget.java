/*
 * Home-screen widget showing the current title, composer, format and subtune, with play, pause,
 * previous, next and shuffle buttons. State sits in static fields because the framework creates a
 * new provider instance per broadcast, so one RemoteViews and ID list is shared across calls.
 * onEnabled reads the play state from PlayerActivity and fills the texts through doUpdate.
 * onUpdate sets the background colour, shuffle tint and click intents, and pushes the shared views
 * to every widget ID.
 */
package com.garretor.droidsounde.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garretor.droidsounde.PlayState;
import com.garretor.droidsounde.PlayerActivity;
import com.garretor.droidsounde.R;
import com.garretor.droidsounde.service.WidgetService;
import com.garretor.droidsounde.utils.Utils;

import java.util.Locale;

public class dse_widget extends AppWidgetProvider {
    private static RemoteViews views;
    private static String title;

    private SharedPreferences prefs;
    private static PlayState ps;
    private static int[] allIds;
    private static boolean isRunning;
    private static String composer;
    private static String format;

    /**
     * Every button uses request code 0 for WidgetService; the PendingIntents stay distinct because
     * intent matching includes the action. FLAG_UPDATE_CURRENT refreshes the ID array extra on
     * reuse.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.setAction(action);
        intent.putExtra("appWidgetId", allIds);

        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Resets the shared texts so a later doUpdate shows placeholders, and passes only the first
     * deleted ID to a new AppWidgetHost with host ID 0.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("DSEWIDGET", "called onDeleted");
        composer = "Unknown";
        title = "Unknown";
        format = "";
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 0);
        appWidgetHost.deleteAppWidgetId(appWidgetIds[0]);
        Log.d("DSEWIDGET", String.format("deleting widget ID: %d", appWidgetIds[0]));
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("DSEWIDGET", "called onDisabled");
    }

    /**
     * With no play state or no active plugin the widget is marked not running. Otherwise the song
     * texts are copied, with songSource standing in when songFormat is null.
     */
    @Override
    public void onEnabled(Context context) {
        Log.d("DSEWIDGET", "called onEnabled");
        ps = PlayerActivity.getState();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        title = "Unknown";
        composer = "Unknown";
        format = "-";

        if (ps == null || ps.currentPlugin == null) {
            isRunning = false;
        } else {
            title = ps.songTitle;
            composer = ps.songComposer;
            format = ps.songFormat;
            if (format == null) {
                format = ps.songSource;
            }
            isRunning = true;
        }
        ComponentName cn = new ComponentName(context, dse_widget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        allIds = appWidgetManager.getAppWidgetIds(cn);
        // Determine background alpha+rgb from preferences
        long value = Utils.getInt2("info_widget_bg_color_new", 0x80111111, 16);
        // The colour is split into ARGB bytes; the default 0x80111111 gives alpha 128 and red,
        // green and blue of 17, a half-transparent dark grey.
        int alpha = (int) ((value >> 24) & 0xff);
        int red = (int) ((value >> 16) & 0xff);
        int green = (int) ((value >> 8) & 0xff);
        int blue = (int) (value & 0xff);

        views = new RemoteViews(context.getPackageName(), R.layout.dse_widget_sp);
        views.setInt(R.id.dsewidget, "setBackgroundColor", Color.argb(alpha, red, green, blue));

        doUpdate(context);
        Log.d("DSEWIDGET", String.format("Total widgets: %d", allIds.length));
    }

    /**
     * Needs views built first by onEnabled or onUpdate. Empty texts become "Unknown", then are all
     * blanked when nothing is running, so the order of these checks decides what shows.
     */
    void doUpdate(Context context) {
        Log.d("DSEWIDGET", "called doUpdate");

        if (composer == null || composer.isEmpty()) {
            composer = "Unknown";
        }

        if (title == null || title.isEmpty()) {
            title = "Unknown";
        }

        if (!isRunning) {
            title = "";
            composer = "";
            format = "";
        }

        // With a play state present but nothing running, neither visibility branch fires and the
        // buttons keep what the shared views last held.
        if (ps == null) {
            views.setViewVisibility(R.id.dsewidget_play_button, View.VISIBLE);
            views.setViewVisibility(R.id.dsewidget_pause_button, View.GONE);
            views.setTextViewText(R.id.dsewidget_subtune, "");
        }

        if (isRunning) {
            views.setViewVisibility(R.id.dsewidget_play_button, View.GONE);
            views.setViewVisibility(R.id.dsewidget_pause_button, View.VISIBLE);
        }

        if (isRunning && ps != null && ps.subTuneCount > 0) {

            // subTune is zero-based, so subtune 2 of 12 shows as [03/12].
            String subtune = String.format(Locale.US, "[%02d/%02d]", ps.subTune + 1, ps.subTuneCount);
            views.setTextViewText(R.id.dsewidget_subtune, subtune);
        } else {
            views.setTextViewText(R.id.dsewidget_subtune, "");
        }

        views.setTextViewText(R.id.dsewidget_title, title);
        views.setTextViewText(R.id.dsewidget_composer, composer);
        views.setTextViewText(R.id.dsewidget_format, format);
        // allIds stays null until onEnabled or onUpdate fetches the IDs; until then the push is
        // skipped.
        if (allIds != null) {
            AppWidgetManager.getInstance(context).updateAppWidget(allIds, views);
        }
    }

    /**
     * Rebuilds the views only when none exist, so texts set by doUpdate survive; background,
     * shuffle tint and click targets are reapplied each call.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.d("DSEWIDGET", "called onUpdate");

        ComponentName cn = new ComponentName(context, dse_widget.class);
        // Takes every ID of this provider, not just appWidgetIds, so all placed widgets receive
        // the same views.
        allIds = appWidgetManager.getAppWidgetIds(cn);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long value = Utils.getInt2("info_widget_bg_color_new", 0x80111111, 16);
        int alpha = (int) ((value >> 24) & 0xff);
        int red = (int) ((value >> 16) & 0xff);
        int green = (int) ((value >> 8) & 0xff);
        int blue = (int) (value & 0xff);
        if (views == null) {
            views = new RemoteViews(context.getPackageName(), R.layout.dse_widget_sp);
        }
        views.setInt(R.id.dsewidget, "setBackgroundColor", Color.argb(alpha, red, green, blue));

        boolean isRandom = prefs.getBoolean("shuffle", false);
        boolean isPartyMode = prefs.getBoolean("party_shuffle", false);

        // Party mode wins with a yellow tint; otherwise the tint is green with shuffle on and
        // white with it off.
        if (isPartyMode) {
            views.setInt(R.id.dsewidget_shuffle_button, "setColorFilter", 0xffffff00); // Yellow
        } else {
            views.setInt(R.id.dsewidget_shuffle_button, "setColorFilter", isRandom ? 0xff00ff00 : 0xffffffff);
        }

        Intent dse = new Intent(context, PlayerActivity.class);
        PendingIntent pi_dse = PendingIntent.getActivity(context, 0, dse, PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.dsewidget_icon, pi_dse);
        views.setOnClickPendingIntent(R.id.dsewidget_shuffle_button, getPendingSelfIntent(context, "widget_shuffle"));
        views.setOnClickPendingIntent(R.id.dsewidget_pause_button, getPendingSelfIntent(context, "widget_pause_song"));
        views.setOnClickPendingIntent(R.id.dsewidget_play_button, getPendingSelfIntent(context, "widget_play_song"));
        views.setOnClickPendingIntent(R.id.dsewidget_prevfile_button, getPendingSelfIntent(context, "widget_back_song"));
        views.setOnClickPendingIntent(R.id.dsewidget_nextfile_button, getPendingSelfIntent(context, "widget_next_song"));

        appWidgetManager.updateAppWidget(allIds, views);
    }
}
