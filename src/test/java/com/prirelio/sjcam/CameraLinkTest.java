/*
 * Runs the preview against a live CameraStandIn and checks how it follows notifications, switches
 * mode, records, takes photos, polls the battery and closes when the camera goes away. The checks
 * read the views, the toasts and the command log of CameraStandIn.
 */
package com.prirelio.sjcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirelio.actioncamera.R;

import camera.CameraStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The preview driving the camera stand-in and following its notifications. */
public class CameraLinkTest extends PreviewTestBase {

	@Test
	public void socketReportsRecordingAndBattery() throws Exception {
		// CameraStandIn pushes 9019 with battery 4 as soon as the notification socket connects,
		// and the test expects battery00 for it.
		startCamera().setBattery(4);
		launch("675", "error", 1);
		waitFor(() -> image(R.id.battery_info_p).equals("battery00"));
		camera.setRecording(true);
		// While recording, CameraStandIn pushes 2020 with the recorded seconds once a second, so
		// after one tick the label reads 00:01 or more, with or without the leading dot.
		waitFor(() -> text(R.id.video_time_p).matches("(● )?00:0[1-9]"));
		assertTrue(PreviewActivity.Camera_isRecording);
		assertEquals("video_start_pressed", image(R.id.bt_start_stop_p));
		String first = text(R.id.video_time_p);
		waitFor(() -> !text(R.id.video_time_p).equals(first));
		// Comparing two successive labels shows that the dot toggles between updates.
		assertTrue(text(R.id.video_time_p).startsWith("● ") != first.startsWith("● "));
	}

