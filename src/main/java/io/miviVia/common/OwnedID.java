/*
 * Base class for IDs of things a federation owns: a FederationID owner plus a UUID. toJSON writes
 * both under two short keys, and subclasses read them back through ownerOf and uuidOf. Equality
 * and hash use both fields and require the same concrete class.
 */
package io.miviVia.common;

import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * What the IDs of things a federation owns share: the owner and a UUID. Their string form is
 * their JSON, and IDs of one kind are equal by both.
 */
public abstract class OwnedID {

    /**
     * ownerOf and uuidOf read these same keys, so toJSON and the readers stay in step only while
     * the keys match.
     */
    private static final String OWNER = "a";
    private static final String UUID_KEY = "b";

    private final FederationID owner;
    private final UUID uuid;

    protected OwnedID(final FederationID owner, final UUID uuid) {
        this.owner = owner;
        this.uuid = uuid;
    }

    protected static FederationID ownerOf(final JSONObject json) {
        // getString throws JSONException when the key is missing or its value is not a string.
        return FederationID.fromString(json.getString(OWNER));
    }

    protected static UUID uuidOf(final JSONObject json) {
        return UUID.fromString(json.getString(UUID_KEY));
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

    public byte[] toByteArray() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    public JSONObject toJSON() {
        return new JSONObject().put(OWNER, owner.toString()).put(UUID_KEY, uuid.toString());
    }

    @Override
    public String toString() {
        // The indent factor 0 gives JSON text without line breaks; toByteArray encodes this text
        // as UTF-8.
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Two different subclasses with the same owner and UUID are not equal.
        if (o == null || getClass() != o.getClass()) return false;
        OwnedID that = (OwnedID) o;
        return owner.equals(that.owner) && uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, uuid);
    }
}
