/*
 * Moves the root chunks found in a conversation's hyper content one at a time through
 * MessageFactory transfer agents, then hands the conversation to
 * ConversationFactory.handlePutConversation once nothing is left. resumePublication resets any
 * running transfer and calls init. init registers this object as a TransferChangeListener and
 * starts the head chunk. transferComplete moves that chunk from the to-transfer list to the
 * completed list and calls checkEndCondition, which either starts the next chunk or finishes. The
 * origin endpoint's connection state, read from SubscriptionManager, decides whether a new agent
 * is suspended or resumed. The lists and IDs are persisted through toJSON, fromJSON and
 * ConversationFactory.writeBackPublisher.
 */
package io.miviVia.conversation;

import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import org.json.JSONArray;
import org.json.JSONObject;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.SubscriptionManager;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Publisher implements TransferChangeListener {

    private static final Logger LOG = Logger.getLogger(Publisher.class.getSimpleName());
    /**
     * Single-letter keys shared by toJSON and fromJSON; renaming one stops fromJSON from reading
     * state that was written with the old key.
     */
    private static final String CONVERSATION = "a";
    private static final String SOURCE_ID = "b";
    private static final String ROOT_CHUNKS_TO_TRANSFER = "c";
    private static final String ORIGIN_ID = "d";
    private static final String ROOT_CHUNKS_COMPLETED = "e";
    public Conversation conversation;
    EndpointID sourceID;

    /**
     * Index 0 is always the chunk being transferred or to be transferred next. A chunk leaves this
     * list only in transferComplete. Iteration over these copy-on-write lists works on a snapshot,
     * so the byte counters and toJSON never throw ConcurrentModificationException while callbacks
     * change them.
     */
    public final CopyOnWriteArrayList<RootChunk> rootChunksToTransfer = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<RootChunk> rootChunksCompleted = new CopyOnWriteArrayList<>();
    /**
     * Chunk whose agent is currently live, or null. Transfer callbacks are matched against it to
     * ignore events for other chunks.
     */
    RootChunk currentRootChunk;
    TransferAgent currentTransferAgent;
    /**
     * checkEndCondition starts a new transfer only while this is false; abortPublication sets it
     * true so that nothing new starts.
     */
    boolean transferring = false;
    EndpointID originID;
    /**
     * Last observed connection state of the origin; updateConnectionStatus acts only when a fresh
     * reading differs from it.
     */
    boolean connected = false;
    /**
     * Counts aborts that happen while connected and is reset to 0 on every completed chunk. With
     * MAXIMUM_FAULTS of 2, the counts go 1, 2, 3, so the third such abort in a row destroys the
     * publisher.
     */
    int faults = 0;
    static final int MAXIMUM_FAULTS = 2;
    /**
     * Set once by abortPublication; init, startNextTransfer and checkEndCondition do nothing
     * afterwards.
     */
    boolean destroyed = false;
    boolean active = false;

    /**
     * Used only by fromJSON. Fields whose keys are absent stay null or empty, and the agent, fault
     * count and flags always start at their defaults.
     */
    private Publisher() {
    }

    /**
     * Initializes a Publisher that collects the root chunks of the body parts
     * of the {@link HyperContent} of the {@link Conversation} into
     * {@link Publisher#rootChunksToTransfer}.
     *
     * @param conversation The {@link Conversation} to publish
     * @param sourceID The {@link EndpointID} that the conversation comes from
     * @param originID The {@link EndpointID} the root chunks originate from
     */
    public Publisher(Conversation conversation, EndpointID sourceID, EndpointID originID) {
        this.conversation = conversation;
        this.sourceID = sourceID;
        HyperContent hyperContent = conversation.getHyperContent();
        // Without hyper content no chunks are collected, and init then goes straight to
        // checkEndCondition, which publishes at once.
        if (hyperContent != null) {
            hyperContent.getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK)
                    .forEach(bodyPart -> rootChunksToTransfer.add(bodyPart.getRootChunk()));
        }
        LOG.log(Level.FINER, "Extracted {0} root chunks", rootChunksToTransfer.size());
        this.originID = originID;
        LOG.log(Level.FINEST, "Origin of chunks is {0}", originID);
        // Only the first chunk's origin is compared, and a mismatch is only logged; the publisher
        // is still built.
        if (!rootChunksToTransfer.isEmpty()) {
            RootChunk rootChunk = rootChunksToTransfer.get(0);
            if (!rootChunk.originID.equals(originID)) {
                LOG.log(Level.WARNING, "rootChunk.originID {0} not equal to originID {1}",
                        new Object[]{rootChunk.originID, originID});
            }
        }
    }

    /**
     * Returns a {@link JSONObject} with the serialized state of this
     * {@link Publisher}.
     *
     * @return The state of this {@link Publisher}
     */
    public JSONObject toJSON() {
        // The current agent, fault count and flags are not written, so a restored publisher
        // resumes from its to-transfer list. originID is omitted when null, which fromJSON mirrors
        // by leaving it null.
        JSONObject result = new JSONObject();
        result.put(CONVERSATION, conversation.toJSON());
        result.put(SOURCE_ID, sourceID.toString());
        JSONArray array = new JSONArray();
        rootChunksToTransfer.forEach((rootChunk) -> {
            array.put(rootChunk.toJSON());
        });
        result.put(ROOT_CHUNKS_TO_TRANSFER, array);
        if (originID != null) {
            result.put(ORIGIN_ID, originID.toString());
        }
        JSONArray completedArray = new JSONArray();
        rootChunksCompleted.forEach((rootChunk) -> {
            completedArray.put(rootChunk.toJSON());
        });
        result.put(ROOT_CHUNKS_COMPLETED, completedArray);

        return result;
    }

    /**
     * Deserialize a {@link Publisher} from the given {@link JSONObject}.
     *
     * @param json A {@link JSONObject} with the serialized Publisher
     * @return The {@link Publisher} contained in the given {@link JSONObject}
     */
    public static Publisher fromJSON(JSONObject json) {
        Publisher result = new Publisher();
        // Keys are handled in whatever order the object yields them, and unknown keys fall through
        // the switch without effect.
        json.keySet().forEach(key -> {
            switch (key) {
                case CONVERSATION -> {
                    result.conversation = Conversation.fromJSON(json.getJSONObject(key));
                }
                case SOURCE_ID -> {
                    result.sourceID = EndpointID.fromString(json.getString(key));
                }
                case ROOT_CHUNKS_TO_TRANSFER -> {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); ++i) {
                        result.rootChunksToTransfer.add(RootChunk.fromJSON(array.getJSONObject(i)));
                    }
                }
                case ROOT_CHUNKS_COMPLETED -> {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); ++i) {
                        result.rootChunksCompleted.add(RootChunk.fromJSON(array.getJSONObject(i)));
                    }
                }
                case ORIGIN_ID -> {
                    result.originID = EndpointID.fromString(json.getString(key));
                }
            }
        });

        return result;
    }

    /**
     * Acts only on a change. On connect it resumes the existing agent or, if none exists, starts
     * the head chunk. On disconnect it suspends the agent. getConnectionStatus may destroy the
     * publisher, and startNextTransfer then returns early because destroyed is set.
     */
    void updateConnectionStatus() {
        boolean value = getConnectionStatus();
        if (value != connected) {
            connected = value;
            if (connected) {
                LOG.log(Level.FINE, "Origin {0} connected, resuming publication", originID);
                if (currentTransferAgent != null) {
                    MessageFactory.resumeTransferAgent(currentTransferAgent);
                }
                else {
                    startNextTransfer();
                }
            }
            else {
                LOG.log(Level.FINE, "Origin {0} disconnected, suspending publication", originID);
                if (currentTransferAgent != null) {
                    MessageFactory.suspendTransferAgent(currentTransferAgent);
                }
            }
        }
    }

    public long getTotalNumberOfFiles() {
        // The two lists never share a chunk, since transferComplete removes a chunk before adding
        // it to the completed list, so this sum counts each file once.
        return rootChunksCompleted.size() + rootChunksToTransfer.size();
    }

    public long getNumberOfFilesToTransfer() {
        return rootChunksToTransfer.size();
    }

    public long getNumberOfFilesTransferred() {
        return rootChunksCompleted.size();
    }

    /**
     * Covers both lists, so it is the size of the whole publication. With 100 bytes pending and 50
     * completed it returns 150, while the two methods below return 50 and 100.
     */
    public long getTotalBytesToTransfer() {
        long total = 0;
        for (RootChunk rootChunk : rootChunksToTransfer) {
            total += rootChunk.fileSize;
        }
        for (RootChunk rootChunk : rootChunksCompleted) {
            total += rootChunk.fileSize;
        }
        return total;
    }

    public long getNumberOfBytesTransferred() {
        long total = 0;
        for (RootChunk rootChunk : rootChunksCompleted) {
            total += rootChunk.fileSize;
        }
        return total;
    }

    public long getNumberOfBytesToTransfer() {
        long total = 0;
        for (RootChunk rootChunk : rootChunksToTransfer) {
            total += rootChunk.fileSize;
        }
        return total;
    }

    public EndpointID getOriginID() {
        return originID;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Destroying is the same as aborting; there is no separate shutdown path.
     */
    public void destroy() {
        abortPublication();
    }

    /**
     * Any running agent is destroyed and the partial chunk's messages are deleted. The chunk stays
     * at the head of the to-transfer list, so it is sent again from the start. This is the only
     * caller of the private init.
     */
    public void resumePublication() {
        if (currentTransferAgent != null) {
            currentTransferAgent.destroy();
            currentTransferAgent = null;
        }
        if (currentRootChunk != null) {
            purgeRootChunk(currentRootChunk);
            currentRootChunk = null;
        }
        active = true;
        transferring = false;
        init();
    }

    public TransferAgent getCurrentTransferAgent() {
        return currentTransferAgent;
    }

    /**
     * Order matters: destroyed and transferring are set and the listener is removed before the
     * agent is destroyed, so callbacks raised during teardown start nothing new. Messages of the
     * current and completed chunks are deleted, and the publisher is dropped from
     * ConversationFactory. Then, for each root chunk body part, a transfer status payload is sent
     * to originID with fixed -1 values and false. conversation must be non-null here.
     */
    public synchronized void abortPublication() {
        destroyed = true;
        transferring = true;
        MessageFactory.removeTransferChangeListener(this);
        if (currentTransferAgent != null) {
            currentTransferAgent.destroy();
            currentTransferAgent = null;
        }
        if (currentRootChunk != null) {
            purgeRootChunk(currentRootChunk);
            currentRootChunk = null;
        }
        rootChunksCompleted.forEach(this::purgeRootChunk);
        ConversationFactory.purgePublisher(this);

        Transporter transporter = Transporter.getInstance();
        FederationID myFederationID = EndpointFactory.getMyFederationID();
        HyperContent hyperContent = conversation.getHyperContent();
        ConversationID conversationID = conversation.getConversationID();
        if (hyperContent != null) {
            hyperContent.getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK).forEach(bodyPart -> {
                RootChunk rootChunk = bodyPart.getRootChunk();
                Payload payload = Payload.updateTransferStatus(rootChunk.originID,
                        myFederationID,
                        conversationID,
                        null,
                        rootChunk,
                        -1,
                        -1,
                        false);
                transporter.send(originID, payload);
            });
        }
    }

    /**
     * Deletes the message behind every chunk container of the root chunk; neither chunk list is
     * changed.
     */
    private void purgeRootChunk(RootChunk rootChunk) {
        rootChunk.chunkContainers.forEach(container -> {
            MessageFactory.handleDeleteMessage(container.messageID);
        });
    }

    /**
     * Registers for transfer updates and starts the next transfer, or checks
     * whether publication is finished when nothing is left to transfer.
     */
    private void init() {
        // The connection state is read first so that startNextTransfer knows whether to suspend
        // the new agent. That read can destroy the publisher when the endpoint is unknown, which
        // the check below then honours.
        connected = getConnectionStatus();
        if (!destroyed) {
            if (rootChunksToTransfer.isEmpty()) {
                checkEndCondition();
            }
            else {
                // The listener is only registered when there is work; an empty list publishes
                // immediately.
                MessageFactory.addTransferChangeListener(this);
                LOG.log(Level.FINEST, "Added transfer change listener");
                startNextTransfer();
            }
        }
    }

    private boolean getConnectionStatus() {
        EndpointInformation endpointInformation = SubscriptionManager.getInstance()
                .getEndpointInformation(originID);
        // An unknown origin endpoint tears down the whole publication and reports disconnected.
        if (endpointInformation != null) {
            return endpointInformation.isConnected();
        }
        else {
            LOG.log(Level.WARNING, "Destroying publishers, endpoint is unknown");
            destroy();
            return false;
        }
    }

    private void startNextTransfer() {
        if (!destroyed && !rootChunksToTransfer.isEmpty()) {
            // The head chunk is taken but not removed; it stays in the list until its transfer
            // completes, so a restart or an abort retries it.
            currentRootChunk = rootChunksToTransfer.get(0);
            currentTransferAgent = MessageFactory.transferMessage(conversation.getConversationID(),
                    null,
                    currentRootChunk,
                    TransferTarget.miviVia,
                    currentRootChunk.fileName,
                    true,
                    true);
            LOG.log(Level.FINE, "Created transfer agent for root chunk {0}", currentRootChunk);
            // A new agent is resumed only while the origin is connected; otherwise
            // updateConnectionStatus resumes it later.
            if (!connected) {
                MessageFactory.suspendTransferAgent(currentTransferAgent);
            }
            else {
                MessageFactory.resumeTransferAgent(currentTransferAgent);
            }
            transferring = true;
            // State is persisted after each new agent starts, so a restored publisher knows which
            // chunks remain.
            ConversationFactory.writeBackPublisher(this);
        }
    }

    /**
     * Publishes the conversation once all root chunks are transferred,
     * otherwise starts the next transfer if none is running.
     */
    private void checkEndCondition() {
        LOG.log(Level.FINER, "checkEndCondition");
        // With the list empty it removes the listener and publishes. With chunks left and no
        // running transfer it starts the next one. While a transfer runs it only logs.
        if (!destroyed) {
            if (rootChunksToTransfer.isEmpty()) {
                LOG.log(Level.FINE, "All chunks transferred, terminating publisher");
                MessageFactory.removeTransferChangeListener(this);
                ConversationFactory.handlePutConversation(conversation, sourceID);
                LOG.log(Level.FINEST,
                        "Called handlePutConversation {0}, confirming conversation published {1}",
                        new Object[]{conversation.getConversationID(),
                        ConversationFactory.isConversation(conversation.getConversationID())});
                // transferring is cleared before the publisher is purged from ConversationFactory.
                transferring = false;
                ConversationFactory.purgePublisher(this);
            }
            else if (!transferring) {
                LOG.log(Level.FINEST, "Publish not done, persisting state");
                startNextTransfer();
            }
            else {
                LOG.log(Level.FINEST, "checkEndCondition -- still transferring");
            }
        }
    }

    /**
     * Progress updates are ignored; only completion and abort move the publication forward.
     */
    @Override
    public void transferUpdate(ConversationID conversationID,
            MessageID rootMessageID,
            RootChunk rootChunk,
            FederationID targetID,
            long totalTransferred,
            long totalTransferredThisRun) {
    }

    @Override
    public void transferComplete(ConversationID conversationID,
            MessageID rootMessageID,
            RootChunk rootChunk,
            TransferTarget transferTarget,
            byte[] fileBytes,
            String fileName) {
        // Events are filtered by conversation ID and by the current chunk. Objects.equals
        // tolerates a null currentRootChunk, so late events after a reset are dropped.
        if (conversation.getConversationID().equals(conversationID)
                && Objects.equals(currentRootChunk, rootChunk)) {
            LOG.log(Level.FINER, "Got transfer complete for root chunk {0}", rootChunk.rootChunkID);
            // The chunk is removed before checkEndCondition runs, so removing the last chunk makes
            // the list empty and triggers publication.
            rootChunksToTransfer.remove(currentRootChunk);
            rootChunksCompleted.add(currentRootChunk);
            currentRootChunk = null;
            if (currentTransferAgent != null) {
                currentTransferAgent.destroy();
            }
            currentTransferAgent = null;
            transferring = false;
            faults = 0;
            checkEndCondition();
        }
    }

    @Override
    public void transferAbort(ConversationID conversationID,
            MessageID messageID,
            RootChunk rootChunk) {
        if (conversation.getConversationID().equals(conversationID)
                && Objects.equals(currentRootChunk, rootChunk)) {
            LOG.log(Level.FINER, "Got transfer abort for root chunk {0}", currentRootChunk.rootChunkID);
            // The chunk's partial messages are deleted but the chunk stays at the head, so
            // checkEndCondition restarts it. Aborts while disconnected are not counted as faults.
            purgeRootChunk(currentRootChunk);
            if (connected) {
                faults++;
            }
            if (faults > MAXIMUM_FAULTS) {
                LOG.log(Level.WARNING,
                        "Aborting publication of conversation {0} from {1} because of to many faults",
                        new Object[]{conversationID, originID});
                destroy();
            }
            else {
                // The aborted agent has destroyed itself; the chunk starts again.
                currentTransferAgent = null;
                transferring = false;
                checkEndCondition();
            }
        }
    }

    /**
     * Aborts reported for a specific target are ignored.
     */
    @Override
    public void transferAbort(ConversationID conversationID,
            MessageID rootMessageID,
            RootChunk rootChunk,
            FederationID targetID) {
    }

    @Override
    public void failedToGetChunk(ConversationID conversationID,
            MessageID rootMessageID,
            RootChunk rootChunk,
            MessageID chunkID) {
        // Only logs; a missing chunk neither retries nor counts as a fault.
        if (conversation.getConversationID().equals(conversationID)
                && Objects.equals(currentRootChunk, rootChunk)) {
            LOG.log(Level.INFO,
                    "TransferAgent for rootChunk {0} failed to get chunk {1}",
                    new Object[]{rootChunk.rootChunkID, chunkID});
        }
    }

    @Override
    public String toString() {
        // Serializes the whole state, including every chunk in both lists, each time it is called.
        return this.toJSON().toString(0);
    }

    /**
     * Two {@link Publisher}s are equal if they have the same
     * {@link Conversation}, source {@link EndpointID} and origin
     * {@link EndpointID}.
     *
     * @param o The object to compare this {@link Publisher} to
     * @return true if they are equal, else false
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Publisher publisher = (Publisher) o;
        // conversation and sourceID must be non-null while originID may be null. The same three
        // fields feed hashCode, and the chunk lists and transfer state are not compared.
        return conversation.equals(publisher.conversation)
                && sourceID.equals(publisher.sourceID)
                && Objects.equals(originID, publisher.originID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conversation,
                sourceID,
                originID);
    }
}
