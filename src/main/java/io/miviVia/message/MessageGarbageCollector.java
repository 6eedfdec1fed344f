/*
 * Purges unreferenced messages one at a time on a background thread that is fed by a blocking
 * queue of MessageIDs. Each queued ID is also added to MessageFactory.MESSAGE_REQUESTS and taken
 * out again when it is purged, cancelled or cleared. Additions, purges and cancellations are
 * followed by MessageFactory.writeBackMessageGarbageCollector, and toJSON and fromJSON turn the
 * pending list into JSON and back. A lock keeps a purge and a cancellation from running at the
 * same time.
 */
package io.miviVia.message;

import io.miviVia.content.BodyPart;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointFactory;
import org.json.JSONArray;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basic garbage collection system. Keeps track of unreferenced messages and sequentially
 * purges them.
 */
public final class MessageGarbageCollector {

    private static final Logger LOG = Logger.getLogger(MessageGarbageCollector.class.getSimpleName());
    private final LinkedBlockingQueue<MessageID> messagesToCollect = new LinkedBlockingQueue<>();
    private boolean keepRunning = true;
    private final ReentrantLock lock = new ReentrantLock();

    public MessageGarbageCollector() {
        init();
    }

    private void init(){
        // The worker waits five seconds before its first take, then blocks until an ID arrives.
        var thread = new Thread(() ->{
            try {TimeUnit.SECONDS.sleep(5); } catch (InterruptedException ignore) {}
            while (keepRunning) {
                try {
                    var messageID = messagesToCollect.take();
                    // Checked again after take, so the placeholder ID offered by shutdown wakes
                    // the thread without being purged.
                    if (keepRunning) {
                        // Holding the lock while purging keeps cancelCollectMessages from removing
                        // and relinking IDs in the middle of a purge.
                        lock.lock();
                        MessageFactory.purgeMessage(messageID);
                        MessageFactory.MESSAGE_REQUESTS.remove(messageID);
                        MessageFactory.writeBackMessageGarbageCollector();
                        //Leave a small pause
                        TimeUnit.MILLISECONDS.sleep(5);
                    }
                } catch (Exception e){
                    //Do nothing
                } finally {
                    // The lock may not be held here, for example when take was interrupted or
                    // keepRunning had turned false, and unlocking without holding it would throw
                    // IllegalMonitorStateException.
                    if (lock.isHeldByCurrentThread())
                        lock.unlock();
                }
            }
            LOG.log(Level.INFO, "Exiting message garbage collector thread");
        }, "Message Garbage Collector");
        thread.start();
    }

    public JSONArray toJSON(){
        var result = new JSONArray();
        messagesToCollect.forEach(messageID -> {
            result.put(messageID.toJSON());
        });
        return result;
    }

    public static MessageGarbageCollector fromJSON(JSONArray array){
        // The constructor already starts the worker. The HashSet drops duplicates, so an array
        // that lists the same ID twice yields one queued entry, and the array's order is not kept.
        var result = new MessageGarbageCollector();
        var messageIDs = new HashSet<MessageID>();
        for (int i = 0; i < array.length(); i++) {
            messageIDs.add(MessageID.fromJSON(array.getJSONObject(i)));
        }
        MessageFactory.MESSAGE_REQUESTS.addAll(messageIDs);
        result.messagesToCollect.addAll(messageIDs);
        return result;
    }

    public void collectMessages(List<MessageID> messageIDs){
        messageIDs.forEach(this::collectMessage);
    }

    public void collectMessage(MessageID messageID){
        // The ID is marked in MESSAGE_REQUESTS before it is queued; if the queue refuses it, the
        // mark is taken back so the two stay in step.
        MessageFactory.MESSAGE_REQUESTS.add(messageID);
        if (messagesToCollect.offer(messageID))
            MessageFactory.writeBackMessageGarbageCollector();
        else
            MessageFactory.MESSAGE_REQUESTS.remove(messageID);
    }

    public void cancelCollectMessages(ConversationID conversationID, List<MessageID> messageIDs){
        boolean changed = false;
        try {
            lock.lock();
            for (MessageID messageID : messageIDs) {
                // Only IDs that are still pending are acted on. If such a message can be fetched,
                // the chunk messages of its ROOT_CHUNK body parts are pulled from the queue too,
                // so the media's chunks are kept along with it.
                if (messagesToCollect.remove(messageID)) {
                    MessageFactory.MESSAGE_REQUESTS.remove(messageID);
                    MessageFactory.linkConversation(messageID, conversationID);
                    changed = true;
                    var message = MessageFactory.getMessage(messageID, false);
                    if (message != null){
                        var hyperContent = message.getHyperContent();
                        if (hyperContent != null){
                            hyperContent.getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK).forEach(bodyPart ->{
                                bodyPart.getRootChunk().chunkContainers.forEach(chunkContainer ->{
                                    if (messagesToCollect.remove(chunkContainer.messageID))
                                        MessageFactory.MESSAGE_REQUESTS.remove(chunkContainer.messageID);
                                });
                            });
                        }
                    }
                }
            }
        } finally {
            // The write-back runs after unlocking, and only when at least one ID was cancelled.
            lock.unlock();
            if (changed)
                MessageFactory.writeBackMessageGarbageCollector();
        }
    }

    public long getTotalMessagesToCollect(){
        return messagesToCollect.size();
    }

    public void clearMessagesToCollect(){
        // Unmarks each queued ID in MESSAGE_REQUESTS before emptying the queue.
        messagesToCollect.forEach(MessageFactory.MESSAGE_REQUESTS::remove);
        messagesToCollect.clear();
    }

    public void shutdown(){
        if (keepRunning) {
            keepRunning = false;
            // Empties the queue, then offers a placeholder ID built from this endpoint's
            // federation ID, so a worker blocked in take wakes up and finds keepRunning false.
            messagesToCollect.clear();
            messagesToCollect.offer(new MessageID(EndpointFactory.getMyFederationID()));
        }
    }
}
