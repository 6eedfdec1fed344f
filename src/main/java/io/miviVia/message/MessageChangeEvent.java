/*
 * Carries one message or transfer notification as a tagged record. Each static factory builds an
 * instance through the private constructor, sets eventType and fills in only the fields that kind
 * of event uses, leaving the rest null. The fields are package-private and nothing checks them, so
 * code reading an event must look at eventType to know which fields hold values. The transfer
 * kinds mirror the callbacks of TransferChangeListener, so each such event holds the arguments of
 * one callback. toString prints the kind followed by only the populated fields.
 */
package io.miviVia.message;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;

final class MessageChangeEvent {
    /**
     * Tag that decides which of the fields below are set; every constant has its own factory, and
     * deleted has two overloads.
     */
    enum EventType {changed, deleted, shutdown, pasteBufferChanged, transferUpdate, transferAbortFederation, transferAbortFile, transferComplete, failedToGetChunk, mediaMarkerChanged, transferStatusChanged, writeBackQueueUpdate}

    /**
     * The payload fields use wrapper types such as Boolean and Long rather than primitives, so a
     * field the chosen kind does not use stays null, and toString relies on that null to skip it.
     */
    EventType eventType;
    Message message;
    MessageID messageID;
    ChangeType changeType;
    ChangeTarget changeTarget;
    Boolean bufferReady;
    Long bufferCount;
    ConversationID conversationID;
    RootChunk rootChunk;
    FederationID federationID;
    Long totalTransferred;
    TransferTarget transferTarget;
    byte[] byteArray;
    String fileName;
    Long totalBytesTransferred;
    /**
     * Holds the ID of the one chunk that failed in a failedToGetChunk event; messageID then holds
     * the root message's ID.
     */
    MessageID chunkID;
    RootChunkID rootChunkID;
    Long marker;
    TransferStatus transferStatus;
    Long queueDepth;

    /**
     * Private so instances only come from the factories, each of which sets eventType.
     */
    private MessageChangeEvent() {
    }

    /**
     * Primitive long parameters are autoboxed into the Long fields, so a depth of 0 is stored as
     * Long 0 and is still printed, unlike an unset null field.
     */
    static MessageChangeEvent writeBackQueueUpdate(MessageID messageID, ChangeType changeType, long queueDepth) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.writeBackQueueUpdate;
        result.messageID = messageID;
        result.changeType = changeType;
        result.queueDepth = queueDepth;
        return result;
    }

    static MessageChangeEvent mediaMarkerChanged(RootChunkID rootChunkID, long marker) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.mediaMarkerChanged;
        result.rootChunkID = rootChunkID;
        result.marker = marker;
        return result;
    }

    static MessageChangeEvent pasteBufferChanged(boolean bufferReady, long bufferCount) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.pasteBufferChanged;
        result.bufferReady = bufferReady;
        result.bufferCount = bufferCount;
        return result;
    }

    static MessageChangeEvent shutdown() {
        var result = new MessageChangeEvent();
        result.eventType = EventType.shutdown;
        return result;
    }

    /**
     * messageID is read from message.getMessageID(), so message must not be null here, unlike the
     * deleted overloads, which take the ID separately.
     */
    static MessageChangeEvent changed(Message message, ChangeType changeType, ChangeTarget changeTarget) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.changed;
        result.message = message;
        result.messageID = message.getMessageID();
        result.changeType = changeType;
        result.changeTarget = changeTarget;
        return result;
    }

    /**
     * Deletion while the Message object is still at hand; the ID is passed in explicitly rather
     * than read from the message. changeType stays null for both deleted variants.
     */
    static MessageChangeEvent deleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.deleted;
        result.message = message;
        result.messageID = messageID;
        result.changeTarget = changeTarget;
        return result;
    }

    /**
     * Variant for when only the ID of the deleted message is known; message stays null.
     */
    static MessageChangeEvent deleted(MessageID messageID, ChangeTarget changeTarget) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.deleted;
        result.messageID = messageID;
        result.changeTarget = changeTarget;
        return result;
    }

    static MessageChangeEvent transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID, long totalTransferred, long totalBytesTransferred) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.transferUpdate;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.federationID = federationID;
        result.totalTransferred = totalTransferred;
        result.totalBytesTransferred = totalBytesTransferred;
        return result;
    }

    /**
     * Pairs with the TransferChangeListener transferAbort overload that takes a FederationID,
     * where one federation's transfer is abandoned; transferAbortFile carries no federation and
     * matches the other overload.
     */
    static MessageChangeEvent transferAbortFederation(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.transferAbortFederation;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.federationID = federationID;
        return result;
    }

    static MessageChangeEvent transferAbortFile(ConversationID conversationID, MessageID messageID, RootChunk rootChunk) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.transferAbortFile;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        return result;
    }

    /**
     * byteArray is stored by reference, not copied, so a caller that changes the array afterwards
     * also changes what this event carries.
     */
    static MessageChangeEvent transferComplete(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, TransferTarget transferTarget, byte[] byteArray, String fileName) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.transferComplete;
        result.conversationID = conversationID;
        result.messageID = messageID;
        result.rootChunk = rootChunk;
        result.transferTarget = transferTarget;
        result.byteArray = byteArray;
        result.fileName = fileName;
        return result;
    }

    /**
     * The root message's ID goes into the shared messageID field, where it sits for every transfer
     * kind, and the failing chunk's own ID goes into chunkID.
     */
    static MessageChangeEvent failedToGetChunk(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, MessageID chunkID) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.failedToGetChunk;
        result.conversationID = conversationID;
        result.messageID = rootMessageID;
        result.rootChunk = rootChunk;
        result.chunkID = chunkID;
        return result;
    }

    static MessageChangeEvent transferStatusChanged(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, TransferStatus transferStatus) {
        var result = new MessageChangeEvent();
        result.eventType = EventType.transferStatusChanged;
        result.conversationID = conversationID;
        result.messageID = rootMessageID;
        result.rootChunk = rootChunk;
        result.transferStatus = transferStatus;
        return result;
    }

    @Override
    public String toString() {
        // Starts with the event kind and appends ", name=value" only for non-null fields. The byte
        // array is shown as its length, so a 2048-byte transfer prints "byteArray Size=2048" and
        // the line stays short.
        return  "MessageChangeEvent{" +
                "eventType=" + eventType +
                (message != null ? ", message=" + message : "") +
                (changeType != null ? ", changeType=" + changeType : "") +
                (changeTarget != null ? ", changeTarget=" + changeTarget : "") +
                (bufferReady != null ? ", bufferReady=" + bufferReady : "") +
                (bufferCount != null ? ", bufferCount=" + bufferCount : "") +
                (conversationID != null ? ", conversationID=" + conversationID : "") +
                (rootChunk != null ? ", rootChunk=" + rootChunk : "") +
                (federationID != null ? ", federationID=" + federationID : "") +
                (totalTransferred != null ? ", totalTransferred=" + totalTransferred : "") +
                (totalBytesTransferred != null ? ", totalBytesTransferred=" + totalBytesTransferred : "") +
                (transferTarget != null ? ", transferTarget=" + transferTarget : "") +
                (byteArray != null ? ", byteArray Size=" + byteArray.length : "") +
                (fileName != null ? ", fileName=" + fileName : "") +
                (transferStatus != null ? ", transferStatus=" + transferStatus : "") +
                (queueDepth != null ? ", queueDepth=" + queueDepth : "") +
                '}';
    }
}
