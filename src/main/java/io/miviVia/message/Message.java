/*
 * Holds the identity of one message, its owning federation and creating endpoint, its content,
 * type and policies, and converts it to and from a JSON object under short keys. Each setter
 * returns whether the value changed, and only setHyperContent, which replaceByURI goes through,
 * moves lastChanged. createCopy starts from the JSON form and createDummyChunk from the bare
 * private constructor; both then set identity fields. Public tags go through a TagJournal, votes
 * into a plain tally, and equality and hashing use the message ID alone.
 */
package io.miviVia.message;

import io.miviVia.MiviVia;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import org.json.JSONObject;

import java.util.Objects;

/**
 * A message: its content, who created it, its policies and public tags, and the tally of its
 * votes. Messages are equal by their ID.
 */
public final class Message {

    /**
     * Short JSON keys; toJSON and fromJSON must use the same key for each field, or saved messages
     * no longer load.
     */
    private static final String MESSAGE_ID = "a";
    private static final String ORIGIN_ID = "b";
    private static final String HYPER_CONTENT = "c";
    private static final String MESSAGE_TYPE = "d";
    private static final String TRACK_VIEWS = "e";
    private static final String LAST_CHANGED = "f";
    private static final String PUBLIC_NAME = "g";
    private static final String PUBLIC_ICON = "h";
    private static final String DISTRIBUTION_POLICY = "i";
    private static final String LIFE_CYCLE_POLICY = "j";
    private static final String PUBLIC_TAG_JOURNAL = "k";
    private static final String VOTES = "l";

    private MessageID messageID;
    private EndpointID originID;
    private HyperContent hyperContent;
    private MessageType messageType;
    private boolean trackViews;
    private long lastChanged;
    private String publicName;
    private long publicIcon;
    /**
     * Starts at the default policy, so setDistributionPolicy can call equals on it without a null
     * check.
     */
    private DistributionPolicy distributionPolicy = DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;
    /**
     * Stays null until set; toJSON then omits it.
     */
    private LifeCyclePolicy lifeCyclePolicy;
    public TagJournal publicTagJournal = new TagJournal();
    /**
     * Running sum of vote deltas, serialised with the message.
     */
    private long votes;

    /**
     * Leaves every field at its default; used by fromJSON and createDummyChunk, which fill in what
     * they need.
     */
    private Message() {
    }

    /**
     * A new message of my federation, created by the endpoint, for the conversation.
     */
    public Message(final Conversation conversation, final Endpoint endpoint, final HyperContent hyperContent, final MessageType messageType,
                   final boolean trackViews) {
        // The ID is owned by my federation, while the origin is taken from the given endpoint.
        this.messageID = new MessageID(EndpointFactory.getMyFederationID());
        this.originID = endpoint.getEndpointID();
        this.hyperContent = hyperContent;
        this.messageType = messageType;
        this.trackViews = trackViews;
        this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
    }

    /**
     * A chunk message with no content, standing for one that could not be found.
     */
    public static Message createDummyChunk(final MessageID messageID) {
        // Origin, content, public name and life cycle policy stay null and lastChanged stays 0;
        // toJSON skips the null fields, so the dummy still serialises.
        final Message result = new Message();
        result.messageID = messageID;
        result.messageType = MessageType.chunk;
        return result;
    }

    /**
     * @return a copy of this message under a new ID of my federation, created by my endpoint
     */
    public Message createCopy() {
        // Round-trips through JSON so the copy gets fields built anew from that form; content,
        // policies, public tags and votes carry over, then the ID, origin and change time are
        // replaced.
        final Message result = fromJSON(toJSON());
        result.messageID = new MessageID(EndpointFactory.getMyFederationID());
        result.originID = EndpointFactory.getMyEndpointID();
        result.lastChanged = MiviVia.getSystemCurrentTimeMillis();
        return result;
    }

    public MessageID getMessageID() {
        return messageID;
    }

    public FederationID getOwner() {
        return messageID.getOwner();
    }

    public boolean isOwner(final FederationID federationID) {
        return messageID.isOwner(federationID);
    }

