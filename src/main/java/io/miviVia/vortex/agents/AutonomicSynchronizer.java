package io.miviVia.vortex.agents;

import io.miviVia.MiviVia;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.MessageReferenceJournal;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.message.MediaMarker;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.Transporter;
import io.miviVia.tag.TagJournal;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps my federation's endpoints in step: counts my database version, which each local change
 * raises, across restarts; sends my database state to my federation's other endpoints when they
 * connect and when my replicator does; and takes from their states what I lack.
 */
public final class AutonomicSynchronizer implements EndpointConnectionChangeListener {
    private static final Logger LOG = Logger.getLogger(AutonomicSynchronizer.class.getSimpleName());

    /**
     * Key under which the version is kept in the database versions file.
     */
    private static final String MY_DATABASE_VERSION = "a";

    /**
     * Passed to sendRequest for each message that apply asks for; the reply handler's nak only
     * logs, so a message that never arrives is looked for again at the next exchange of states.
     */
    private static final long MESSAGE_REQUEST_TIMEOUT = 30_000;

    /**
     * Holder idiom: the class initialiser creates INSTANCE on the first getInstance call, lazily
     * and once, even across threads.
     */
    private static class SingletonHelper {
        private static final AutonomicSynchronizer INSTANCE = new AutonomicSynchronizer();
    }
    public static AutonomicSynchronizer getInstance() { return SingletonHelper.INSTANCE; }

    /**
     * Written only under this object's lock in incrementMyDatabaseVersion, but read without it by
     * the other methods.
     */
    private long myDatabaseVersion;

    private AutonomicSynchronizer() {
        // Resumes from the saved count, or from 0 when the file has no such key.
        myDatabaseVersion = SecureFileSystem.getSecureFile(SecureFileSystem.DATABASE_VERSIONS_FILE_NAME).getJSONObject()
                .optLong(MY_DATABASE_VERSION, 0);
        Transporter.getInstance().addEndpointConnectionChangeListener(this);
    }

    /**
     * Synchronized so each caller gets its own number and the last save holds the highest one; for
     * example, two calls at version 4 save 5 and then 6.
     */
    public synchronized void incrementMyDatabaseVersion() {
        myDatabaseVersion++;
        final SecureFile secureFile = SecureFileSystem.getSecureFile(SecureFileSystem.DATABASE_VERSIONS_FILE_NAME);
        // The file is saved right after each increment, so a restart picks up the new count in the
        // constructor.
        secureFile.putJSON(new JSONObject().put(MY_DATABASE_VERSION, myDatabaseVersion));
        secureFile.save();
        LOG.log(Level.FINER, "Database version {0}", myDatabaseVersion);
    }

