/*
 * Keeps the conversations this core holds in a static concurrent map, each backed by one virtual
 * file in the secure store, together with journals of outcast and deleted conversations and, on
 * the MCP, the publications waiting for their files. Local actions such as creating, inviting,
 * accepting, adding or deleting messages and publishing change the map, write the changed
 * conversation back, queue an event and send the conversation out; copies from other endpoints go
 * through handlePutConversation, which merges them into the held copy. Events wait in a blocking
 * queue drained by one daemon thread, so listeners run off the callers' threads in queue order.
 * startup fills the map and starts that thread; events queued before it wait in the queue.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.BodyPart;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.tag.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The conversations a core holds, kept in the secure store: creating one and inviting members,
 * joining one, the messages each references, outcasts and deletions, and the listeners told of
 * their changes, on one event thread.
 */
public final class ConversationFactory {
    private static final Logger LOG = Logger.getLogger(ConversationFactory.class.getSimpleName());

    /**
     * The one held copy per ID; every change is made on this object and then written back.
     */
    private static final ConcurrentMap<ConversationID, Conversation> CONVERSATIONS = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<ConversationChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * An unbounded queue, so queueEvent never blocks the caller.
     */
    private static final LinkedBlockingQueue<ConversationChangeEvent> EVENT_QUEUE = new LinkedBlockingQueue<>();
    /**
     * On the MCP: the publications waiting for their files, by conversation.
     */
    private static final ConcurrentMap<ConversationID, Publisher> PUBLISHERS = new ConcurrentHashMap<>();

    /**
     * Replaced in startup by the stored journal when its file is not empty; otherwise this empty
     * one stays.
     */
    private static OutcastConversationJournal outcastConversationJournal = new OutcastConversationJournal();
    private static DeletedConversationsJournal deletedConversationsJournal = new DeletedConversationsJournal();
    /**
     * Volatile so the dispatcher thread sees the false written by shutdown.
     */
    private static volatile boolean keepRunning = true;

    private ConversationFactory() {
    }

    /**
     * Reads the conversations and journals kept in the secure store and starts the event thread.
     */
    public static void startup() {
        // Each virtual file in the conversation directory holds one conversation; a file that
        // gives no payload is skipped.
        SecureFileSystem.getVirtualFiles(SecureFileSystem.CONVERSATION_VIRTUAL_DIRECTORY_NAME).forEach(virtualPath -> {
            final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
            if (payload != null) {
                final Conversation conversation = Conversation.fromJSON(payload.getJSONObject());
                CONVERSATIONS.put(conversation.getConversationID(), conversation);
            }
        });
        final SecureFile outcasts = SecureFileSystem.getSecureFile(SecureFileSystem.OUTCAST_CONVERSATIONS_FILE_NAME);
        // An empty file means no journal was saved yet, so the empty default journal stays.
        if (!outcasts.isEmpty()) outcastConversationJournal = OutcastConversationJournal.fromJSON(outcasts.getJSONObject());
        final SecureFile deleted = SecureFileSystem.getSecureFile(SecureFileSystem.DELETED_CONVERSATIONS_JOURNAL_FILE_NAME);
        if (!deleted.isEmpty()) deletedConversationsJournal = DeletedConversationsJournal.fromJSON(deleted.getJSONArray());
        // Publishers are restored only on the MCP; other endpoints never fill PUBLISHERS here.
        if (EndpointType.mcp.equals(MiviVia.getEndpointType())) {
            SecureFileSystem.getVirtualFiles(SecureFileSystem.PUBLISHER_VIRTUAL_DIRECTORY_NAME).forEach(virtualPath -> {
                final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
                if (payload != null) {
                    final Publisher publisher = Publisher.fromJSON(payload.getJSONObject());
                    PUBLISHERS.put(publisher.conversation.getConversationID(), publisher);
                }
            });
        }
        // Reset so that startup after a shutdown runs a new dispatcher.
        keepRunning = true;
        final Thread dispatcher = new Thread(ConversationFactory::dispatchEvents, "Conversation event dispatcher");
        // A daemon thread, so a dispatcher still waiting does not keep the JVM running.
        dispatcher.setDaemon(true);
        dispatcher.start();
        LOG.log(Level.INFO, "Restored {0} conversations", CONVERSATIONS.size());
    }

