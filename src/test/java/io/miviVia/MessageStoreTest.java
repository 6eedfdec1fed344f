/*
 * Both tests run against the in-process core. The first test pastes a copy of a message into
 * another conversation and then links the original to a further conversation. It then flushes and
 * clears the cache, and the original, reread from storage, must still list that conversation, so
 * the copy did not take over its metadata. The second test queues a large message and its chunk
 * container messages for collection, cancels the message, and expects nothing left to collect.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.content.BodyPart;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationType;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageGarbageCollector;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The paste buffer and the garbage collector of a core started as an app starts it. */
class MessageStoreTest extends InProcessCoreTest {

    private static Conversation create(final String title) {
        return ConversationFactory.createConversation(title, ConversationType.standard, true, false, false, false);
    }

    @Test
    void aPastedCopyLeavesTheOriginalItsOwnMetaData() throws Exception {
        final Conversation later = create("later");
        final Message original = MessageFactory.createMessage(create("from").getConversationID(), new HyperContent(new BodyPart("0", "original")),
                MessageType.normal, false, null);
        MessageFactory.addToPasteBuffer(List.of(original.getMessageID()));
        MessageFactory.copyFromPasteBuffer(create("to").getConversationID(), true, true);
        MessageFactory.linkConversation(original.getMessageID(), later.getConversationID());
        // Waiting for write-back and then clearing the cache makes the next lookup read the stored
        // metadata instead of the in-memory copy.
        MessageFactory.waitForWriteBackToComplete();
        MessageFactory.clearCache();
        assertTrue(MessageFactory.getReferencingConversationIDs(original.getMessageID()).contains(later.getConversationID()));
    }

    @Test
    void aCancelledCollectionKeepsTheChunksOfTheMessage() {
        final Conversation files = create("files");
        // The 1,200,000-byte attachment is stored in chunks whose containers each carry a message
        // ID. Those IDs are queued together with the message's own.
        final Message message = MessageFactory.createMessage(files.getConversationID(), null, null,
                List.of(new ContentDescriptor("a.bin", FileType.txt, new byte[1_200_000])), null);
        final List<MessageID> ids = new ArrayList<>(List.of(message.getMessageID()));
        message.getHyperContent().getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK).get(0).getRootChunk().chunkContainers.forEach(container -> ids.add(container.messageID));
        // a collector purges only 5 s after it starts, and this one is shut down before
        final MessageGarbageCollector collector = new MessageGarbageCollector();
        try {
            collector.collectMessages(ids);
            // The cancel names only the message, so it must also release the chunk container IDs
            // queued with it for the pending count to reach zero.
            collector.cancelCollectMessages(files.getConversationID(), List.of(message.getMessageID()));
            assertEquals(0, collector.getTotalMessagesToCollect());
        } finally {
            // It runs in finally, so a failing assertion still stops the collector.
            collector.shutdown();
        }
    }
}
