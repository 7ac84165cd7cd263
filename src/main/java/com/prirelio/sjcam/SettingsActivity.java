/*
 * Builds its whole view from one TextView filled by getShareDataText, which subclasses such as
 * PlaybackActivity extend with extra lines.
 */
package com.prirelio.sjcam;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the values that the preview committed to "Share Data" before it started this screen.
 * Back returns to a fresh preview, as the preview finishes whenever it leaves the screen.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView txtShareData = new TextView(this);
		txtShareData.setText(getShareDataText(getSharedPreferences("Share Data", MODE_PRIVATE)));
		setContentView(txtShareData);
	}

	protected String getShareDataText(SharedPreferences sp) {
		// Absent keys give mode 1 and free space 0. The free space is read as a float, so it
		// prints as "0.0", as the tests expect.
		return "Camera Mode: " + sp.getInt("Camera Mode", 1) + "\nSD Free Space: " + sp.getFloat("SD Free Space", 0);
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, PreviewActivity.class));
		finish();
	}
}
