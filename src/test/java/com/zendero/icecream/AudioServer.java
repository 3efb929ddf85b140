package com.zendero.icecream;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio host of the tests: an HTTP server on 127.0.0.1 that serves audio files under
 * /audio/, an HTML page at /page.html, nothing (404) elsewhere, and at /slow/ an audio file whose
 * second half waits until {@link #release} is counted down (at /stalled/, for up to a minute).
 */
final class AudioServer implements AutoCloseable {
	static final byte[] AUDIO = new byte[20000];
	final CountDownLatch release = new CountDownLatch(1);
	/** How many requests the server has had. */
	final AtomicInteger requests = new AtomicInteger();
	private final HttpServer server;

	AudioServer() throws IOException {
		// Port 0 lets the system choose a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			boolean stalled = path.startsWith("/stalled/");
			boolean audio = path.startsWith("/audio/") || path.startsWith("/slow/") || stalled;
			// Any other path gets a 404 with no body, which is what a length of -1 means.
			if (!audio && !path.equals("/page.html")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = audio ? AUDIO : "<html><body>Not audio</body></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
			// The full length is declared first, so a client cut off after half of a held response
			// has an incomplete body, not a whole file.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.startsWith("/slow/") || stalled) {
					out.write(body, 0, body.length / 2);
					out.flush();
					// Waits for release, up to 10 seconds for /slow/ and 60 for /stalled/, then
					// sends the rest even if release never came.
					release.await(stalled ? 60 : 10, TimeUnit.SECONDS);
					out.write(body, body.length / 2, body.length - body.length / 2);
				} else {
					out.write(body);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
			exchange.close();
		});
		// A cached pool lets a held response wait without holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		release.countDown();
		server.stop(0);
	}
}
