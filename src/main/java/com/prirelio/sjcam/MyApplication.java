/*
 * Publishes the running Application through the static _instance, which is set in onCreate and
 * stays null until then.
 */
package com.prirelio.sjcam;

import android.app.Application;

public class MyApplication extends Application {

	public static MyApplication _instance = null;

	// Set when the user leaves the app from the preview (exit or camera power-off).
	public boolean isPreviewExit = false;

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
	}
}
