package io.miviVia.content;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

/**
 * One part of a HyperContent: a content type code, its bytes and the URI it is found under.
 */
public final class BodyPart {

    // Short JSON keys.
    private static final String CONTENT_TYPE = "a", CONTENT_BODY = "b", URI = "c";

    public String contentType;
    public byte[] contentBody;
    public String uri;

    public BodyPart(final String contentType, final byte[] contentBody, final String uri) {
        this.contentType = contentType;
        this.contentBody = contentBody;
        this.uri = uri;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject().put(CONTENT_TYPE, contentType);
        if (contentBody != null) result.put(CONTENT_BODY, Base64.getEncoder().encodeToString(contentBody));
        if (uri != null) result.put(URI, uri);
        return result;
    }

    public static BodyPart fromJSON(final JSONObject json) {
        return new BodyPart(json.getString(CONTENT_TYPE),
                json.has(CONTENT_BODY) ? Base64.getDecoder().decode(json.getString(CONTENT_BODY)) : null, json.optString(URI, null));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BodyPart that = (BodyPart) o;
        return contentType.equals(that.contentType) && Arrays.equals(contentBody, that.contentBody) && Objects.equals(uri, that.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contentType, Arrays.hashCode(contentBody), uri);
    }
}