    /**
     * Brings my federation's endpoints in step with me: each gets my database state.
     */
    public void synchronizeCommunities() {
        LOG.log(Level.INFO, "Synchronizing my federation at database version {0}", myDatabaseVersion);
        // The version logged above is only informative; peers act on the maps inside the state,
        // not on the count.
        Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.putDatabaseState(getMyDatabaseState().toJSON()));
    }

    /**
     * @return the state of my databases now
     */
    public DatabaseState getMyDatabaseState() {
        final DatabaseState result = new DatabaseState();
        result.databaseVersion = myDatabaseVersion;
        // One list per federation, pairing each member's endpoint ID with its creation time.
        EndpointFactory.getAllFederationIDs().forEach(federationID -> {
            final CopyOnWriteArrayList<EndpointStateContainer> endpoints = new CopyOnWriteArrayList<>();
            EndpointFactory.getFederationMembers(federationID).forEach(endpoint ->
                    endpoints.add(new EndpointStateContainer(endpoint.getEndpointID(), endpoint.getCreated())));
            result.federationStateMap.put(federationID, endpoints);
        });
        final FederationID myFederationID = EndpointFactory.getMyFederationID();
        ConversationFactory.getAllConversationIDs().forEach(conversationID -> {
            final Conversation conversation = ConversationFactory.getConversation(conversationID);
            // A conversation that is listed but cannot be loaded is skipped, so it is missing from
            // every per-conversation map.
            if (conversation == null) return;
            result.conversationStateMap.put(conversationID, conversation.getLastChanged());
            result.messageReferenceJournalMap.put(conversationID, conversation.getMessageReferenceJournal());
            // The time my federation joined this conversation is recorded as its subscription.
            result.subscriptionMap.put(conversationID, conversation.getTimeJoined(myFederationID));
            conversation.getMessageIDs().forEach(messageID -> {
                // Checking presence first means messages that are referenced but not stored
                // locally are left out instead of loaded.
                final Message message = MessageFactory.isMessagePresent(messageID) ? MessageFactory.getMessage(messageID, false) : null;
                // The stored state is the newest of the content and tag times, so tag edits count
                // as changes.
                if (message != null) result.messageStateMap.put(messageID, getMessageState(message));
            });
        });
        result.deletedConversationsJournal = ConversationFactory.getDeletedConversationsJournal();
        result.outcastConversationJournal = ConversationFactory.getOutcastConversationJournal();
        result.federationJournal = EndpointFactory.getFederationJournal();
        result.outcastMessageIDs.addAll(MessageFactory.getOutcasts());
        result.mediaMarkerJournal = MessageFactory.getMediaMarkerJournal();
        result.trustedFederationsJournal = ConnectionAgent.getInstance().getTrustedFederationsJournal();
        return result;
    }

    /**
     * A message's state: the latest change of its content or of its public tags.
     */
    private static long getMessageState(final Message message) {
        final TagJournal tags = message.publicTagJournal;
        long result = message.getLastChanged();
        // Example: lastChanged 100, an active tag at 150 and a deleted tag at 120 give 150. A peer
        // at 140 then requests the message.
        for (long when : tags.activeTagReferences.values()) result = Math.max(result, when);
        for (long when : tags.deletedTagReferences.values()) result = Math.max(result, when);
        return result;
    }

    /**
     * What the first state lacks of the second.
     */
    static DatabaseChanges compare(final DatabaseState mine, final DatabaseState theirs) {
        // Only reads both states and builds a new DatabaseChanges; nothing is applied here.
        final DatabaseChanges result = new DatabaseChanges();
        theirs.conversationStateMap.forEach((conversationID, lastChanged) -> {
            if (!mine.conversationStateMap.containsKey(conversationID) && !mine.deletedConversationsJournal.isDeleted(conversationID)
                    && !mine.outcastConversationJournal.isOutcast(conversationID)) {
                result.conversationsToRequest.add(conversationID);
            }
        });
        mine.conversationStateMap.keySet().forEach(conversationID -> {
            // Their journals may be null in a received state, so each one is checked before use.
            if (theirs.deletedConversationsJournal != null && theirs.deletedConversationsJournal.isDeleted(conversationID)) {
                // Only the keys are used by apply; the timestamp is the time of comparison.
                result.conversationsToDelete.put(conversationID, MiviVia.getSystemCurrentTimeMillis());
            }
        });
        theirs.conversationStateMap.keySet().forEach(conversationID -> {
            // Only conversations they still list are checked for outcasting.
            if (theirs.outcastConversationJournal != null && theirs.outcastConversationJournal.isOutcast(conversationID)
                    && !mine.outcastConversationJournal.isOutcast(conversationID)) {
                result.conversationsToOutcast.put(conversationID, MiviVia.getSystemCurrentTimeMillis());
            }
        });
        theirs.messageReferenceJournalMap.forEach((conversationID, journal) -> {
            final MessageReferenceJournal myJournal = mine.messageReferenceJournalMap.get(conversationID);
            // Only conversations both sides hold, with journals that differ, are included. The
            // whole of their journal is listed, and apply passes their full journal on.
            if (myJournal != null && !myJournal.equals(journal)) {
                final HashMap<MessageID, MessageStateContainer> messages = new HashMap<>();
                journal.getMessageIDs().forEach(messageID -> messages.put(messageID,
                        new MessageStateContainer(messageID, journal.getParentMessageID(messageID), MiviVia.getSystemCurrentTimeMillis())));
                result.messagesToAddToAConversation.put(conversationID, messages);
            }
        });
        theirs.messageStateMap.forEach((messageID, state) -> {
            final Long myState = mine.messageStateMap.get(messageID);
            if ((myState == null || myState < state) && !mine.outcastMessageIDs.contains(messageID)) result.messagesToRequest.add(messageID);
        });
        theirs.outcastMessageIDs.forEach(messageID -> {
            if (!mine.outcastMessageIDs.contains(messageID)) result.messagesToOutcast.add(messageID);
        });
        if (theirs.mediaMarkerJournal != null) {
            theirs.mediaMarkerJournal.mediaMarkers.forEach((rootChunkID, mediaMarker) -> {
                final MediaMarker myMarker = mine.mediaMarkerJournal.mediaMarkers.get(rootChunkID);
                // A peer's marker wins only when it is strictly newer; on equal times mine is
                // kept.
                if (myMarker == null || myMarker.when < mediaMarker.when) result.mediaMarkersToSet.put(rootChunkID, mediaMarker);
            });
        }
        if (theirs.trustedFederationsJournal != null) {
            theirs.trustedFederationsJournal.trustedFederations.forEach((federationID, when) -> {
                if (!when.equals(mine.trustedFederationsJournal.trustedFederations.get(federationID))) result.federationsToTrust.put(federationID, when);
            });
            theirs.trustedFederationsJournal.noLongerTrustedFederations.forEach((federationID, when) -> {
                if (!when.equals(mine.trustedFederationsJournal.noLongerTrustedFederations.get(federationID))) {
                    result.federationsToNoLongerTrust.put(federationID, when);
                }
            });
        }
        return result;
    }

    /**
     * True only when all nine collections are empty; used to decide whether a peer needs my state.
     */
    private static boolean isEmpty(final DatabaseChanges changes) {
        return changes.conversationsToRequest.isEmpty() && changes.conversationsToDelete.isEmpty() && changes.conversationsToOutcast.isEmpty()
                && changes.messagesToAddToAConversation.isEmpty() && changes.messagesToRequest.isEmpty() && changes.messagesToOutcast.isEmpty()
                && changes.mediaMarkersToSet.isEmpty() && changes.federationsToTrust.isEmpty() && changes.federationsToNoLongerTrust.isEmpty();
    }

    /**
     * The state of another endpoint of my federation: I take what I lack, and when it lacks
     * something of mine, it gets my state in turn.
     */
    public void handlePutDatabaseState(final EndpointID sourceID, final DatabaseState theirs) {
        final Endpoint source = EndpointFactory.getEndpoint(sourceID);
        // States from unknown endpoints or from other federations are ignored.
        if (source == null || !source.getFederationID().equals(EndpointFactory.getMyFederationID())) return;
        final DatabaseState mine = getMyDatabaseState();
        final DatabaseChanges changes = compare(mine, theirs);
        LOG.log(Level.FINE, "Changes from {0}: {1}", new Object[]{sourceID, changes});
        apply(sourceID, changes, theirs);
        // Roles are swapped, so this asks what they lack of mine. Replying only when something
        // differs stops two equal endpoints from sending states back and forth forever.
        if (!isEmpty(compare(theirs, mine))) Transporter.getInstance().send(sourceID, Payload.putDatabaseState(mine.toJSON()));
    }

    private void apply(final EndpointID sourceID, final DatabaseChanges changes, final DatabaseState theirs) {
        final Transporter transporter = Transporter.getInstance();
        if (!changes.conversationsToRequest.isEmpty()) {
            // All missing conversations go in one request, copied into a list.
            transporter.send(sourceID, Payload.getConversations(new ArrayList<>(changes.conversationsToRequest)));
        }
        changes.conversationsToDelete.keySet().forEach(ConversationFactory::deleteConversation);
        changes.conversationsToOutcast.keySet().forEach(ConversationFactory::outcastConversation);
        changes.messagesToAddToAConversation.keySet().forEach(conversationID ->
                ConversationFactory.handlePutMessageReferences(conversationID, theirs.messageReferenceJournalMap.get(conversationID)));
        changes.messagesToOutcast.forEach(messageID -> MessageFactory.outcastMessage(messageID, false));
        // Each message gets its own request. The reply is handled asynchronously, after apply has
        // returned.
        changes.messagesToRequest.forEach(messageID -> transporter.sendRequest(sourceID, Payload.getMessage(EndpointFactory.getMyEndpointID(), messageID),
                MESSAGE_REQUEST_TIMEOUT, new ReplyHandler() {
                    @Override
                    public void ack(final Payload payload) {
                        final Message message = payload.getMessage();
                        // An ack without a message is ignored.
                        if (message != null) MessageFactory.handlePutMessage(message, false);
                    }

                    @Override
                    public void nak() {
                        LOG.log(Level.FINE, "Message {0} did not come from {1}", new Object[]{messageID, sourceID});
                    }
                }));
        // Markers, then trust changes, are applied last, with the time taken from the peer's
        // state.
        changes.mediaMarkersToSet.forEach((rootChunkID, mediaMarker) -> MessageFactory.setMediaMarker(rootChunkID, mediaMarker.marker, mediaMarker.when, false));
        changes.federationsToTrust.forEach((federationID, when) -> ConnectionAgent.getInstance().handleAddTrustedFederation(federationID, when, false));
        changes.federationsToNoLongerTrust.forEach((federationID, when) -> ConnectionAgent.getInstance().handleRemoveTrustedFederation(federationID, when, false));
    }

    /**
     * Another endpoint of my federation asks for conversations it lacks.
     */
    public void handleGetConversations(final EndpointID sourceID, final List<ConversationID> conversationIDs) {
        // Unknown or no-longer-held IDs are skipped silently; each conversation found goes out as
        // its own payload.
        conversationIDs.forEach(conversationID -> {
            final Conversation conversation = ConversationFactory.getConversation(conversationID);
            if (conversation != null) Transporter.getInstance().send(sourceID, Payload.putConversation(conversation));
        });
    }

    /**
     * An endpoint of my federation that connects gets my state.
     */
    @Override
    public void endpointConnected(final Endpoint endpoint, final boolean isConnected, final ConnectionType connectionType) {
        // Only connections, not disconnections, are acted on. Sync also requires
        // MiviVia.isHumanOrThing() to be true, the endpoint to be in my federation, and it not to
        // be myself.
        if (isConnected && MiviVia.isHumanOrThing()
                && endpoint.getFederationID().equals(EndpointFactory.getMyFederationID())
                && !endpoint.getEndpointID().equals(EndpointFactory.getMyEndpointID())) {
            Transporter.getInstance().send(endpoint.getEndpointID(), Payload.putDatabaseState(getMyDatabaseState().toJSON()));
        }
    }

    /**
     * Backlog changes do not start a synchronization.
     */
    @Override
    public void endpointBacklogChanged(final Endpoint endpoint, final boolean inSync, final double percentComplete, final ConnectionType connectionType) {
    }
}
