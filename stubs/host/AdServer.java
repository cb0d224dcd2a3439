package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad, push, update and statistics servers: on 127.0.0.1:80 (stubs/hosts points
 * every host name there) it answers each request, GET or POST, with the file at the request's
 * path under the folder it serves, or 200 with an empty body (sent chunked, so without a length),
 * and prints and keeps each request.
 */
public final class AdServer {

	/** One request as it reached the server. */
	public static final class Request {
		public final String method;
		public final String host;
		public final String path;
		public final String body;

		Request(String method, String host, String path, String body) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.body = body;
		}

		/** The value of a form parameter of the body, or null. */
		public String param(String name) {
			for (String pair : body.split("&")) {
				if (pair.startsWith(name + "=")) {
					// Only the body is parsed, so a parameter sent in a query string gives null,
					// and when a name repeats, the first pair wins.
					return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return method + " " + host + path + " " + body;
		}
	}

	private static HttpServer server;
	private static volatile File root;
	private static final List<Request> requests = new ArrayList<>();

	private AdServer() {}

	/** Serves this folder from now on, and forgets the requests so far. */
	public static synchronized void serve(File folder) throws IOException {
		root = folder;
		synchronized (requests) {
			requests.clear();
		}
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
			server.createContext("/", AdServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task, "AdServer");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"),
				exchange.getRequestURI().getPath(), body);
		synchronized (requests) {
			requests.add(request);
		}
		System.out.println("server: " + request);
		File file = new File(root, request.path);
		byte[] answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.sendResponseHeaders(200, answer.length == 0 ? 0 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** The requests so far. */
	public static List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}
}
