package io.miviVia.conversation;

import org.json.JSONObject;

import java.util.Objects;

/**
 * A conversation: its members and the messages they post.
 */
public final class Conversation {

    // Short JSON keys.
    private static final String CONVERSATION_ID = "a";

    private final ConversationID conversationID;

    public Conversation(final ConversationID conversationID) {
        this.conversationID = conversationID;
    }

    public ConversationID getConversationID() {
        return conversationID;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(CONVERSATION_ID, conversationID.toJSON());
    }

    public static Conversation fromJSON(final JSONObject json) {
        return new Conversation(ConversationID.fromJSON(json.getJSONObject(CONVERSATION_ID)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return conversationID.equals(((Conversation) o).conversationID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conversationID);
    }
}
