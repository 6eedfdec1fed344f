package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.message.MessageFactory;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.ConversationAgent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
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
    /**
     * The timeout of a request sent with none (0 or less), in ms.
     */
    private static final long DEFAULT_REQUEST_TIMEOUT = 30_000;

    private static class SingletonHelper {
        private static final Transporter INSTANCE = new Transporter();
    }
    public static Transporter getInstance() { return SingletonHelper.INSTANCE; }

    private final ConcurrentMap<EndpointID, MiviViaSession> sessions = new ConcurrentHashMap<>();
    private final Set<MiviViaSession> allSessions = ConcurrentHashMap.newKeySet();
    private final Set<EndpointID> announced = ConcurrentHashMap.newKeySet();
    private final ConcurrentMap<TransactionID, Transaction> transactions = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<EndpointConnectionChangeListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("Transporter"));
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("Transporter sender"));
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("Transporter dispatcher"));
    private ServerSocket serverSocket;
    private volatile boolean ready;

    private Transporter() { }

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
        ready = true;
        LOG.log(Level.INFO, "Listening on port {0,number,#}", basePort);
        // sessions with the counterparties I hold, so that what waits for them goes on after a restart
        EndpointFactory.getAllEndpointIDs().forEach(endpointID -> {
            final Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
            if (!endpointID.equals(EndpointFactory.getMyEndpointID()) && endpoint != null) sender.submit(() -> getSession(endpoint.getSignet()));
        });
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

    /**
     * @return true once the Transporter listens for sessions
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * @return how the endpoint is reached now
     */
    public ConnectionType getEndpointConnectionType(final EndpointID endpointID) {
        final MiviViaSession session = sessions.get(endpointID);
        return session == null || session.isClosed() ? ConnectionType.none : session.connectionType;
    }

    /**
     * @return the statistics of the session with the endpoint, or null when it is not connected
     */
    public NetworkStatistics getNetworkStatistics(final EndpointID endpointID) {
        final MiviViaSession session = sessions.get(endpointID);
        return session == null || session.isClosed() ? null : new NetworkStatistics(session.connectedSince);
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

    public boolean isReplicatorConnected() {
        final EndpointID replicatorID = getReplicatorEndpointID();
        return replicatorID != null && isConnected(replicatorID);
    }

    /**
     * @return true when this core knows how to reach the MCP
     */
    public boolean isMCPDetected() {
        return false;
    }

    /**
     * Sends the payload to the replicator I relay through, if there is one.
     */
    public void sendToReplicator(final Payload payload) {
        final EndpointID replicatorID = getReplicatorEndpointID();
        if (replicatorID != null) {
            send(replicatorID, payload);
        } else {
            LOG.log(Level.FINE, "No replicator for {0}", payload.getCommand());
        }
    }

    /**
     * Sends a request to the core network through my replicator; nak when there is none.
     */
    public void sendRequestToCore(final Payload payload, final long timeout, final ReplyHandler replyHandler) {
        final EndpointID replicatorID = getReplicatorEndpointID();
        if (replicatorID == null || !sendRequest(replicatorID, payload, timeout, replyHandler)) replyHandler.nak();
    }

    /**
     * Sends a request to the MCP; nak when it is not known.
     */
    public void sendRequestToMCP(final Payload payload, final long timeout, final ReplyHandler replyHandler) {
        replyHandler.nak();
    }

    /**
     * Sends the payload, signed and sealed, to an endpoint I hold; in the background.
     */
    /**
     * Sends the payload, already serialised once for several destinations.
     */
    public void send(final EndpointID destinationID, final Payload payload, final String payloadString) {
        send(destinationID, payload);
    }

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
     * Sends the payload as a request; the reply, or nak after the timeout in ms (a default when
     * none is given), goes to the handler.
     *
     * @return false when the request cannot be sent at all
     */
    public boolean sendRequest(final EndpointID destinationID, final Payload payload, final long timeout, final ReplyHandler replyHandler) {
        if (EndpointFactory.getEndpoint(destinationID) == null) return false;
        final TransactionID transactionID = new TransactionID();
        payload.setTransactionID(transactionID);
        transactions.put(transactionID, new Transaction(transactionID, replyHandler, timeout > 0 ? timeout : DEFAULT_REQUEST_TIMEOUT, executor, destinationID));
        send(destinationID, payload);
        return true;
    }

    /**
     * Sends a reply; the payload carries the transaction of the request.
     */
    public void sendReply(final EndpointID destinationID, final Payload payload) {
        send(destinationID, payload);
    }

    /**
     * Sends the payload to every other endpoint of the federations.
     */
    public void sendToFederation(final Collection<FederationID> federationIDs, final Payload payload) {
        federationIDs.forEach(federationID -> sendToFederation(federationID, payload));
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
                case ping -> sendReply(sourceID, Payload.booleanValue(payload.getTransactionID(), true));
                case requestIntroduction -> SalutationManager.getInstance().handleRequestIntroduction(payload, sourceID);
                case introduction -> SalutationManager.getInstance().handleIntroduction(payload);
                case putConversation -> ConversationFactory.handlePutConversation(payload.getConversation(), sourceID);
                case inviteToJoinConversation ->
                        ConversationAgent.getInstance().handleInviteToJoinConversation(payload.getConversation(), payload.getWhen());
                case acceptConversation -> ConversationFactory.handleAcceptConversation(payload.getConversationID(),
                        EndpointFactory.getEndpoint(sourceID).getFederationID(), payload.getWhen());
                case rejectConversation -> ConversationFactory.handleRejectConversation(payload.getConversationID(),
                        EndpointFactory.getEndpoint(sourceID).getFederationID());
                case putMessage -> MessageFactory.handlePutMessage(payload.getMessage(), false);
                case putMessageHyperContent ->
                        MessageFactory.handlePutHyperContent(payload.getMessageID(), payload.getHyperContent(), payload.getWhen(), false);
                case getMessage -> MessageFactory.handleGetMessage(payload.getOriginID(), payload.getTransactionID(), payload.getMessageID(),
                        payload.payloadPriority);
                case addTag -> MessageFactory.handleAddTag(payload.getTag(), payload.getMessageID(), payload.getWhen(), false);
                case deleteTag -> MessageFactory.handleDeleteTag(payload.getTag(), payload.getMessageID(), payload.getWhen(), false, false);
                case castMyVote -> MessageFactory.castMyVote(payload.getConversationID(), payload.getMessageID(), payload.getVote(),
                        payload.getWhen(), false);
                case putVoteChange -> MessageFactory.handlePutVoteChange(payload.getConversationID(), payload.getMessageID(), payload.getLongValue());
                case addMessageViewer ->
                        MessageFactory.handleAddMessageViewer(payload.getMessageID(), payload.getFederationID(), payload.getWhen(), false);
                case deleteMessageViewer ->
                        MessageFactory.handleDeleteMessageViewer(payload.getMessageID(), payload.getFederationID(), payload.getWhen(), false);
                case outcastMessage -> MessageFactory.outcastMessage(payload.getMessageID(), false);
                case setMediaMarker -> MessageFactory.setMediaMarker(payload.getRootChunkID(), payload.getMediaMarker().marker,
                        payload.getMediaMarker().when, false);
                case updateTransferStatus -> MessageFactory.handleUpdateSendStatus(payload.getFederationID(), payload.getConversationID(),
                        payload.getMessageID(), payload.getRootChunk(), payload.getTotalChunks(), payload.getTotalBytes(), payload.getBooleanValue());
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
     * An assistance request for the MCP's operators, raised or cancelled.
     */
    public void queueEndpointChangeEvent(final EventContainer eventContainer) {
        LOG.log(Level.INFO, "Endpoint event {0}", eventContainer);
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
