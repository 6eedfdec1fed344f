/*
 * Runs this core's networking as one singleton: a daemon thread accepts inbound sessions, outbound
 * ones are opened on demand to a signet's addresses, and attachSession binds either kind to its
 * counterparty in sessions. All blocking outbound work goes through the single sender thread, so
 * connects, writes and closes run in the order they were submitted. Received packets are checked
 * in receive and handed to the single dispatcher thread, which first completes any pending
 * Transaction and otherwise routes by command. Requests wait in transactions until a reply or a
 * failed send removes them, or they time out. On a replicator, packets for other endpoints are
 * forwarded, through a next hop asked of the MCP when needed, and the MCP session is kept up by
 * reconnecting and touching.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.Signet;
import io.miviVia.common.RecommendedReplicator;
import io.miviVia.common.ReplicatorRequest;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TrustedFederationMember;
import org.json.JSONObject;
import io.miviVia.message.MessageFactory;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.ConversationAgent;
import io.miviVia.vortex.agents.DatabaseState;
import io.miviVia.vortex.sentinel.SentinelGTSManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves packets between this core and its counterparties: listens on the base port, keeps one
 * session per counterparty, seals what it sends for the recipient's signet and dispatches what it
 * receives by command.
 */
public final class Transporter {
    private static final Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());

    /**
     * Timeout in ms for opening any socket and, on the load balancer socket, for each read; an
     * address that does not answer within 3 s is skipped for the next one.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * The timeout of a request sent with none (0 or less), in ms.
     */
    private static final long DEFAULT_REQUEST_TIMEOUT = 30_000;
    /**
     * How often a replicator tells the MCP which endpoints are still connected to it, in s.
     */
    private static final long TOUCH_INTERVAL = 60;

    /**
     * Holder idiom: INSTANCE is built on the first call to getInstance, lazily and thread-safely
     * through class initialisation.
     */
    private static class SingletonHelper {
        private static final Transporter INSTANCE = new Transporter();
    }
    public static Transporter getInstance() { return SingletonHelper.INSTANCE; }

    /**
     * One live session per counterparty, filled by attachSession; a later session for the same
     * endpoint replaces the earlier one in this map.
     */
    private final ConcurrentMap<EndpointID, MiviViaSession> sessions = new ConcurrentHashMap<>();
    /**
     * Every started session, bound or not, so shutdown and flushZombies also reach inbound
     * sessions that never got a counterparty; sessionClosed removes each one.
     */
    private final Set<MiviViaSession> allSessions = ConcurrentHashMap.newKeySet();
    /**
     * The counterparties whose session the listeners were told of, as they were told: a revoked
     * one is told of the end of its session too.
     */
    private final ConcurrentMap<EndpointID, Endpoint> announced = new ConcurrentHashMap<>();
    /**
     * Pending requests, keyed by the TransactionID set on their payload; dispatch and
     * handleFailedSend answer a handler only when their own remove finds the entry.
     */
    private final ConcurrentMap<TransactionID, Transaction> transactions = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so fireEndpointConnected can iterate while other threads add or remove
     * listeners; addIfAbsent keeps a listener from being registered twice.
     */
    private final CopyOnWriteArrayList<EndpointConnectionChangeListener> connectionListeners = new CopyOnWriteArrayList<>();
    /**
     * Single timer thread: the touch loop, the reconnect retries and the timeouts handed to each
     * Transaction.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("Transporter"));
    /**
     * Single thread for all blocking outbound work (connects, writes, closes), so submissions keep
     * their order and callers never wait on the network.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("Transporter sender"));
    /**
     * Single thread for received payloads, so handlers run one at a time, in the order receive
     * submitted them, across all sessions.
     */
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new ThreadFactoryWithNamePrefix("Transporter dispatcher"));
    /**
     * Set by startup; it stays null when startup was never called, which shutdown checks for.
     */
    private ServerSocket serverSocket;
    /**
     * Set only once the listener thread runs and cleared by shutdown; connectToCore stops retrying
     * once it is false.
     */
    private volatile boolean ready;
    /**
     * On a replicator: the MCP it keeps its session with.
     */
    private volatile EndpointID mcpID;
    /**
     * The counterparties and how each is reached.
     */
    public final ConcurrentMap<EndpointID, FibEntry> fib = new ConcurrentHashMap<>();

    /**
     * Private, so the only instance comes from getInstance.
     */
    private Transporter() { }

    /**
     * Listens on the base port for the sessions that counterparties open.
     */
    public void startup() {
        // When the bind fails, ready stays false and nothing else starts: no listener, no
        // replicator loop, no sessions to held endpoints.
        final int basePort = MiviVia.getInstance().getOSAdapter().getBasePort();
        try {
            serverSocket = new ServerSocket();
            // Address reuse lets a restart bind the port while an earlier socket still lingers in
            // TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(basePort));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Cannot listen on port " + basePort, ex);
            return;
        }
        final Thread thread = new Thread(this::accept, "Transporter listener " + basePort);
        // Daemon, so the accept loop alone does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // Set after the listener starts but before the replicator work below is queued, because
        // connectToCore returns at once while it is false.
        ready = true;
        LOG.log(Level.INFO, "Listening on port {0,number,#}", basePort);
        // On a replicator the first attempt to reach the core runs on the sender; touchCore then
        // runs every 60 s, the first time 60 s from now, each run 60 s after the previous one
        // ended.
        if (isType(EndpointType.replicator)) {
            sender.submit(this::connectToCore);
            executor.scheduleWithFixedDelay(this::touchCore, TOUCH_INTERVAL, TOUCH_INTERVAL, TimeUnit.SECONDS);
        }
        // sessions with the counterparties I hold, so that what waits for them goes on after a restart;
        // an app's replicator is saluted by ReplicatorConnectionAgent, which hears it connect then
        EndpointFactory.getAllEndpointIDs().forEach(endpointID -> {
            final Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
            // Skips my own endpoint, endpoints the factory no longer returns and, on a human or
            // thing, every replicator; each remaining one gets a session opened on the sender, one
            // after another.
            if (!endpointID.equals(EndpointFactory.getMyEndpointID()) && endpoint != null && !(endpoint.isReplicator() && MiviVia.isHumanOrThing())) {
                sender.submit(() -> getSession(endpoint.getSignet()));
            }
        });
    }

    /**
     * Compares with this process's own endpoint type, so it tells which role this core plays, not
     * what a counterparty is.
     */
    private static boolean isType(final EndpointType endpointType) {
        return endpointType.equals(MiviVia.getEndpointType());
    }

    /**
     * On a replicator: asks the core's load balancer for the MCP's signet and salutes it, until a
     * session with the MCP stands.
     */
    private void connectToCore() {
        // Ends the retry chain once shutdown has cleared ready or a session with the MCP has set
        // mcpID.
        if (!ready || mcpID != null) return;
        final Navigator navigator = Navigator.getInstance();
        // Tries the core addresses in the order the Navigator gives them; the first load balancer
        // that answers ends the attempt.
        for (InetAddress address : navigator.selectCoreAddresses()) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, navigator.getLoadBalancerIPV4Port()), CONNECT_TIMEOUT);
                socket.setSoTimeout(CONNECT_TIMEOUT);
                final Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                // One line each way: the request's text form plus a newline goes out, and a JSON
                // reply is read up to its newline.
                writer.write(new ReplicatorRequest() + "\n");
                writer.flush();
                // readLine is bounded by the 3 s read timeout; a timeout or an unparsable reply
                // throws, and the next address is tried.
                final String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                final Signet coreSignet = RecommendedReplicator.fromJSON(new JSONObject(line)).coreSignet;
                // Records the core's key for its federation, then asks for a relationship with it;
                // mcpID is set later, only when that session is announced as an MCP endpoint.
                SecurityManager.getInstance().setCoreEncodedPublicKey(coreSignet.getFederationID(), coreSignet.getPublicKey());
                SalutationManager.getInstance().requestRelationship(List.of(coreSignet), true, false, null);
                return;
            } catch (Exception ex) {
                LOG.log(Level.FINE, "Cannot reach the core at {0}: {1}", new Object[]{address, ex.toString()});
            }
        }
        // Every address failed: try again in 5 s, through the sender again so an attempt never
        // runs alongside other outbound work.
        executor.schedule(() -> sender.submit(this::connectToCore), 5, TimeUnit.SECONDS);
    }

    /**
     * On a replicator: tells the MCP which endpoints are still connected here.
     */
    private void touchCore() {
        // Lists the human or thing endpoints with an open session here; with three connected apps
        // the MCP gets one touch carrying three IDs, and with none, or no MCP, nothing is sent.
        final List<EndpointID> endpointIDs = new ArrayList<>();
        sessions.forEach((endpointID, session) -> {
            final Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
            if (endpoint != null && endpoint.isHumanOrThing() && !session.isClosed()) endpointIDs.add(endpointID);
        });
        if (mcpID != null && !endpointIDs.isEmpty()) send(mcpID, Payload.touch(endpointIDs));
    }

    private void accept() {
        // Runs until shutdown closes the socket: accept then throws and the loop condition ends
        // it; any other accept error is logged and the loop goes on.
        while (!serverSocket.isClosed()) {
            try {
                // An inbound session starts unbound; receive binds it once a direct,
                // non-salutation packet arrives, or a call to attachSession does.
                startSession(serverSocket.accept(), ConnectionType.inbound);
            } catch (IOException ex) {
                LOG.log(Level.FINE, "Listener stopped: {0}", ex.toString());
            }
        }
    }

    /**
     * Registers the session in allSessions before starting it, so shutdown and flushZombies can
     * reach it from the start.
     */
    private MiviViaSession startSession(final Socket socket, final ConnectionType connectionType) throws IOException {
        final MiviViaSession session = new MiviViaSession(socket, connectionType);
        allSessions.add(session);
        session.start();
        return session;
    }

    public void shutdown() {
        LOG.log(Level.INFO, "Shutdown");
        // Cleared first, so connectToCore stops and sessionClosed no longer reports disconnections
        // to the MCP while everything is closed.
        ready = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        // Closes every session, bound or not; shutdownNow then drops the tasks still queued on
        // each executor instead of running them.
        allSessions.forEach(MiviViaSession::close);
        sender.shutdownNow();
        dispatcher.shutdownNow();
        executor.shutdownNow();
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
        // A session still mapped but already closed counts as none, the same as no session at all.
        final MiviViaSession session = sessions.get(endpointID);
        return session == null || session.isClosed() ? ConnectionType.none : session.connectionType;
    }

    /**
     * @return the statistics of the session with the endpoint, or null when it is not connected
     */
    public NetworkStatistics getNetworkStatistics(final EndpointID endpointID) {
        final MiviViaSession session = sessions.get(endpointID);
        // Builds a new NetworkStatistics on each call from the time the session connected.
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
        // A human or thing asks its replicator agent, a replicator answers with its MCP as its
        // upstream, and any other type has none.
        if (MiviVia.isHumanOrThing()) return ReplicatorConnectionAgent.getInstance().getReplicatorID();
        if (isType(EndpointType.replicator)) return mcpID;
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
        // An MCP always counts as detected, a replicator only while its MCP session is open, and
        // every other type never does.
        return isType(EndpointType.mcp) || (isType(EndpointType.replicator) && mcpID != null && isConnected(mcpID));
    }

    /**
     * Sends the payload to the replicator I relay through, if there is one.
     */
    public void sendToReplicator(final Payload payload) {
        // Without a replicator the payload is dropped with only a FINE log entry.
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
        // nak runs at once on the caller's thread when there is no replicator or sendRequest
        // refuses, for example because the replicator's endpoint is not held here.
        if (replicatorID == null || !sendRequest(replicatorID, payload, timeout, replyHandler)) replyHandler.nak();
    }

    /**
     * Sends a request to the MCP; nak when it is not known.
     */
    public void sendRequestToMCP(final Payload payload, final long timeout, final ReplyHandler replyHandler) {
        // On a replicator without an MCP session, and on any type that never sets mcpID, the
        // handler gets nak at once.
        if (mcpID == null || !sendRequest(mcpID, payload, timeout, replyHandler)) replyHandler.nak();
    }

    /**
     * Takes a change of route to a counterparty. Nothing is kept: each send falls back to my
     * replicator, while I have one, when the counterparty cannot be reached directly.
     */
    public void routeFibEntryEvent(final FibEntryEvent fibEntryEvent) {
        LOG.log(Level.FINE, "Counterparty {0} reachable through my replicator: {1}",
                new Object[]{fibEntryEvent.counterPartyID, fibEntryEvent.replicatorConnected});
    }

    /**
     * Sends the payload, signed and sealed, to an endpoint I hold; in the background.
     */
    /**
     * Sends the payload, already serialised once for several destinations.
     */
    public void send(final EndpointID destinationID, final Payload payload, final String payloadString) {
        // Delegates to the two-argument send, which builds the packet from payload.toString().
        send(destinationID, payload);
    }

    public void send(final EndpointID destinationID, final Payload payload) {
        // The endpoint lookup happens on the caller's thread; only the write is queued on the
        // sender.
        final Endpoint endpoint = EndpointFactory.getEndpoint(destinationID);
        // The MCP can address endpoints it knows only from its directory, not from
        // EndpointFactory; those go through their next hop.
        if (endpoint == null && isType(EndpointType.mcp)) {
            sendThroughNextHop(destinationID, payload);
            return;
        }
        // On every other type an unknown destination is dropped with a warning.
        if (endpoint == null) {
            LOG.log(Level.WARNING, "Cannot send {0} to unknown endpoint {1}", new Object[]{payload.getCommand(), destinationID});
            return;
        }
        sender.submit(() -> {
            // A failed write, direct or through the replicator, ends any pending request for this
            // payload with nak instead of leaving it to its timeout.
            if (!doSend(endpoint.getSignet(), payload)) handleFailedSend(payload);
        });
    }

    /**
     * Sends directly, or through my replicator when the counterparty cannot be reached directly.
     */
    private boolean doSend(final Signet signet, final Payload payload) {
        // Built once and written either directly or, unchanged, to the replicator, which forwards
        // it by its destination ID.
        final Packet packet = new Packet(EndpointFactory.getMyEndpointID(), signet.getEndpointID(), signet, payload.toString());
        // getSession may open a new connection here, holding the sender for up to 3 s per address
        // tried.
        final MiviViaSession session = getSession(signet);
        if (session != null) return session.write(packet);
        // Only a human or thing falls back to its replicator; any other type fails when no direct
        // session can be had.
        final EndpointID replicatorID = MiviVia.isHumanOrThing() ? getReplicatorEndpointID() : null;
        // Uses only an already open replicator session; none is opened here.
        final MiviViaSession replicatorSession = replicatorID == null ? null : sessions.get(replicatorID);
        if (replicatorSession != null && !replicatorSession.isClosed()) {
            LOG.log(Level.INFO, "Sending {0} to {1} through replicator {2}", new Object[]{payload.getCommand(), signet.getEndpointID(), replicatorID});
            return replicatorSession.write(packet);
        }
        return false;
    }

    /**
     * On the MCP: an endpoint it knows from its directory is reached through its next hop.
     */
    private void sendThroughNextHop(final EndpointID destinationID, final Payload payload) {
        sender.submit(() -> {
            try {
                final EndpointInformation endpointInformation = SubscriptionManager.getInstance().getEndpointInformation(destinationID);
                // The packet is dropped when the directory has no entry or no next hop for the
                // endpoint, or that next hop has no session here; it is sealed with the
                // directory's signet for the endpoint.
                final MiviViaSession session = endpointInformation == null || endpointInformation.getNextHopID() == null ? null
                        : sessions.get(endpointInformation.getNextHopID());
                if (session == null || !session.write(new Packet(EndpointFactory.getMyEndpointID(), destinationID,
                        endpointInformation.getSignet(), payload.toString()))) {
                    LOG.log(Level.INFO, "Cannot reach endpoint {0} for {1}", new Object[]{destinationID, payload.getCommand()});
                }
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "Cannot send " + payload.getCommand() + " to " + destinationID, ex);
            }
        });
    }

    private void handleFailedSend(final Payload payload) {
        LOG.log(Level.INFO, "Could not deliver {0}", payload.getCommand());
        // A reply carries its request's TransactionID, which is not pending on this side, so only
        // a failed request of ours is found and answered with nak.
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
        // An MCP accepts unknown destinations, since send routes them through its directory;
        // elsewhere false lets the caller answer nak.
        if (EndpointFactory.getEndpoint(destinationID) == null && !isType(EndpointType.mcp)) return false;
        // The ID is set on the payload before anything is sent, so the reply can be matched to
        // this transaction.
        final TransactionID transactionID = new TransactionID();
        payload.setTransactionID(transactionID);
        // A timeout of 0 or less becomes 30 000 ms, so sendRequest(id, p, 0, h) waits 30 s; the
        // Transaction gets the scheduler and the destination as well.
        transactions.put(transactionID, new Transaction(transactionID, replyHandler, timeout > 0 ? timeout : DEFAULT_REQUEST_TIMEOUT, executor, destinationID));
        // The transaction is registered before the send is queued, so even a very fast reply finds
        // it in dispatch.
        send(destinationID, payload);
        return true;
    }

    /**
     * Sends a reply; the payload carries the transaction of the request.
     */
    public void sendReply(final EndpointID destinationID, final Payload payload) {
        // Same path as send; the requester matches the reply by its TransactionID in dispatch.
        send(destinationID, payload);
    }

    /**
     * Sends the payload to every other endpoint of the federations.
     */
    public void sendToFederation(final Collection<FederationID> federationIDs, final Payload payload) {
        // Each federation is sent to on its own, in the collection's order.
        federationIDs.forEach(federationID -> sendToFederation(federationID, payload));
    }

    /**
     * Sends the payload to every other endpoint of the federation.
     */
    public void sendToFederation(final FederationID federationID, final Payload payload) {
        // The MCP groups the federation's endpoints by next hop and sends each next hop one
        // replicatePayload naming its endpoints, so a replicator serving five of them gets one
        // packet.
        if (isType(EndpointType.mcp)) {
            // the MCP reaches the federation's endpoints through their next hop, as its directory knows it
            SubscriptionManager.getInstance().computeNextHops(List.of(federationID))
                    .forEach((nextHopID, endpointIDs) -> send(nextHopID, Payload.replicatePayload(endpointIDs, payload)));
            return;
        }
        // Elsewhere every member held here other than me gets its own send.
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
            // A given session is used while it is open, such as the one a salutation arrived on;
            // otherwise the mapped one is reused or a new one is opened to the signet.
            final MiviViaSession target = session != null && !session.isClosed() ? session : getSession(signet);
            if (target == null || !target.write(new Packet(EndpointFactory.getMyEndpointID(), signet, payload))) {
                LOG.log(Level.WARNING, "Could not deliver {0} to {1}", new Object[]{payload.getCommand(), signet.getEndpointID()});
                // On a human or thing during replicator discovery, a failed salutation is passed
                // to the discovery agent as an event.
                if (MiviVia.isHumanOrThing() && ReplicatorConnectionAgent.getInstance().isReplicatorDiscovery()) {
                    ReplicatorConnectionAgent.getInstance().queueEvent(DiscoveryEvent.salutationFailed);
                }
            }
        });
    }

    /**
     * Closes the sessions with the endpoint once what is queued for it has been sent.
     */
    public void closeSession(final EndpointID endpointID) {
        // Only the session mapped for the endpoint is closed; the close is queued behind the
        // writes already on the sender.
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
        // An open mapped session is reused; a closed one is replaced by a new connection.
        if (session != null && !session.isClosed()) return session;
        // Tries each network address of the signet in turn on its base port; the first that
        // connects within 3 s is used.
        for (InetAddress address : signet.getNetworkAddresses()) {
            try {
                final Socket socket = new Socket();
                socket.connect(new InetSocketAddress(address, signet.getBasePort()), CONNECT_TIMEOUT);
                final MiviViaSession newSession = startSession(socket, ConnectionType.outbound);
                // Binding right away maps the outbound session to the endpoint and may announce it
                // before anything is written.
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
        // Replaces any earlier session for the endpoint in the map; the earlier one is not closed
        // here.
        sessions.put(endpointID, session);
        final Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        // putIfAbsent announces an endpoint once per connection: another session for it, or
        // receive binding the same session again, fires nothing until sessionClosed removes the
        // entry; an endpoint not held here is mapped but never announced.
        if (endpoint != null && announced.putIfAbsent(endpointID, endpoint) == null) {
            fib.computeIfAbsent(endpointID, k -> new FibEntry(endpoint.isHumanOrThing()));
            // An MCP endpoint announced on a replicator becomes mcpID, which stops connectToCore
            // and lets touches and connection reports go out.
            if (endpoint.isMCP() && isType(EndpointType.replicator)) mcpID = endpointID;
            fireEndpointConnected(endpoint, true, session.connectionType);
            // Listeners hear of it first; then the MCP is told of a human or thing now connected
            // through this replicator.
            if (isType(EndpointType.replicator) && mcpID != null && endpoint.isHumanOrThing()) {
                send(mcpID, Payload.endpointConnected(endpoint));
            }
        }
    }

    void sessionClosed(final MiviViaSession session) {
        // Called when a session ends; it counts as a disconnection only while that session is
        // still the one mapped for its counterparty.
        allSessions.remove(session);
        final EndpointID endpointID = session.counterPartyID;
        // remove(key, value) leaves a newer session in place: with sessions A then B for endpoint
        // X, A closing fires nothing and X stays announced on B.
        final Endpoint endpoint = endpointID != null && sessions.remove(endpointID, session) ? announced.remove(endpointID) : null;
        if (endpoint != null) {
            fireEndpointConnected(endpoint, false, session.connectionType);
            // On a human or thing, losing its replicator is queued as an event for the discovery
            // agent.
            if (MiviVia.isHumanOrThing() && endpointID.equals(ReplicatorConnectionAgent.getInstance().getReplicatorID())) {
                ReplicatorConnectionAgent.getInstance().queueEvent(DiscoveryEvent.replicatorDisconnected);
            }
            // Losing the MCP clears mcpID and retries connectToCore after 1 s; a human or thing
            // leaving a running replicator is reported to the MCP instead.
            if (endpointID.equals(mcpID)) {
                mcpID = null;
                executor.schedule(() -> sender.submit(this::connectToCore), 1, TimeUnit.SECONDS);
            } else if (ready && isType(EndpointType.replicator) && mcpID != null && endpoint.isHumanOrThing()) {
                send(mcpID, Payload.endpointDisconnected(endpointID));
            }
        }
    }

    private void fireEndpointConnected(final Endpoint endpoint, final boolean isConnected, final ConnectionType connectionType) {
        // Listeners are called in turn on the caller's thread; an exception from one is logged and
        // the others are still called.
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
        // Checks every started session, bound or not; isZombie decides for each one.
        allSessions.forEach(session -> {
            if (session.isZombie()) session.close();
        });
    }

    void receive(final Packet packet, final MiviViaSession session) {
        // A packet for another endpoint is forwarded only by a replicator; every other type drops
        // it.
        if (!EndpointFactory.getMyEndpointID().equals(packet.getDestinationID())) {
            if (isType(EndpointType.replicator)) {
                forward(packet);
            } else {
                LOG.log(Level.WARNING, "Dropped a packet for {0} from {1}", new Object[]{packet.getDestinationID(), packet.getSourceID()});
            }
            return;
        }
        // A packet with an intermediate signature came through a replicator: it is kept only on a
        // bound session whose counterparty's signature validates, so an unbound session cannot
        // relay.
        final boolean forwarded = packet.isIntermediateSignature();
        if (forwarded && (session.counterPartyID == null || !packet.isIntermediateValid(session.counterPartyID))) {
            LOG.log(Level.WARNING, "Dropped a packet from {0} forwarded by an unknown endpoint", packet.getSourceID());
            return;
        }
        // null means the packet did not validate, and nothing of it is used.
        final PayloadContainer payloadContainer = packet.getPayloadContainer();
        if (payloadContainer == null) {
            LOG.log(Level.WARNING, "Dropped a packet from {0} that does not validate", packet.getSourceID());
            return;
        }
        // Remembers the session the payload arrived on, so the salutation handlers can answer on
        // it.
        payloadContainer.miviViaSession = session;
        // Only a direct packet binds the session to its source, since a forwarded packet's source
        // is not the session's counterparty; a salutation does not bind it either.
        if (!forwarded && !packet.isSalutation()) {
            attachSession(packet.getSourceID(), session);
        }
        // Handlers run on the dispatcher thread, one at a time, away from the thread that called
        // receive.
        dispatcher.submit(() -> dispatch(packet.getSourceID(), payloadContainer));
    }

    /**
     * On a replicator: hands a packet on to the endpoint it is for, with my signature as the
     * endpoint that forwards it; for an endpoint not connected here, asks the MCP for its next hop.
     */
    private void forward(final Packet packet) {
        // My signature is added before a route is chosen, so the receiver's isIntermediateValid
        // check can match it against the session it arrives on.
        packet.addIntermediateSignature();
        final EndpointID destinationID = packet.getDestinationID();
        final MiviViaSession session = sessions.get(destinationID);
        // Delivered directly when the destination has an open session here; the write is queued on
        // the sender.
        if (session != null && !session.isClosed()) {
            sender.submit(() -> session.write(packet));
            return;
        }
        // Otherwise the MCP is asked for the next hop; the packet is held only by the handler and
        // is dropped on nak or when no next hop comes back.
        sendRequestToMCP(Payload.getNextHop(destinationID), DEFAULT_REQUEST_TIMEOUT, new ReplyHandler() {
            @Override
            public void ack(final Payload payload) {
                final EndpointID nextHopID = payload.getNextHopID();
                // A next hop with an open session here gets the packet; any other next hop is
                // reached by asking the MCP for its signet.
                final MiviViaSession nextHop = nextHopID == null ? null : sessions.get(nextHopID);
                if (nextHop != null && !nextHop.isClosed()) {
                    sender.submit(() -> nextHop.write(packet));
                } else if (nextHopID != null) {
                    forwardToReplicator(nextHopID, packet);
                } else {
                    LOG.log(Level.INFO, "Dropped a packet for {0}, no next hop", destinationID);
                }
            }

            @Override
            public void nak() {
                LOG.log(Level.INFO, "Dropped a packet for {0}, the MCP did not answer", destinationID);
            }
        });
    }

    /**
     * On a replicator: opens a session with another replicator, with its signet from the MCP, and
     * hands the packet on to it.
     */
    private void forwardToReplicator(final EndpointID replicatorID, final Packet packet) {
        sendRequestToMCP(Payload.getSignet(replicatorID), DEFAULT_REQUEST_TIMEOUT, new ReplyHandler() {
            @Override
            public void ack(final Payload payload) {
                // Connecting blocks, so it runs on the sender rather than on the dispatcher that
                // delivers the reply.
                sender.submit(() -> {
                    // Only a putSignet reply gives a signet to connect to; any other reply, such
                    // as the false booleanValue the MCP sends for an unknown endpoint, drops the
                    // packet.
                    final MiviViaSession session = payload.getCommand() == Payload.Command.putSignet ? getSession(payload.getSignet()) : null;
                    if (session == null || !session.write(packet)) {
                        LOG.log(Level.INFO, "Dropped a packet for {0}, replicator {1} not reached", new Object[]{packet.getDestinationID(), replicatorID});
                    }
                });
            }

            @Override
            public void nak() {
                LOG.log(Level.INFO, "Dropped a packet for {0}, the MCP did not answer", packet.getDestinationID());
            }
        });
    }

    /**
     * On a replicator: passes a client's payload meant for the MCP on, with the client, and the
     * MCP's answer back.
     */
    private void passToMCP(final EndpointID sourceID, final Payload payload) {
        final Endpoint client = EndpointFactory.getEndpoint(sourceID);
        final TransactionID transactionID = payload.getTransactionID();
        // The client's ID and endpoint are attached so the MCP acts on the client's behalf rather
        // than this replicator's.
        payload.setOriginID(sourceID).setEndpoint(client);
        // Without a transaction the payload is passed on as it is, or dropped when no MCP is
        // known.
        if (transactionID == null) {
            if (mcpID != null) send(mcpID, payload);
            return;
        }
        // sendRequestToMCP sets a new TransactionID on the same payload, so the client's one was
        // kept aside to answer the client with.
        sendRequestToMCP(payload, DEFAULT_REQUEST_TIMEOUT, new ReplyHandler() {
            @Override
            public void ack(final Payload reply) {
                // Only the boolean of the MCP's reply goes back, under the client's transaction; a
                // nak becomes false.
                sendReply(sourceID, Payload.booleanValue(transactionID, reply.getBooleanValue()));
            }

            @Override
            public void nak() {
                sendReply(sourceID, Payload.booleanValue(transactionID, false));
            }
        });
    }

    /**
     * The payloads that the MCP serves, and on a replicator those that it passes on to the MCP.
     *
     * @return true when the payload was one of them
     */
    private boolean dispatchCore(final EndpointID sourceID, final Payload payload) {
        // A replicator handles only the commands in this switch and leaves the rest to dispatch;
        // an MCP handles those of the second switch; any other type none.
        if (isType(EndpointType.replicator)) {
            switch (payload.getCommand()) {
                case consumeTokens, addTrustedFederationMember, removeTrustedFederationMember, putConversation, putMessage,
                        putMessageHyperContent, putVoteChange -> {
                    passToMCP(sourceID, payload);
                    return true;
                }
                // A tag with no message ID is a public tag, so it falls through to the local
                // handling in dispatch.
                case addTag, deleteTag -> {
                    // a tag of a post's message goes to the MCP, which holds the post
                    if (payload.getMessageID() == null) return false;
                    passToMCP(sourceID, payload);
                    return true;
                }
                case getMessage -> {
                    // the message cache asks the MCP and waits for its reply, which this dispatcher takes
                    CompletableFuture.runAsync(() -> MessageFactory.handleGetMessage(payload.getOriginID(), payload.getTransactionID(),
                            payload.getMessageID(), payload.payloadPriority));
                    return true;
                }
                case getMessageReply -> {
                    // the answer to a request of the MCP's
                    if (mcpID != null) send(mcpID, payload);
                    return true;
                }
                // Delivers the inner payload to each listed endpoint: to me as a new dispatcher
                // task, to others by send; a list with me and two others gives one local dispatch
                // and two sends.
                case replicatePayload -> {
                    final Payload inner = payload.getPayload();
                    payload.getEndpointIDs().forEach(endpointID -> {
                        if (endpointID.equals(EndpointFactory.getMyEndpointID())) {
                            dispatcher.submit(() -> dispatch(sourceID, new PayloadContainer(inner, inner.toString())));
                        } else {
                            send(endpointID, inner);
                        }
                    });
                    return true;
                }
                // Removes the fib entry; attachSession adds a fresh one at the endpoint's next
                // announcement.
                case poisonFib -> {
                    fib.remove(payload.getEndpointID());
                    return true;
                }
                case gtsInputs -> {
                    // Passes the remote address of the sender's mapped session, or null when it
                    // has none.
                    final MiviViaSession session = sessions.get(sourceID);
                    SentinelGTSManager.getInstance().handleRecordGTSs(session == null ? null : session.getRemoteAddress(), payload.getGTSInputs());
                    return true;
                }
                default -> {
                    return false;
                }
            }
        }
        // A case of this switch that does not return falls out to the true below.
        if (!isType(EndpointType.mcp)) return false;
        final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        switch (payload.getCommand()) {
            // Connects and disconnects are recorded under the reporting replicator's ID, then the
            // publishers are updated.
            case endpointConnected -> {
                subscriptionManager.handleEndpointConnected(sourceID, payload.getEndpoint());
                ConversationFactory.updatePublishers();
            }
            case endpointDisconnected -> {
                subscriptionManager.handleEndpointDisconnected(sourceID, payload.getEndpointID());
                ConversationFactory.updatePublishers();
            }
            case putConversation -> {
                // Only a conversation passed on by a replicator carries an origin; one without
                // falls through to the local handling in dispatch.
                if (payload.getOriginID() == null) return false;
                ConversationFactory.handlePublication(payload.getConversation(), payload.getOriginID());
            }
            case touch -> subscriptionManager.handleTouch(payload.getEndpointIDs());
            // The directory gets the source and the transaction, which it needs to answer the
            // request.
            case getNextHop -> subscriptionManager.handleGetNextHop(sourceID, payload.getTransactionID(), payload.getEndpointID());
            case getSignet -> {
                // a replicator's signet, for another replicator to reach it
                final Endpoint endpoint = EndpointFactory.getEndpoint(payload.getEndpointID());
                // For an unknown endpoint the reply is false under the request's transaction,
                // which forwardToReplicator takes as no signet.
                sendReply(sourceID, endpoint == null ? Payload.booleanValue(payload.getTransactionID(), false)
                        : Payload.putSignet(endpoint.getSignet()).setTransactionID(payload.getTransactionID()));
            }
            case consumeTokens -> subscriptionManager.handleConsumeTokens(payload.getEndpoint().getFederationID(), payload.getTokens());
            case addTrustedFederationMember, removeTrustedFederationMember -> {
                final Endpoint member = payload.getEndpoint();
                final TrustedFederationMember trustedFederationMember =
                        new TrustedFederationMember(member.getEndpointName(), member.getFederationID(), member.getApplicationType());
                final FederationID team = payload.getFederationID();
                if (payload.getCommand() == Payload.Command.addTrustedFederationMember) {
                    subscriptionManager.handleAddTrustedFederationMember(team, trustedFederationMember);
                } else {
                    subscriptionManager.handleRemoveTrustedFederationMember(team, trustedFederationMember);
                }
                // Always answers true once handled; passToMCP passes that boolean on to the
                // client.
                sendReply(sourceID, Payload.booleanValue(payload.getTransactionID(), true));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void dispatch(final EndpointID sourceID, final PayloadContainer payloadContainer) {
        final Payload payload = payloadContainer.payload;
        LOG.log(Level.INFO, "Received {0} from {1}", new Object[]{payload.getCommand(), sourceID});
        try {
            final TransactionID transactionID = payload.getTransactionID();
            // A payload whose transaction is pending here is a reply and goes only to its handler,
            // whatever its command.
            final Transaction transaction = transactionID == null ? null : transactions.remove(transactionID);
            if (transaction != null) {
                transaction.ack(payload);
                return;
            }
            // Role-specific commands go first, so a replicator that passes putConversation on to
            // the MCP never handles it locally as well.
            if (dispatchCore(sourceID, payload)) return;
            switch (payload.getCommand()) {
                case requestRelationship -> SalutationManager.getInstance().handleRequestRelationship(payload, payloadContainer.miviViaSession);
                case requestRelationshipReply ->
                        SalutationManager.getInstance().handleRequestRelationshipReply(payload, payloadContainer.miviViaSession);
                case revokeRelationship ->
                        SalutationManager.getInstance().revokeRelationship(EndpointFactory.getEndpoint(sourceID).getFederationID(), false);
                case putSignet -> EndpointFactory.handlePutSignet(sourceID, payload.getSignet());
                case ping -> sendReply(sourceID, Payload.booleanValue(payload.getTransactionID(), true));
                case replicatePayload -> {
                    // Only a payload listing me is unwrapped, and it is handled at once on this
                    // dispatcher thread.
                    if (payload.getEndpointIDs().contains(EndpointFactory.getMyEndpointID())) {
                        final Payload inner = payload.getPayload();
                        dispatch(sourceID, new PayloadContainer(inner, inner.toString()));
                    }
                }
                case putDatabaseState -> AutonomicSynchronizer.getInstance().handlePutDatabaseState(sourceID,
                        DatabaseState.fromJSON(payload.getDatabaseState()));
                case getConversations -> AutonomicSynchronizer.getInstance().handleGetConversations(sourceID, payload.getConversationIDs());
                case joinFederation -> {
                    // the MCP found my federation by my email address: I join it and salute its members online
                    EndpointFactory.joinFederation(payload.getFederationID());
                    SalutationManager.getInstance().requestRelationship(payload.getSignets(), true, false, null);
                }
                case addCoreSensor -> EndpointFactory.handleAddCoreSensor(payload.getSensorSpec());
                case removeCoreSensor -> EndpointFactory.handleRemoveCoreSensor(payload.getSensorSpec());
                case putNotification -> MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), payload.getNotification());
                // Assistance requests are only logged.
                case assist -> LOG.log(Level.WARNING, "Assistance {0} for {1}", new Object[]{payload.getAssistanceType(), payload.getEndpointID()});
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
                case addTag -> {
                    // A null message ID marks a tag on the federation's public tags rather than on
                    // a message.
                    if (payload.getMessageID() == null) {
                        EndpointFactory.handleAddPublicTag(payload.getFederationID(), payload.getTag(), payload.getWhen());
                    } else {
                        MessageFactory.handleAddTag(payload.getTag(), payload.getMessageID(), payload.getWhen(), false);
                    }
                }
                case deleteTag -> {
                    if (payload.getMessageID() == null) {
                        EndpointFactory.handleDeletePublicTag(payload.getFederationID(), payload.getTag(), payload.getWhen());
                    } else {
                        MessageFactory.handleDeleteTag(payload.getTag(), payload.getMessageID(), payload.getWhen(), false, false);
                    }
                }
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
     * An assistance request for the MCP's operators, raised, cancelled or purged: it goes to the
     * log, where the operators read it.
     */
    public void queueEndpointChangeEvent(final EventContainer eventContainer) {
        LOG.log(Level.WARNING, "Assistance: {0}", eventContainer);
    }

    /**
     * A request to the endpoint got no reply in time.
     */
    void handleFailedRequest(final EndpointID endpointID) {
        LOG.log(Level.FINE, "Request to {0} timed out", endpointID);
    }

    void removeTransaction(final TransactionID transactionID) {
        // Drops a pending request without answering its handler.
        transactions.remove(transactionID);
    }
}
