package com.prirelio.sjcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.prirelio.actioncamera.R;

import org.junit.Test;

/** Jobs 1 and 11 to 17: the preview itself and the screens reached from it. */
public class PreviewActivityTest extends PreviewTestBase {

	@Test
	public void storedPhotoModeOpensTheHttpStream() throws Exception {
		startCamera();
		launch("error", "error", 0);
		assertEquals("http://127.0.0.1:8192", stream());
		assertEquals("photo01", image(R.id.photo_mode_p));
		assertEquals("photo_start", image(R.id.bt_start_stop_p));
		assertTrue(activity.dlgLoading == null || !activity.dlgLoading.isShowing());
		waitFor(() -> activity.findViewById(R.id.main_surface).getVisibility() == View.VISIBLE);
	}

	@Test
	public void otherStoredModeSetsVideoModeFirst() throws Exception {
		startCamera();
		launch("error", "error", 3);
		waitFor(() -> stream().equals("rtsp://127.0.0.1/xxx.mov"));
		assertEquals("3001:1", camera.getCommands().get(0));
		assertEquals(1, camera.getMode());
		assertEquals("video01", image(R.id.video_mode_l));
		assertEquals("video_start", image(R.id.bt_start_stop_p));
		waitFor(() -> activity.findViewById(R.id.main_surface).getVisibility() == View.VISIBLE);
	}
}
