/*
 * Hosts PluginSettingsFragment as the whole content of the screen and routes both the system back
 * key and the action bar home button to the fragment's own back handling. onCreate finds the
 * fragment by its class-name tag, so a fragment restored after recreation is reused, and only a
 * fresh start adds one.
 */
package com.garretor.droidsounde;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class PluginSettingsActivity extends AppCompatActivity
{
    private PluginSettingsFragment plugsFragment;

    @Override
    public void onBackPressed()
    {
        // The fragment returns true when it has handled back itself; only otherwise does the
        // activity handle back as usual.
        if (!plugsFragment.onBackPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // Home returns whatever the fragment reports; every other item is reported as handled
        // without any action.
        if (item.getItemId() == android.R.id.home) {
            return plugsFragment.onBackPressed();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // On API 23 and up, the window asks for the first entry of the display's supported
            // modes.
            attributes.preferredDisplayModeId = getWindow().getWindowManager().getDefaultDisplay().getSupportedModes()[0].getModeId();
            getWindow().setAttributes(attributes);
        }
        String tag = PluginSettingsFragment.class.getName();
        plugsFragment = (PluginSettingsFragment) getSupportFragmentManager().findFragmentByTag(tag);
        // On recreation the fragment manager has already restored the fragment, so nothing more is
        // added.
        if (savedInstanceState != null) return;
        if (plugsFragment == null)
        {
            plugsFragment = new PluginSettingsFragment();
        }
        // The tag lets a later onCreate find this same fragment.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, plugsFragment, tag).commit();
    }
}
