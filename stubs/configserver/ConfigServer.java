/*
 * Stand-in for the game's config server: answers the config path /appproxy/240.jsp with the
 * switch value it was given, and 404 elsewhere. Reached as an HTTP proxy (http.proxyHost /
 * http.proxyPort), it receives the absolute URL and answers by its path.
 */
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ConfigServer {

	/** Starts the server on 127.0.0.1 (port 0 takes a free one) and points the proxy at it. */
	public static HttpServer start(int port, String value) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = value.getBytes(StandardCharsets.UTF_8);
			boolean found = "/appproxy/240.jsp".equals(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream os = exchange.getResponseBody()) {
				if (found) {
					os.write(body);
				}
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}
}
