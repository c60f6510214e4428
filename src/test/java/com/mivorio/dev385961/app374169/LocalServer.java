/*
 * Serves fixed pages over HTTP on loopback for tests. page stores a status, content type and body
 * for each path, and one handler on the root context answers every request by looking up its path,
 * with a 404 "not here" page for paths that were never set. Each request is counted in hits and
 * then waits on gate, so a test can swap in a shut latch to hold answers and later count it down.
 */
package com.mivorio.dev385961.app374169;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A plain HTTP server on a free loopback port that answers each path with the page set for it. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Each entry is {Integer status, String type, byte[] body}. The map is concurrent because the
     * server's handler threads read it while the test thread writes it.
     */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    final AtomicInteger hits = new AtomicInteger();
    /** Held shut, it keeps every answer waiting. */
    volatile CountDownLatch gate = new CountDownLatch(0);

    LocalServer() throws IOException {
        this(0);
    }

    /** On the given port of this machine; 0 takes a free one. */
    LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                // The wait gives up after 20 seconds and answers anyway, and an interrupt also
                // ends the wait with the answer still sent.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Only the path is matched, so a query string never changes which page is chosen.
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                page = new Object[]{404, "text/html", "not here".getBytes(StandardCharsets.UTF_8)};
            }
            byte[] body = (byte[]) page[2];
            exchange.getResponseHeaders().set("Content-Type", (String) page[1]);
            exchange.sendResponseHeaders((Integer) page[0], body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    LocalServer page(String path, int status, String type, byte[] body) {
        pages.put(path, new Object[]{status, type, body});
        return this;
    }

    LocalServer page(String path, String type, String body) {
        return page(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Counting down first releases any handler held on a shut gate; stop(0) then closes the
        // server without waiting for exchanges to finish.
        gate.countDown();
        server.stop(0);
    }
}
