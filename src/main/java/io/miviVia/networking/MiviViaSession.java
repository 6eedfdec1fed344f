/*
 * Wraps one socket as a line-based packet channel. start spawns a daemon reader thread that parses
 * each line as a Packet and hands it to Transporter.receive along with this session. write may be
 * called from any thread. Whether reading ends, a write fails or a caller closes the session,
 * close does its work once and reports the session to Transporter.sessionClosed.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One TCP connection with one counterparty: one packet per line, read on a thread of its own.
 */
public final class MiviViaSession {
    private static final Logger LOG = Logger.getLogger(MiviViaSession.class.getSimpleName());

    private final Socket socket;
    private final BufferedReader reader;
    private final Writer writer;
    private final AtomicBoolean closed = new AtomicBoolean();
    final ConnectionType connectionType;
    final long connectedSince = MiviVia.getSystemCurrentTimeMillis();
    /**
     * Volatile so a value set on one thread is seen by the reader thread and by writers. It is
     * null until it is set.
     */
    volatile EndpointID counterPartyID;

    MiviViaSession(final Socket socket, final ConnectionType connectionType) throws IOException {
        this.socket = socket;
        this.connectionType = connectionType;
        this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    void start() {
        final Thread thread = new Thread(this::read, "Session " + connectionType + " " + socket.getRemoteSocketAddress());
        thread.setDaemon(true);
        thread.start();
    }

    private void read() {
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                try {
                    // A line that fails to parse or to process is logged and skipped, so one bad
                    // packet does not end the session. Only an IOException ends the loop.
                    Transporter.getInstance().receive(Packet.fromJSON(new JSONObject(line)), this);
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "Dropped a malformed packet from " + socket.getRemoteSocketAddress(), ex);
                }
            }
        } catch (IOException ex) {
            LOG.log(Level.FINE, "Session with {0} ended: {1}", new Object[]{socket.getRemoteSocketAddress(), ex.toString()});
        }
        // Reached on end of stream or on a read error, so the Transporter learns that the session
        // ended either way.
        close();
    }

    /**
     * Synchronized so that packets from concurrent senders never mix within one line. On a write
     * error it closes the session and returns false, so callers can pick another route.
     */
    synchronized boolean write(final Packet packet) {
        try {
            writer.write(packet.toString());
            writer.write('\n');
            writer.flush();
            return true;
        } catch (IOException ex) {
            LOG.log(Level.FINE, "Failed to write to {0}: {1}", new Object[]{socket.getRemoteSocketAddress(), ex.toString()});
            close();
            return false;
        }
    }

    public InetAddress getRemoteAddress() {
        return socket.getInetAddress();
    }

    boolean isClosed() {
        return socket.isClosed();
    }

    /**
     * @return true when the local address of the session no longer belongs to this host
     */
    boolean isZombie() {
        // A local address that no interface owns any more, as after a network change, marks the
        // session as dead even while its socket is open. A failed lookup counts the same.
        try {
            return socket.isClosed() || NetworkInterface.getByInetAddress(socket.getLocalAddress()) == null;
        } catch (IOException ex) {
            return true;
        }
    }

    void close() {
        // The flag makes close run once, although the reader thread, a failed write and outside
        // callers may all call it. sessionClosed is therefore told once per session.
        if (closed.compareAndSet(false, true)) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closing
            }
            Transporter.getInstance().sessionClosed(this);
        }
    }
}
