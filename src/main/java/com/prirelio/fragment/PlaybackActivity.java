/*
 * Reuses the settings screen's text built from the "Share Data" preferences and adds one line for
 * the stored "OTG Apple" string.
 */
package com.prirelio.fragment;

import android.content.SharedPreferences;

import com.prirelio.sjcam.SettingsActivity;

/**
 * The album screen: shows what the preview committed for it, as the settings screen does, and
 * the OTG Apple value beside.
 */
public class PlaybackActivity extends SettingsActivity {

	@Override
	protected String getShareDataText(SharedPreferences sp) {
		// A missing key prints "error", as the album test expects, since launch never stores this
		// key.
		return super.getShareDataText(sp) + "\nOTG Apple: " + sp.getString("OTG Apple", "error");
	}
}
