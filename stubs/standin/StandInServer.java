/*
 * Stand-in for the outside servers that the SDKs talk to (offers, ads, support backend, push
 * tracking), for runs and tests on this machine: a plain HTTP server on 127.0.0.1 that answers
 * from the replies it is given, by path, and records every request it gets.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {
	/** One request as the server got it */
	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		public final String body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body);
		}
	}

	private static class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final Map<String, Reply> replies = new ConcurrentHashMap<>();
	private final List<Request> requests = new ArrayList<>();

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The base URL, ending in "/" */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Answers requests for path (without its query) with this status, type and body; a 3xx body is its Location */
	public StandInServer reply(String path, int status, String contentType, byte[] body) {
		replies.put(path, new Reply(status, contentType, body));
		return this;
	}

	public StandInServer reply(String path, String json) {
		return reply(path, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	/** The requests got so far whose path starts with prefix */
	public List<Request> requests(String prefix) {
		List<Request> found = new ArrayList<>();
		synchronized (requests) {
			for (Request request : requests) {
				if (request.path.startsWith(prefix)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	/** Waits up to timeoutMillis for count requests whose path starts with prefix */
	public List<Request> await(String prefix, int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (requests) {
			while (requests(prefix).size() < count && System.currentTimeMillis() < end) {
				requests.wait(Math.max(1, end - System.currentTimeMillis()));
			}
		}
		return requests(prefix);
	}

	/** Forgets the replies and the requests got so far */
	public void reset() {
		replies.clear();
		synchronized (requests) {
			requests.clear();
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(body);
		}
		String path = exchange.getRequestURI().getPath();
		Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
				body.toString(StandardCharsets.UTF_8));
		Reply reply = replies.getOrDefault(path, new Reply(404, "text/plain", new byte[0]));
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		if (reply.status / 100 == 3) {
			exchange.getResponseHeaders().set("Location", new String(reply.body, StandardCharsets.UTF_8));
		}
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
		synchronized (requests) {
			requests.add(request);
			requests.notifyAll();
		}
	}
}
