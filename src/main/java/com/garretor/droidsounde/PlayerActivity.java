package com.garretor.droidsounde;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.io.File;

/**
 * The main screen: the browser, the play screen, the playlists and the search page.
 */
public class PlayerActivity extends AppCompatActivity {
    public static final String VERSION_NAME = "1.0";
    public static final String BUILD_NUMBER = "100";

    public static SharedPreferences prefs;
    public static Typeface UI_typeface1;

    private static PlayState state;

    private ViewFlipper flipper;

    public static PlayState getState() {
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (state == null) {
            state = new PlayState();
        }
        state.context = this;
        state.modsDir = new File(Environment.getExternalStorageDirectory(), "droidsound");
        state.modsDir.mkdirs();
        String uiFont = prefs.getString("UI_font1", null);
        if (uiFont != null && new File(uiFont).exists()) {
            UI_typeface1 = Typeface.createFromFile(uiFont);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        flipper = findViewById(R.id.flipper);
        ViewGroup titles = findViewById(R.id.titles);
        for (int i = 0; i < titles.getChildCount(); i++) {
            final int page = i;
            titles.getChildAt(i).setOnClickListener(v -> showPage(page));
        }
        showPage(0);
    }

    /** Shows page 0 (files), 1 (play screen), 2 (search) or 3 (playlists). */
    public void showPage(int page) {
        flipper.setDisplayedChild(page);
        ViewGroup titles = findViewById(R.id.titles);
        for (int i = 0; i < titles.getChildCount(); i++) {
            titles.getChildAt(i).setSelected(i == page);
        }
    }
}
