/*
 * Stand-in for the app's backend (User, Error, Results, Events, betfairtoken, wallet,
 * manualpounce, hedge and performance under /api/), which places bets on the exchange for its
 * users and can't be had here. A small HTTP server on a free loopback port: each endpoint answers
 * with the file <endpoint>-<method>.json of the data folder that the run gives it, with three
 * exceptions: the trial check (GET /api/User?deviceId=) answers -1 (no trial, no subscription)
 * unless giveTrial was called for that device; a POSTed wallet ?stake= is kept, answered back as
 * DefaultStake and put into later wallet answers; a request with no data file gets HTTP 404.
 * Every request is logged (method, path, query, headers, body): see requests().
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class Backend {

	private final HttpServer server;
	private final Path data;
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Map<String, String> trialDays = new ConcurrentHashMap<String, String>();
	private volatile String stake;

	private Backend(Path data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on a free loopback port, answering from the files in data. */
	public static Backend start(Path data) throws IOException {
		return new Backend(data);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Each request as "METHOD /path?query headers={...} body=...", oldest first. */
	public List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** The trial check then answers days for this device (its id as the app sends it). */
	public void giveTrial(String deviceId, String days) {
		trialDays.put(deviceId, days);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = read(exchange.getRequestBody());
		requests.add(method + " " + path + (query == null ? "" : "?" + query) + " headers="
				+ exchange.getRequestHeaders().entrySet() + " body=" + body);

		String[] parts = path.split("/");
		String endpoint = parts.length > 2 ? parts[2] : "";
		String answer;
		try {
			if (endpoint.equals("User") && method.equals("GET")) {
				String deviceId = param(query, "deviceId");
				answer = trialDays.getOrDefault(String.valueOf(deviceId), "-1");
			} else if (endpoint.equals("wallet") && method.equals("POST")) {
				stake = param(query, "stake");
				answer = new JSONObject().put("DefaultStake", stake).toString();
			} else {
				Path file = data.resolve(endpoint + "-" + method.toLowerCase() + ".json");
				if (!Files.isRegularFile(file)) {
					send(exchange, 404, "no data for " + method + " " + path);
					return;
				}
				answer = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				if (endpoint.equals("wallet") && stake != null) {
					answer = new JSONObject(answer).put("DefaultStake", stake).toString();
				}
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e));
			return;
		}
		send(exchange, 200, answer);
	}

	private static String param(String query, String name) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(name)) {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
