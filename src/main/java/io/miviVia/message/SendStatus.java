package io.miviVia.message;

import io.miviVia.content.RootChunk;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The progress of content I posted: how many chunks and bytes each receiving federation reports
 * it holds.
 */
public final class SendStatus {

    private static final String CONVERSATION_ID = "a";
    private static final String ROOT_MESSAGE_ID = "b";
    private static final String ROOT_CHUNK = "c";
    private static final String TOTAL_BYTES = "d";
    private static final String TOTAL_CHUNKS = "e";

    /**
     * May be null; it is then left out of the JSON and read back as null.
     */
    public ConversationID conversationID;
    /**
     * Null when the root chunk sits in the conversation's own content.
     */
    public MessageID rootMessageID;
    public RootChunk rootChunk;
    /**
     * Keyed by receiving federation; the two maps are filled independently and need not have the
     * same keys.
     */
    public final ConcurrentMap<FederationID, Long> federationIDTotalBytes = new ConcurrentHashMap<>();
    public final ConcurrentMap<FederationID, Long> federationIDTotalChunks = new ConcurrentHashMap<>();

    public SendStatus(final ConversationID conversationID, final MessageID rootMessageID, final RootChunk rootChunk) {
        this.conversationID = conversationID;
        this.rootMessageID = rootMessageID;
        this.rootChunk = rootChunk;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject().put(ROOT_CHUNK, rootChunk.toJSON()).put(TOTAL_BYTES, toJSON(federationIDTotalBytes))
                .put(TOTAL_CHUNKS, toJSON(federationIDTotalChunks));
        if (conversationID != null) result.put(CONVERSATION_ID, conversationID.toJSON());
        if (rootMessageID != null) result.put(ROOT_MESSAGE_ID, rootMessageID.toJSON());
        return result;
    }

    /**
     * Writes each federation's total under its ID text; the private fromJSON helper reads it back
     * with FederationID.fromString.
     */
    private static JSONObject toJSON(final ConcurrentMap<FederationID, Long> map) {
        final JSONObject result = new JSONObject();
        map.forEach((federationID, total) -> result.put(federationID.toString(), total));
        return result;
    }

    public static SendStatus fromJSON(final JSONObject json) {
        // The root chunk is required, while the two IDs fall back to null when their keys are
        // absent.
        final SendStatus result = new SendStatus(
                json.has(CONVERSATION_ID) ? ConversationID.fromJSON(json.getJSONObject(CONVERSATION_ID)) : null,
                json.has(ROOT_MESSAGE_ID) ? MessageID.fromJSON(json.getJSONObject(ROOT_MESSAGE_ID)) : null,
                RootChunk.fromJSON(json.getJSONObject(ROOT_CHUNK)));
        // Both totals objects are required; getJSONObject throws JSONException when either is
        // missing.
        fromJSON(json.getJSONObject(TOTAL_BYTES), result.federationIDTotalBytes);
        fromJSON(json.getJSONObject(TOTAL_CHUNKS), result.federationIDTotalChunks);
        return result;
    }

    private static void fromJSON(final JSONObject json, final ConcurrentMap<FederationID, Long> map) {
        json.keySet().forEach(key -> map.put(FederationID.fromString(key), json.getLong(key)));
    }
}
