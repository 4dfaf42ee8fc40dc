/*
 * Stand-in for an Appium server: no device, and no iOS or Android driver, runs here. It serves on
 * 127.0.0.1 under /wd/hub only what java-client sends for the Appium services (a new session, its
 * contexts, a context switch, closing the window, ending the session) and prints one line a request.
 * Start: AppiumServer [port], 4723 when none; it runs until it is stopped.
 */
package stubs.appium;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.json.Json;

public class AppiumServer {

	private static final Pattern SESSION_PATH = Pattern.compile("/wd/hub/session(?:/([^/]+)(/.*)?)?");

	private static final Json JSON = new Json();

	/** The capabilities of each open session, as they were sent. */
	public final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();

	/** The context each open session is switched to. */
	public final Map<String, String> contexts = new ConcurrentHashMap<String, String>();

	/** The line printed for each request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final HttpServer fServer;

	public AppiumServer(int port) throws IOException {
		fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		fServer.createContext("/wd/hub", this::handle);
		fServer.start();
	}

	public int getPort() {
		return fServer.getAddress().getPort();
	}

	public void stop() {
		fServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String line = method + " " + path;
		Map<String, Object> body = "POST".equals(method)
				? JSON.toType(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Json.MAP_TYPE)
				: null;
		Matcher matcher = SESSION_PATH.matcher(path);
		String id = matcher.matches() ? matcher.group(1) : null;
		String command = !matcher.matches() ? ""
				: id == null ? method + " /session" : method + " " + Objects.toString(matcher.group(2), "");
		int status = 200;
		Object value = null;
		if (id != null && !sessions.containsKey(id)) {
			status = 404;
			value = error("invalid session id", "No session " + id);
		} else switch (command) {
		case "POST /session":
			Object capabilities = body.get("desiredCapabilities");
			line += " " + capabilities;
			@SuppressWarnings("unchecked")
			Map<String, Object> desired = capabilities instanceof Map ? (Map<String, Object>) capabilities : Collections.emptyMap();
			if (desired.get("platformName") == null) {
				status = 500;
				value = error("session not created", "The platformName capability is required");
				break;
			}
			id = UUID.randomUUID().toString();
			sessions.put(id, desired);
			contexts.put(id, "NATIVE_APP");
			value = Map.of("sessionId", id, "capabilities", desired);
			break;
		case "GET /contexts":
			List<String> handles = new ArrayList<String>(List.of("NATIVE_APP"));
			// Unlike a real Appium server, which lists the web views the running app has, this
			// derives them from the capabilities: WEBVIEW_1 for an iOS session with a browserName,
			// CHROMIUM for any other with one, none without.
			if (sessions.get(id).get("browserName") != null) {
				handles.add("iOS".equalsIgnoreCase(String.valueOf(sessions.get(id).get("platformName"))) ? "WEBVIEW_1" : "CHROMIUM");
			}
			value = handles;
			break;
		case "POST /context":
			line += " " + body.get("name");
			// Any name is accepted and stored here, even one GET /contexts did not list; Appium
			// refuses an unknown context with a no-such-context error.
			contexts.put(id, String.valueOf(body.get("name")));
			break;
		case "DELETE /window":
			value = Collections.emptyList();
			break;
		case "DELETE ":
			sessions.remove(id);
			contexts.remove(id);
			break;
		default:
			status = 404;
			value = error("unknown command", line);
		}
		System.out.println(line);
		requests.add(line);
		byte[] answer = JSON.toJson(Collections.singletonMap("value", value)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static Map<String, Object> error(String error, String message) {
		return Map.of("error", error, "message", message, "stacktrace", "");
	}

	public static void main(String[] args) throws IOException {
		AppiumServer server = new AppiumServer(args.length > 0 ? Integer.parseInt(args[0]) : 4723);
		System.out.println("Appium server stand-in on http://127.0.0.1:" + server.getPort() + "/wd/hub");
	}
}
