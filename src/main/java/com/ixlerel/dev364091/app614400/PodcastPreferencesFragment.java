/*
 * Builds a single-choice list of play mode names in code, checks the row of the stored default and
 * writes the tapped row's mode back at once. A list position stands both for an index into
 * play_mode_names and for a PlayMode ordinal, so the two must stay in the same order.
 */
package com.ixlerel.dev364091.app614400;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lets the user choose the default PlayMode, saved by name under DEFAULT_PLAY_MODE in the
 * default shared preferences, where PodcastPreferences.getDefaultPlayMode reads it.
 */
public class PodcastPreferencesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.play_mode_names)));
        // Checking by ordinal relies on play_mode_names listing the modes in PlayMode declaration
        // order, so the mode with ordinal 2 checks the third row.
        list.setItemChecked(PodcastPreferences.getDefaultPlayMode(getContext()).ordinal(), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saving happens on each tap with no confirm step, and CHOICE_MODE_SINGLE already
                // moves the check to the tapped row. apply writes in the background, so the main
                // thread does not wait.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putString("DEFAULT_PLAY_MODE", PlayMode.values()[position].name())
                        .apply();
            }
        });
        return list;
    }
}
