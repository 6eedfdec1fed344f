/*
 * Carries the bytes of one chunk together with the conversation, the optional root message and the
 * root chunk they belong to, and turns it into a JSON object with one-letter keys and back. toJSON
 * and fromJSON mirror each other: the bytes travel as a Base64 string, and the root message key is
 * written only when it is set, so fromJSON gives back null when the key is absent. Equality and
 * hashing compare the bytes by content, not by array identity.
 */
package io.miviVia.content;

import io.miviVia.conversation.ConversationID;
import io.miviVia.message.MessageID;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

/**
 * The bytes of one chunk of chunked content, carried by a chunk message, with the conversation,
 * root message and root chunk it belongs to.
 */
public final class Chunk {

    /**
     * These one-letter keys are the names in the JSON form; changing one stops fromJSON from
     * reading any JSON already written with the old key.
     */
    private static final String CONVERSATION_ID = "a";
    private static final String ROOT_MESSAGE_ID = "b";
    private static final String ROOT_CHUNK_ID = "c";
    private static final String BYTE_ARRAY = "d";

    private final ConversationID conversationID;
    /**
     * Null when the root chunk sits in the conversation's own content.
     */
    private final MessageID rootMessageID;
    private final RootChunkID rootChunkID;
    public final byte[] byteArray;

    /**
     * The bytes are copied, so the caller may reuse its array.
     */
    public Chunk(final ConversationID conversationID, final MessageID rootMessageID, final RootChunkID rootChunkID, final byte[] byteArray) {
        this.conversationID = conversationID;
        this.rootMessageID = rootMessageID;
        this.rootChunkID = rootChunkID;
        // Because of the copy, a later change to the caller's array cannot change equals or
        // hashCode of this chunk.
        this.byteArray = byteArray.clone();
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject().put(CONVERSATION_ID, conversationID.toJSON()).put(ROOT_CHUNK_ID, rootChunkID.toString())
                .put(BYTE_ARRAY, Base64.getEncoder().encodeToString(byteArray));
        // The key is left out rather than set to JSON null, so the has() test in fromJSON turns it
        // back into a null rootMessageID.
        if (rootMessageID != null) result.put(ROOT_MESSAGE_ID, rootMessageID.toJSON());
        return result;
    }

    public static Chunk fromJSON(final JSONObject json) {
        return new Chunk(ConversationID.fromJSON(json.getJSONObject(CONVERSATION_ID)),
                json.has(ROOT_MESSAGE_ID) ? MessageID.fromJSON(json.getJSONObject(ROOT_MESSAGE_ID)) : null,
                RootChunkID.fromString(json.getString(ROOT_CHUNK_ID)), Base64.getDecoder().decode(json.getString(BYTE_ARRAY)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Chunk that = (Chunk) o;
        // Objects.equals is used because rootMessageID may be null, and Arrays.equals compares the
        // bytes one by one rather than the array references.
        return conversationID.equals(that.conversationID) && Objects.equals(rootMessageID, that.rootMessageID)
                && rootChunkID.equals(that.rootChunkID) && Arrays.equals(byteArray, that.byteArray);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with equals; putting the array itself into
        // Objects.hash would hash its identity.
        return Objects.hash(conversationID, rootMessageID, rootChunkID, Arrays.hashCode(byteArray));
    }
}
