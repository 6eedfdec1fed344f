package io.miviVia.message;

import org.json.JSONObject;

import java.util.Objects;

/**
 * A message of a conversation.
 */
public final class Message {

    // Short JSON keys.
    private static final String MESSAGE_ID = "a";

    private final MessageID messageID;

    public Message(final MessageID messageID) {
        this.messageID = messageID;
    }

    public MessageID getMessageID() {
        return messageID;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(MESSAGE_ID, messageID.toJSON());
    }

    public static Message fromJSON(final JSONObject json) {
        return new Message(MessageID.fromJSON(json.getJSONObject(MESSAGE_ID)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return messageID.equals(((Message) o).messageID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageID);
    }
}