    /**
     * @return true when the endpoint created this message
     */
    public boolean isOwner(final EndpointID endpointID) {
        // Compares the creating endpoint, not the owning federation; a dummy chunk, whose origin
        // is null, matches only a null argument.
        return Objects.equals(originID, endpointID);
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public boolean setMessageType(final MessageType messageType) {
        // Setters report whether the value changed, so callers can skip work when a set is a
        // no-op.
        if (this.messageType != messageType) {
            this.messageType = messageType;
            return true;
        }
        return false;
    }

    public boolean isChunk() {
        return MessageType.chunk.equals(messageType);
    }

    public boolean isNormalMessage() {
        return MessageType.normal.equals(messageType);
    }

    public HyperContent getHyperContent() {
        return hyperContent;
    }

    public boolean setHyperContent(final HyperContent hyperContent, final long when) {
        // Content is compared with equals; only a real change stores the given time as
        // lastChanged.
        if (!Objects.equals(this.hyperContent, hyperContent)) {
            this.hyperContent = hyperContent;
            this.lastChanged = when;
            return true;
        }
        return false;
    }

    /**
     * Puts the part in place of the part found under the URI, or adds it.
     */
    public void replaceByURI(final String uri, final BodyPart bodyPart, final long when) {
        // Builds a new HyperContent from the current parts, drops the part under the URI if one
        // exists, adds the new part under that URI, and installs the result.
        final HyperContent result = new HyperContent(hyperContent.getBodyParts());
        final BodyPart current = result.getBodyPartByURI(uri);
        if (current != null) result.remove(current);
        result.add(bodyPart.setURI(uri));
        // Through setHyperContent, lastChanged moves to when only if the rebuilt content differs
        // from the old by equals.
        setHyperContent(result, when);
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(final long lastChanged) {
        this.lastChanged = lastChanged;
    }

    public boolean isTrackViews() {
        return trackViews;
    }

    public boolean setTrackViews(final boolean trackViews) {
        if (this.trackViews != trackViews) {
            this.trackViews = trackViews;
            return true;
        }
        return false;
    }

    public String getPublicName() {
        return publicName;
    }

    public boolean setPublicName(final String publicName) {
        if (!Objects.equals(this.publicName, publicName)) {
            this.publicName = publicName;
            return true;
        }
        return false;
    }

    public long getPublicIcon() {
        return publicIcon;
    }

    public boolean setPublicIcon(final long publicIcon) {
        if (this.publicIcon != publicIcon) {
            this.publicIcon = publicIcon;
            return true;
        }
        return false;
    }

    public DistributionPolicy getDistributionPolicy() {
        return distributionPolicy;
    }

    public boolean setDistributionPolicy(final DistributionPolicy distributionPolicy) {
        // equals is called on the held policy, which starts at the default and is set from JSON on
        // load.
        if (!this.distributionPolicy.equals(distributionPolicy)) {
            this.distributionPolicy = distributionPolicy;
            return true;
        }
        return false;
    }

    public LifeCyclePolicy getLifeCyclePolicy() {
        return lifeCyclePolicy;
    }

    public boolean setLifeCyclePolicy(final LifeCyclePolicy lifeCyclePolicy) {
        if (!Objects.equals(this.lifeCyclePolicy, lifeCyclePolicy)) {
            this.lifeCyclePolicy = lifeCyclePolicy;
            return true;
        }
        return false;
    }

    public boolean addPublicTag(final Tag tag, final long when) {
        return publicTagJournal.addTag(tag, when);
    }

    public boolean deletePublicTag(final Tag tag, final long when) {
        return publicTagJournal.deleteTag(tag, when);
    }

    public boolean containsPublicTag(final Tag tag) {
        return publicTagJournal.containsTag(tag);
    }

    /**
     * Adds the change to the tally of votes.
     */
    public void updateVote(final long delta) {
        // Takes signed deltas: MessageMetaData.castMyVote returns 2 when my vote turns from down
        // to up, 1 minus -1.
        votes += delta;
    }

    public long getVotes() {
        return votes;
    }

    public JSONObject toJSON() {
        // Written unconditionally, so fromJSON reads each of these with a getter that throws
        // JSONException when its key is missing.
        final JSONObject result = new JSONObject().put(MESSAGE_ID, messageID.toJSON()).put(MESSAGE_TYPE, messageType.name())
                .put(TRACK_VIEWS, trackViews).put(LAST_CHANGED, lastChanged).put(PUBLIC_ICON, publicIcon)
                .put(DISTRIBUTION_POLICY, distributionPolicy.toJSON()).put(PUBLIC_TAG_JOURNAL, publicTagJournal.toJSON()).put(VOTES, votes);
        // Nullable fields are written only when set.
        if (originID != null) result.put(ORIGIN_ID, originID.toString());
        if (hyperContent != null) result.put(HYPER_CONTENT, hyperContent.toJSON());
        if (publicName != null) result.put(PUBLIC_NAME, publicName);
        if (lifeCyclePolicy != null) result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
        return result;
    }

    public static Message fromJSON(final JSONObject json) {
        final Message result = new Message();
        result.messageID = MessageID.fromJSON(json.getJSONObject(MESSAGE_ID));
        result.messageType = MessageType.valueOf(json.getString(MESSAGE_TYPE));
        result.trackViews = json.getBoolean(TRACK_VIEWS);
        result.lastChanged = json.getLong(LAST_CHANGED);
        result.publicIcon = json.getLong(PUBLIC_ICON);
        result.distributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(DISTRIBUTION_POLICY));
        result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(PUBLIC_TAG_JOURNAL));
        result.votes = json.getLong(VOTES);
        // Absent optional keys leave originID, hyperContent and lifeCyclePolicy null, mirroring
        // toJSON.
        if (json.has(ORIGIN_ID)) result.originID = EndpointID.fromString(json.getString(ORIGIN_ID));
        if (json.has(HYPER_CONTENT)) result.hyperContent = HyperContent.fromJSON(json.getJSONObject(HYPER_CONTENT));
        // optString with a null default restores a missing public name as null rather than an
        // empty string.
        result.publicName = json.optString(PUBLIC_NAME, null);
        if (json.has(LIFE_CYCLE_POLICY)) result.lifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(LIFE_CYCLE_POLICY));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality ignores content, type and tags, so two versions of one message are equal and
        // count as one element in a set.
        return messageID.equals(((Message) o).messageID);
    }

    @Override
    public int hashCode() {
        // Hashes only the ID, consistent with equals.
        return Objects.hash(messageID);
    }

    @Override
    public String toString() {
        return "Message " + messageID + " " + messageType;
    }
}
