/*
 * Shows the invalid_configuration layout and does nothing else.
 */
package com.fenvivik.mobility.controllers;

import android.app.Activity;
import android.os.Bundle;

import com.fenvivik.mobility.R;

public class InvalidConfigurationActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invalid_configuration);
	}
}
