/*
 * Runs NHttpClient against a local HttpServer with four paths. /text records each query string and
 * either echoes a POST body or answers "hello". /gzip answers a gzipped body, /moved redirects to
 * /text with 302, and /missing answers 404 with three bytes. Each test clears the proxy properties
 * and shuts the shared client down before starting the server, and the server is stopped
 * afterwards.
 */
package org.cocos2d.ulit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NHttpClientTest {
	private HttpServer server;
	private String base;
	/**
	 * Query strings in arrival order, so the first get is at index 0 and the second at index 1.
	 */
	private final List<String> queries = new ArrayList<>();

	/** Records what the helper reports, as a caller would. */
	static class Recorder implements HCallback {
		final List<Integer> progress = new ArrayList<>();
		Object finished;
		int finishes;

		/**
		 * Returns null because these tests read only progress and finish events.
		 */
		public Object onWork(Object msg) {
			return null;
		}

		/**
		 * Every progress value is kept in order, so the test can read the last one.
		 */
		public void onProgress(Integer value) {
			progress.add(value);
		}

		/**
		 * Counting finishes lets tests prove onFinish ran exactly once, even after retries or a
		 * redirect.
		 */
		public void onFinish(Object msg) {
			finished = msg;
			finishes++;
		}
	}

	@Before
	public void startServer() throws Exception {
		// ConfigServer.start in other tests sets these properties for the whole JVM. Without
		// clearing them, requests could be routed to that server instead of this one.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		NHttpClient.shutdownHttpClient();
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			// POST bodies are echoed so a test can compare what arrived with what it sent.
			byte[] body = exchange.getRequestMethod().equals("POST")
					? exchange.getRequestBody().readAllBytes()
					: "hello".getBytes(StandardCharsets.UTF_8);
			answer(exchange, 200, body);
		});
		server.createContext("/gzip", exchange -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write("unzipped".getBytes(StandardCharsets.UTF_8));
			}
			answer(exchange, 200, zipped.toByteArray());
		});
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().set("Location", "/text");
			answer(exchange, 302, new byte[0]);
		});
		// The three-byte body shows that a length is not reported for a non-200 answer.
		server.createContext("/missing", exchange -> answer(exchange, 404, new byte[3]));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		// In the JDK HttpServer, a length of 0 selects chunked transfer, so /moved sends its empty
		// body without a Content-Length.
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	@After
	public void stopServer() {
		NHttpClient.shutdownHttpClient();
		server.stop(0);
	}

	@Test
	public void getReadsStatusContentAndLengthWithARanParameter() {
		Recorder recorder = new Recorder();
		NHttpResult result = NHttpClient.get(base + "/text", recorder);
		assertEquals(200, result.getStatus());
		assertEquals("hello", result.getContent());
		// Progress reaches 100 only when the length of the answer was taken.
		assertEquals(Integer.valueOf(100), recorder.progress.get(recorder.progress.size() - 1));
		assertSame(result, recorder.finished);

		NHttpClient.get(base + "/text?a=1", null);
		// A ran parameter is added with "?" when the URL has no query and with "&" after an
		// existing one, as in "a=1&ran=123".
		assertTrue(queries.get(0).matches("ran=\\d+"));
		assertTrue(queries.get(1).matches("a=1&ran=\\d+"));
	}

	@Test
	public void getDecodesAGzipBody() {
		assertEquals("unzipped", NHttpClient.get(base + "/gzip", null).getContent());
	}

	@Test
	public void getFinishesAfterAFailure() throws Exception {
		Recorder recorder = new Recorder();
		// Nothing listens on port 1, so the request fails. The result still reaches onFinish, with
		// status 0 and no body.
		NHttpResult result = NHttpClient.get("https://127.0.0.1:1/text", recorder);
		assertSame(result, recorder.finished);
		assertEquals(0, result.getStatus());
		assertNull(result.getContent());

		// A refused connection is retried a few times, then the call ends.
		Recorder refused = new Recorder();
		// The call runs on a daemon thread with a 10 s join, so the retries on a refused
		// connection can't hang the test run.
		Thread caller = new Thread(() -> NHttpClient.get("http://127.0.0.1:1/text", refused));
		caller.setDaemon(true);
		caller.start();
		caller.join(10000);
		assertEquals(1, refused.finishes);
		assertEquals(0, ((NHttpResult) refused.finished).getStatus());
	}

	@Test
	public void postSendsTheBodyRawOrAsAForm() {
		// Non-ASCII text sent as a raw body must come back identical, which checks the UTF-8 round
		// trip.
		NHttpResult result = NHttpClient.post(base + "/text", "金币 body", null, null);
		assertEquals(200, result.getStatus());
		assertEquals("金币 body", result.getContent());

		// An already encoded form body must be sent unchanged, so its escapes appear verbatim in
		// the echo.
		result = NHttpClient.post(base + "/text", "item=%E9%87%91%E5%B8%81&count=2",
				"application/x-www-form-urlencoded", null);
		assertEquals("item=%E9%87%91%E5%B8%81&count=2", result.getContent());
	}

	@Test
	public void postFollowsARedirectWithOneGet() {
		Recorder recorder = new Recorder();
		// /text echoes POST bodies, so "hello" instead of "body" proves the redirect was followed
		// with a GET. There is still one finish.
		NHttpResult result = NHttpClient.post(base + "/moved", "body", null, recorder);
		assertEquals(200, result.getStatus());
		assertEquals("hello", result.getContent());
		assertEquals(1, recorder.finishes);
		assertSame(result, recorder.finished);
	}

	@Test
	public void contentLengthIsZeroUnlessTheAnswerIsOk() {
		// "hello" is 5 bytes, which /text reports for its length.
		assertEquals(5, NHttpClient.getUrlContentLength(base + "/text"));
		assertEquals(0, NHttpClient.getUrlContentLength(base + "/missing"));
	}

	@Test
	public void aShutDownClientIsReplacedByAFreshOne() {
		// The first get creates the shared client, and after the shutdown the next get must still
		// succeed.
		NHttpClient.get(base + "/text", null);
		NHttpClient.shutdownHttpClient();
		assertEquals("hello", NHttpClient.get(base + "/text", null).getContent());
	}
}
