/*
 * GtsStub: a stand-in for the outside GTS time-series server that SentinelGTSClient writes to,
 * for tests and local runs (the real server cannot be had here). Not part of the product.
 *
 *   java stubs/gts/GtsStub.java <port> <dataFile>
 *
 * It listens on 127.0.0.1:<port> (0 picks a free port; the port is printed on start) and serves any
 * path that ends in /update, so a core run with -DgtsURL=http://127.0.0.1:<port>/api/v0 reaches it.
 * Run it in the network namespace of the cores that use it.
 *
 *   POST .../update  header X-GTS-Write-Token, text/plain body of one reading per line in the form
 *                    SentinelGTSClient documents ("TS/LAT:LON/ELEV CLASS{LABELS} VALUE").
 *                    No or empty token: 401. A line not of that form: 400 and nothing is stored.
 *                    Otherwise each reading is appended to <dataFile> as the line
 *                    "<write token, percent-encoded> <reading>", and the answer is 200.
 *   GET  .../update  200 with the stored lines (the data file as it is).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class GtsStub {

    private static final Pattern READING = Pattern.compile("\\d*/(-?[0-9.]+:-?[0-9.]+)?/(-?\\d+)? [^\\s{}]+\\{[^\\s{}]*\\} (T|F|'[^\\s']*')");

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/gts/GtsStub.java <port> <dataFile>");
            System.exit(2);
        }
        final Path dataFile = Path.of(args[1]);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, dataFile);
            } catch (RuntimeException | IOException e) {
                System.err.println("GtsStub: " + e);
            }
        });
        server.start();
        System.out.println("GtsStub listening on http://127.0.0.1:" + server.getAddress().getPort() + ", data in " + dataFile);
    }

    // The default executor runs one exchange at a time, so appends never interleave.
    private static void handle(final HttpExchange exchange, final Path dataFile) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/update")) {
            reply(exchange, 404, "not found\n");
            return;
        }
        switch (exchange.getRequestMethod()) {
            case "GET":
                reply(exchange, 200, Files.exists(dataFile) ? Files.readString(dataFile, StandardCharsets.UTF_8) : "");
                break;
            case "POST":
                final String token = exchange.getRequestHeaders().getFirst("X-GTS-Write-Token");
                if (token == null || token.isBlank()) {
                    reply(exchange, 401, "missing X-GTS-Write-Token\n");
                    return;
                }
                final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                final String prefix = URLEncoder.encode(token, StandardCharsets.UTF_8).replace("+", "%20") + " ";
                final List<String> stored = new ArrayList<>();
                for (String line : body.split("\r?\n")) {
                    if (line.isBlank()) continue;
                    if (!READING.matcher(line).matches()) {
                        reply(exchange, 400, "invalid reading: " + line + "\n");
                        return;
                    }
                    stored.add(prefix + line);
                }
                if (!stored.isEmpty()) {
                    Files.write(dataFile, stored, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                reply(exchange, 200, "");
                break;
            default:
                exchange.getResponseHeaders().set("Allow", "GET, POST");
                reply(exchange, 405, "method not allowed\n");
        }
    }

    private static void reply(final HttpExchange exchange, final int status, final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
