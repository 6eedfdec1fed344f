/*
 * A mutable part of content with public fields. toJSON always writes the type, part ID,
 * distribution policy and rating; it writes the body (as Base64), URI, description and root chunk
 * only when they are non-null. fromJSON reverses this and overwrites the defaults set at
 * construction. The constructors all go through the three-argument one; the root-chunk form adds a
 * RootChunk and takes its rating.
 */
package io.miviVia.content;

import io.miviVia.policy.DistributionPolicy;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

/**
 * One part of a HyperContent: a content type code ("0" text, "1" html, "12" real-time session
 * data, "13" root chunk, "18" file name, ...), its bytes and the URI it is found under.
 */
public final class BodyPart {

    /**
     * The content type of a part that describes chunked content.
     */
    public static final String ROOT_CHUNK = "13";

    private static final String CONTENT_TYPE = "a";
    private static final String CONTENT_BODY = "b";
    private static final String URI = "c";
    private static final String BODY_PART_ID = "d";
    private static final String DISTRIBUTION_POLICY = "e";
    private static final String CONTENT_DESCRIPTION = "f";
    private static final String CONTENT_RATING = "g";
    private static final String ROOT_CHUNK_KEY = "h";

    public String contentType;
    public byte[] contentBody;
    public String uri;
    public String contentDescription;
    /**
     * Default rating and policy for new parts; fromJSON replaces both with the stored values.
     */
    public ContentRating contentRating = ContentRating.U;
    public DistributionPolicy distributionPolicy = DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;
    /**
     * fromJSON replaces this with the stored ID, so a JSON round trip keeps the part's ID.
     */
    private BodyPartID bodyPartID = new BodyPartID();
    private RootChunk rootChunk;

    public BodyPart(final String contentType, final byte[] contentBody, final String uri) {
        this.contentType = contentType;
        this.contentBody = contentBody;
        this.uri = uri;
    }

    public BodyPart(final String contentType, final byte[] contentBody) {
        // The (String) cast selects the three-argument URI constructor; without it, a null would
        // also match the ContentRating overload.
        this(contentType, contentBody, (String) null);
    }

    public BodyPart(final String contentType, final String text) {
        // The text is encoded as UTF-8, and getText decodes with the same charset, so the text
        // comes back unchanged.
        this(contentType, text.getBytes(StandardCharsets.UTF_8), (String) null);
    }

    public BodyPart(final String contentType, final byte[] contentBody, final ContentRating contentRating) {
        this(contentType, contentBody, (String) null);
        this.contentRating = contentRating;
    }

    /**
     * A part that describes chunked content.
     */
    public BodyPart(final RootChunk rootChunk) {
        // A root-chunk part carries no body, so getSize returns 0 and getText returns null.
        this(ROOT_CHUNK, null, (String) null);
        this.rootChunk = rootChunk;
        this.contentRating = rootChunk.fileContentRating;
    }

    /**
     * @return the described chunked content, or null when this part holds none
     */
    public RootChunk getRootChunk() {
        return rootChunk;
    }

    public BodyPartID getBodyPartID() {
        return bodyPartID;
    }

    public void setBodyPartID(final BodyPartID bodyPartID) {
        this.bodyPartID = bodyPartID;
    }

    public BodyPart setURI(final String uri) {
        this.uri = uri;
        return this;
    }

    public BodyPart setContentDescription(final String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    public long getSize() {
        // Counts only the body bytes; a root chunk adds nothing to the size.
        return contentBody == null ? 0 : contentBody.length;
    }

    public String getText() {
        return contentBody == null ? null : new String(contentBody, StandardCharsets.UTF_8);
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject().put(CONTENT_TYPE, contentType).put(BODY_PART_ID, bodyPartID.toString())
                .put(DISTRIBUTION_POLICY, distributionPolicy.toJSON()).put(CONTENT_RATING, contentRating.name());
        // An empty body is written as an empty string and decodes back to an empty array, while a
        // null body is left out and reads back as null.
        if (contentBody != null) result.put(CONTENT_BODY, Base64.getEncoder().encodeToString(contentBody));
        if (uri != null) result.put(URI, uri);
        if (contentDescription != null) result.put(CONTENT_DESCRIPTION, contentDescription);
        if (rootChunk != null) result.put(ROOT_CHUNK_KEY, rootChunk.toJSON());
        return result;
    }

    public static BodyPart fromJSON(final JSONObject json) {
        final BodyPart result = new BodyPart(json.getString(CONTENT_TYPE),
                json.has(CONTENT_BODY) ? Base64.getDecoder().decode(json.getString(CONTENT_BODY)) : null, json.optString(URI, null));
        // getString and getJSONObject throw JSONException when the ID, policy or rating is
        // missing. The part ID and policy are always written, so output of toJSON reads back.
        result.bodyPartID = BodyPartID.fromString(json.getString(BODY_PART_ID));
        result.distributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(DISTRIBUTION_POLICY));
        result.contentRating = ContentRating.valueOf(json.getString(CONTENT_RATING));
        result.contentDescription = json.optString(CONTENT_DESCRIPTION, null);
        if (json.has(ROOT_CHUNK_KEY)) result.rootChunk = RootChunk.fromJSON(json.getJSONObject(ROOT_CHUNK_KEY));
        return result;
    }

    /**
     * Parts are equal by value; the part ID is left out, as a copy gets a new one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BodyPart that = (BodyPart) o;
        // Rating and distribution policy also take no part in equality. Arrays.equals counts two
        // null bodies as equal.
        return contentType.equals(that.contentType) && Arrays.equals(contentBody, that.contentBody) && Objects.equals(uri, that.uri)
                && Objects.equals(contentDescription, that.contentDescription) && Objects.equals(rootChunk, that.rootChunk);
    }

    @Override
    public int hashCode() {
        // Uses fields that are all compared in equals, so equal parts get equal hashes.
        return Objects.hash(contentType, Arrays.hashCode(contentBody), uri, rootChunk);
    }
}
