/*
 * Builds notices about endpoints, federations and conversations, each made of a type, a reason and
 * an optional subject, and turns them to and from JSON. Each factory method fixes the type and
 * passes its ID as the subject, which the constructor keeps as text. toJSON writes the type and
 * reason by enum name and adds the subject only when it is set; fromJSON reads them back, so a
 * notice survives a round trip with its subject as a string.
 */
package io.miviVia.notification;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.vortex.agents.Reason;
import org.json.JSONObject;

import java.util.List;

/**
 * A notice for the user of an endpoint: what happened, why, and what it is about.
 */
public final class Notification {

    /**
     * Constants are stored by name() and read back with valueOf, so renaming one breaks reading
     * JSON written under the old name.
     */
    public enum NotificationType {
        vortexDeletedEndpoint,
        vortexAcceptConnection,
        vortexCanNotAcceptConnection,
        vortexRejectedConnection,
        vortexFederating,
        vortexAcceptConversation,
        vortexCanNotAcceptConversation,
        vortexRequestingIntroductions,
        fraud
    }

    /**
     * The short JSON keys for type, reason and subject; toJSON and fromJSON must use the same
     * ones.
     */
    private static final String TYPE = "a";
    private static final String REASON = "b";
    private static final String SUBJECT = "c";

    public final NotificationType notificationType;
    public final Reason reason;
    /**
     * The ID the notice is about, as a string; null when it is about this endpoint itself.
     */
    public final String subject;

    private Notification(final NotificationType notificationType, final Reason reason, final Object subject) {
        this.notificationType = notificationType;
        this.reason = reason;
        // Any ID is kept as its toString text, so the notice holds no typed reference; null stays
        // null and becomes an absent key in toJSON.
        this.subject = subject == null ? null : subject.toString();
    }

    public static Notification vortexDeletedEndpoint(final EndpointID endpointID, final Reason reason) {
        return new Notification(NotificationType.vortexDeletedEndpoint, reason, endpointID);
    }

    public static Notification vortexAcceptConnection(final FederationID federationID, final Reason reason) {
        return new Notification(NotificationType.vortexAcceptConnection, reason, federationID);
    }

    public static Notification vortexCanNotAcceptConnection(final FederationID federationID, final Reason reason) {
        return new Notification(NotificationType.vortexCanNotAcceptConnection, reason, federationID);
    }

    public static Notification vortexRejectedConnection(final FederationID federationID, final Reason reason) {
        return new Notification(NotificationType.vortexRejectedConnection, reason, federationID);
    }

    public static Notification vortexFederating(final Reason reason) {
        return new Notification(NotificationType.vortexFederating, reason, null);
    }

    public static Notification vortexAcceptConversation(final ConversationID conversationID, final Reason reason) {
        return new Notification(NotificationType.vortexAcceptConversation, reason, conversationID);
    }

    public static Notification vortexCanNotAcceptConversation(final ConversationID conversationID, final Reason reason) {
        return new Notification(NotificationType.vortexCanNotAcceptConversation, reason, conversationID);
    }

    public static Notification vortexRequestingIntroductions(final ConversationID conversationID, final List<FederationID> federationIDs,
                                                             final Reason reason) {
        // The conversation ID and the list's text are joined with a space; for a usual list, ID C
        // with federations F1 and F2 gives "C [F1, F2]".
        return new Notification(NotificationType.vortexRequestingIntroductions, reason, conversationID + " " + federationIDs);
    }

    public static Notification fraud(final Reason reason) {
        return new Notification(NotificationType.fraud, reason, null);
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject().put(TYPE, notificationType.name()).put(REASON, reason.name());
        if (subject != null) result.put(SUBJECT, subject);
        return result;
    }

    public static Notification fromJSON(final JSONObject json) {
        // A missing subject key gives null through optString's default; a missing type or reason,
        // or a name no constant has, makes getString or valueOf throw.
        return new Notification(NotificationType.valueOf(json.getString(TYPE)), Reason.valueOf(json.getString(REASON)), json.optString(SUBJECT, null));
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
