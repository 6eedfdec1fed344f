/*
 * Collects a batch of database changes grouped by kind: federation revokes, outcasts and trust;
 * endpoint deletes and requests; conversation deletes, requests, outcasts, restores and
 * invitations; message additions, deletions, outcasts and requests; votes; markers; and tag
 * additions and deletions. The class has no behaviour beyond toString. Its final, package-private
 * collections are filled and read directly by other code in the same package. Most are plain
 * HashMap or HashSet, which are not thread-safe. messagesThatAreMissing and mediaMarkersToSet use
 * concurrent types.
 */
package io.miviVia.vortex.agents;

import io.miviVia.common.ConcurrentSortedArrayList;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.message.MediaMarker;
import io.miviVia.message.MessageID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class DatabaseChanges {
    
    /**
     * Each federation maps to one Long. Adding the same federation again replaces its earlier
     * value, so duplicate entries collapse to the last one.
     */
    final HashMap<FederationID, Long> federationsToRevoke = new HashMap<>();
    final HashMap<FederationID, Long> federationsToOutcast = new HashMap<>();
    /**
     * Sets hold each identifier at most once, so requesting the same federation, endpoint,
     * conversation or message twice leaves a single entry.
     */
    final HashSet<FederationID> federationsToRequestARelationshipWith = new HashSet<>();
    final HashSet<EndpointID> endpointsToDelete = new HashSet<>();
    final HashSet<EndpointID> endpointsToRequest = new HashSet<>();
    final HashMap<ConversationID, Long> conversationsToDelete = new HashMap<>();
    final HashSet<ConversationID> conversationsToRequest = new HashSet<>();
    /**
     * Nested per conversation: each federation to remove from that conversation carries its own
     * Long, so several removals can be queued for one conversation.
     */
    final HashMap<ConversationID, HashMap<FederationID, Long>> subscribersToDeleteFromAConversation = new HashMap<>();
    /**
     * Keyed by the Conversation object itself rather than its ID, so duplicate detection depends
     * on Conversation's equals and hashCode.
     */
    final HashMap<Conversation, Long> conversationsInvitedToJoin = new HashMap<>();
    final HashMap<ConversationID, HashMap<MessageID, Long>> messagesToDeleteFromAConversation = new HashMap<>();
    /**
     * Nested per conversation, then per message, each with a MessageStateContainer describing the
     * message to add.
     */
    final HashMap<ConversationID, HashMap<MessageID, MessageStateContainer>> messagesToAddToAConversation = new HashMap<>();
    /**
     * Holds one VoteStateMachine per conversation. A second put for the same conversation replaces
     * the first.
     */
    final HashMap<ConversationID, VoteStateMachine> conversationVotesToApply = new HashMap<>();
    final HashMap<ConversationID, MarkerStateContainer> markersToSend = new HashMap<>();
    final HashSet<MessageID> messagesToOutcast = new HashSet<>();    
    final HashSet<MessageID> messagesToRequest = new HashSet<>();
    /**
     * Kept ordered by ComparableMessageID::compareTo. The 0 is passed to the list's constructor
     * unchanged.
     */
    final ConcurrentSortedArrayList<ComparableMessageID> messagesThatAreMissing = new ConcurrentSortedArrayList<>(0, ComparableMessageID::compareTo);
    final HashMap<MessageID, VoteStateMachine> messageVotesToApply = new HashMap<>();
    
    final HashMap<ConversationID, Long> conversationsToOutcast = new HashMap<>();
    final HashMap<ConversationID, Long> conversationsToRestore = new HashMap<>();
    
    /**
     * Concurrent map, so media markers can be set while other code reads it, unlike the plain maps
     * around it.
     */
    final ConcurrentMap<RootChunkID, MediaMarker> mediaMarkersToSet = new ConcurrentHashMap<>();
    
    /**
     * Tags to attach, one TagContainer per federation, conversation, subscriber list, message list
     * or message.
     */
    final HashMap<FederationID, TagContainer> federationTagsToAdd = new HashMap<>();
    final HashMap<ConversationID, TagContainer> conversationTagsToAdd = new HashMap<>();
    final HashMap<ConversationID, TagContainer> conversationSubscribersTagsToAdd = new HashMap<>();
    final HashMap<ConversationID, TagContainer> conversationMessagesTagsToAdd = new HashMap<>();
    final HashMap<MessageID, TagContainer> messageTagsToAdd = new HashMap<>();
    
    /**
     * Mirror of the tag-addition maps, holding tags to remove for the same five kinds of target.
     */
    final HashMap<FederationID, TagContainer> federationTagsToDelete = new HashMap<>();
    final HashMap<ConversationID, TagContainer> conversationTagsToDelete = new HashMap<>();
    final HashMap<ConversationID, TagContainer> conversationSubscribersTagsToDelete = new HashMap<>();
    final HashMap<ConversationID, TagContainer> conversationMessagesTagsToDelete = new HashMap<>();
    final HashMap<MessageID, TagContainer> messageTagsToDelete = new HashMap<>();
    
    /**
     * Trust grants and withdrawals, each federation with a Long. A federation can appear in both
     * maps, since nothing here keeps them exclusive.
     */
    final HashMap<FederationID, Long> federationsToTrust = new HashMap<>();
    final HashMap<FederationID, Long> federationsToNoLongerTrust = new HashMap<>();
    
    @Override
    public String toString() {
        // Prints every collection in a fixed order using each collection's own toString. A large
        // batch therefore yields a very long string.
        return "DatabaseChanges{"
                + "federationsToRevoke=" + federationsToRevoke
                + ", federationsToOutcast=" + federationsToOutcast
                + ", federationsToRequestARelationshipWith=" + federationsToRequestARelationshipWith
                + ", endpointsToDelete=" + endpointsToDelete
                + ", endpointsToRequest=" + endpointsToRequest
                + ", conversationsToDelete=" + conversationsToDelete
                + ", conversationsToRequest=" + conversationsToRequest
                + ", subscribersToDeleteFromAConversation=" + subscribersToDeleteFromAConversation
                + ", conversationsInvitedToJoin=" + conversationsInvitedToJoin
                + ", conversationVotesToApply=" + conversationVotesToApply
                + ", messagesToDeleteFromAConversation=" + messagesToDeleteFromAConversation
                + ", messagesToAddToAConversation=" + messagesToAddToAConversation
                + ", messagesToOutcast=" + messagesToOutcast
                + ", messagesToRequest=" + messagesToRequest                
                + ", messagesThatAreMissing=" + messagesThatAreMissing                
                + ", messageVotesToApplied=" + messageVotesToApply
                + ", conversationsToOutcast=" + conversationsToOutcast
                + ", conversationsToRestore=" + conversationsToRestore
                + ", mediaMarkersToSet=" + mediaMarkersToSet
                + ", federationTagsToAdd=" + federationTagsToAdd
                + ", conversationTagsToAdd=" + conversationTagsToAdd
                + ", conversationSubscribersTagsToAdd=" + conversationSubscribersTagsToAdd
                + ", conversationMessagesTagsToAdd=" + conversationMessagesTagsToAdd
                + ", messageTagsToAdd=" + messageTagsToAdd
                + ", federationTagsToDelete=" + federationTagsToDelete
                + ", conversationTagsToDelete=" + conversationTagsToDelete
                + ", conversationSubscribersTagsToDelete=" + conversationSubscribersTagsToDelete
                + ", conversationMessagesTagsToDelete=" + conversationMessagesTagsToDelete
                + ", messageTagsToDelete=" + messageTagsToDelete
                + ", federationsToTrust=" + federationsToTrust
                + ", federationsToNoLongerTrust=" + federationsToNoLongerTrust
                + '}';
    }
    
}