	@Test
	public void noCameraClosesTheScreen() throws Exception {
		// No camera is started here, so the preview's requests and its notification connection
		// both fail.
		launch("error", "error", 1);
		waitFor(() -> activity.isFinishing());
		assertEquals(activity.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraClosingOrResettingTheSocketClosesTheScreen() throws Exception {
		// One round closes normally and one with SO_LINGER 0, which sends a TCP reset; both must
		// end the screen within 5 s.
		for (boolean reset : new boolean[] { false, true }) {
			startCamera().setBattery(4);
			launch("675", "error", 1);
			waitFor(() -> image(R.id.battery_info_p).equals("battery00"));
			camera.closeNotifications(reset);
			waitFor(5, () -> activity.isFinishing());
			assertEquals(activity.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
			// Destroying the screen and stopping the camera between rounds frees the ports for the
			// second round's camera.
			closeScreenAndCamera();
		}
	}

	@Test
	public void videoModeButtonSwitchesToTheRtspStream() throws Exception {
		startCamera().setResolutions(4, 0);
		// From stored mode 0, the video button must set the camera's mode to 1, start the rtsp
		// stream and show the label for video resolution 4 from the 3014 settings list.
		launch("error", "error", 0);
		click(R.id.video_mode_p);
		waitFor(() -> stream().equals("rtsp://127.0.0.1/xxx.mov"));
		assertEquals(1, camera.getMode());
		assertEquals("video01", image(R.id.video_mode_p));
		assertEquals("photo00", image(R.id.photo_mode_l));
		waitFor(() -> text(R.id.info_text_p).equals(activity.getString(R.string.L_setting_2002_3)));
	}

	@Test
	public void photoModeButtonSwitchesToTheHttpStream() throws Exception {
		startCamera().setResolutions(0, 2);
		launch("675", "error", 1);
		click(R.id.photo_mode_l);
		waitFor(() -> stream().equals("http://127.0.0.1:8192"));
		assertEquals(0, camera.getMode());
		assertEquals("photo01", image(R.id.photo_mode_p));
		assertEquals("video00", image(R.id.video_mode_l));
		assertEquals("photo_start_h", image(R.id.bt_start_stop_l));
		waitFor(() -> text(R.id.info_text_l).equals(activity.getString(R.string.L_setting_1002_4)));
	}

	@Test
	public void startButtonRecordsAndStopsWithRefusals() throws Exception {
		startCamera();
		launch("error", "error", 1);
		click(R.id.bt_start_stop_p);
		// The loading dialog must show right after the click and be gone once recording is
		// confirmed.
		assertEquals(activity.dlgLoading, ShadowDialog.getLatestDialog());
		waitFor(() -> PreviewActivity.Camera_isRecording && camera.isRecording());
		assertFalse(activity.dlgLoading.isShowing());
		waitFor(() -> text(R.id.video_time_p).matches("(● )?00:0[1-9]"));
		passLock();
		click(R.id.bt_start_stop_l);
		// The stream must stop at once on the stop click and restart only after recording has
		// ended.
		assertEquals("", stream());
		waitFor(() -> !PreviewActivity.Camera_isRecording && !camera.isRecording());
		waitFor(() -> stream().equals("rtsp://127.0.0.1/xxx.mov"));
		assertEquals("video_start", image(R.id.bt_start_stop_p));

		// With SD_ERROR the record command is refused, so the test expects the card-error toast,
		// no recording and the stream left running.
		camera.setSdState(CameraStandIn.SD_ERROR);
		passLock();
		click(R.id.bt_start_stop_p);
		waitFor(() -> activity.getString(R.string.L_CARD_ERROR).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(PreviewActivity.Camera_isRecording);
		assertEquals("rtsp://127.0.0.1/xxx.mov", stream());
	}

	@Test
	public void startButtonTakesPhotos() throws Exception {
		startCamera();
		launch("error", "error", 0);
		click(R.id.bt_start_stop_p);
		waitFor(() -> activity.getString(R.string.take_pic_succ).equals(ShadowToast.getTextOfLatestToast()));
		// After one photo CameraStandIn pushes 1013 with the photos left, 100 minus 1, and the
		// label is expected to show 99.
		waitFor(() -> text(R.id.video_time_p).equals("99"));

		// SD_FULL makes 1001 fail with -11, which is expected as the card-full toast.
		camera.setSdState(CameraStandIn.SD_FULL);
		passLock();
		click(R.id.bt_start_stop_p);
		waitFor(() -> activity.getString(R.string.SDfull).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void buttonsAreRefusedWhileRecording() throws Exception {
		startCamera();
		launch("675", "error", 1);
		camera.setRecording(true);
		waitFor(() -> PreviewActivity.Camera_isRecording);
		for (int id : new int[] { R.id.power_button_p, R.id.video_mode_p, R.id.photo_mode_l, R.id.album_button_p, R.id.setting_button_p }) {
			ShadowToast.reset();
			click(id);
			assertEquals(activity.getString(R.string.cant_change), ShadowToast.getTextOfLatestToast());
		}
		// Half a second gives any request time to reach the camera; an empty log then shows that
		// no refused button sent a command.
		Thread.sleep(500);
		assertEquals("[]", camera.getCommands().toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void batteryIsPolledForNamesWithout675() throws Exception {
		// A camera name without 675 is expected to make the preview poll 3019, and battery 1
		// should show as battery03.
		startCamera().setBattery(1);
		launch("error", "error", 1);
		waitFor(() -> image(R.id.battery_info_l).equals("battery03"));
		assertTrue(camera.getCommands().contains("3019"));
	}

	@Test
	public void keepAliveThenWatchdogEndsTheScreen() throws Exception {
		// Battery -1 makes every 3019 reply and 9019 push unusable. The preview must still send
		// 3012 within 25 s and then close within 15 s more.
		startCamera().setBattery(-1);
		launch("675", "error", 1);
		waitFor(25, () -> camera.getCommands().contains("3012"));
		assertFalse(activity.isFinishing());
		waitFor(15, () -> activity.isFinishing());
		assertEquals(activity.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void powerButtonTurnsTheCameraOffAndExits() throws Exception {
		startCamera();
		launch("error", "error", 1);
		click(R.id.power_button_p);
		waitFor(() -> activity.isFinishing());
		// CameraStandIn logs 3007:4 and answers before closing its ports on another thread, so
		// isOn turns false only later.
		assertTrue(camera.getCommands().contains("3007:4"));
		assertTrue(MyApplication._instance.isPreviewExit);
		waitFor(() -> !camera.isOn());
	}
}
