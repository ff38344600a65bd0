/*
 * Shows the approval settings as a preference screen inflated from the settings_for_approvals XML
 * resource; the framework stores the chosen values.
 */
package com.fenvivik.mobility.controllers;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fenvivik.mobility.R;

public class ApprovalSettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_for_approvals);
    }
}
