/*
 * Packs one conversation change into a value that ConversationFactory queues and its dispatcher
 * thread hands to each listener. Each factory method sets eventType and only the fields the
 * matching listener call reads: changed and deleted carry the Conversation, outcasted carries only
 * the ID because the conversation may no longer be held, and shutdown carries nothing and only
 * wakes the dispatcher.
 */
package io.miviVia.conversation;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.message.MessageID;

import java.util.List;

/**
 * The queue item of ConversationFactory's listener dispatch; the fields a type does not use stay
 * null.
 */
public final class ConversationChangeEvent {

    /**
     * Chooses which listener method the dispatcher calls; shutdown calls none.
     */
    enum EventType {
        changed,
        deleted,
        outcasted,
        shutdown
    }

    EventType eventType;
    Conversation conversation;
    ConversationID conversationID;
    ChangeType changeType;
    ChangeTarget changeTarget;
    List<MessageID> messageIDs;

    /**
     * Private so events are made only through the factory methods below, each of which sets a
     * consistent set of fields.
     */
    private ConversationChangeEvent() {
    }

    /**
     * Package-private; ConversationFactory.shutdown queues it to wake a dispatcher blocked on the
     * queue.
     */
    static ConversationChangeEvent shutdown() {
        final ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.shutdown;
        return result;
    }

    /**
     * Public, unlike the others, so code outside this package can queue change events through
     * ConversationFactory.queueEvent. messageIDs is null when the change concerns the conversation
     * as a whole.
     */
    public static ConversationChangeEvent changed(final Conversation conversation, final ChangeType changeType, final ChangeTarget changeTarget,
                                                  final List<MessageID> messageIDs) {
        final ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.changed;
        result.conversation = conversation;
        result.changeType = changeType;
        result.changeTarget = changeTarget;
        result.messageIDs = messageIDs;
        return result;
    }

    /**
     * changeType stays null; the deleted listener call has no change type.
     */
    static ConversationChangeEvent deleted(final Conversation conversation, final ChangeTarget changeTarget, final List<MessageID> messageIDs) {
        final ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.deleted;
        result.conversation = conversation;
        result.changeTarget = changeTarget;
        result.messageIDs = messageIDs;
        return result;
    }

    /**
     * conversation stays null; listeners get only the ID.
     */
    static ConversationChangeEvent outcasted(final ConversationID conversationID, final ChangeTarget changeTarget, final List<MessageID> messageIDs) {
        final ConversationChangeEvent result = new ConversationChangeEvent();
        result.eventType = EventType.outcasted;
        result.conversationID = conversationID;
        result.changeTarget = changeTarget;
        result.messageIDs = messageIDs;
        return result;
    }

    @Override
    public String toString() {
        // Used in the dispatcher's log line when a listener throws.
        return "ConversationChangeEvent{eventType=" + eventType + ", conversation=" + conversation + ", changeType=" + changeType
                + ", changeTarget=" + changeTarget + ", messageIDs=" + messageIDs + '}';
    }
}
