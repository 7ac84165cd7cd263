/*
 * Gives each test one CameraStandIn at the address CameraRequest uses, one PreviewActivity, and
 * helpers that read views and the private player. Tests start the camera first, then launch.
 * launch seeds "Share Data" and clears the static recording flag an earlier test may have left.
 * The @After method destroys the screen and stops the camera so the next test can bind the same
 * ports.
 */
package com.prirelio.sjcam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirelio.network.CameraRequest;

import camera.CameraStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** Launches the preview as the launcher does, against the camera stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class PreviewTestBase {
	protected CameraStandIn camera;
	protected ActivityController<PreviewActivity> controller;
	protected PreviewActivity activity;

	protected CameraStandIn startCamera() throws Exception {
		camera = new CameraStandIn(CameraRequest.getCameraAddress());
		return camera;
	}

	protected PreviewActivity launch(String cameraName, String productID, int cameraMode) {
		PreviewActivity.Camera_isRecording = false;
		RuntimeEnvironment.getApplication().getSharedPreferences("Share Data", Context.MODE_PRIVATE).edit()
				.putString("Camera Name", cameraName)
				.putString("Product ID", productID)
				.putInt("Camera Mode", cameraMode).commit();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), PreviewActivity.class);
		// setup runs create, start, postCreate, resume and visible, so the screen is showing when
		// launch returns.
		controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	/** Lets real and looper time pass together until the condition holds. */
	protected void waitFor(long seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in " + seconds + " s", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Sleeping lets the camera and request threads run in real time, while idleFor moves
			// the paused main looper on by the same 20 ms, so both posted replies and delayed
			// tasks progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(10, condition);
	}

	/** Lets the 2 s lock after a button pass. */
	protected void passLock() {
		// 100 ms past the lock, so the next click is accepted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		// Runs what the click posted before the test looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The resource name of the image that the code set on an ImageView. */
	protected String image(int id) {
		Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
		// getCreatedFromResId is 0 for a drawable not made from a resource, and that gives an
		// empty name.
		int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
		return res == 0 ? "" : activity.getResources().getResourceEntryName(res);
	}

	protected MediaPlayer player() {
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	protected String stream() {
		MediaPlayer player = player();
		// An empty string means the player is not playing.
		return player.isPlaying() ? player.getMedia().getUri().toString() : "";
	}

	@After
	public void closeScreenAndCamera() {
		// The isDestroyed check skips a screen that the test has already destroyed, as
		// backClosesTheScreen does.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		if (camera != null) {
			camera.stop();
		}
	}
}
