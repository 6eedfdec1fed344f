package io.miviVia.salutation;

import io.miviVia.MiviVia;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.MiviViaSession;
import io.miviVia.networking.Payload;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * First contact: asks a counterparty whose signet I hold for a relationship, hands the requests
 * that arrive to the listeners, and sends the answer the listeners (or the user) decide on.
 */
public final class SalutationManager {
    private static final Logger LOG = Logger.getLogger(SalutationManager.class.getSimpleName());

    private static class SingletonHelper {
        private static final SalutationManager INSTANCE = new SalutationManager();
    }
    public static SalutationManager getInstance() { return SingletonHelper.INSTANCE; }

    private final CopyOnWriteArrayList<SalutationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The sessions that requests waiting for an answer arrived on.
     */
    private final ConcurrentMap<TransactionID, MiviViaSession> pendingRequests = new ConcurrentHashMap<>();

    private SalutationManager() { }

    public void addListener(final SalutationListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final SalutationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends my signet and endpoint to each signet's endpoint.
     *
     * @param direct       true to open a session with the counterparty now
     * @param introduction true when the request follows an introduction
     */
    public void requestRelationship(final List<Signet> signets, final boolean direct, final boolean introduction,
                                    final ConversationID conversationID) {
        final Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        signets.forEach(signet -> {
            LOG.log(Level.INFO, "Requesting a relationship with {0} (direct {1}, introduction {2})",
                    new Object[]{signet.getEndpointID(), direct, introduction});
            Transporter.getInstance().sendSalutation(signet, Payload.requestRelationship(myEndpoint.getSignet(), myEndpoint, conversationID), null);
        });
    }

    /**
     * A counterparty asks for a relationship; the listeners decide.
     */
    public void handleRequestRelationship(final Payload payload, final MiviViaSession session) {
        final Endpoint endpoint = payload.getEndpoint();
        if (!endpoint.getEndpointID().equals(payload.getSignet().getEndpointID())) {
            LOG.log(Level.WARNING, "Relationship request with a foreign signet from {0}", endpoint.getEndpointID());
            return;
        }
        final TransactionID transactionID = new TransactionID();
        pendingRequests.put(transactionID, session);
        LOG.log(Level.INFO, "Relationship requested by {0}", endpoint);
        // a replicator serves every endpoint, the MCP every replicator
        if (EndpointType.replicator.equals(MiviVia.getEndpointType()) || (EndpointType.mcp.equals(MiviVia.getEndpointType()) && endpoint.isReplicator())) {
            acceptRelationship(endpoint, payload.getConversationID(), transactionID);
            return;
        }
        listeners.forEach(listener -> listener.requestRelationship(endpoint, payload.getConversationID(), transactionID));
    }

    /**
     * Accepts a request: keeps the requester's endpoint and answers with mine.
     */
    public void acceptRelationship(final Endpoint endpoint, final ConversationID conversationID, final TransactionID transactionID) {
        final MiviViaSession session = pendingRequests.remove(transactionID);
        EndpointFactory.handlePutEndpoint(endpoint);
        final Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        Transporter.getInstance().sendSalutation(endpoint.getSignet(),
                Payload.requestRelationshipReply(transactionID, myEndpoint.getSignet(), myEndpoint, true), session);
        Transporter.getInstance().attachSession(endpoint.getEndpointID(), session);
        LOG.log(Level.INFO, "Accepted a relationship with {0}", endpoint);
    }

    /**
     * The answer to my request; an accepting counterparty's endpoint is kept.
     */
    public void handleRequestRelationshipReply(final Payload payload, final MiviViaSession session) {
        final Endpoint endpoint = payload.getEndpoint();
        if (payload.getBooleanValue() && endpoint.getEndpointID().equals(payload.getSignet().getEndpointID())) {
            EndpointFactory.handlePutEndpoint(endpoint);
            Transporter.getInstance().attachSession(endpoint.getEndpointID(), session);
            LOG.log(Level.INFO, "Relationship accepted by {0}", endpoint);
        }
    }

    /**
     * Asks the conversation's owner to introduce me to the subscriber federations I have no
     * relationship with.
     */
    public void requestIntroduction(final Conversation conversation, final List<FederationID> federationIDs) {
        Transporter.getInstance().sendToFederation(conversation.getConversationID().getOwner(),
                Payload.requestIntroduction(conversation.getConversationID(), federationIDs));
    }

    /**
     * A subscriber of my conversation asks to be introduced: the listeners are told, and it gets
     * the signets I hold of the federations that subscribe to the conversation.
     */
    public void handleRequestIntroduction(final Payload payload, final EndpointID requesterID) {
        final Conversation conversation = ConversationFactory.getConversation(payload.getConversationID());
        final Endpoint requester = EndpointFactory.getEndpoint(requesterID);
        if (conversation == null || requester == null || !ConversationFactory.doIHaveModeratorRightsTo(conversation)) return;
        final List<FederationID> federationIDs = new ArrayList<>(payload.getFederationIDs());
        federationIDs.retainAll(conversation.getSubscriberReferences());
        final List<Endpoint> endpoints = new ArrayList<>();
        federationIDs.forEach(federationID -> endpoints.addAll(EndpointFactory.getFederationMembers(federationID)));
        listeners.forEach(listener -> listener.requestIntroduction(requester, endpoints, federationIDs));
        final List<Signet> signets = new ArrayList<>();
        endpoints.forEach(endpoint -> signets.add(endpoint.getSignet()));
        if (!signets.isEmpty()) Transporter.getInstance().send(requesterID, Payload.introduction(conversation.getConversationID(), signets));
    }

    /**
     * The owner of a conversation introduced me to its other subscribers: I ask each for a
     * relationship.
     */
    public void handleIntroduction(final Payload payload) {
        requestRelationship(payload.getSignets(), true, true, payload.getConversationID());
    }

    /**
     * Ends the relationship with the federation: its endpoints are dropped, and when notify is
     * set, they are told to drop mine.
     */
    public void revokeRelationship(final FederationID federationID, final boolean notify) {
        LOG.log(Level.INFO, "Revoking the relationship with federation {0}", federationID);
        final List<Endpoint> endpoints = EndpointFactory.getFederationMembers(federationID);
        endpoints.forEach(endpoint -> {
            if (notify) Transporter.getInstance().send(endpoint.getEndpointID(), Payload.revokeRelationship());
        });
        EndpointFactory.deleteFederation(federationID);
        endpoints.forEach(endpoint -> Transporter.getInstance().closeSession(endpoint.getEndpointID()));
    }
}
