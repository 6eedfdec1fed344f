package io.miviVia.vortex.sentinel;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends readings to the GTS time-series server: one HTTP request per write token,
 * {@code POST <gtsURL>/update} with the token in the header {@code X-GTS-Write-Token} and a
 * {@code text/plain; charset=UTF-8} body of one reading per line:
 * <pre>
 *   TIMESTAMP/LATITUDE:LONGITUDE/ELEVATION CLASS{NAME=VALUE,NAME=VALUE} VALUE
 * </pre>
 * TIMESTAMP is in microseconds since the epoch (empty if unknown). LATITUDE:LONGITUDE are decimal
 * degrees and are left out (leaving {@code //}) unless both are known; ELEVATION is a whole number
 * of millimetres, or empty. CLASS, the label names and values are percent-encoded (UTF-8, a space
 * as %20); labels are sorted by name. VALUE is {@code T} or {@code F} for a boolean,
 * {@code 'percent-encoded text'} for a string, and {@code T} for a reading without a value (an
 * event). For example: {@code 1700000000000000/52.5:13.4/34000 io.miviVia.log{logLevel=INFO} 'started%20up'}.
 * Any 2xx answer means the lines were stored; failures are logged, not retried.
 */
public final class SentinelGTSClient {

    private static final Logger LOG = Logger.getLogger(SentinelGTSClient.class.getSimpleName());

    private static final String WRITE_TOKEN_HEADER = "X-GTS-Write-Token";

    private final URI updateURI;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private String writeToken;
    private List<GTSInput> data = List.of();

    private SentinelGTSClient(final URI updateURI) {
        this.updateURI = updateURI;
    }

    /**
     * @param gtsURL the server's base address, e.g. http://127.0.0.1:8080/api/v0; readings go to its /update.
     *               An address that is not a valid URI is logged, and readings are then dropped on sending.
     */
    public static SentinelGTSClient builder(final String gtsURL) {
        URI updateURI = null;
        try {
            final String base = gtsURL.endsWith("/") ? gtsURL.substring(0, gtsURL.length() - 1) : gtsURL;
            updateURI = URI.create(base + "/update");
            if (!"http".equalsIgnoreCase(updateURI.getScheme()) && !"https".equalsIgnoreCase(updateURI.getScheme())) {
                LOG.log(Level.SEVERE, "GTS address {0} is not an http(s) URL, readings will be dropped", gtsURL);
                updateURI = null;
            }
        } catch (IllegalArgumentException e) {
            LOG.log(Level.SEVERE, "GTS address {0} is not a valid URI, readings will be dropped", gtsURL);
        }
        return new SentinelGTSClient(updateURI);
    }

    public synchronized SentinelGTSClient setWriteToken(final String writeToken) {
        this.writeToken = writeToken;
        return this;
    }

    public synchronized SentinelGTSClient setData(final List<GTSInput> data) {
        this.data = data == null ? List.of() : data;
        return this;
    }

    /**
     * Takes the current write token and data at once (the data is then forgotten, so the client can be
     * given the next token and data right away) and posts them in the background.
     *
     * @return completes with true when the server stored the readings (or there were none), false otherwise
     */
    public synchronized CompletableFuture<Boolean> sendAsync() {
        final String token = writeToken;
        final StringBuilder body = new StringBuilder();
        int count = 0;
        for (GTSInput gtsInput : data) {
            if (gtsInput.gtsClassName == null || gtsInput.gtsClassName.isEmpty()) {
                LOG.log(Level.WARNING, "Dropping a reading without a class name");
            } else {
                body.append(toLine(gtsInput)).append('\n');
                count++;
            }
        }
        data = List.of();

        if (count == 0) {
            return CompletableFuture.completedFuture(true);
        }
        if (token == null || token.isEmpty()) {
            LOG.log(Level.WARNING, "Dropping {0} readings: no write token", count);
            return CompletableFuture.completedFuture(false);
        }
        if (updateURI == null) {
            LOG.log(Level.WARNING, "Dropping {0} readings: no valid GTS address", count);
            return CompletableFuture.completedFuture(false);
        }

        final int readings = count;
        final HttpRequest request;
        try {
            request = HttpRequest.newBuilder(updateURI)
                    .timeout(Duration.ofSeconds(30))
                    .header(WRITE_TOKEN_HEADER, token)
                    .header("Content-Type", "text/plain; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException e) {
            LOG.log(Level.WARNING, "Dropping {0} readings: can not build the request: {1}", new Object[]{readings, e.getMessage()});
            return CompletableFuture.completedFuture(false);
        }

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((response, thrown) -> {
            if (thrown != null) {
                final Throwable cause = thrown instanceof CompletionException && thrown.getCause() != null ? thrown.getCause() : thrown;
                LOG.log(Level.WARNING, "Sending {0} readings to {1} failed: {2}", new Object[]{readings, updateURI, String.valueOf(cause)});
                return false;
            }
            if (response.statusCode() / 100 != 2) {
                final String answer = response.body() == null ? "" : response.body().strip();
                LOG.log(Level.WARNING, "Sending {0} readings to {1} failed: HTTP {2} {3}",
                        new Object[]{readings, updateURI, response.statusCode(), answer.length() > 200 ? answer.substring(0, 200) : answer});
                return false;
            }
            LOG.log(Level.FINE, "Sent {0} readings to {1}", new Object[]{readings, updateURI});
            return true;
        });
    }

    private static String toLine(final GTSInput gtsInput) {
        final StringBuilder line = new StringBuilder();
        if (gtsInput.timeStamp != null) line.append(gtsInput.timeStamp.longValue());
        line.append('/');
        if (isFinite(gtsInput.latitude) && isFinite(gtsInput.longitude)) {
            line.append(plain(gtsInput.latitude)).append(':').append(plain(gtsInput.longitude));
        }
        line.append('/');
        if (isFinite(gtsInput.elevation)) line.append(Math.round(gtsInput.elevation * 1000));
        line.append(' ').append(encode(gtsInput.gtsClassName)).append('{');
        final StringBuilder labels = new StringBuilder();
        gtsInput.labels.forEach((name, value) -> {
            if (labels.length() > 0) labels.append(',');
            labels.append(encode(name)).append('=').append(encode(value));
        });
        line.append(labels).append("} ");
        final Object value = gtsInput.value;
        if (value instanceof Boolean) {
            line.append((Boolean) value ? 'T' : 'F');
        } else if (value != null) {
            line.append('\'').append(encode(value.toString())).append('\'');
        } else {
            line.append('T');
        }
        return line.toString();
    }

    private static boolean isFinite(final Double value) {
        return value != null && Double.isFinite(value);
    }

    private static String plain(final double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static String encode(final String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
