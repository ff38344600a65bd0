package com.fenvivik.mobility.controllers;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fenvivik.mobility.R;

/**
 * Settings screen built from the settings XML resource: the environment (server) to sign in to.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
