// Stand-in for the Wi-Fi action camera, a device this machine lacks. On the address it is given it
// serves the camera's HTTP commands on port 80 and its notification socket on port 3333, answering
// from its own state. It streams no video.
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CameraStandIn {
	public static final int SD_OK = 0;
	public static final int SD_FULL = -11;
	public static final int SD_MISSING = -23;
	public static final int SD_ERROR = -24;

	private final HttpServer http;
	private final ServerSocket notifyServer;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private final List<String> commands = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();

	private int mode = 1;
	private boolean recording;
	private int recordSeconds;
	private int battery;
	private int photosLeft = 100;
	private int sdState = SD_OK;
	private int videoResolution;
	private int photoResolution;
	private int ticks;
	private volatile boolean on = true;

	public CameraStandIn(String address) throws IOException {
		InetAddress host = InetAddress.getByName(address);
		http = HttpServer.create(new InetSocketAddress(host, 80), 0);
		http.createContext("/", this::handle);
		http.start();
		notifyServer = new ServerSocket();
		notifyServer.setReuseAddress(true);
		notifyServer.bind(new InetSocketAddress(host, 3333));
		Thread accept = new Thread(this::acceptClients, "camera-notify");
		accept.setDaemon(true);
		accept.start();
		clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
	}

	/** Powers the camera off: both ports close. */
	public void stop() {
		on = false;
		http.stop(0);
		clock.shutdownNow();
		try {
			notifyServer.close();
			for (Socket client : clients) {
				client.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Closes the camera's end of each notification connection; a reset one fails the reader's read. */
	public void closeNotifications(boolean reset) throws IOException {
		for (Socket client : clients) {
			client.setSoLinger(reset, 0);
			client.close();
			clients.remove(client);
		}
	}

	/** The commands received, as "cmd" or "cmd:par". */
	public List<String> getCommands() {
		return commands;
	}

	public boolean isOn() {
		return on;
	}

	public synchronized int getMode() {
		return mode;
	}

	public synchronized boolean isRecording() {
		return recording;
	}

	/** The camera's own shutter button, or a record command. */
	public synchronized void setRecording(boolean recording) {
		if (this.recording != recording) {
			this.recording = recording;
			recordSeconds = 0;
			push("3020", recording ? 8 : 9);
		}
	}

	public synchronized void setBattery(int battery) {
		this.battery = battery;
	}

	public synchronized void setSdState(int sdState) {
		this.sdState = sdState;
	}

	public synchronized void setResolutions(int video, int photo) {
		videoResolution = video;
		photoResolution = photo;
	}

	private void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String cmd = String.valueOf(query.get("cmd"));
		String par = query.get("par");
		commands.add(par == null ? cmd : cmd + ":" + par);
		byte[] body = answer(cmd, par).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		if (cmd.equals("3007") && "4".equals(par)) {
			new Thread(this::stop).start();
		}
	}

	private synchronized String answer(String cmd, String par) {
		switch (cmd) {
		case "3001": // mode; refused without a usable card
			if (sdState == SD_MISSING || sdState == SD_ERROR) {
				return reply(cmd, sdState, "");
			}
			mode = Integer.parseInt(par);
			return reply(cmd, 0, "");
		case "2001": // record 1 start, 0 stop; a start needs a card with room
			if ("1".equals(par) && sdState != SD_OK) {
				return reply(cmd, sdState, "");
			}
			setRecording("1".equals(par));
			return reply(cmd, 0, "");
		case "1001": // photo
			if (sdState != SD_OK || photosLeft == 0) {
				return reply(cmd, sdState != SD_OK ? sdState : SD_FULL, "");
			}
			photosLeft--;
			push("1013", photosLeft);
			return reply(cmd, 0, "");
		case "3019": // battery level
			return reply(cmd, 0, "<Value>" + battery + "</Value>");
		case "3014": // every setting and its value
			return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n" + pair("2002", videoResolution) + pair("1002", photoResolution) + "</LIST>\n";
		case "3012": // model ID
			return reply(cmd, 0, "<String>ActionCam-1</String>");
		case "3007": // power: par 4 turns the camera off after the answer
			return reply(cmd, "4".equals(par) ? 0 : -1, "");
		default:
			return reply(cmd, -1, "");
		}
	}

	private static String pair(String cmd, int status) {
		return "<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n";
	}

	private static String reply(String cmd, int status, String more) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + pair(cmd, status) + more + "</Function>\n";
	}

	private synchronized void push(String cmd, int status) {
		byte[] data = reply(cmd, status, "").getBytes(StandardCharsets.UTF_8);
		for (Socket client : clients) {
			try {
				client.getOutputStream().write(data);
			} catch (IOException e) {
				clients.remove(client);
			}
		}
	}

	private synchronized void tick() {
		if (recording) {
			recordSeconds++;
			push("2020", recordSeconds);
		}
		if (++ticks % 5 == 0) {
			push("9019", battery);
		}
	}

	private void acceptClients() {
		while (!notifyServer.isClosed()) {
			try {
				Socket client = notifyServer.accept();
				clients.add(client);
				push("9019", battery);
			} catch (IOException e) {
				return;
			}
		}
	}
}
