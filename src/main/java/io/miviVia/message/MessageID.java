package io.miviVia.message;

import io.miviVia.common.OwnedID;
import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.io.File;
import java.util.UUID;

/**
 * Identifies a message: the federation that owns it and a UUID. Its string form is its JSON.
 */
public final class MessageID extends OwnedID {

    /**
     * A new message owned by the federation.
     */
    public MessageID(final FederationID owner) {
        this(owner, UUID.randomUUID());
    }

    /**
     * The ID of the message stored under the file path "messages/&lt;owner&gt;/&lt;id&gt;".
     *
     * @throws IllegalArgumentException when the path names no message, as a meta data file
     */
    public MessageID(final File file) {
        this(FederationID.fromString(file.getParentFile().getName()), UUID.fromString(file.getName()));
    }

    private MessageID(final FederationID owner, final UUID uuid) {
        super(owner, uuid);
    }

    public String getFileName() {
        return getUuid().toString();
    }

    public static MessageID fromJSON(final JSONObject json) {
        return new MessageID(ownerOf(json), uuidOf(json));
    }

    public static MessageID fromString(final String string) {
        return fromJSON(new JSONObject(string));
    }
}
