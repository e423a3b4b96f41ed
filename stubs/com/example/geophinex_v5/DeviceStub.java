/*
 * Stand-in for the field device (a plain stand-in, not the device itself): an HTTP server on
 * 127.0.0.1 that answers POST /, /left, /up, /down, /right with its reply, {"status":"Connected"}
 * unless a test changes it, and keeps the paths of the commands it got.
 */
package com.example.geophinex_v5;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStub {
    static final List<String> COMMANDS = Arrays.asList("/", "/left", "/up", "/down", "/right");
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public volatile String reply = "{\"status\":\"Connected\"}";
    private final HttpServer server;

    public DeviceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getRequestBody().readAllBytes();
            boolean known = exchange.getRequestMethod().equals("POST") && COMMANDS.contains(path);
            if (known) paths.add(path);
            byte[] body = (known ? reply : "not found").getBytes();
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
