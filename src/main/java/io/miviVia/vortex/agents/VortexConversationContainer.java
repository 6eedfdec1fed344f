/*
 * Pairs a conversation with a map of reasons to values and converts both to and from JSON. Reasons
 * are stored by constant name and read back with Reason.valueOf.
 */
package io.miviVia.vortex.agents;

import io.miviVia.conversation.Conversation;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * A conversation invitation waiting for a decision, with the reasons it waits.
 */
public final class VortexConversationContainer {

    private static final String CONVERSATION = "a";
    private static final String REASONS = "b";

    public final Conversation conversation;
    public final Map<Reason, Long> reasons;

    public VortexConversationContainer(final Conversation conversation, final Map<Reason, Long> reasons) {
        this.conversation = conversation;
        // The map is copied, so later changes to the caller's map are not seen here. EnumMap's
        // constructor rejects an empty map that is not itself an EnumMap.
        this.reasons = new EnumMap<>(reasons);
    }

    public JSONObject toJSON() {
        final JSONObject reasonMap = new JSONObject();
        // The constant name is the key, which fromJSON must resolve again.
        reasons.forEach((reason, value) -> reasonMap.put(reason.name(), value));
        return new JSONObject().put(CONVERSATION, conversation.toJSON()).put(REASONS, reasonMap);
    }

    public static VortexConversationContainer fromJSON(final JSONObject json) {
        final JSONObject reasonMap = json.getJSONObject(REASONS);
        final Map<Reason, Long> reasons = new EnumMap<>(Reason.class);
        // valueOf throws for a name that is not a constant, so renaming a Reason breaks JSON that
        // was stored earlier.
        reasonMap.keySet().forEach(key -> reasons.put(Reason.valueOf(key), reasonMap.getLong(key)));
        return new VortexConversationContainer(Conversation.fromJSON(json.getJSONObject(CONVERSATION)), reasons);
    }
}
