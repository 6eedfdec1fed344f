package io.miviVia.endpoint;

import io.miviVia.subscription.ApplicationType;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import org.json.JSONObject;

import java.util.Objects;

/**
 * An endpoint as a core knows it: its signet (IDs, key, addresses), what it is, and what its user
 * made public.
 */
public final class Endpoint {

    // Short JSON keys.
    private static final String SIGNET = "a", ENDPOINT_NAME = "b", CREATED = "c", ENDPOINT_TYPE = "d", DEVICE_TYPE = "e",
            SIGNED_EMAIL_ADDRESS = "f", FAMILY_NAME = "g", PUBLIC_TAG_JOURNAL = "h";

    private Signet signet;
    private String endpointName;
    private long created;
    private EndpointType endpointType;
    private DeviceType deviceType = DeviceType.unknown;
    private SignedEmailAddress signedEmailAddress;
    private String familyName = "";
    private TagJournal publicTagJournal = new TagJournal();

    private Endpoint() {
    }

    Endpoint(final Signet signet, final String endpointName, final long created, final EndpointType endpointType,
             final DeviceType deviceType, final SignedEmailAddress signedEmailAddress) {
        this.signet = signet;
        this.endpointName = endpointName;
        this.created = created;
        this.endpointType = endpointType;
        this.deviceType = deviceType;
        this.signedEmailAddress = signedEmailAddress;
    }

    public Signet getSignet() {
        return signet;
    }

    /**
     * @return true when the signet changed
     */
    boolean setSignet(final Signet signet) {
        if (!Objects.equals(this.signet.toJSON().toString(0), signet.toJSON().toString(0))) {
            this.signet = signet;
            return true;
        }
        return false;
    }

    public EndpointID getEndpointID() {
        return signet.getEndpointID();
    }

    public FederationID getFederationID() {
        return signet.getFederationID();
    }

    public String getEndpointName() {
        return endpointName;
    }

    public long getCreated() {
        return created;
    }

    public EndpointType getEndpointType() {
        return endpointType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public ApplicationType getApplicationType() {
        return signet.getApplicationType();
    }

    public SignedEmailAddress getSignedEmailAddress() {
        return signedEmailAddress;
    }

    public String getFamilyName() {
        return familyName;
    }

    public boolean isHuman() {
        return EndpointType.human.equals(endpointType);
    }

    public boolean isThing() {
        return EndpointType.thing.equals(endpointType);
    }

    public boolean isReplicator() {
        return EndpointType.replicator.equals(endpointType);
    }

    public boolean isMCP() {
        return EndpointType.mcp.equals(endpointType);
    }

    /**
     * @return true when the tag is new or newer than the one held
     */
    public boolean addPublicTag(final Tag tag, final long when) {
        return publicTagJournal.addTag(tag, when);
    }

    public Iterable<Tag> getPublicTags() {
        return publicTagJournal.getActiveTags();
    }

    public JSONObject toJSON() {
        return new JSONObject().put(SIGNET, signet.toJSON()).put(ENDPOINT_NAME, endpointName).put(CREATED, created)
                .put(ENDPOINT_TYPE, endpointType.name()).put(DEVICE_TYPE, deviceType.name())
                .put(SIGNED_EMAIL_ADDRESS, signedEmailAddress.toJSON()).put(FAMILY_NAME, familyName)
                .put(PUBLIC_TAG_JOURNAL, publicTagJournal.toJSON());
    }

    public static Endpoint fromJSON(final JSONObject json) {
        final Endpoint result = new Endpoint();
        result.signet = Signet.fromJSON(json.getJSONObject(SIGNET));
        result.endpointName = json.getString(ENDPOINT_NAME);
        result.created = json.getLong(CREATED);
        result.endpointType = EndpointType.valueOf(json.getString(ENDPOINT_TYPE));
        result.deviceType = DeviceType.valueOf(json.getString(DEVICE_TYPE));
        result.signedEmailAddress = SignedEmailAddress.fromJSON(json.getJSONObject(SIGNED_EMAIL_ADDRESS));
        result.familyName = json.getString(FAMILY_NAME);
        result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(PUBLIC_TAG_JOURNAL));
        return result;
    }

    @Override
    public String toString() {
        return endpointType + " " + endpointName + " " + getEndpointID() + " of " + getFederationID();
    }
}
