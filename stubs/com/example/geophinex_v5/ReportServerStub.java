/*
 * Small working replacement for the report server (not the real one). GET /wd_rx_tx_MFR and
 * /req_long_scan_MFR take s_name, c_name, depth, place, lat, lon (and h_range for the long scan):
 * with one missing or empty the body is "error"; else it writes <c_name, spaces as _>.zip holding
 * a text report of those values under wd_rx_tx_MFR/ or long_scan_MFR/ and names the file.
 * GET and HEAD /GeoPhinex/<folder>/<file>.zip serve those files, 404 when absent.
 */
package com.example.geophinex_v5;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReportServerStub {
    static final List<String> FIELDS = List.of("s_name", "c_name", "depth", "place", "lat", "lon");
    static final List<String> LONG_FIELDS = List.of("s_name", "c_name", "depth", "place", "lat", "lon", "h_range");
    public final Path root;
    private final HttpServer server;

    public ReportServerStub() throws IOException {
        root = Files.createTempDirectory("reports");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wd_rx_tx_MFR", exchange -> makeReport(exchange, "wd_rx_tx_MFR", false));
        server.createContext("/req_long_scan_MFR", exchange -> makeReport(exchange, "long_scan_MFR", true));
        server.createContext("/GeoPhinex/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring("/GeoPhinex/".length()));
            if (!Files.isRegularFile(file)) {
                send(exchange, 404, "not found".getBytes());
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            } else {
                send(exchange, 200, Files.readAllBytes(file));
            }
        });
        server.start();
    }

    private void makeReport(HttpExchange exchange, String folder, boolean longScan) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder report = new StringBuilder();
        for (String field : longScan ? LONG_FIELDS : FIELDS) {
            String value = query.get(field);
            if (value == null || value.isEmpty()) {
                send(exchange, 200, "error".getBytes());
                return;
            }
            report.append(field).append(": ").append(value).append('\n');
        }
        String name = folder + "/" + query.get("c_name").replace(" ", "_") + ".zip";
        Files.createDirectories(root.resolve(folder));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(root.resolve(name)))) {
            zip.putNextEntry(new ZipEntry("report.txt"));
            zip.write(report.toString().getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, 200, ("Report ready: " + name).getBytes());
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
