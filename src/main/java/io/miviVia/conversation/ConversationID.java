package io.miviVia.conversation;

import io.miviVia.common.OwnedID;
import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Identifies a conversation: the federation that owns it and a UUID. Its string form is its JSON.
 */
public final class ConversationID extends OwnedID {

    /**
     * A new conversation owned by the federation.
     */
    public ConversationID(final FederationID owner) {
        this(owner, UUID.randomUUID());
    }

    private ConversationID(final FederationID owner, final UUID uuid) {
        super(owner, uuid);
    }

    public static ConversationID fromJSON(final JSONObject json) {
        return new ConversationID(ownerOf(json), uuidOf(json));
    }

    public static ConversationID fromString(final String string) {
        return fromJSON(new JSONObject(string));
    }
}