    /**
     * On the MCP: goes on with the publications that were under way.
     */
    public static void resumePublications() {
        PUBLISHERS.values().forEach(Publisher::resumePublication);
    }

    public static void shutdown() {
        // The flag is set before the marker is queued. Once the flag is false the loop stops after
        // the event it is handling, so events still queued, the marker included, may stay
        // undelivered; the marker's job is to wake a thread blocked in take.
        keepRunning = false;
        EVENT_QUEUE.add(ConversationChangeEvent.shutdown());
    }

    private static void dispatchEvents() {
        while (keepRunning) {
            try {
                // Blocks until an event arrives.
                final ConversationChangeEvent event = EVENT_QUEUE.take();
                // Each listener is called in registration order; the try inside the loop means one
                // listener that throws neither stops the others nor ends the thread.
                LISTENERS.forEach(listener -> {
                    try {
                        switch (event.eventType) {
                            case changed -> listener.conversationChanged(event.conversation, event.changeType, event.changeTarget, event.messageIDs);
                            // Deleted and outcasted events always pass an empty message list; the
                            // IDs are in messageIDs.
                            case deleted -> listener.conversationDeleted(event.conversation, event.changeTarget, Collections.emptyList(), event.messageIDs);
                            case outcasted -> listener.conversationOutcasted(event.conversationID, event.changeTarget, Collections.emptyList(), event.messageIDs);
                            case shutdown -> { }
                        }
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, "Exception while processing conversation event -> " + event, ex);
                    }
                });
            } catch (InterruptedException ex) {
                // An interrupt ends the thread for good; events queued later are not delivered
                // until startup runs again.
                LOG.log(Level.SEVERE, "Unable to dispatch conversation event", ex);
                return;
            }
        }
    }

    public static void queueEvent(final ConversationChangeEvent event) {
        EVENT_QUEUE.add(event);
    }

    public static void addChangeListener(final ConversationChangeListener listener) {
        // addIfAbsent means a listener registered twice is still called once per event.
        LISTENERS.addIfAbsent(listener);
    }

    public static void removeChangeListener(final ConversationChangeListener listener) {
        LISTENERS.remove(listener);
    }

    private static String getVirtualPath(final ConversationID conversationID) {
        // Each owner's conversations share a subdirectory named by the owner's file name, and the
        // file is named by the conversation's UUID.
        return SecureFileSystem.CONVERSATION_VIRTUAL_DIRECTORY_NAME + File.separator + conversationID.getOwner().getFileName()
                + File.separator + conversationID.getUuid();
    }

    private static void writeBackConversation(final Conversation conversation) {
        // The whole conversation is written again on every change.
        SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(conversation.toJSON()), getVirtualPath(conversation.getConversationID()));
    }

    /**
     * Sends the payload to every endpoint I hold of the conversation's subscribers, mine included.
     */
    private static void sendToSubscribers(final Conversation conversation, final Payload payload) {
        conversation.getSubscriberReferences().forEach(federationID -> Transporter.getInstance().sendToFederation(federationID, payload));
    }

    /**
     * @return the conversation, or null when I hold none of that ID
     */
    public static Conversation getConversation(final ConversationID conversationID) {
        // The null test matters because ConcurrentHashMap.get throws on a null key.
        return conversationID == null ? null : CONVERSATIONS.get(conversationID);
    }

    public static List<ConversationID> getAllConversationIDs() {
        return new ArrayList<>(CONVERSATIONS.keySet());
    }

    public static boolean isConversation(final ConversationID conversationID) {
        return CONVERSATIONS.containsKey(conversationID);
    }

    public static boolean isOutcast(final ConversationID conversationID) {
        return outcastConversationJournal.isOutcast(conversationID);
    }

    public static boolean doIHaveModeratorRightsTo(final ConversationID conversationID) {
        // The ID alone decides: only the owning federation has moderator rights, so no held copy
        // is needed.
        return conversationID.isOwner(EndpointFactory.getMyFederationID());
    }

    public static boolean doIHaveModeratorRightsTo(final Conversation conversation) {
        return doIHaveModeratorRightsTo(conversation.getConversationID());
    }

    public static boolean isMessageReferencedByAPost(final MessageID messageID) {
        // Scans every held conversation; a message counts when at least one post references it.
        return CONVERSATIONS.values().stream().anyMatch(conversation -> conversation.isPost() && conversation.referencesMessage(messageID));
    }

    /**
     * Starts a conversation owned by my federation; my other endpoints get it too. A StarDrop
     * conversation gives content readings; one with no introduction lets no subscriber ask to be
     * introduced to the others.
     */
    public static Conversation createConversation(final String title, final ConversationType conversationType, final boolean allowsReplies,
                                                  final boolean post, final boolean starDrop, final boolean noIntroduction) {
        // The current time is both the conversation's lastChanged and my federation's join time.
        final Conversation conversation = new Conversation(title, conversationType, allowsReplies, post, starDrop, noIntroduction,
                MiviVia.getSystemCurrentTimeMillis());
        // It is held and written back before it is sent, so my other endpoints' copies find a
        // stored original here.
        CONVERSATIONS.put(conversation.getConversationID(), conversation);
        writeBackConversation(conversation);
        queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.add, ChangeTarget.conversation, null));
        Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.putConversation(conversation));
        LOG.log(Level.INFO, "Created {0}", conversation);
        return conversation;
    }

    /**
     * Makes a conversation I own collect the messages given this hash or star tag; its subscribers
     * get the change.
     *
     * @return true when the conversation did not collect them yet
     */
    public static boolean addPublicMessageTag(final ConversationID conversationID, final Tag tag, final long when) {
        final Conversation conversation = getConversation(conversationID);
        if (conversation == null || !doIHaveModeratorRightsTo(conversation) || !conversation.addPublicMessageTag(tag, when)) return false;
        writeBackConversation(conversation);
        sendToSubscribers(conversation, Payload.putConversation(conversation));
        return true;
    }

    /**
     * Invites the federations to a conversation I own; each joins when it accepts.
     */
    public static void inviteToJoinConversation(final ConversationID conversationID, final List<FederationID> federationIDs) {
        final Conversation conversation = getConversation(conversationID);
        if (conversation == null || !doIHaveModeratorRightsTo(conversation)) {
            LOG.log(Level.WARNING, "Cannot invite to conversation {0}", conversationID);
            return;
        }
        // One payload with one timestamp is built and sent to every invited federation.
        final Payload payload = Payload.inviteToJoinConversation(conversation, MiviVia.getSystemCurrentTimeMillis());
        federationIDs.forEach(federationID -> Transporter.getInstance().sendToFederation(federationID, payload));
    }

    /**
     * Joins the conversation: keeps it, and tells its owner and my other endpoints.
     */
    public static void acceptConversation(final Conversation conversation, final long time) {
        final ConversationID conversationID = conversation.getConversationID();
        final FederationID myFederationID = EndpointFactory.getMyFederationID();
        // putIfAbsent keeps a copy already held, for instance one from my other endpoints, and
        // drops the invitation's copy.
        final Conversation existing = CONVERSATIONS.putIfAbsent(conversationID, conversation);
        final Conversation current = existing == null ? conversation : existing;
        // When my federation already subscribes, the first join time stays, but the copy is still
        // written back and sent out.
        current.addSubscriber(myFederationID, time);
        writeBackConversation(current);
        // Linking messages and the add event happen only when the conversation was not held
        // before.
        if (existing == null) {
            current.getMessageIDs().forEach(messageID -> MessageFactory.linkConversation(messageID, conversationID));
            queueEvent(ConversationChangeEvent.changed(current, ChangeType.add, ChangeTarget.conversation, null));
        }
        LOG.log(Level.INFO, "Joined {0}", current);
        // The owner hears of the acceptance, then my other endpoints get the copy, which they keep
        // because it now lists my federation as a subscriber.
        Transporter.getInstance().sendToFederation(conversationID.getOwner(), Payload.acceptConversation(conversationID, time));
        Transporter.getInstance().sendToFederation(myFederationID, Payload.putConversation(current));
    }

    /**
     * Declines an invitation; the owner is told.
     */
    public static void rejectConversation(final Conversation conversation, final long time) {
        LOG.log(Level.INFO, "Declined {0}", conversation);
        Transporter.getInstance().sendToFederation(conversation.getConversationID().getOwner(),
                Payload.rejectConversation(conversation.getConversationID(), time));
    }

    /**
     * A federation accepted my invitation: it becomes a subscriber, and every subscriber gets the
     * conversation as it now stands.
     */
    public static void handleAcceptConversation(final ConversationID conversationID, final FederationID federationID, final long time) {
        final Conversation conversation = getConversation(conversationID);
        // Only the owner records new subscribers, and only a federation that was not one yet leads
        // to a write, an event and a send.
        if (conversation != null && doIHaveModeratorRightsTo(conversation) && conversation.addSubscriber(federationID, time)) {
            writeBackConversation(conversation);
            queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.add, ChangeTarget.subscriber, null));
            // The new subscriber is already in the map, so it gets the full conversation along
            // with the others.
            sendToSubscribers(conversation, Payload.putConversation(conversation));
            // the MCP's copy of a post takes the member too, so what it sends to the members reaches it
            if (conversation.isPost()) Transporter.getInstance().sendToReplicator(Payload.putConversation(conversation));
        }
    }

    public static void handleRejectConversation(final ConversationID conversationID, final FederationID federationID) {
        LOG.log(Level.INFO, "Federation {0} declined conversation {1}", new Object[]{federationID, conversationID});
    }

    /**
     * A copy of a conversation from another endpoint: a new one is kept when my federation
     * subscribes to it, a known one takes what the copy adds.
     */
    public static void handlePutConversation(final Conversation conversation, final EndpointID sourceID) {
        final ConversationID conversationID = conversation.getConversationID();
        // Copies of outcast or deleted conversations are dropped, so a deletion here is not undone
        // by another endpoint's copy.
        if (isOutcast(conversationID) || deletedConversationsJournal.isDeleted(conversationID)) return;
        final Conversation existing = getConversation(conversationID);
        if (existing == null) {
            // A new conversation is kept only when my federation subscribes to it, or on the MCP,
            // which keeps every copy it gets.
            if (conversation.getTimeJoined(EndpointFactory.getMyFederationID()) >= 0 || MiviVia.getEndpointType().equals(EndpointType.mcp)) {
                CONVERSATIONS.put(conversationID, conversation);
                writeBackConversation(conversation);
                // Messages are linked after the conversation is in the map.
                conversation.getMessageIDs().forEach(messageID -> MessageFactory.linkConversation(messageID, conversationID));
                queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.add, ChangeTarget.conversation, null));
            } else {
                LOG.log(Level.FINE, "Ignoring conversation {0} from {1}, not subscribed", new Object[]{conversationID, sourceID});
            }
            return;
        }
        final Endpoint source = EndpointFactory.getEndpoint(sourceID);
        final FederationID sender = source == null ? null : source.getFederationID();
        // Copies from the owner, from my own federation, or arriving at the MCP keep all their
        // deletions. The filter works on the incoming copy before the merge, so the held journal
        // is never touched by the dropped deletions.
        if (!conversationID.isOwner(sender) && !EndpointFactory.getMyFederationID().equals(sender)
                && !EndpointType.mcp.equals(MiviVia.getEndpointType())) {
            // a member without moderator rights deletes only the messages its federation owns, at the owner and the members
            conversation.getMessageReferenceJournal().dropDeletions(messageID -> !messageID.isOwner(sender));
        }
        // Merge only adds subscribers, so a different count afterwards means at least one new
        // subscriber.
        final int subscribers = existing.getSubscriberReferences().size();
        // Taken before the merge so referencesChanged can work out which messages left.
        final List<MessageID> before = existing.getMessageIDs();
        final List<MessageID> added = existing.merge(conversation);
        final boolean subscribersChanged = subscribers != existing.getSubscriberReferences().size();
        // Written back after every merge, even when nothing changed.
        writeBackConversation(existing);
        if (subscribersChanged) queueEvent(ConversationChangeEvent.changed(existing, ChangeType.update, ChangeTarget.subscriber, null));
        referencesChanged(existing, before, added);
    }

    /**
     * Links the messages a merge added and unlinks those it removed.
     */
    private static void referencesChanged(final Conversation conversation, final List<MessageID> before, final List<MessageID> added) {
        final ConversationID conversationID = conversation.getConversationID();
        // removed is before minus the current list. With before [m1, m2, m3], after the merge [m1,
        // m3, m4] and added [m4], removed is [m2]; outcasts are left out of both lists, so they
        // never count as removed.
        final List<MessageID> removed = new ArrayList<>(before);
        removed.removeAll(conversation.getMessageIDs());
        added.forEach(messageID -> MessageFactory.linkConversation(messageID, conversationID));
        removed.forEach(messageID -> MessageFactory.unlinkConversation(messageID, conversationID));
        // Additions and removals go out as two separate events, each only when its list is not
        // empty.
        if (!added.isEmpty()) queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.add, ChangeTarget.message, added));
        if (!removed.isEmpty()) queueEvent(ConversationChangeEvent.deleted(conversation, ChangeTarget.message, removed));
    }

    /**
     * Another endpoint's message references of a conversation I hold, as synchronisation brings
     * them.
     */
    public static void handlePutMessageReferences(final ConversationID conversationID, final MessageReferenceJournal journal) {
        final Conversation conversation = getConversation(conversationID);
        if (conversation == null) return;
        final List<MessageID> before = conversation.getMessageIDs();
        final List<MessageID> added = conversation.mergeMessageReferences(journal);
        // Comparing the lists also catches deletions, which added does not show; when nothing
        // changed there is no write and no event.
        if (!added.isEmpty() || !before.equals(conversation.getMessageIDs())) {
            writeBackConversation(conversation);
            referencesChanged(conversation, before, added);
        }
    }

    public static OutcastConversationJournal getOutcastConversationJournal() {
        return outcastConversationJournal;
    }

    public static DeletedConversationsJournal getDeletedConversationsJournal() {
        return deletedConversationsJournal;
    }

    /**
     * References the message in the conversation; the subscribers get both.
     */
    public static void addMessageToConversation(final ConversationID conversationID, final MessageID parentMessageID, final Message message,
                                                final long time) {
        final Conversation conversation = getConversation(conversationID);
        if (conversation == null) {
            LOG.log(Level.WARNING, "Cannot add a message to unknown conversation {0}", conversationID);
            return;
        }
        final MessageID messageID = message.getMessageID();
        // When addReference returns false nothing further happens: no link, write, event or
        // sending.
        if (conversation.getMessageReferenceJournal().addReference(messageID, parentMessageID, time)) {
            MessageFactory.linkConversation(messageID, conversationID);
            if (message.getHyperContent() != null) {
                // the receivers' progress with my content comes back to the send status
                message.getHyperContent().getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK).forEach(bodyPart -> {
                    // Send status is made only for root chunks whose origin is this endpoint.
                    if (EndpointFactory.getMyEndpointID().equals(bodyPart.getRootChunk().originID)) {
                        MessageFactory.createSendStatus(conversationID, messageID, bodyPart.getRootChunk());
                    }
                });
            }
            writeBackConversation(conversation);
            queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.add, ChangeTarget.message, List.of(messageID)));
            // The conversation goes out before the message, so receivers hold the reference when
            // the message arrives.
            sendToSubscribers(conversation, Payload.putConversation(conversation));
            sendToSubscribers(conversation, Payload.putMessage(message));
            if (conversation.isPost()) {
                // the MCP holds a post and its messages: they go to it through my replicator
                Transporter.getInstance().sendToReplicator(Payload.putConversation(conversation));
                Transporter.getInstance().sendToReplicator(Payload.putMessage(message));
            }
        }
    }

    /**
     * Drops the messages from the conversation; the subscribers get the change.
     */
    public static void deleteMessagesFromConversation(final ConversationID conversationID, final List<MessageID> messageIDs, final long time) {
        final Conversation conversation = getConversation(conversationID);
        if (conversation == null) return;
        final List<MessageID> deleted = new ArrayList<>();
        messageIDs.forEach(messageID -> {
            // Only the IDs deleteReference accepts are unlinked and reported.
            if (conversation.getMessageReferenceJournal().deleteReference(messageID, time)) deleted.add(messageID);
        });
        if (!deleted.isEmpty()) {
            writeBackConversation(conversation);
            deleted.forEach(messageID -> MessageFactory.unlinkConversation(messageID, conversationID));
            queueEvent(ConversationChangeEvent.deleted(conversation, ChangeTarget.message, deleted));
            // Only the conversation is sent; the messages themselves are not deleted here.
            sendToSubscribers(conversation, Payload.putConversation(conversation));
        }
    }

    /**
     * Deletes the conversation here; it is not taken back from endpoints that still hold it.
     */
    public static void deleteConversation(final ConversationID conversationID) {
        // Removing first means a second call finds nothing and does nothing.
        final Conversation conversation = CONVERSATIONS.remove(conversationID);
        if (conversation != null) {
            // The journal entry is saved before the purge, so handlePutConversation ignores copies
            // of this conversation that arrive later.
            deletedConversationsJournal.addDeletedConversation(conversationID, MiviVia.getSystemCurrentTimeMillis());
            writeBackSecureFile(SecureFileSystem.DELETED_CONVERSATIONS_JOURNAL_FILE_NAME, deletedConversationsJournal.toJSON().toString(0));
            purge(conversation);
            // The object survives the purge, so getMessageIDs still reads its journal in memory
            // for the event.
            queueEvent(ConversationChangeEvent.deleted(conversation, ChangeTarget.conversation, conversation.getMessageIDs()));
        }
    }

    /**
     * Blocks the conversation for good: it is dropped and never taken back.
     */
    public static void outcastConversation(final ConversationID conversationID) {
        // When addOutcast returns false, nothing further happens.
        if (outcastConversationJournal.addOutcast(conversationID, MiviVia.getSystemCurrentTimeMillis())) {
            writeBackSecureFile(SecureFileSystem.OUTCAST_CONVERSATIONS_FILE_NAME, outcastConversationJournal.toJSON().toString(0));
            final Conversation conversation = CONVERSATIONS.remove(conversationID);
            // The event is queued even when no copy was held, then with an empty message list.
            final List<MessageID> messageIDs = conversation == null ? List.of() : conversation.getMessageIDs();
            if (conversation != null) purge(conversation);
            queueEvent(ConversationChangeEvent.outcasted(conversationID, ChangeTarget.conversation, messageIDs));
        }
    }

    private static void purge(final Conversation conversation) {
        SecureFileSystem.deleteVirtualFile(getVirtualPath(conversation.getConversationID()));
        // Unlinks each message that the conversation references, outcasts left out.
        conversation.getMessageIDs().forEach(messageID -> MessageFactory.unlinkConversation(messageID, conversation.getConversationID()));
    }

    private static void writeBackSecureFile(final String fileName, final String json) {
        final SecureFile secureFile = SecureFileSystem.getSecureFile(fileName);
        // The string is put first and then saved; without save the change stays only in memory.
        secureFile.putString(json);
        secureFile.save();
    }

    public static void messageAdded(final ConversationID conversationID, final MessageID messageID) {
        final Conversation conversation = getConversation(conversationID);
        // Only an event is queued; the conversation is not written back.
        if (conversation != null) queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.add, ChangeTarget.message, List.of(messageID)));
    }

    public static void messageUpdated(final Message message) {
        messageChanged(message.getMessageID(), ChangeTarget.message);
    }

    /**
     * Tells the listeners of each conversation that references the message.
     */
    public static void messageChanged(final MessageID messageID, final ChangeTarget changeTarget) {
        CONVERSATIONS.values().forEach(conversation -> {
            if (conversation.referencesMessage(messageID)) {
                // One event for each held conversation that references the message.
                queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.update, changeTarget, List.of(messageID)));
            }
        });
    }

    /**
     * An outcast message leaves every conversation here (Conversation.getMessageIDs leaves it out);
     * the references shared with the other subscribers keep it.
     */
    public static void messageOutcasted(final MessageID messageID) {
        CONVERSATIONS.values().forEach(conversation -> {
            if (conversation.referencesMessage(messageID)) {
                // Only listeners are told; the journals are not changed, so the reference stays
                // and is shared as before.
                queueEvent(ConversationChangeEvent.deleted(conversation, ChangeTarget.message, List.of(messageID)));
            }
        });
    }

    public static void updateMessageVote(final ConversationID conversationID, final Message message) {
        final Conversation conversation = getConversation(conversationID);
        if (conversation != null) {
            // Nothing happens when the conversation is not held.
            queueEvent(ConversationChangeEvent.changed(conversation, ChangeType.update, ChangeTarget.vote, List.of(message.getMessageID())));
        }
    }

    /**
     * Drops the conversation waiting for its files to be published, if there is one.
     */
    public static void deletePendingConversation(final ConversationID conversationID) {
        // The path uses only the UUID, unlike getVirtualPath, which adds the owner's directory.
        SecureFileSystem.deleteVirtualFile(SecureFileSystem.PENDING_PUBLICATION_VIRTUAL_DIRECTORY_NAME + File.separator + conversationID.getUuid());
    }

    /**
     * Publishes a post of mine through the core: the MCP takes its files, then the post.
     */
    public static void publishConversation(final ConversationID conversationID) {
        final Conversation conversation = getConversation(conversationID);
        if (conversation == null || !conversation.isPost() || !doIHaveModeratorRightsTo(conversation)) {
            LOG.log(Level.WARNING, "Cannot publish conversation {0}", conversationID);
            return;
        }
        // Written back first, so the held copy is stored before the MCP is asked to take it.
        writeBackConversation(conversation);
        // Each root chunk gets a send status with a null message ID, since the files belong to the
        // conversation's own content.
        conversation.getHyperContent().getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK).forEach(bodyPart ->
                MessageFactory.createSendStatus(conversationID, null, bodyPart.getRootChunk()));
        Transporter.getInstance().sendToReplicator(Payload.putConversation(conversation));
    }

    /**
     * On the MCP: a post to publish; its files are taken from their origin first. A post already
     * published takes the copy's changes.
     */
    public static void handlePublication(final Conversation conversation, final EndpointID sourceID) {
        // A conversation without content counts as having no files.
        final List<BodyPart> rootChunks = conversation.getHyperContent() == null ? List.of()
                : conversation.getHyperContent().getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK);
        // With no files to fetch, or with the post already held, the copy is simply merged as any
        // other.
        if (rootChunks.isEmpty() || isConversation(conversation.getConversationID())) {
            handlePutConversation(conversation, sourceID);
            return;
        }
        // The origin to fetch from is taken from the first root chunk only.
        final Publisher publisher = new Publisher(conversation, sourceID, rootChunks.get(0).getRootChunk().originID);
        // putIfAbsent means a second copy of a post whose publication is still waiting is ignored.
        if (PUBLISHERS.putIfAbsent(conversation.getConversationID(), publisher) == null) {
            LOG.log(Level.INFO, "Publishing {0} from {1}", new Object[]{conversation, sourceID});
            writeBackPublisher(publisher);
            publisher.resumePublication();
        }
    }

    /**
     * On the MCP: an endpoint connected or left; the publications from it go on or wait.
     */
    public static void updatePublishers() {
        // Each waiting publisher checks its connection again.
        PUBLISHERS.values().forEach(Publisher::updateConnectionStatus);
    }

    private static String getPublisherVirtualPath(final Publisher publisher) {
        return SecureFileSystem.PUBLISHER_VIRTUAL_DIRECTORY_NAME + File.separator + publisher.conversation.getConversationID().getUuid();
    }

    public static void writeBackPublisher(final Publisher publisher) {
        SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(publisher.toJSON()), getPublisherVirtualPath(publisher));
    }

    public static void purgePublisher(final Publisher publisher) {
        // The two-argument remove drops the entry only when it still maps to this publisher.
        PUBLISHERS.remove(publisher.conversation.getConversationID(), publisher);
        // The stored file is deleted even when the map held another publisher for that
        // conversation.
        SecureFileSystem.deleteVirtualFile(getPublisherVirtualPath(publisher));
    }
}
