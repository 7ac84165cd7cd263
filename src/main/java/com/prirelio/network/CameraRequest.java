/*
 * Turns each camera command into a queued HTTP GET, reads the Status of the XML reply, and calls
 * one success or failure method of the listener. Every request method goes through send. send runs
 * httpGet on the shared single-thread executor, decodes the reply with decodeFields and
 * parseNumber, and posts the result to the main looper. The request methods only choose which pair
 * of listener methods to call. xmlStreamDecode2 separately decodes text that holds many Cmd and
 * Status pairs.
 */
package com.prirelio.network;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The camera's HTTP command interface. Each request is a GET of
 * http://ADDR/?custom=1&cmd=CMD&par=PAR, answered with XML such as
 * &lt;Function&gt;&lt;Cmd&gt;3001&lt;/Cmd&gt;&lt;Status&gt;0&lt;/Status&gt;&lt;/Function&gt;. Status 0 is done and
 * a negative Status is the camera's refusal. Requests run one at a time off the UI thread, and
 * the listener is called on the main thread.
 */
public class CameraRequest {

	public interface OnCameraRequestListener {
		void camDidSetModeSucc(int mode);
		void camDidSetModeFail(int ret);
		void camDidGetIDSucc(String id);
		void camDidGetIDFail();
		void camDidGetModelIDSucc(HashMap<String, String> subItems);
		void camDidGetModelIDFail();
		void camDidGetModeSucc(int mode);
		void camDidGetModeFail();
		void camDidSetDateSucc();
		void camDidSetDateFail();
		void camDidSetTimeSucc();
		void camDidSetTimeFail();
		void camDidSendCmdSucc(int requestCode, int cmdID);
		void camDidSendCmdFail(int requestCode, int cmdID);
		void camDidSnapshotSucc(int status);
		void camDidSnapshotFail(int ret);
		void camDidRecordSucc(int on, int cmdID);
		void camDidRecordFail(int on, int ret);
		void camDidGetSettingsSucc(HashMap<String, Integer> subItems);
		void camDidGetSettingsFail(HashMap<String, Integer> subItems);
		void camDidGetSDFreeSpaceSucc(int size);
		void camDidGetSDFreeSpaceFail();
		void camDidGetFileListSucc(ArrayList<HashMap<String, String>> subItems);
		void camDidGetFileListFail();
		void camDidGetBatteryStatusSucc(int ret);
		void camDidGetBatteryStatusFail();
	}

	/** The failure code for a camera that can't be reached or a reply that can't be read. */
	public static final int STATUS_NO_REPLY = -1;

	/**
	 * At most nine digits per number keeps Integer.valueOf inside int range, so a longer number
	 * makes that pair not match at all. Whitespace around the numbers is allowed.
	 */
	private static final Pattern PATTERN_CMD_STATUS = Pattern.compile("<Cmd>\\s*(-?\\d{1,9})\\s*</Cmd>\\s*<Status>\\s*(-?\\d{1,9})\\s*</Status>");
	/**
	 * The backreference makes the closing tag match the opening one. [^<]* rules out elements that
	 * hold other tags, so only leaves such as <Status>-10</Status> match and <Function> never
	 * does.
	 */
	private static final Pattern PATTERN_FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
	/**
	 * Static, so all instances share one queue: requests run in the order they were made, and one
	 * that waits out its timeouts delays every later one.
	 */
	private static final ExecutorService executorRequest = Executors.newSingleThreadExecutor();

	private final Handler handlerMain;
	private OnCameraRequestListener listener;

	private interface OnReply {
		void onReply(int status, String xml);
	}

	public CameraRequest(Context context) {
		handlerMain = new Handler(context.getMainLooper());
	}

	/** The camera's address: the system property "camera.address", else the camera's own. */
	public static String getCameraAddress() {
		return System.getProperty("camera.address", "192.168.1.254");
	}

	public void setOnCameraRequestListener(OnCameraRequestListener listener) {
		this.listener = listener;
	}

	public void setCameraMode(final int mode) {
		send("3001", String.valueOf(mode), (status, xml) -> {
			if (status < 0) {
				listener.camDidSetModeFail(status);
			} else {
				listener.camDidSetModeSucc(mode);
			}
		});
	}

	public void setCameraRecord(final int on) {
		send("2001", String.valueOf(on), (status, xml) -> {
			if (status < 0) {
				listener.camDidRecordFail(on, status);
			} else {
				listener.camDidRecordSucc(on, 2001);
			}
		});
	}

