package com.brideno;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** A local server the download tests point the app at: body on each given path, held at half until release(); 404 elsewhere. */
class LocalVideoServer {

	final HttpServer server;
	final CountDownLatch release = new CountDownLatch(1);
	/** The last request. */
	volatile URI last;
	/** A path whose answer stops at half, short of its stated length. */
	String cut;

	LocalVideoServer(byte[] body, String... paths) {
		List<String> served = Arrays.asList(paths);
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", exchange -> {
			last = exchange.getRequestURI();
			String path = last.getPath();
			if (!served.contains(path)) {
				exchange.sendResponseHeaders(404, -1);
			} else try {
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body, 0, body.length / 2);
				out.flush();
				if (!path.equals(cut)) {
					release.await(10, TimeUnit.SECONDS);
					out.write(body, body.length / 2, body.length - body.length / 2);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void release() {
		release.countDown();
	}

	void stop() {
		release();
		server.stop(0);
	}
}
