/*
 * Holds the body parts of a message or conversation in the order they were added, plus at most one
 * chunk, offers lookups by content type, body part ID and URI, and turns both into JSON and back.
 * Every getter that returns a list builds a new one, so callers can change it without touching
 * this content; the BodyPart objects themselves are shared, and replaceBodyPartID changes one in
 * place. Equality compares the parts in order and the chunk.
 */
package io.miviVia.content;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content of a message or conversation: its body parts in order, or the one chunk of a chunk
 * message.
 */
public final class HyperContent {

    /**
     * The content type of real-time session data.
     */
    public static final String RTS_DATA = "12";

    private static final String BODY_PARTS = "a";
    private static final String CHUNK = "b";

    /**
     * A copy-on-write list lets the streams and forEach loops below iterate a stable snapshot
     * while another thread adds or removes parts.
     */
    private final List<BodyPart> bodyParts = new CopyOnWriteArrayList<>();
    private Chunk chunk;

    public HyperContent() {
    }

    public HyperContent(final BodyPart bodyPart) {
        bodyParts.add(bodyPart);
    }

    public HyperContent(final Collection<BodyPart> bodyParts) {
        this.bodyParts.addAll(bodyParts);
    }

    public HyperContent add(final BodyPart bodyPart) {
        bodyParts.add(bodyPart);
        return this;
    }

    /**
     * Only one chunk is kept; a second call replaces the first.
     */
    public HyperContent add(final Chunk chunk) {
        this.chunk = chunk;
        return this;
    }

    public boolean remove(final BodyPart bodyPart) {
        // Removes the first part equal to the argument; returns false when there is none.
        return bodyParts.remove(bodyPart);
    }

    /**
     * @return the one chunk of a chunk message, or null
     */
    public Chunk getChunk() {
        return chunk;
    }

    public List<BodyPart> getBodyParts() {
        // A fresh list each call, so adding to or removing from it leaves this content unchanged.
        return new ArrayList<>(bodyParts);
    }

    /**
     * @return a new list of the parts of those content types, in order
     */
    public List<BodyPart> getBodyPartsByMIMEType(final String... contentTypes) {
        final List<String> types = Arrays.asList(contentTypes);
        final List<BodyPart> result = new ArrayList<>();
        bodyParts.forEach(bodyPart -> {
            // List.contains compares with equals on the whole string, so the match is
            // case-sensitive and the result keeps the order of the parts.
            if (types.contains(bodyPart.contentType)) result.add(bodyPart);
        });
        return result;
    }

    public BodyPart getBodyPartByBodyPartID(final BodyPartID bodyPartID) {
        // The first part in list order with that ID wins; null when none matches.
        return bodyParts.stream().filter(bodyPart -> bodyPart.getBodyPartID().equals(bodyPartID)).findFirst().orElse(null);
    }

    public BodyPart getBodyPartByURI(final String uri) {
        // Objects.equals is used, so a null uri matches the first part whose uri is also null.
        return bodyParts.stream().filter(bodyPart -> Objects.equals(uri, bodyPart.uri)).findFirst().orElse(null);
    }

    public void replaceBodyPartID(final BodyPartID oldBodyPartID, final BodyPartID newBodyPartID) {
        final BodyPart bodyPart = getBodyPartByBodyPartID(oldBodyPartID);
        // An unknown old ID does nothing. The part is changed in place, so lists taken earlier
        // from getBodyParts see the new ID too.
        if (bodyPart != null) bodyPart.setBodyPartID(newBodyPartID);
    }

    /**
     * @return the most restrictive rating of the parts
     */
    public ContentRating getOverallContentRating() {
        // Enum.compareTo follows declaration order, so the constant declared last among the parts'
        // ratings wins; with no parts the result is U.
        return bodyParts.stream().map(bodyPart -> bodyPart.contentRating).max(Enum::compareTo).orElse(ContentRating.U);
    }

    /**
     * @return true when the content carries real-time session data
     */
    public boolean isRTSControl() {
        // Calling equals on the constant handles parts whose content type is null.
        return bodyParts.stream().anyMatch(bodyPart -> RTS_DATA.equals(bodyPart.contentType));
    }

    public JSONObject toJSON() {
        final JSONArray array = new JSONArray();
        bodyParts.forEach(bodyPart -> array.put(bodyPart.toJSON()));
        final JSONObject result = new JSONObject().put(BODY_PARTS, array);
        // The chunk key is left out when there is no chunk, and fromJSON's has() test then leaves
        // the chunk null.
        if (chunk != null) result.put(CHUNK, chunk.toJSON());
        return result;
    }

    public static HyperContent fromJSON(final JSONObject json) {
        final HyperContent result = new HyperContent();
        // getJSONArray throws when the key is missing, so the parts array must be present even
        // when empty; toJSON always writes it.
        final JSONArray array = json.getJSONArray(BODY_PARTS);
        for (int i = 0; i < array.length(); i++) {
            result.bodyParts.add(BodyPart.fromJSON(array.getJSONObject(i)));
        }
        if (json.has(CHUNK)) result.chunk = Chunk.fromJSON(json.getJSONObject(CHUNK));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HyperContent that = (HyperContent) o;
        // List.equals needs the same parts in the same order; the same parts in another order are
        // not equal.
        return bodyParts.equals(that.bodyParts) && Objects.equals(chunk, that.chunk);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bodyParts, chunk);
    }
}
