/*
 * Checks the decoder on a read holding two replies and on a cut-off read. It then sends real
 * requests to a CameraStandIn, records each listener call as its method name and arguments, and
 * compares the whole sequence.
 */
package com.prirelio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import camera.CameraStandIn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the camera link rests on: the notification decoder and the camera's refusal codes. */
@RunWith(RobolectricTestRunner.class)
public class CameraRequestTest {
	private final List<String> calls = new ArrayList<>();
	private final CameraRequest request = new CameraRequest(RuntimeEnvironment.getApplication());

	@Test
	public void decodesEveryCmdAndStatusOfOneRead() {
		HashMap<String, Integer> map = request.xmlStreamDecode2("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>3020</Cmd>\n<Status>-10</Status>\n</Function>\n"
				+ "<Function><Cmd>2020</Cmd><Status>65</Status></Function>");
		assertEquals(2, map.size());
		assertEquals(Integer.valueOf(-10), map.get("3020"));
		assertEquals(Integer.valueOf(65), map.get("2020"));
		assertNull(request.xmlStreamDecode2("<Function>\n<Cmd>9019</Cmd>\n<Sta"));
	}

	@Test
	public void refusalsAndAMissingCameraAreFailures() throws Exception {
		// A dynamic proxy implements all twenty-six listener methods at once, so every callback
		// lands in calls.
		request.setOnCameraRequestListener((CameraRequest.OnCameraRequestListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CameraRequest.OnCameraRequestListener.class }, (proxy, method, args) -> {
					calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				}));
		CameraStandIn camera = new CameraStandIn(CameraRequest.getCameraAddress());
		// With the card in error, CameraStandIn refuses both record and mode with SD_ERROR, which
		// is -24, and the listener gets that value as the failure code.
		camera.setSdState(CameraStandIn.SD_ERROR);
		request.setCameraRecord(1);
		request.setCameraMode(0);
		// The first two replies must arrive before the camera stops, so they come from it and the
		// last three meet closed ports.
		waitForCalls(2);
		camera.stop();
		request.setCameraSnapshot();
		request.getCameraBattery();
		request.sendCmd(-1, "3007", "4");
		waitForCalls(5);
		// Once stopped, snapshot and sendCmd get STATUS_NO_REPLY and battery just fails; sendCmd
		// still reports 3007, parsed from its own cmd.
		assertEquals("[camDidRecordFail[1, -24], camDidSetModeFail[-24], camDidSnapshotFail[-1], camDidGetBatteryStatusFail, camDidSendCmdFail[-1, 3007]]", calls.toString());
	}

	private void waitForCalls(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (calls.size() < count) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Robolectric holds posted callbacks until the main looper is idled, so each round
			// idles it.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
