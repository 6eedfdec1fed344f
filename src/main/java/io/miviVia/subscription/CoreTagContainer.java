/*
 * Represents a tag name owned by a federation, with a long timestamp, and converts it to and from
 * a compact JSON object with short keys. equals and hashCode use only the tag name and owner, so
 * two containers that differ only in timestamp count as the same tag.
 */
package io.miviVia.subscription;

import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.util.Objects;

public final class CoreTagContainer {

    /**
     * fromJSON recognises exactly these key names and ignores any others.
     */
    private static final String TAG_NAME = "a", OWNER_ID = "b", WHEN = "c";

    public String tagName;
    public FederationID ownerID;
    public long when;

    /**
     * Used only by fromJSON, which then fills whatever fields the JSON provides.
     */
    private CoreTagContainer() { }
    public CoreTagContainer(String tagName, FederationID ownerID, long when) {
        this.tagName = tagName;
        this.ownerID = ownerID;
        this.when = when;
    }

    /**
     * ownerID must be set, since its toString is called.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(TAG_NAME, tagName);
        result.put(OWNER_ID, ownerID.toString());
        result.put(WHEN, when);
        return result;
    }
    /**
     * Missing keys leave their fields null or 0; for example, JSON without c gives when = 0.
     */
    public static CoreTagContainer fromJSON(JSONObject json) {
        CoreTagContainer result = new CoreTagContainer();
        json.keySet().forEach((key) -> {
            switch (key) {
                case TAG_NAME: result.tagName = json.getString(key); break;
                case OWNER_ID: result.ownerID = FederationID.fromString(json.getString(key)); break;
                case WHEN: result.when = json.getLong(key); break;
            }
        });
        return result;
    }

    @Override
    public String toString() { return toJSON().toString(0); }

    /**
     * tagName and ownerID must be non-null on this object; when is not compared, which keeps
     * equals consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CoreTagContainer that = (CoreTagContainer) o;
        return tagName.equals(that.tagName) && ownerID.equals(that.ownerID);
    }
    @Override
    public int hashCode() {
        return Objects.hash(tagName, ownerID);
    }
}
