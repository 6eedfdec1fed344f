/*
 * Callback interface that ConversationFactory's single dispatcher thread calls for each queued
 * event, in queue order, one listener after another; a listener that throws is logged and the
 * others still get the event.
 */
package io.miviVia.conversation;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.Vote;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;

import java.util.List;

/** Told of changes to the conversations a core holds; called on ConversationFactory's event thread. */
public interface ConversationChangeListener {

    void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs);

    /**
     * As ConversationFactory dispatches it, messages is an empty list; messageIDs names the
     * messages affected.
     */
    void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs);

    void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs);

    /**
     * Does nothing by default, so an implementation needs to override only the three methods
     * above.
     */
    default void voteChanged(ConversationID conversationID, Vote currentVote, long deltaChange) {
    }
}
