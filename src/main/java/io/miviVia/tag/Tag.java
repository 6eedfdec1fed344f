/*
 * Models a tag in one of four kinds (star, dot, hash, tapBack) and converts it to and from a
 * compact JSON object with one-letter keys. Factory methods fill only the fields each kind needs.
 * Star tags get a fresh TagID, an owner, a signature over a federation, conversation or message
 * ID's bytes, and an encoded public key, all from SecurityManager. Equality and hashing depend on
 * the kind, so tags can serve as map keys, as TagJournal uses them.
 */
package io.miviVia.tag;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;
import io.miviVia.message.MessageID;
import io.miviVia.security.SecurityManager;

import java.util.Objects;
import java.util.Base64;

public final class Tag {

    /**
     * Short JSON keys shared by toJSON and fromJSON; changing one stops previously written tags
     * from reading back correctly.
     */
    private static final String OWNER_ID = "a";
    private static final String TAG_ID = "b";
    private static final String TAG_NAME = "e";
    private static final String TAG_TYPE = "f";
    private static final String SIGNATURE = "g";
    private static final String TAP_BACK_TYPE = "h";
    private static final String PUBLIC_KEY = "i";

    public FederationID ownerID;
    /**
     * Set on star tags when they are issued, so that endpoints holding the same tag can be matched.
     */
    public TagID tagID;
    public String tagName;
    /**
     * These defaults stay when fromJSON finds no matching key, so a JSON object without the type
     * key reads back as a star tag and one without a tap-back key as unknown.
     */
    public TagType tagType = TagType.star;
    public byte[] signature;
    public TapBackType tapBackType = TapBackType.unknown;
    public byte[] publicKey;

    /**
     * The type is always written, and every other field only when set. Byte arrays become Base64
     * text, and an unknown tap-back type is left out, which fromJSON restores as the default
     * unknown.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(TAG_TYPE, tagType.name());
        if (ownerID != null) result.put(OWNER_ID, ownerID.toString());
        if (tagID != null) result.put(TAG_ID, tagID.toString());
        if (tagName != null) result.put(TAG_NAME, tagName);
        if (signature != null) result.put(SIGNATURE, Base64.getEncoder().encodeToString(signature));
        if (!TapBackType.unknown.equals(tapBackType)) result.put(TAP_BACK_TYPE, tapBackType.name());
        if (publicKey != null) result.put(PUBLIC_KEY, Base64.getEncoder().encodeToString(publicKey));

        return result;
    }

    /**
     * Walks only the keys present and ignores any it does not recognise. A type or tap-back name
     * that is not a constant of its enum becomes unknown instead of failing, while malformed
     * Base64 makes decode throw IllegalArgumentException.
     */
    public static Tag fromJSON(JSONObject json) {
        Tag result = new Tag();

        for (String key : json.keySet()) {
            switch (key) {
                case TAG_NAME:
                    result.tagName = json.getString(key);
                    break;
                case TAG_TYPE:
                    try {
                        result.tagType = TagType.valueOf(json.getString(key));
                    } catch (Exception ex) {
                        result.tagType = TagType.unknown;
                    }
                    break;
                case OWNER_ID:
                    result.ownerID = FederationID.fromString(json.getString(key));
                    break;
                case TAG_ID:
                    result.tagID = TagID.fromString(json.getString(key));
                    break;
                case SIGNATURE:
                    result.signature = Base64.getDecoder().decode(json.getString(key));
                    break;
                case TAP_BACK_TYPE:
                    try {
                        result.tapBackType = TapBackType.valueOf(json.getString(key));
                    } catch (Exception ex) {
                        result.tapBackType = TapBackType.unknown;
                    }
                    break;
                case PUBLIC_KEY:
                    result.publicKey = Base64.getDecoder().decode(json.getString(key));
                    break;
            }
        }
        return result;
    }

    /**
     * Every star tag gets a new TagID here, so two calls with the same arguments yield tags with
     * different IDs, though equals still treats them as equal because it compares only type and
     * owner for stars.
     */
    private static Tag createStarTag(String tagName, FederationID federationID, byte[] signature, byte[] encodedPublicKey) {
        Tag result = new Tag();
        result.tagType = TagType.star;
        result.tagID = new TagID();
        result.tagName = tagName;
        result.ownerID = federationID;
        result.signature = signature;
        result.publicKey = encodedPublicKey;
        return result;
    }

    /**
     * Owned by this endpoint: the counterparty's federation ID bytes are signed with this
     * endpoint's key, and this endpoint's encoded public key is attached.
     */
    public static Tag starTag(String tagName, FederationID counterPartyFederationID) {
        return createStarTag(tagName, EndpointFactory.getMyFederationID(),
                SecurityManager.getInstance().signDataWithMyKey(counterPartyFederationID.toByteArray()),
                SecurityManager.getInstance().getEncodedPublicKey());
    }

