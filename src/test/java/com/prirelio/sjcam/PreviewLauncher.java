/*
 * Uses the test harness as a runner. Native graphics mode lets the decor view really draw, so
 * after the wait the visible texts and images are printed by resource name and the pixels are
 * saved as a PNG.
 */
package com.prirelio.sjcam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: starts the camera stand-in on this machine, opens the preview
 * as the launcher does (nothing stored yet), lets some seconds pass, then prints what the screen
 * shows and saves a screenshot to target/preview.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewLauncher extends PreviewTestBase {

	@Test
	public void start() throws Exception {
		startCamera();
		launch("error", "error", 1);
		long end = System.currentTimeMillis() + 6000;
		// The condition ignores the screen and turns true after 6 s; the 8 s limit leaves waitFor
		// room before it fails.
		waitFor(8, () -> System.currentTimeMillis() > end);
		printViews(activity.getWindow().getDecorView());

		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// The target folder must already exist, since FileOutputStream does not create folders.
		File file = new File("target/preview.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("stream: " + stream());
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	private void printViews(View view) {
		// Returning at a hidden view skips its whole subtree, so nothing inside an INVISIBLE or
		// GONE parent is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id have NO_ID, which is -1, and are passed over, since
		// getResourceEntryName needs a real resource id.
		if (view.getId() > 0 && (view instanceof TextView || view instanceof ImageView)) {
			String name = activity.getResources().getResourceEntryName(view.getId());
			String shown = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : image(view.getId());
			System.out.println(name + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
