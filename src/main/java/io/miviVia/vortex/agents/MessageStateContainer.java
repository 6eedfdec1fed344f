package io.miviVia.vortex.agents;

import io.miviVia.message.MessageID;
import org.json.JSONObject;

import java.util.Objects;

/**
 * The state of one message in a conversation: its ID, its parent's ID (null for a message that
 * replies to none) and when it was added.
 */
public final class MessageStateContainer {

    private static final String MESSAGE_ID = "a";
    private static final String PARENT_ID = "b";
    private static final String WHEN_ADDED = "c";

    public final MessageID messageID;
    public final MessageID parentID;
    public final long whenAdded;

    public MessageStateContainer(final MessageID messageID, final MessageID parentID, final long whenAdded) {
        this.messageID = Objects.requireNonNull(messageID, "messageID");
        this.parentID = parentID;
        this.whenAdded = whenAdded;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject().put(MESSAGE_ID, messageID.toJSON()).put(WHEN_ADDED, whenAdded);
        if (parentID != null) result.put(PARENT_ID, parentID.toJSON());
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
