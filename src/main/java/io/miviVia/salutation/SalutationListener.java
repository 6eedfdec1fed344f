/*
 * Callback interface for salutation events: relationship and federation-join requests carrying a
 * transaction ID, received signets, introduction requests and rejections. Only salutationRejected
 * has a body, an empty default, so implementers must write the other four.
 */
package io.miviVia.salutation;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.TransactionID;
import io.miviVia.vortex.agents.Reason;

import java.util.List;

/** Told of salutations: requests for a relationship, signets, introductions, rejections. */
public interface SalutationListener {

    /**
     * The transaction ID ties the listener's later answer back to the pending request.
     */
    void requestRelationship(Endpoint endpoint, ConversationID conversationID, TransactionID transactionID);

    void requestToJoinFederation(Endpoint endpoint, TransactionID transactionID);

    void receiveSignet(String phoneNumber, String endpointName, Signet signet);

    void requestIntroduction(Endpoint requester, List<Endpoint> endpoints, List<FederationID> federationIDs);

    default void salutationRejected(FederationID federationID, EndpointID endpointID, Reason reason) {
    }
}
