package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.ConnectionAgent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves packets between this core and its counterparties: listens on the base port, keeps one
 * session per counterparty, seals what it sends for the recipient's signet and dispatches what it
 * receives by command.
 */
public final class Transporter {
    private static final Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());

    private static final int CONNECT_TIMEOUT = 3000;

    private static class SingletonHelper {
        private static final Transporter INSTANCE = new Transporter();
    }
    public static Transporter getInstance() { return SingletonHelper.INSTANCE; }

    private final ConcurrentMap<EndpointID, MiviViaSession> sessions = new ConcurrentHashMap<>();
    private final Set<MiviViaSession> allSessions = ConcurrentHashMap.newKeySet();
    private final Set<EndpointID> announced = ConcurrentHashMap.newKeySet();
    private final ConcurrentMap<TransactionID, Transaction> transactions = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<EndpointConnectionChangeListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(daemon("Transporter"));
    private final ExecutorService sender = Executors.newSingleThreadExecutor(daemon("Transporter sender"));
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(daemon("Transporter dispatcher"));
    private ServerSocket serverSocket;

    private Transporter() { }

    private static ThreadFactory daemon(final String prefix) {
        final ThreadFactory threadFactory = new ThreadFactoryWithNamePrefix(prefix);
        return runnable -> {
            final Thread thread = threadFactory.newThread(runnable);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Listens on the base port for the sessions that counterparties open.
     */
    public void startup() {
        final int basePort = MiviVia.getInstance().getOSAdapter().getBasePort();
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(basePort));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Cannot listen on port " + basePort, ex);
            return;
        }
        final Thread thread = new Thread(this::accept, "Transporter listener " + basePort);
        thread.setDaemon(true);
        thread.start();
        LOG.log(Level.INFO, "Listening on port {0,number,#}", basePort);
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                startSession(serverSocket.accept(), ConnectionType.inbound);
            } catch (IOException ex) {
                LOG.log(Level.FINE, "Listener stopped: {0}", ex.toString());
            }
        }
    }

    private MiviViaSession startSession(final Socket socket, final ConnectionType connectionType) throws IOException {
        final MiviViaSession session = new MiviViaSession(socket, connectionType);
        allSessions.add(session);
        session.start();
        return session;
    }

    public void shutdown() {
        LOG.log(Level.INFO, "Shutdown");
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        sender.shutdownNow();
        dispatcher.shutdownNow();
        executor.shutdownNow();
        allSessions.forEach(MiviViaSession::close);
    }

    public void addEndpointConnectionChangeListener(final EndpointConnectionChangeListener listener) {
        connectionListeners.addIfAbsent(listener);
    }

    public void removeEndpointConnectionChangeListener(final EndpointConnectionChangeListener listener) {
        connectionListeners.remove(listener);
    }

    public boolean isConnected(final EndpointID endpointID) {
        final MiviViaSession session = sessions.get(endpointID);
        return session != null && !session.isClosed();
    }

    /**
     * @return the replicator this core relays through, or null
     */
    public EndpointID getReplicatorEndpointID() {
        return null;
    }

    /**
     * Sends the payload, signed and sealed, to an endpoint I hold; in the background.
     */
    public void send(final EndpointID destinationID, final Payload payload) {
        final Endpoint endpoint = EndpointFactory.getEndpoint(destinationID);
        if (endpoint == null) {
            LOG.log(Level.WARNING, "Cannot send {0} to unknown endpoint {1}", new Object[]{payload.getCommand(), destinationID});
            return;
        }
        sender.submit(() -> {
            if (!doSend(endpoint.getSignet(), payload)) handleFailedSend(payload);
        });
    }

    private boolean doSend(final Signet signet, final Payload payload) {
        final MiviViaSession session = getSession(signet);
        return session != null && session.write(new Packet(EndpointFactory.getMyEndpointID(), signet.getEndpointID(), signet, payload.toString()));
    }

    private void handleFailedSend(final Payload payload) {
        LOG.log(Level.INFO, "Could not deliver {0}", payload.getCommand());
        final TransactionID transactionID = payload.getTransactionID();
        final Transaction transaction = transactionID == null ? null : transactions.remove(transactionID);
        if (transaction != null) transaction.nak();
    }

    /**
     * Sends the payload as a request; the reply, or nak after the timeout in ms, goes to the
     * handler.
     */
    public void sendRequest(final EndpointID destinationID, final Payload payload, final long timeout, final ReplyHandler replyHandler) {
        final TransactionID transactionID = new TransactionID();
        payload.setTransactionID(transactionID);
        transactions.put(transactionID, new Transaction(transactionID, replyHandler, timeout, executor, destinationID));
        send(destinationID, payload);
    }

    /**
     * Sends a reply; the payload carries the transaction of the request.
     */
    public void sendReply(final EndpointID destinationID, final Payload payload) {
        send(destinationID, payload);
    }

    /**
     * Sends the payload to every other endpoint of the federation.
     */
    public void sendToFederation(final FederationID federationID, final Payload payload) {
        EndpointFactory.getFederationMembers(federationID).forEach(endpoint -> {
            if (!endpoint.getEndpointID().equals(EndpointFactory.getMyEndpointID())) send(endpoint.getEndpointID(), payload);
        });
    }

    /**
     * Sends an unsigned salutation, sealed for the signet, on the session given or on one opened
     * to the signet's addresses.
     */
    public void sendSalutation(final Signet signet, final Payload payload, final MiviViaSession session) {
        sender.submit(() -> {
            final MiviViaSession target = session != null && !session.isClosed() ? session : getSession(signet);
            if (target == null || !target.write(new Packet(EndpointFactory.getMyEndpointID(), signet, payload))) {
                LOG.log(Level.WARNING, "Could not deliver {0} to {1}", new Object[]{payload.getCommand(), signet.getEndpointID()});
            }
        });
    }

    /**
     * Closes the sessions with the endpoint once what is queued for it has been sent.
     */
    public void closeSession(final EndpointID endpointID) {
        sender.submit(() -> {
            final MiviViaSession session = sessions.get(endpointID);
            if (session != null) session.close();
        });
    }

    /**
     * @return the session with the signet's endpoint, opened to its addresses when there is none
     */
    private MiviViaSession getSession(final Signet signet) {
        final MiviViaSession session = sessions.get(signet.getEndpointID());
        if (session != null && !session.isClosed()) return session;
        for (InetAddress address : signet.getNetworkAddresses()) {
            try {
                final Socket socket = new Socket();
                socket.connect(new InetSocketAddress(address, signet.getBasePort()), CONNECT_TIMEOUT);
                final MiviViaSession newSession = startSession(socket, ConnectionType.outbound);
                attachSession(signet.getEndpointID(), newSession);
                return newSession;
            } catch (IOException ex) {
                LOG.log(Level.FINE, "Cannot connect to {0} port {1}: {2}", new Object[]{address, signet.getBasePort(), ex.toString()});
            }
        }
        LOG.log(Level.INFO, "Cannot reach endpoint {0}", signet.getEndpointID());
        return null;
    }

    /**
     * Binds the session to its counterparty; once the counterparty is an endpoint I hold, the
     * connection listeners are told.
     */
    public void attachSession(final EndpointID endpointID, final MiviViaSession session) {
        if (session == null || session.isClosed()) return;
        session.counterPartyID = endpointID;
        sessions.put(endpointID, session);
        final Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint != null && announced.add(endpointID)) {
            fireEndpointConnected(endpoint, true, session.connectionType);
        }
    }

    void sessionClosed(final MiviViaSession session) {
        allSessions.remove(session);
        final EndpointID endpointID = session.counterPartyID;
        if (endpointID != null && sessions.remove(endpointID, session) && announced.remove(endpointID)) {
            final Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
            if (endpoint != null) fireEndpointConnected(endpoint, false, session.connectionType);
        }
    }

    private void fireEndpointConnected(final Endpoint endpoint, final boolean isConnected, final ConnectionType connectionType) {
        LOG.log(Level.INFO, "Endpoint {0} {1}", new Object[]{endpoint.getEndpointID(), isConnected ? "connected" : "disconnected"});
        connectionListeners.forEach(listener -> {
            try {
                listener.endpointConnected(endpoint, isConnected, connectionType);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing endpointConnected", ex);
            }
        });
    }

    /**
     * Closes the sessions whose local address this host no longer has.
     */
    void flushZombies() {
        allSessions.forEach(session -> {
            if (session.isZombie()) session.close();
        });
    }

    void receive(final Packet packet, final MiviViaSession session) {
        if (!EndpointFactory.getMyEndpointID().equals(packet.getDestinationID())) {
            LOG.log(Level.WARNING, "Dropped a packet for {0} from {1}", new Object[]{packet.getDestinationID(), packet.getSourceID()});
            return;
        }
        final PayloadContainer payloadContainer = packet.getPayloadContainer();
        if (payloadContainer == null) {
            LOG.log(Level.WARNING, "Dropped a packet from {0} that does not validate", packet.getSourceID());
            return;
        }
        payloadContainer.miviViaSession = session;
        if (!packet.isSalutation()) attachSession(packet.getSourceID(), session);
        dispatcher.submit(() -> dispatch(packet.getSourceID(), payloadContainer));
    }

    private void dispatch(final EndpointID sourceID, final PayloadContainer payloadContainer) {
        final Payload payload = payloadContainer.payload;
        LOG.log(Level.INFO, "Received {0} from {1}", new Object[]{payload.getCommand(), sourceID});
        try {
            final TransactionID transactionID = payload.getTransactionID();
            final Transaction transaction = transactionID == null ? null : transactions.remove(transactionID);
            if (transaction != null) {
                transaction.ack(payload);
                return;
            }
            switch (payload.getCommand()) {
                case requestRelationship -> SalutationManager.getInstance().handleRequestRelationship(payload, payloadContainer.miviViaSession);
                case requestRelationshipReply ->
                        SalutationManager.getInstance().handleRequestRelationshipReply(payload, payloadContainer.miviViaSession);
                case revokeRelationship ->
                        SalutationManager.getInstance().revokeRelationship(EndpointFactory.getEndpoint(sourceID).getFederationID(), false);
                case putSignet -> EndpointFactory.handlePutSignet(sourceID, payload.getSignet());
                case addTrustedFederation ->
                        ConnectionAgent.getInstance().handleAddTrustedFederation(payload.getFederationID(), payload.getWhen(), false);
                case deleteTrustedFederation ->
                        ConnectionAgent.getInstance().handleRemoveTrustedFederation(payload.getFederationID(), payload.getWhen(), false);
                default -> LOG.log(Level.WARNING, "No handler for {0} from {1}", new Object[]{payload.getCommand(), sourceID});
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while handling " + payload.getCommand() + " from " + sourceID, ex);
        }
    }

    /**
     * A request to the endpoint got no reply in time.
     */
    void handleFailedRequest(final EndpointID endpointID) {
        LOG.log(Level.FINE, "Request to {0} timed out", endpointID);
    }

    void removeTransaction(final TransactionID transactionID) {
        transactions.remove(transactionID);
    }
}
