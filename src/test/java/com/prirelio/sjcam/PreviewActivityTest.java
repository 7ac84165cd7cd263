/*
 * Checks the preview's start-up in each stored mode and its exit, back, album and settings paths.
 * It also checks how Wi-Fi level, received bytes, rotation and video size shape the views. Private
 * fields are read by name through ReflectionHelpers. open follows the intent the preview started
 * and builds that next screen from the same intent.
 */
package com.prirelio.sjcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelio.actioncamera.R;
import com.prirelio.fragment.PlaybackActivity;

import camera.CameraStandIn;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/** The preview itself and the screens reached from it. */
public class PreviewActivityTest extends PreviewTestBase {

	/** Received bytes past what Robolectric's own shadow can hold (an int). */
	@Implements(TrafficStats.class)
	public static class ShadowRxBytes {
		/**
		 * Set by the test before launch; the shadow returns it unchanged, so totals above
		 * Integer.MAX_VALUE reach the preview.
		 */
		static long totalRxBytes;

		@Implementation
		protected static long getTotalRxBytes() {
			return totalRxBytes;
		}
	}

	@Test
	public void storedPhotoModeOpensTheHttpStream() throws Exception {
		startCamera();
		launch("error", "error", 0);
		// Checked without waiting: stored mode 0 must already be playing the HTTP stream when
		// setup returns.
		assertEquals("http://127.0.0.1:8192", stream());
		assertEquals("photo01", image(R.id.photo_mode_p));
		assertEquals("photo_start", image(R.id.bt_start_stop_p));
		waitFor(() -> activity.findViewById(R.id.main_surface).getVisibility() == View.VISIBLE);
	}

	@Test
	public void otherStoredModeSetsVideoModeFirst() throws Exception {
		startCamera();
		launch("error", "error", 3);
		waitFor(() -> stream().equals("rtsp://127.0.0.1/xxx.mov"));
		// Mode 3 is neither of the two modes the buttons set, so the first command must be 3001
		// with 1.
		assertEquals("3001:1", camera.getCommands().get(0));
		assertEquals(1, camera.getMode());
		assertEquals("video01", image(R.id.video_mode_l));
		assertEquals("video_start", image(R.id.bt_start_stop_p));
		waitFor(() -> activity.findViewById(R.id.main_surface).getVisibility() == View.VISIBLE);
	}

	@Test
	public void exitAsksFirst() throws Exception {
		startCamera();
		launch("error", "error", 1);
		click(R.id.btn_exit_p);
		// The dialog's button handler runs through a message, so the looper is idled before the
		// checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertFalse(MyApplication._instance.isPreviewExit);

		click(R.id.btn_exit_p);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.L_set_exitfunc), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MyApplication._instance.isPreviewExit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesTheScreen() throws Exception {
		startCamera();
		launch("error", "error", 1);
		click(R.id.back_button_p);
		assertTrue(activity.isFinishing());
		// Drives the rest of the lifecycle so that onDestroy runs before the checks below.
		controller.pause().stop().destroy();
		// The timer, the worker thread and the player go with the screen
		Timer timer = ReflectionHelpers.getField(activity, "pSystemTimer");
		// Timer.schedule throws IllegalStateException only once the timer is cancelled, which
		// shows the screen cancelled it.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1000));
		HandlerThread worker = ReflectionHelpers.getField(activity, "htCamCmd");
		worker.join(2000);
		assertFalse(worker.isAlive());
		assertNull(player().getMedia());
	}

