package io.miviVia.message;

import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * Identifies a message: the federation that owns it and a UUID. Its string form is its JSON.
 */
public final class MessageID {

    private static final String OWNER = "a", UUID_KEY = "b";

    private final FederationID owner;
    private final UUID uuid;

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
        this.owner = owner;
        this.uuid = uuid;
    }

    public FederationID getOwner() {
        return owner;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isOwner(final FederationID federationID) {
        return owner.equals(federationID);
    }

    public String getFileName() {
        return uuid.toString();
    }

    public byte[] toByteArray() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    public JSONObject toJSON() {
        return new JSONObject().put(OWNER, owner.toString()).put(UUID_KEY, uuid.toString());
    }

    public static MessageID fromJSON(final JSONObject json) {
        return new MessageID(FederationID.fromString(json.getString(OWNER)), UUID.fromString(json.getString(UUID_KEY)));
    }

    public static MessageID fromString(final String string) {
        return fromJSON(new JSONObject(string));
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageID that = (MessageID) o;
        return owner.equals(that.owner) && uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, uuid);
    }
}