	public void setCameraSnapshot() {
		send("1001", null, (status, xml) -> {
			if (status < 0) {
				listener.camDidSnapshotFail(status);
			} else {
				listener.camDidSnapshotSucc(status);
			}
		});
	}

	public void getCameraBattery() {
		send("3019", null, (status, xml) -> {
			// A missing or non-numeric <Value> parses to STATUS_NO_REPLY, so a reported level of
			// -1 also counts as a failure.
			int level = parseNumber(decodeFields(xml).get("Value"));
			if (status < 0 || level == STATUS_NO_REPLY) {
				listener.camDidGetBatteryStatusFail();
			} else {
				listener.camDidGetBatteryStatusSucc(level);
			}
		});
	}

	/** The reply lists every setting as a Cmd followed by its Status, its current value. */
	public void getCameraSettings() {
		send("3014", null, (status, xml) -> {
			HashMap<String, Integer> settings = xmlStreamDecode2(xml);
			// The Status is not checked here; only whether any Cmd and Status pair was decoded
			// decides the outcome, so the failure callback always receives null.
			if (settings == null) {
				listener.camDidGetSettingsFail(settings);
			} else {
				listener.camDidGetSettingsSucc(settings);
			}
		});
	}

	public void getModelID() {
		send("3012", null, (status, xml) -> {
			if (status < 0) {
				listener.camDidGetModelIDFail();
			} else {
				// The map holds every leaf element of the reply, Cmd and Status included.
				listener.camDidGetModelIDSucc(decodeFields(xml));
			}
		});
	}

	public void sendCmd(final int requestCode, final String cmd, String par) {
		send(cmd, par, (status, xml) -> {
			if (status < 0) {
				// The cmdID reported back is cmd parsed as an int, so cmd must be decimal digits.
				listener.camDidSendCmdFail(requestCode, Integer.parseInt(cmd));
			} else {
				listener.camDidSendCmdSucc(requestCode, Integer.parseInt(cmd));
			}
		});
	}

	/**
	 * Decodes one read of the notification socket, or a settings reply, into each Cmd and its
	 * Status. Returns null when the text holds no such pair.
	 */
	public HashMap<String, Integer> xmlStreamDecode2(String xml) {
		if (xml == null) {
			return null;
		}
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		Matcher m = PATTERN_CMD_STATUS.matcher(xml);
		while (m.find()) {
			// A Cmd seen twice keeps its last Status. The test's read of two replies gives 3020 to
			// -10 and 2020 to 65.
			map.put(m.group(1), Integer.valueOf(m.group(2)));
		}
		// A read cut off before its closing Status tag holds no full pair, so it yields null
		// rather than an empty map.
		return map.isEmpty() ? null : map;
	}

	private void send(final String cmd, final String par, final OnReply reply) {
		executorRequest.execute(() -> {
			String xml = null;
			try {
				xml = httpGet(cmd, par);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After a timeout or refused connection xml is still null here. decodeFields then
			// gives an empty map, Status is absent, and every caller sees STATUS_NO_REPLY.
			final String text = xml;
			final int status = parseNumber(decodeFields(text).get("Status"));
			handlerMain.post(() -> {
				if (listener != null) {
					// The listener is checked when the post runs, not when the request was sent,
					// so a listener cleared in between drops the reply.
					reply.onReply(status, text);
				}
			});
		});
	}

	private static String httpGet(String cmd, String par) throws IOException {
		String url = "http://" + getCameraAddress() + "/?custom=1&cmd=" + cmd + (par == null ? "" : "&par=" + par);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Either limit throws a SocketTimeoutException, which is an IOException, so send reports
		// it as no reply.
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(5000);
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** Each leaf element of a reply: its tag and its text. */
	private static HashMap<String, String> decodeFields(String xml) {
		HashMap<String, String> fields = new HashMap<String, String>();
		if (xml != null) {
			Matcher m = PATTERN_FIELD.matcher(xml);
			while (m.find()) {
				fields.put(m.group(1), m.group(2).trim());
			}
		}
		return fields;
	}

	private static int parseNumber(String text) {
		try {
			// parseInt throws NumberFormatException for null as well as for bad text, so an absent
			// field and a garbled one both give STATUS_NO_REPLY.
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return STATUS_NO_REPLY;
		}
	}
}
