/*
 * Holds the two decision policies of my endpoint and moves them to and from a JSON object under
 * short keys, storing each policy by its enum constant name.
 */
package io.miviVia.endpoint;

import org.json.JSONObject;

/**
 * What my endpoint's user decided for it: how relationship requests and conversation invitations
 * are answered.
 */
public final class EndpointMetaData {

    private static final String CONNECTION_DECISION_POLICY = "b";
    private static final String CONVERSATION_DECISION_POLICY = "c";

    public DecisionPolicy connectionDecisionPolicy = DecisionPolicy.user;
    public DecisionPolicy conversationDecisionPolicy = DecisionPolicy.user;

    public JSONObject toJSON() {
        return new JSONObject().put(CONNECTION_DECISION_POLICY, connectionDecisionPolicy.name())
                .put(CONVERSATION_DECISION_POLICY, conversationDecisionPolicy.name());
    }

    public static EndpointMetaData fromJSON(final JSONObject json) {
        final EndpointMetaData result = new EndpointMetaData();
        // An absent key keeps the default of user; a name that matches no DecisionPolicy constant
        // makes valueOf throw IllegalArgumentException.
        if (json.has(CONNECTION_DECISION_POLICY)) result.connectionDecisionPolicy = DecisionPolicy.valueOf(json.getString(CONNECTION_DECISION_POLICY));
        if (json.has(CONVERSATION_DECISION_POLICY)) result.conversationDecisionPolicy = DecisionPolicy.valueOf(json.getString(CONVERSATION_DECISION_POLICY));
        return result;
    }
}