	@Test
	public void albumCommitsShareDataAndOpensTheAlbum() throws Exception {
		startCamera();
		launch("error", "error", 0);
		click(R.id.album_button_p);
		assertTrue(activity.isFinishing());
		assertEquals(0, activity.getSharedPreferences("Share Data", Context.MODE_PRIVATE).getInt("Camera Mode", -1));
		Activity album = open(PlaybackActivity.class);
		// The album adds OTG Apple after the settings lines; launch never stores that key, so it
		// reads as error.
		assertEquals("Camera Mode: 0\nSD Free Space: 0.0\nOTG Apple: error", shownText(album));

		album.onBackPressed();
		assertTrue(album.isFinishing());
		assertEquals(PreviewActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsOpenAfterTheCameraAcceptsMode2ForZ07() throws Exception {
		startCamera();
		launch("error", "Z07-A", 1);
		click(R.id.setting_button_p);
		waitFor(() -> activity.isFinishing());
		// For product ID Z07-A, 3001:2 must be the only command the camera gets before the
		// settings screen opens.
		assertEquals("[3001:2]", camera.getCommands().toString());
		assertEquals("Camera Mode: 1\nSD Free Space: 0.0", shownText(open(SettingsActivity.class)));
	}

	@Test
	public void modeRefusalForTheCardOpensSettings() throws Exception {
		startCamera().setSdState(CameraStandIn.SD_MISSING);
		launch("error", "error", 0);
		click(R.id.video_mode_p);
		waitFor(() -> activity.isFinishing());
		assertEquals(activity.getString(R.string.nosd), ShadowToast.getTextOfLatestToast());
		// open asserts that the missing-card refusal started SettingsActivity.
		open(SettingsActivity.class);
	}

	@Test
	public void rssiBroadcastSetsTheWifiImage() throws Exception {
		startCamera();
		launch("error", "error", 1);
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("wifi_2", image(R.id.wifi_info_p));
		assertEquals("wifi_2", image(R.id.wifi_info_l));
	}

	@Test
	@Config(shadows = ShadowRxBytes.class)
	public void speedLabelShowsTheRateEvenPast2GiB() throws Exception {
		// 3 GiB plus 300 KiB received against a last log of 3 GiB in KiB, 3145728, which still
		// fits an int; the 300 KiB difference must show as 100Kb/s in both layouts.
		ShadowRxBytes.totalRxBytes = (3L << 30) + 3 * 100 * 1024;
		PreviewActivity.lastDataSizeLog = (int) ((3L << 30) / 1024);
		startCamera();
		launch("error", "error", 1);
		waitFor(() -> !text(R.id.wifi_speed_p).isEmpty());
		assertEquals("100Kb/s", text(R.id.wifi_speed_p));
		assertEquals("100Kb/s", text(R.id.wifi_speed_l));
	}

	@Test
	public void rotationTouchesAndVideoSizeShapeTheScreen() throws Exception {
		startCamera();
		launch("error", "error", 1);
		View controlP = activity.findViewById(R.id.layout_control_p);
		View controlL = activity.findViewById(R.id.layout_control_l);
		ViewGroup.LayoutParams lp = activity.findViewById(R.id.main_surface).getLayoutParams();
		// A 1280x720 video in portrait must fill the window width, with height width times 720 /
		// 1280 within 1 px; a width of 320 would give 180.
		activity.onNewVideoLayout(player().getVLCVout(), 1280, 720, 1280, 720, 1, 1);
		int portraitWidth = lp.width;
		assertEquals(activity.getWindow().getDecorView().getWidth(), portraitWidth);
		assertEquals(portraitWidth * 720 / 1280, lp.height, 1);

		RuntimeEnvironment.setQualifiers("+land");
		// After the change to landscape, the landscape controls must replace the portrait ones and
		// the surface must widen, keeping the same ratio.
		controller.configurationChange();
		assertEquals(View.GONE, controlP.getVisibility());
		assertEquals(View.VISIBLE, controlL.getVisibility());
		assertTrue(lp.width > portraitWidth);
		assertEquals(lp.width * 720 / 1280, lp.height, 1);

		for (int i = 0; i < 7; i++) {
			activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		assertEquals(View.INVISIBLE, controlL.getVisibility());
	}

	private Activity open(Class<? extends Activity> screen) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String shownText(Activity screen) {
		// The settings screen's only view is its TextView, the first child of the content frame.
		return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}
}