    /**
     * Issued on behalf of ownerID: federationID's bytes are signed through signDataWithOwnerKey
     * for that owner, and the key from getEncodedAuxPublicKey for the same owner is attached.
     */
    public static Tag starTag(String tagName, FederationID ownerID, FederationID federationID) {
        return createStarTag(tagName, ownerID,
                SecurityManager.getInstance().signDataWithOwnerKey(ownerID, federationID.toByteArray()),
                SecurityManager.getInstance().getEncodedAuxPublicKey(ownerID));
    }

    /**
     * Same as the counterparty variant, except that the conversation ID's bytes are what gets
     * signed.
     */
    public static Tag starTag(String tagName, ConversationID conversationID) {
        return createStarTag(tagName, EndpointFactory.getMyFederationID(),
                SecurityManager.getInstance().signDataWithMyKey(conversationID.toByteArray()),
                SecurityManager.getInstance().getEncodedPublicKey());
    }

    /**
     * Same again, signing the message ID's bytes instead.
     */
    public static Tag starTag(String tagName, MessageID messageID) {
        return createStarTag(tagName, EndpointFactory.getMyFederationID(),
                SecurityManager.getInstance().signDataWithMyKey(messageID.toByteArray()),
                SecurityManager.getInstance().getEncodedPublicKey());
    }


    /**
     * Dot and hash tags carry only a type and a name, with no owner, ID, signature or key, so
     * equals relies on the name alone for them.
     */
    public static Tag dotTag(String tagName) {
        Tag result = new Tag();
        result.tagType = TagType.dot;
        result.tagName = tagName;
        return result;
    }

    public static Tag hashTag(String tagName) {
        Tag result = new Tag();
        result.tagType = TagType.hash;
        result.tagName = tagName;
        return result;
    }

    /**
     * Records this endpoint as the owner, yet equals for tap-backs compares only tapBackType, so
     * tap-backs of the same type from different owners are equal.
     */
    public static Tag tabBack(TapBackType tapBackType) {
        Tag result = new Tag();
        result.tagType = TagType.tapBack;
        result.tapBackType = tapBackType;
        result.ownerID = EndpointFactory.getMyFederationID();
        return result;
    }

    @Override
    public String toString() {
        // Compact JSON text with no indentation; TagJournal builds its map keys from the same
        // form.
        return this.toJSON().toString(0);
    }

    /**
     * Private, so every tag comes from a factory method or fromJSON.
     */
    private Tag() {
    }

    public boolean isOwner(FederationID federationID) {
        // Dot and hash tags carry no owner
        return ownerID != null && ownerID.equals(federationID);
    }

    /**
     * A tag is of a flavor when its name is the flavor or starts with the flavor and a dot, as
     * "io.miviVia.replicator.team" is of the flavor "io.miviVia.replicator".
     */
    public boolean isTagFlavor(String flavor) {
        // A null name never matches any flavor. An empty flavor matches an empty name or any name
        // starting with a dot.
        return tagName != null && (tagName.equals(flavor) || tagName.startsWith(flavor + "."));
    }

    public TagType getTagType() {
        return tagType;
    }

    public boolean isStarTag() {
        return TagType.star.equals(tagType);
    }

    public boolean isHashTag() {
        return TagType.hash.equals(tagType);
    }

    public boolean isDotTag() {
        return TagType.dot.equals(tagType);
    }

    public boolean isTabBack() {
        return TagType.tapBack.equals(tagType);
    }

    /**
     * Tags of different types are never equal. Within a type, dot and hash tags compare names,
     * tap-backs compare tapBackType, and star tags compare only ownerID, so two star tags from one
     * owner with different names are equal. All unknown tags are equal to each other.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if ((other == null) || (this.getClass() != other.getClass())) return false;

        Tag tag = (Tag) other;
        if (! this.tagType.equals(tag.tagType)) return false;
        switch (this.tagType) {
            case dot,hash -> {
                return Objects.equals(this.tagName, tag.tagName);
            }
            case tapBack -> {
                return this.tapBackType.equals(tag.tapBackType);
            }
            case star -> {
                return Objects.equals(this.ownerID, tag.ownerID);
            }
            default -> {
                return true;
            }
        }
    }

    /**
     * The hash depends on tagType plus per-type fields. Because those fields are public and
     * mutable, changing any of them on a tag already used as a map key stops lookups from finding
     * it.
     */
    @Override
    public int hashCode() {
        switch (this.tagType) {
            case dot,hash -> {
                return Objects.hash(this.tagType, this.tagName);
            }
            case tapBack -> {
                return Objects.hash(this.tagType, this.tagName, this.tapBackType);
            }
            case star -> {
                return Objects.hash(this.tagType, this.ownerID);
            }
            default -> {
                return Objects.hash(this.tagType);
            }
        }
    }
}
