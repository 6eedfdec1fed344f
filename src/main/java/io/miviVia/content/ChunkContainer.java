/*
 * Pairs a message ID with a byte or chunk offset and converts the pair to and from a compact JSON
 * object. The JSON uses single-letter keys.
 */
package io.miviVia.content;

import org.json.JSONObject;
import io.miviVia.message.MessageID;

public final class ChunkContainer {

    private static final String MESSAGE_ID = "a";
    private static final String OFFSET = "b";

    public MessageID messageID;
    public long offset;

    private ChunkContainer() {

    }

    public ChunkContainer(final MessageID messageID, final long offset) {
        this.messageID = messageID;
        this.offset = offset;
    }

    /**
     * This calls messageID.toJSON(), so messageID must be set before serializing.
     */
    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        result.put(MESSAGE_ID, messageID.toJSON());
        result.put(OFFSET, offset);
        return result;
    }

    /**
     * Keys other than the two known ones are skipped. A missing key leaves messageID null or
     * offset at 0, so a round trip through toJSON can then fail.
     */
    public static ChunkContainer fromJSON(final JSONObject json) {
        final ChunkContainer result = new ChunkContainer();
        json.keySet().forEach(key -> {
            switch (key) {
                case MESSAGE_ID:
                    result.messageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;
                case OFFSET:
                    result.offset = json.getLong(key);
                    break;
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
