/*
 * Tracks conversations this node has been invited to but has not joined, keeps that set in a
 * secure file, and reacts to conversation events. A lazily created singleton first restores the
 * pending set from the "pendingConversations" secure file and then registers itself with
 * ConversationFactory as a change listener. handleInviteToJoinConversation rejects, accepts or
 * parks each invitation, based on outcast status and the local decision policy. Each add or remove
 * that changes the pending set rewrites the file under one lock. Later add, delete and outcast
 * events clear pending entries, and added or subscriber-changed conversations prompt introduction
 * requests to unknown subscriber federations.
 */
package io.miviVia.vortex.agents;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.Vote;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeEvent;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import org.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;
import io.miviVia.notification.Notification;
import io.miviVia.salutation.SalutationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConversationAgent implements ConversationChangeListener {
    
    private static final Logger LOG = Logger.getLogger(ConversationAgent.class.getSimpleName());
    /**
     * The in-memory pending set, keyed by conversation. Each put or remove that changes membership
     * is followed by writeBackPendingConversations, so the file follows this map.
     */
    private final ConcurrentMap<ConversationID, VortexConversationContainer> pendingConversations = new ConcurrentHashMap<>();
    /**
     * Serializes every read and rewrite of the pending-conversations secure file.
     */
    private static final Object FILE_LOCK = new Object();
    
    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization constructs it exactly once even under concurrent first calls.
     */
    private static class SingletonHelper {

        private static final ConversationAgent INSTANCE = new ConversationAgent();
    }

    public static ConversationAgent getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private ConversationAgent() {
        init();
    }    

    /**
     * Restoring before registering the listener means change callbacks already find the restored
     * entries.
     */
    private void init() {
        LOG.log(Level.INFO, "Starting Conversation Agent");
        restorePendingConversations();
        ConversationFactory.addChangeListener(this);
    }
            
    public boolean isPendingConversation(ConversationID conversationID) {
        return pendingConversations.containsKey(conversationID);
    }

    /**
     * An entry is kept only while its conversation is still unknown to ConversationFactory and we
     * have a relationship with its owner. Any other entry is dropped and the file is rewritten
     * without it.
     */
    private void restorePendingConversations() {
        // Set when any stored entry is discarded, so the file is rewritten only when its content
        // must shrink.
        boolean changed = false;
        synchronized (FILE_LOCK) {
            SecureFile secureFile = SecureFileSystem.getSecureFile("pendingConversations");
            if (!secureFile.isEmpty()) {
                JSONObject map = secureFile.getJSONObject();
                for (String cid : map.keySet()) {
                    ConversationID conversationID = ConversationID.fromString(cid);
                    // A null lookup means the invitation has not been resolved into a joined
                    // conversation yet.
                    if (ConversationFactory.getConversation(conversationID) == null) {
                        if (EndpointFactory.doIHaveARelationshipWith(conversationID.getOwner())) {
                            VortexConversationContainer container = VortexConversationContainer.fromJSON(map.getJSONObject(cid));
                            pendingConversations.put(conversationID, container);                            
                        } else {
                            LOG.log(Level.FINE, "Ignoring pending conversation {0}, no relationship to owner", conversationID);
                            changed = true;
                        }
                    } else {
                        LOG.log(Level.FINE, "Found pending conversation {0} that we already have resolved", conversationID);
                        changed = true;
                    }
                }
            }
        }
        // writeBackPendingConversations takes FILE_LOCK itself, so it runs after the restore block
        // has released the lock.
        if (changed) {
           writeBackPendingConversations(); 
        }
        if (!pendingConversations.isEmpty()) {
            LOG.log(Level.FINE, "Restored {0} pending conversations", pendingConversations.size());
        } else {   
            LOG.log(Level.FINE, "There are no pending conversations");
        }
    }

    /**
     * Serializes the whole map on every call instead of patching entries. When the map is empty
     * the file is deleted, and the next restore sees an empty file and restores nothing.
     */
    private void writeBackPendingConversations() {
        synchronized (FILE_LOCK) {
            SecureFile secureFile = SecureFileSystem.getSecureFile("pendingConversations");
            if (!pendingConversations.isEmpty()) {
                long start = MiviVia.getSystemCurrentTimeMillis();
                JSONObject map = new JSONObject();
                pendingConversations.forEach((conversationID, container) -> {
                    map.put(conversationID.toString(), container.toJSON());
                });
                secureFile.putJSON(map);
                secureFile.save();
                LOG.log(Level.FINE, "Saved pending {0} conversations in {1} ms", new Object[]{pendingConversations.size(), MiviVia.getSystemCurrentTimeMillis() - start});
            } else if (secureFile.delete()) {
                LOG.log(Level.FINE, "Removed pending conversations file");
            }
        }
    }

    /**
     * Returns the map's live values view, not a copy, so callers see later additions and removals.
     */
    public Collection<VortexConversationContainer> getPendingConversations() {
        return pendingConversations.values();
    }

    private void userDeletedConversation(ConversationID conversationID, boolean wasPending) {
        LOG.log(Level.FINE, "Learning for deleting conversation {0}", conversationID);
    }

    private void userAcceptedConversation(Conversation conversation) {
        LOG.log(Level.FINE, "Learning for accepting conversation {0}", conversation.getConversationID());
    }

    public void shutdown() {
        LOG.log(Level.INFO, "Shut down");
    }

    /**
     * Example: title "Plans" gives " about [Plans]". A null or empty title gives " between [" plus
     * getSyntheticTitle(4) plus "]".
     */
    private String getDescription(Conversation conversation) {
        String title = conversation.getTitle();
        String description = null;
        if (title != null && !title.isEmpty()) {
            description = " about [" + title + "]";
        }
        if (description == null) {
            description = " between [" + conversation.getSyntheticTitle(4) + "]";
        }
        return description;
    }

    public void handleInviteToJoinConversation(Conversation conversation, long time) {        
        // Outcast conversations are rejected before any policy is consulted.
        if (ConversationFactory.isOutcast(conversation.getConversationID())) {
            ConversationFactory.rejectConversation(conversation, time);
        } else {
            switch (EndpointFactory.getMyMetaData().conversationDecisionPolicy) {
                case autonomic:
                    // Existence is checked before accepting, so the accept notification is sent
                    // only when the conversation is newly joined.
                    boolean existingConversation = ConversationFactory.isConversation(conversation.getConversationID());
                    // Uses the later of now and the invite time. For example, now 1000 and time
                    // 1500 gives 1500, so the acceptance never predates the invitation.
                    ConversationFactory.acceptConversation(conversation, Math.max(MiviVia.getSystemCurrentTimeMillis(), time));
                    if (!existingConversation) {
                        MiviVia.getInstance().sendSystemNotification(
                            EndpointFactory.getMyEndpointID(),
                            Notification.vortexAcceptConversation(conversation.getConversationID(), Reason.existingConversation));
                    }
                    // Clears any earlier pending entry for this conversation. This is a no-op,
                    // with no file write, if none exists.
                    removePendingConversation(conversation.getConversationID());
                    break;
                case user:
                    LOG.log(Level.FINE, "User must decide about joining conversation {0}", conversation.getConversationID());
                    // The user policy parks the invitation with a single userDecisionPolicy reason
                    // counted as 1.
                    Map<Reason, Long> reasons = new HashMap<>();
                    reasons.put(Reason.userDecisionPolicy, 1L);
                    addPendingConversation(conversation, reasons);
                    // Queues an invite change event so listeners are told a decision is waiting.
                    ConversationFactory.queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.invite, ChangeTarget.conversation, null));
                    break;
                case vortex:
                    reasons = new HashMap<>();
                    reasons.put(Reason.lackOfKnowledge, 1L);
                    // addPendingConversation returns true only for a conversation not already
                    // pending, so the "cannot accept" notification goes out once per invitation. A
                    // repeat invite for an existing conversation instead triggers an accept
                    // notification.
                    if (addPendingConversation(conversation, reasons)) {
                        MiviVia.getInstance().sendSystemNotification(
                            EndpointFactory.getMyEndpointID(),
                            Notification.vortexCanNotAcceptConversation(conversation.getConversationID(), Reason.lackOfKnowledge));
                    } else if (ConversationFactory.isConversation(conversation.getConversationID())) {
                        MiviVia.getInstance().sendSystemNotification(
                            EndpointFactory.getMyEndpointID(),
                            Notification.vortexAcceptConversation(conversation.getConversationID(), Reason.existingConversation));
                    }
                    // The invite event is queued whichever notification was sent, including when
                    // none was.
                    ConversationFactory.queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.invite, ChangeTarget.conversation, null));
                    break;
                default:
                    break;
            }
        }
    }

    private void resolveAnonymousSubscribers(Conversation conversation) {
        // Introductions are never requested for conversations marked no-introduction or post.
        if (conversation.isNoIntroduction() || conversation.isPost()) {
            LOG.log(Level.FINER, "Conversation {0} does not allow introductions", conversation.getConversationID());
        } else {
            LOG.log(Level.FINE, "Attempting to resolve anonymous subscribers for conversation {0}", conversation.getConversationID());
            FederationID myFederationID = EndpointFactory.getMyFederationID();
            ArrayList<FederationID> federationsToConnectTo = new ArrayList<>();
            // Collects subscriber federations that are neither outcast nor already related.
            // Federations that fail the ordering test below are left out.
            conversation.getSubscriberReferences().forEach(federationID -> {
                if (!EndpointFactory.isOutcast(federationID)) {
                    if (!EndpointFactory.doIHaveARelationshipWith(federationID)) {
                        // Only request a connection when my federation ID is less than or equal to the target federation ID.
                        if (myFederationID.lessThanOrEqualTo(federationID)) {
                            federationsToConnectTo.add(federationID);
                        }
                    }
                }
            });
            // The notification is sent before the introduction request, and nothing happens when
            // no federation qualifies.
            if (!federationsToConnectTo.isEmpty()) {
                LOG.log(Level.FINE, "Detected {0} anonymous subscribers in conversation {1}", new Object[]{federationsToConnectTo.size(), conversation.getConversationID()});
                MiviVia.getInstance().sendSystemNotification(
                    EndpointFactory.getMyEndpointID(),
                    Notification.vortexRequestingIntroductions(conversation.getConversationID(),
                            federationsToConnectTo, Reason.existingConversation));
                SalutationManager.getInstance().requestIntroduction(conversation, federationsToConnectTo);
            } else {
                LOG.log(Level.FINER, "There are no anonymous subscribers in conversation {0}", conversation.getConversationID());
            }
        }
    }

    /**
     * put always replaces the stored container. The file is rewritten and true returned only when
     * the key was new, so a replaced container for an already pending conversation reaches the
     * file only on a later write.
     */
    private boolean addPendingConversation(Conversation conversation, Map<Reason, Long> reasons) {
        if (pendingConversations.put(conversation.getConversationID(), new VortexConversationContainer(conversation, reasons)) == null) {
            writeBackPendingConversations();
            return true;
        }
        return false;
    }

    /**
     * Returns true only if the conversation was pending. Only then is the file rewritten.
     */
    public boolean removePendingConversation(ConversationID conversationID) {
        if (pendingConversations.remove(conversationID) != null) {
            writeBackPendingConversations();
            return true;
        }
        return false;
    }
    
    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
        // Events for conversations this federation owns are ignored, because pending tracking and
        // introductions only concern conversations owned by others.
        if (conversation.isOwner(EndpointFactory.getMyFederationID())) {
            return;
        }
        switch (changeType) {
            case add:
                switch (changeTarget) {
                    case conversation:
                        LOG.log(Level.FINER, "Added new conversation");
                        // A newly added conversation that was pending counts as an accepted
                        // invitation. In either case its subscribers are then checked for
                        // introductions.
                        if (removePendingConversation(conversation.getConversationID())) {
                            LOG.log(Level.FINER, "Removed conversation {0} from pending", conversation.getConversationID());
                            userAcceptedConversation(conversation);
                        }
                        resolveAnonymousSubscribers(conversation);
                        break;
                    case subscriber:
                        LOG.log(Level.FINER, "Handling a change in subscribers for conversation {0}", conversation.getConversationID());
                        resolveAnonymousSubscribers(conversation);
                        break;
                    default:
                        break;
                }
                break;
            case update:
                // For updates, only subscriber changes matter. Other update targets fall through
                // without action.
                if (ChangeTarget.subscriber.equals(changeTarget)) {
                    LOG.log(Level.FINER, "Handling a change in subscribers for conversation {0}", conversation.getConversationID());
                    resolveAnonymousSubscribers(conversation);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        // Only whole-conversation deletions of conversations owned by others clear pending state.
        // Message or subscriber deletions are ignored.
        if (ChangeTarget.conversation.equals(changeTarget)) {    
            ConversationID conversationID = conversation.getConversationID();
            if (!conversation.isOwner(EndpointFactory.getMyFederationID())) {
                LOG.log(Level.FINER, "Detected the removal of a conversation I do not own {0}", conversationID);
                boolean wasPending = removePendingConversation(conversationID);
                userDeletedConversation(conversationID, wasPending);
            }
        }
    }

    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        // Same handling as conversationDeleted, but it uses the ID's own owner check because no
        // Conversation object is supplied.
        if (ChangeTarget.conversation.equals(changeTarget)) {    
            if (!conversationID.isOwner(EndpointFactory.getMyFederationID())) {
                LOG.log(Level.FINER, "Detected the removal of a conversation I do not own {0}", conversationID);
                boolean wasPending = removePendingConversation(conversationID);
                userDeletedConversation(conversationID, wasPending);
            }
        }
    }

    @Override
    public void voteChanged(ConversationID conversationID, Vote currentVote, long deltaChange) {}
    
}
