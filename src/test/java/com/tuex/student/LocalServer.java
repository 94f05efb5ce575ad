package com.tuex.student;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 that answers every request with one body and keeps what was posted. */
public class LocalServer implements AutoCloseable {
    /** No server listens on this port. */
    public static final String UNREACHABLE = "http://127.0.0.1:1/";

    private final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public LocalServer(byte[] answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    /** The body of the next request, waiting for it as long as a test may. */
    public String nextPost() throws InterruptedException {
        String body = posted.poll(20, TimeUnit.SECONDS);
        if (body == null) throw new AssertionError("nothing was posted");
        return body;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
