/*
 * Runs a TCP responder on one thread. startup binds the port one above the base port and starts a
 * daemon thread that accepts clients one at a time. For each client it reads at most one request
 * line, picks an answer through SubscriptionManager, writes that answer as one line and closes the
 * socket. shutdown closes the server socket, which ends the accept loop. A client that sends
 * nothing holds back the next client until the read timeout passes.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.common.RecommendedReplicator;
import io.miviVia.common.ReplicatorRequest;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.Signet;
import io.miviVia.subscription.SubscriptionManager;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MCP's load balancer: answers each ReplicatorRequest line with one RecommendedReplicator line,
 * or {} when it has no replicator for the client. A client of the first protocol sends nothing.
 * It listens next to the MCP's base port.
 */
public final class LoadBalancer {
    private static final Logger LOG = Logger.getLogger(LoadBalancer.class.getSimpleName());

    /**
     * Milliseconds answer waits for a read of the request line. When the wait runs out, the client
     * is treated as one of the first protocol, which sends nothing.
     */
    private static final int REQUEST_TIMEOUT = 1000;
    /**
     * The minimum API version the clients must have, from the system property of that name.
     */
    private static final String MINIMUM_API_VERSION_KEY = "minimumAPIVersion";

    private static class SingletonHelper {
        private static final LoadBalancer INSTANCE = new LoadBalancer();
    }
    public static LoadBalancer getInstance() { return SingletonHelper.INSTANCE; }

    private ServerSocket serverSocket;

    private LoadBalancer() { }

    public void startup() {
        // A base port of 42420 gives 42421. This matches Navigator.getLoadBalancerIPV4Port, which
        // adds one to the port of the core address.
        final int port = MiviVia.getInstance().getOSAdapter().getBasePort() + 1;
        try {
            serverSocket = new ServerSocket();
            // Reuse must be set before bind to take effect. It lets a restart bind the port again
            // while old connections linger.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Cannot listen on port " + port, ex);
            // With no bound socket, no accept thread is started. shutdown can still close the
            // unbound socket.
            return;
        }
        final Thread thread = new Thread(this::accept, "Load balancer " + port);
        thread.setDaemon(true);
        thread.start();
        LOG.log(Level.INFO, "Load balancer on port {0,number,#}", port);
    }

    public void shutdown() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void accept() {
        // The loop ends when shutdown closes the socket: accept then throws, the exception is
        // logged, and the closed check stops the next turn.
        while (!serverSocket.isClosed()) {
            // try-with-resources closes each client socket after its answer or after a failure, so
            // each exchange is at most one line each way.
            try (Socket socket = serverSocket.accept()) {
                answer(socket);
            } catch (Exception ex) {
                LOG.log(Level.FINE, "Load balancer: {0}", ex.toString());
            }
        }
    }

    private void answer(final Socket socket) throws IOException {
        socket.setSoTimeout(REQUEST_TIMEOUT);
        ReplicatorRequest request = null;
        try {
            final String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // A stream that closes with no line leaves request null, as a timeout does. Malformed
            // JSON throws out of answer, is logged by accept, and the client gets no reply.
            if (line != null) request = ReplicatorRequest.fromJSON(new JSONObject(line));
        } catch (SocketTimeoutException ex) {
            LOG.log(Level.FINER, "No replicator request from {0}", socket.getRemoteSocketAddress());
        }
        final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        final Signet replicatorSignet = subscriptionManager.computeRecommendedReplicator();
        final String answer;
        // There are three cases. A request without a hashed email address gets the MCP's own
        // signet alone. No replicator, or a banned address, gets {}. Any other client, including a
        // silent first-protocol client, gets the MCP's signet, the replicator's signet and the
        // minimum API version.
        if (request != null && request.hashedEmailAddress == null) {
            // a replicator, which has no user, asks for the core
            answer = new RecommendedReplicator(EndpointFactory.getMyEndpoint().getSignet()).toString();
        } else if (replicatorSignet == null || (request != null && subscriptionManager.isEmailAddressBanned(request.hashedEmailAddress, true))) {
            answer = "{}";
        } else {
            // Integer.getInteger reads the system property and falls back to this build's API
            // version when the property is missing or not a number.
            answer = new RecommendedReplicator(EndpointFactory.getMyEndpoint().getSignet(), replicatorSignet,
                    Integer.getInteger(MINIMUM_API_VERSION_KEY, MiviVia.getAPIVersion())).toString();
        }
        final Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        // The newline ends the answer line, so the client can read it with one readLine.
        writer.write(answer + "\n");
        writer.flush();
        LOG.log(Level.FINE, "Recommended {0} to {1}", new Object[]{answer, socket.getRemoteSocketAddress()});
    }
}
