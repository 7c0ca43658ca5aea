/*
 * Hosts the podcast settings screen: it sets the layout, places a PodcastPreferencesFragment in
 * the content container, and turns the toolbar into an action bar whose up arrow finishes the
 * activity. getDefaultPlayMode lets other code read the stored default play mode without opening
 * this screen.
 */
package com.ixlerel.dev364091.app614400;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads "DEFAULT_PLAY_MODE" from the default shared preferences and falls back to STREAM's
     * name when the key is unset. A stored value must exactly match a PlayMode constant name,
     * because valueOf throws IllegalArgumentException otherwise.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(preferences != null) {
            String modeName = preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            mode = PlayMode.valueOf(modeName);
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace removes any fragment already in the container before adding the new one, so the
        // container holds one preferences fragment even after recreation.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen. The item is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Notifies the ad manager after the standard stop handling.
        AdManager.onActivityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
