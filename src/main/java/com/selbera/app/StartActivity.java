/*
 * Entry activity that reuses LaunchActivity's permission and splash flow, then sends the user on
 * to UnityPlayerActivity.
 */
package com.selbera.app;

import android.os.Bundle;

import com.fennevan.app.LaunchActivity;

public class StartActivity extends LaunchActivity {

	@Override
	protected Class<?> getLaunchActivityClass() {
		return UnityPlayerActivity.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
