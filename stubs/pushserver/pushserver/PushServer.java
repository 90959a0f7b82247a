/*
 * Stand-in for the push server behind http://push.example/apis/api_movil.php, which can't be had
 * here: a small HTTP server on this machine, at the URL's port 80, that takes the form posts
 * PushLib sends, keeps the registered terminals in memory, logs each change and answers a plain
 * status (with HTTP 400 for an error). The tests and the start runner start it; push.example
 * reaches it through the hosts file that surefire gives the test JVM (src/test/hosts).
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {

	/** The registered terminals by token, each with the fields posted for it. */
	public final Map<String, Map<String, String>> terminals = new ConcurrentHashMap<>();
	/** The tarea of every post received, in order. */
	public final List<String> tareas = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/apis/api_movil.php", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
						URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		String status = apply(form);
		byte[] answer = status.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status.startsWith("OK") ? 200 : 400, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private String apply(Map<String, String> form) {
		String tarea = String.valueOf(form.get("tarea"));
		tareas.add(tarea);
		String token;
		switch (tarea) {
			case "pushlibRegistrarToken":
				token = form.get("token");
				break;
			case "pushlibCambioToken":
				token = form.get("tokenNuevo");
				if (terminals.remove(form.get("tokenAntiguo")) == null) {
					return log("ERROR unknown token " + form.get("tokenAntiguo"));
				}
				break;
			case "pushlibActualizarDatosTerminal":
				token = form.get("token");
				if (!terminals.containsKey(token)) {
					return log("ERROR unknown token " + token);
				}
				break;
			default:
				return log("ERROR unknown tarea " + tarea);
		}
		if (token == null) {
			return log("ERROR no token");
		}
		terminals.put(token, form);
		return log("OK " + tarea + " " + token);
	}

	private static String log(String status) {
		System.out.println("push server: " + status);
		return status;
	}

	public static void main(String[] args) throws IOException {
		new PushServer(80);
	}
}
