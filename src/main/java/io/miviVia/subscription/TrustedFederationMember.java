/*
 * Describes a trusted federation member by name, federation ID and application type, and converts
 * it to compact JSON and to the bytes of that JSON. Identity is the federation ID alone, so equals
 * and hashCode ignore the name and the type.
 */
package io.miviVia.subscription;

import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

public final class TrustedFederationMember {

    private static final String NAME = "a", FEDERATION_ID = "b", APPLICATION_TYPE = "c";

    public String name;
    public FederationID federationID;
    /**
     * The default that fromJSON keeps when the c entry is missing or unreadable.
     */
    public ApplicationType applicationType = ApplicationType.unknown;

    private TrustedFederationMember() { }
    public TrustedFederationMember(String name, FederationID federationID, ApplicationType applicationType) {
        this.name = name;
        this.federationID = federationID;
        this.applicationType = applicationType;
    }

    /**
     * federationID must be set. An unknown type is not written, so reading the result back
     * restores unknown through the field default.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(NAME, name);
        result.put(FEDERATION_ID, federationID.toString());
        if (!ApplicationType.unknown.equals(applicationType))
            result.put(APPLICATION_TYPE, applicationType.name());
        return result;
    }
    /**
     * Unknown keys are ignored, and fields whose keys are missing stay null.
     */
    public static TrustedFederationMember fromJSON(JSONObject json) {
        var result = new TrustedFederationMember();
        json.keySet().forEach((key) -> {
            switch (key) {
                case NAME: result.name = json.getString(key); break;
                case FEDERATION_ID: result.federationID = FederationID.fromString(json.getString(key)); break;
                case APPLICATION_TYPE:
                    try {
                        result.applicationType = ApplicationType.valueOf(json.getString(key));
                    } catch (Exception ignored) {
                        // an unrecognised application type keeps the default
                    }
                    break;
            }
        });
        return result;
    }

    /**
     * Uses the platform default charset, as fromByteArray does, so both sides must share that
     * charset for names with non-ASCII characters to survive.
     */
    public byte[] toByteArray() { return toJSON().toString(0).getBytes(); }
    public static TrustedFederationMember fromByteArray(byte[] byteArray) {
        return fromJSON(new JSONObject(new String(byteArray)));
    }

    @Override
    public String toString() { return toJSON().toString(0); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrustedFederationMember that = (TrustedFederationMember) o;
        // federationID must be non-null on this object; name and applicationType play no part.
        return federationID.equals(that.federationID);
    }
    @Override
    public int hashCode() { return federationID.hashCode(); }
}
