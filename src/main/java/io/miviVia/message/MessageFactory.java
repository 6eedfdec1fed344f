/*
 * Keeps every message the local endpoint stores: an LRU cache backed by encrypted virtual files,
 * per-message metadata, tags, votes, viewer lists, outcasts, a paste buffer, chunked file content
 * and the transfer agents that fetch chunks. Writes go through queueMessageToSave, which caches
 * the message and queues it for a pool of write-back threads. Notifications go through queueEvent,
 * whose single dispatcher thread calls listeners in queue order. Messages that are not held
 * locally are requested asynchronously from the replicator or federation members, and replies come
 * back in through handlePutMessage. Transfer agents share one reentrant lock, with one agent
 * tracked as active and the rest waiting in a pending list.
 */
package io.miviVia.message;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.ConcurrentLRUCache;
import io.miviVia.common.Vote;
import io.miviVia.common.WriteBack;
import io.miviVia.content.BodyPart;
import io.miviVia.content.BodyPartID;
import io.miviVia.content.Chunk;
import io.miviVia.content.ChunkContainer;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.ContentRating;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.UpdateFailureReason;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.RTS;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagType;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.AutonomicSynchronizer;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MessageFactory {
  private final static Logger LOG = Logger.getLogger(MessageFactory.class.getSimpleName());
  private final static String META_DATA_FILE_NAME_EXTENSION = "-MetaData";
  /**
   * Listeners for one message ID. removeChangeListener drops an ID's entry once its list is empty,
   * so the map only holds IDs that still have listeners.
   */
  private final static ConcurrentMap<MessageID, CopyOnWriteArrayList<MessageChangeListener>> LISTENERS = new ConcurrentHashMap<>();
  private final static CopyOnWriteArrayList<MessageWriteBackListener> WRITE_BACK_LISTENERS = new CopyOnWriteArrayList<>();
  /**
   * Listeners registered with a null message ID. For changed and deleted events, the dispatcher
   * calls them after the per-message listeners.
   */
  private final static CopyOnWriteArrayList<MessageChangeListener> WILD_CARD_LISTENERS = new CopyOnWriteArrayList<>();
  private final static CopyOnWriteArrayList<PasteBufferListener> PASTE_BUFFER_LISTENERS = new CopyOnWriteArrayList<>();
  private final static CopyOnWriteArrayList<TransferChangeListener> TRANSFER_CHANGE_LISTENERS = new CopyOnWriteArrayList<>();
  private final static CopyOnWriteArrayList<MediaMarkerChangeListener> MEDIA_MARKER_CHANGE_LISTENERS = new CopyOnWriteArrayList<>();
  /**
   * Drained only by the "Message event dispatcher" thread, so listener callbacks never run on the
   * thread that queued the event, and they run in queue order. The queue is built without a bound,
   * so queueEvent's offer fails only if the queue reaches Integer.MAX_VALUE entries.
   */
  private final static BlockingQueue<MessageChangeEvent> EVENT_QUEUE = new LinkedBlockingQueue<>();
  /**
   * Message cache, created in allocateCaches with readMessage handed to it as the loader. It is
   * package-visible rather than private.
   */
  static ConcurrentLRUCache<MessageID, Message> CACHE;
  /**
   * Metadata cache, loaded through readMetaData. When nothing readable is on disk, that loader
   * also builds and saves fresh metadata, which is why conditionallyGetMetaData checks for the
   * message file first.
   */
  private static ConcurrentLRUCache<MessageID, MessageMetaData> META_DATA;
  /**
   * Holds, for each root chunk, the endpoint that last answered a chunk request with a message.
   * getChunk puts that endpoint first when it is still connected. Any failed attempt, a purge of
   * the agent, or a disconnect removes the entry.
   */
  private final static ConcurrentMap<RootChunkID,EndpointID> rootChunkIDToLastGoodSourceID=new ConcurrentHashMap<>();
  private final static long MAXIMUM_OUTCAST_ENTRIES=10_000;
  /**
   * FIFO of outcast IDs, persisted to the "outcastMessages" secure file. outcastMessage polls the
   * head once the size goes past MAXIMUM_OUTCAST_ENTRIES. For example, adding the 10,001st ID
   * drops the oldest one. getMessage, modifyMessage, handlePutHyperContent and handlePutMessage
   * all ignore IDs in this queue.
   */
  private final static ConcurrentLinkedQueue<MessageID> OUTCAST_MESSAGES=new ConcurrentLinkedQueue<>();
  private final static EndpointID MY_ENDPOINT_ID=EndpointFactory.getMyEndpointID();
  /**
   * IDs with a fetch in flight. getMessage and getChunk skip an ID that is already here.
   * tryNextDestination stops walking endpoints once the ID disappears, and handlePutMessage
   * removes the ID when the message arrives, which ends the chain.
   */
  final static CopyOnWriteArraySet<MessageID> MESSAGE_REQUESTS=new CopyOnWriteArraySet<>();
  /**
   * IDs the user copied. addToPasteBuffer only accepts messages owned by this federation, and
   * purgeMessage removes purged IDs and reports the new count.
   */
  private final static CopyOnWriteArraySet<MessageID> PASTE_BUFFER=new CopyOnWriteArraySet<>();
  private static MediaMarkerJournal mediaMarkerJournal;
  private static TransferredFileJournal transferredFileJournal;
  /**
   * Cleared once by shutdown. The event dispatcher, the transporter poll loop, chunk creation,
   * lazy loading and tryNextDestination all check it to stop work.
   */
  private static boolean keepRunning=true;
  /**
   * Set by zeroize and never reset in this class. Once set, getMessage stops starting lazy loads,
   * and getChunk and tryNextDestination stop fetching.
   */
  private static boolean zeroizerMode=false;
  /**
   * Root chunk ID, then transfer target, then agent. transferMessage uses computeIfAbsent at both
   * levels, so each (root chunk, target) pair has at most one agent.
   */
  private final static ConcurrentMap<RootChunkID,ConcurrentMap<TransferTarget,TransferAgent>> rootChunkIDToTransferTarget=new ConcurrentHashMap<>();
  /**
   * Role flags are read once when the class loads, so a role change later in the process does not
   * affect this class.
   */
  private final static boolean I_AM_AN_MCP=EndpointType.mcp.equals(MiviVia.getEndpointType());
  private final static boolean I_AM_A_THING=EndpointType.thing.equals(MiviVia.getEndpointType());
  private final static boolean I_AM_A_SERVER= DeviceType.server.equals(MiviVia.getDeviceType());
  /**
   * Upload progress per root chunk. createSendStatus adds entries, handleUpdateSendStatus updates
   * them, and each update is mirrored to a "sendStatus" virtual file so restoreSendStatuses can
   * reload it at the next start.
   */
  private final static ConcurrentMap<RootChunkID,SendStatus> rootChunkIDToSendStatus=new ConcurrentHashMap<>();
  /**
   * Flipped by the first call to transferMessage, getTransferAgents or getTransferAgent, so
   * restoreTransferAgents runs only once per process.
   */
  private final static AtomicBoolean restoredAgents=new AtomicBoolean();
  private final static boolean I_AM_A_REPLICATOR =EndpointType.replicator.equals(MiviVia.getEndpointType());
  /**
   * One named thread runs both WriteBack tasks, so saving the media marker journal and saving the
   * garbage collector state never overlap.
   */
  private final static ScheduledExecutorService executorService=Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix(MessageFactory.class.getSimpleName()));
  private static MessageGarbageCollector messageGarbageCollector;
  private final static WriteBack messageGarbageCollectorWriteBack;
  private final static WriteBack mediaMarkerWriteBack;
  /**
   * Containers waiting to be saved. A container whose message is null is a stop signal, and each
   * write-back server thread exits after taking one.
   */
  private final static LinkedBlockingQueue<MessageContainer> messageWriteBackQueue=new LinkedBlockingQueue<>();
  /**
   * IDs queued for write-back whose save has not finished. waitForWriteBackToComplete and shutdown
   * poll this set.
   */
  private final static Set<MessageID> messagesPendingWriteBack= ConcurrentHashMap.newKeySet();
  /**
   * Half the processors, with a minimum of two. For example, 8 processors give 4 threads, and 1, 2
   * or 3 processors give 2.
   */
  private final static int NUMBER_OF_WRITE_BACK_SERVERS =Math.max(Runtime.getRuntime().availableProcessors()/2,2);
  /**
   * Agents waiting for the single transfer slot, oldest first. selectNextTransferAgent always
   * takes index 0.
   */
  private final static CopyOnWriteArrayList<TransferAgent> agentsPendingResume=new CopyOnWriteArrayList<>();
  /**
   * Guards activeTransferAgent and agentsPendingResume. Because it is reentrant, methods that
   * already hold it can call selectNextTransferAgent or resumeTransferRequest, which lock it
   * again.
   */
  private static final ReentrantLock transferAgentLock =new ReentrantLock();
  /**
   * The agent currently holding the transfer slot on endpoints that are neither MCP nor server, or
   * null when the slot is free.
   */
  private static TransferAgent activeTransferAgent;
  static {
    // Caches are allocated before anything reads messages. Both WriteBack objects are built before
    // restoreMediaMarkerJournal, because its fallback path calls writeBackMediaMarkers, which uses
    // mediaMarkerWriteBack.
    allocateCaches();
    // Each run writes the whole media marker journal as JSON into the "mediaMarkers" secure file.
    // The file is obtained with createSecureFile, so it is written even if it does not exist yet.
    mediaMarkerWriteBack=new WriteBack(executorService,50,10,TimeUnit.MILLISECONDS,()->{
      SecureFile secureFile=SecureFileSystem.createSecureFile("mediaMarkers");
      secureFile.putJSON(mediaMarkerJournal.toJSON());
      secureFile.save();
      LOG.log(Level.FINER,"There are now {0} media markers", mediaMarkerJournal.mediaMarkers.size());
    });
    // Saves garbage collector state only when getSecureFile returns a file handle, and logs how
    // long the save took in nanoseconds.
    messageGarbageCollectorWriteBack=new WriteBack(executorService,50,10,TimeUnit.MILLISECONDS,()->{
      long start=System.nanoTime();
      SecureFile secureFile=SecureFileSystem.getSecureFile("messageGarbageCollector");
      if (secureFile!=null) {
        secureFile.putJSON(messageGarbageCollector.toJSON());
        secureFile.save();
        LOG.log(Level.FINER, "Saved message garbage collector state in {0} ns", System.nanoTime()-start);
      }
    });
    // Restores outcasts, send statuses, both journals and garbage collector state before the
    // write-back servers and background threads start, so those threads see the restored state.
    restoreOutcastMessages();
    restoreSendStatuses();
    restoreMediaMarkerJournal();
    restoreTransferredFileJournal();
    restoreMessageGarbageCollector();
    startMessageWriteBackServers();
    // Polls every 500 ms while the transporter is not ready. After each sleep it calls
    // getTransferAgents, and only the first such call restores saved agents. If the transporter is
    // already ready, the loop body never runs, and restoring is left to the first transfer API
    // call. Interrupts are ignored, and the loop ends once shutdown clears keepRunning.
    new Thread(()->{
      while (!Transporter.getInstance().isReady() && keepRunning) {
        try {
          TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {}
        if (keepRunning) {
          getTransferAgents();
        }
      }
    }).start();
    // Takes one event at a time and switches on its type. Each listener call has its own try
    // block, so an exception is logged and the remaining listeners still run. The loop ends when
    // shutdown clears keepRunning and its shutdown event wakes the blocked take.
    new Thread(()-> {
      while (keepRunning) {
        try {
          MessageChangeEvent event = EVENT_QUEUE.take();
          switch (event.eventType) {
          case writeBackQueueUpdate:
            WRITE_BACK_LISTENERS.forEach(listener -> {
              try {
                listener.writeBackQueueUpdate(event.messageID, event.changeType, event.queueDepth);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception white processing writeBackQueue -> " + event, ex);
              }
            });
            break;
          case mediaMarkerChanged:
            MEDIA_MARKER_CHANGE_LISTENERS.forEach(listener -> {
              try {
                listener.mediaMarkerChanged(event.rootChunkID, event.marker);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing mediaMarkerChanged -> " + event, ex);
              }
            });
            break;
          case transferUpdate:
            TRANSFER_CHANGE_LISTENERS.forEach(listener -> {
              try {
                listener.transferUpdate(event.conversationID, event.messageID, event.rootChunk, event.federationID, event.totalTransferred, event.totalBytesTransferred);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing transferUpdate -> " + event, ex);
              }
            });
            break;
          case transferAbortFederation:
            TRANSFER_CHANGE_LISTENERS.forEach(listener -> {
              try {
                listener.transferAbort(event.conversationID, event.messageID, event.rootChunk, event.federationID);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing transferAbortFederation -> " + event, ex);
              }
            });
            break;
          case transferAbortFile:
            TRANSFER_CHANGE_LISTENERS.forEach(listener -> {
              try {
                listener.transferAbort(event.conversationID, event.messageID, event.rootChunk);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing transferAbortFile -> " + event, ex);
              }
            });
            break;
          case transferComplete:
            TRANSFER_CHANGE_LISTENERS.forEach(listener -> {
              try {
                listener.transferComplete(event.conversationID, event.messageID, event.rootChunk,event.transferTarget,event.byteArray,event.fileName);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing transferComplete -> " + event, ex);
              }
            });
            break;
          case failedToGetChunk:
            TRANSFER_CHANGE_LISTENERS.forEach(listener -> {
              try {
                listener.failedToGetChunk(event.conversationID, event.messageID, event.rootChunk, event.chunkID);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing failedToGetChunk -> " + event, ex);
              }
            });
            break;
          case transferStatusChanged:
            TRANSFER_CHANGE_LISTENERS.forEach(listener -> {
              try {
                listener.transferStatusChanged(event.conversationID, event.messageID, event.rootChunk, event.transferStatus);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing transferStatusChanged -> " + event, ex);
              }
            });
            break;
          case pasteBufferChanged:
            PASTE_BUFFER_LISTENERS.forEach(listener -> {
              try {
                listener.pasteBufferChanged(event.bufferReady, event.bufferCount);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing notifyChanged", ex);
              }
            });
            break;
          case changed:
            // The list is null when nobody registered for this message ID. Wildcard listeners
            // still receive the event.
            final CopyOnWriteArrayList<MessageChangeListener> list = LISTENERS.get(event.messageID);
            if (list != null) {
              list.forEach(listener -> {
                try {
                  listener.messageChanged(event.message, event.changeType, event.changeTarget);
                } catch (Exception ex) {
                  LOG.log(Level.SEVERE, "Exception while processing notifyChanged -> " + event, ex);
                }
              });
            }
            WILD_CARD_LISTENERS.forEach(messageChangeListener -> {
              try {
                messageChangeListener.messageChanged(event.message, event.changeType, event.changeTarget);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing notifyChange for wildCard listener -> " + event, ex);
              }
            });
            break;
          case deleted:
            final CopyOnWriteArrayList<MessageChangeListener> deleteList = LISTENERS.get(event.messageID);
            if (deleteList != null) {
              deleteList.forEach(listener -> {
                try {
                  listener.messageDeleted(event.message, event.messageID, event.changeTarget);
                } catch (Exception ex) {
                  LOG.log(Level.SEVERE, "Exception while processing notifyDeleted -> " + event, ex);
                }
              });
            }
            WILD_CARD_LISTENERS.forEach(messageChangeListener -> {
              try {
                messageChangeListener.messageDeleted(event.message, event.messageID, event.changeTarget);
              } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Exception while processing notifyDeleted for wildCard listener -> " + event, ex);
              }
            });
            break;
          // This event only wakes the blocked take so that the loop checks keepRunning again.
          case shutdown:
            LOG.log(Level.FINE,"Event dispatcher shut down");
            break;
          default:
            LOG.log(Level.WARNING, "Unknown event -> {0}", event);
          }
        } catch (InterruptedException ex) {
          LOG.log(Level.SEVERE, "Unable to dispatch message event", ex);
        }
      }
      LOG.log(Level.INFO,"Exited Event Dispatch Thread");
    }, "Message event dispatcher").start();
  }
  /**
   * Wraps a message for the write-back queue. equals and hashCode delegate to the message, so
   * remove(new MessageContainer(m)) finds a queued container holding an equal message. A null
   * message marks shutdown.
   */
  static class MessageContainer {
    public final Message message;

    public MessageContainer(Message message) {
      this.message = message;
    }
    public boolean isShutdown() {
      return message==null;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      MessageContainer that = (MessageContainer) o;
      return Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
      return Objects.hash(message);
    }
  }
  /**
   * Each server blocks on the queue, saves the message, clears its pending mark, and reports the
   * new queue depth. Exceptions are swallowed so the thread keeps serving. A thread exits only
   * when it takes a null-message container, and shutdown offers exactly one per thread.
   */
  private static void startMessageWriteBackServers(){
    LOG.log(Level.INFO,"Starting {0} Message writeBack servers",NUMBER_OF_WRITE_BACK_SERVERS);
    for (int i=0;i<NUMBER_OF_WRITE_BACK_SERVERS;i++) {
      final int number = i;
      new Thread(() -> {
        while (true) {
          try {
            final MessageContainer messageContainer = messageWriteBackQueue.take();
            if (messageContainer.isShutdown()) {
              break;
            }
            saveMessage(messageContainer.message);
            final MessageID messageID=messageContainer.message.getMessageID();
            // The pending mark is cleared only after saveMessage returns, so
            // waitForWriteBackToComplete does not return while the file is still being written.
            messagesPendingWriteBack.remove(messageID);
            queueEvent(MessageChangeEvent.writeBackQueueUpdate(messageID,ChangeType.saved, messageWriteBackQueue.size()));
          } catch (Exception e) {
          }
        }
        LOG.log(Level.INFO, "Message writeBack {0} shutdown", number);
      }, "Message writeBack server " + i).start();
    }
  }
  /**
   * If an equal message is already queued, its container is removed and an update event reports
   * the depth after removal. Otherwise an add event reports the depth plus one. For example, a new
   * message with 4 queued reports 5, while a requeued message with 4 queued reports 3. The offer
   * then appends the new container. A null message is only offered, as a stop signal.
   */
  private static void queueMessageForWriteBack(Message message){
    final MessageContainer messageContainer=new MessageContainer(message);
    if (message!=null){
      final MessageID messageID=message.getMessageID();
      if (messageWriteBackQueue.remove(messageContainer)) {
        LOG.log(Level.FINE,"Replacing message writeBack for with newer version messageID {0}",message.getMessageID());
        queueEvent(MessageChangeEvent.writeBackQueueUpdate(messageID,ChangeType.update, messageWriteBackQueue.size()));
      } else {
        queueEvent(MessageChangeEvent.writeBackQueueUpdate(messageID,ChangeType.add, messageWriteBackQueue.size() + 1));
      }
      messagesPendingWriteBack.add(messageID);
    }
    messageWriteBackQueue.offer(messageContainer);
  }
  /**
   * Counts how many of the given IDs are still pending write-back. The cost is linear in the size
   * of the given set.
   */
  public static int getTotalMessagesPendingWriteBack(final Set<MessageID> messageIDs) {
    int result=0;
    for (MessageID messageID : messageIDs) {
      if (messagesPendingWriteBack.contains(messageID)) {
        result++;
      }
    }
    return result;
  }
  public static long getDirectorySize() {
    return SecureFileSystem.getVirtualDirectorySize("messages");
  }
  /**
   * Sizes both caches from the heap currently reserved (Runtime.totalMemory). Above 100 GB, a
   * replicator uses 20% divided by 650,000: 200 GB gives 61,538. Other roles use 10% divided by
   * 1,000: 200 GB gives 20,000,000. Otherwise the size is heap / 500,000 with a floor of 100. For
   * example, 1 GB gives 2,000 and 20 MB gives 100.
   */
  private static void allocateCaches() {
    final double totalMemory=Runtime.getRuntime().totalMemory();
    final int capacity;
    if (totalMemory>100_000_000_000d){
      if (I_AM_A_REPLICATOR) {
        //assume a 650K avg message size, assume 20% available
        capacity=(int)((totalMemory*.2)/650_000);
      } else {
        //assume a 1K avg message size, assume 10% available
        capacity=(int)((totalMemory*.1)/1000);
      }
    } else {
      capacity= (int) Math.max(totalMemory / 500_000, 100);
    }
    LOG.log(Level.INFO,"Set message LRU Cache capacity to {0}",capacity);
    CACHE = new ConcurrentLRUCache<>(MessageFactory::readMessage, capacity,0.75f,capacity, Runtime.getRuntime().availableProcessors());
    // The metadata cache's first size argument is fifty times the message capacity.
    META_DATA = new ConcurrentLRUCache<>(MessageFactory::readMetaData, capacity*50,0.75f,capacity, Runtime.getRuntime().availableProcessors());
  }
  /**
   * Loads outcast IDs from JSON. On malformed JSON the file is deleted, but any IDs already read
   * before the error stay in the queue.
   */
  private static void restoreOutcastMessages() {
    final SecureFile secureFile = SecureFileSystem.getSecureFile("outcastMessages");
    if (!secureFile.isEmpty()) {
      LOG.log(Level.FINE,"Detected outcast messages to load");
      try {
        JSONArray array = secureFile.getJSONArray();
        for (int i = 0; i < array.length(); i++) {
          OUTCAST_MESSAGES.add(MessageID.fromJSON(array.getJSONObject(i)));
        }
        LOG.log(Level.FINE,"There are {0} outcast messages",OUTCAST_MESSAGES.size());
      } catch (JSONException ex) {
        LOG.log(Level.WARNING,"Malformed outcastMessage file",ex);
        secureFile.delete();
      }
    } else {
      LOG.log(Level.FINER, "There are no outcast messages");
    }
  }
  /**
   * Returns early on a successful load. An empty or malformed file leads to a new journal, and the
   * write-back is scheduled so the file exists at the next start.
   */
  private static void restoreMediaMarkerJournal() {
    final SecureFile secureFile = SecureFileSystem.getSecureFile("mediaMarkers");
    if (!secureFile.isEmpty()) {
      LOG.log(Level.FINE,"Detected media markers to load");
      try {
        mediaMarkerJournal=MediaMarkerJournal.fromJSON(secureFile.getJSONObject());
        LOG.log(Level.FINE,"There are {0} media markers",mediaMarkerJournal.mediaMarkers.size());
        return;
      } catch (JSONException ex) {
        LOG.log(Level.WARNING,"Malformed media marker file",ex);
        secureFile.delete();
      }
    } else {
      LOG.log(Level.FINER, "There are no media markers");
    }
    mediaMarkerJournal = new MediaMarkerJournal();
    writeBackMediaMarkers();
  }
  /**
   * Same pattern as the media marker restore, except that the new journal is written right away on
   * the calling thread instead of through a WriteBack.
   */
  private static void restoreTransferredFileJournal() {
    final SecureFile secureFile = SecureFileSystem.getSecureFile("transferredFiles");
    if (!secureFile.isEmpty()) {
      LOG.log(Level.FINE,"Detected transferred files to load");
      try {
        transferredFileJournal=TransferredFileJournal.fromJSON(secureFile.getJSONObject());
        LOG.log(Level.FINE,"There are {0} transferred files",transferredFileJournal.journal.size());
        return;
      } catch (JSONException ex) {
        LOG.log(Level.WARNING,"Malformed transferred file journal file",ex);
        secureFile.delete();
      }
    } else {
      LOG.log(Level.FINER, "There are no transferred files");
    }
    transferredFileJournal = new TransferredFileJournal();
    writeBackTransferredFileJournal();
  }
  public static long getMediaMarker(RootChunkID rootChunkID) {
    return mediaMarkerJournal.getMediaMarker(rootChunkID);
  }
  /**
   * Only when the journal reports a change does the marker go to this federation's members (if
   * distributeChange is set) and become a mediaMarkerChanged event. Repeated or rejected updates
   * stay silent.
   */
  public static void setMediaMarker(RootChunkID rootChunkID,long marker,final long when,boolean distributeChange) {
    if (mediaMarkerJournal.setMediaMarker(rootChunkID,marker, when)) {
      if (distributeChange) {
        Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(),
          Payload.setMediaMarker(rootChunkID, new MediaMarker(marker,when)));
      }
      queueEvent(MessageChangeEvent.mediaMarkerChanged(rootChunkID,marker));
    }
  }
  /**
   * Returns createCopy's result instead of the live journal held by this class.
   */
  public static MediaMarkerJournal getMediaMarkerJournal() {
    return mediaMarkerJournal.createCopy();
  }
  public static String getTransferredFilePath(RootChunkID rootChunkID) {
    return transferredFileJournal.getTransferredFilePath(rootChunkID);
  }
  public static TransferredFileJournal getTransferredFileJournal() {
    return transferredFileJournal.createCopy();
  }
  public static boolean isFileTransferred(RootChunkID rootChunkID) {
    return transferredFileJournal.isFileTransferred(rootChunkID);
  }
  static void recordTransferredFile(final RootChunkID rootChunkID, String filePath) {
    transferredFileJournal.recordTransferredFile(rootChunkID,filePath);
  }
  public static long getMaximumCacheSize() {
    return CACHE.getMaximumSizeAllowed();
  }
  /**
   * Sums the sizes of the body parts of every cached message that has hyper content. Messages that
   * are only on disk are not counted.
   */
  public static long getTotalBytesInMessageCache() {
    final AtomicLong result=new AtomicLong();
    CACHE.forEach((messageID, message) -> {
      final HyperContent hyperContent=message.getHyperContent();
      if (hyperContent!=null) {
        Collection<BodyPart> bodyParts = hyperContent.getBodyParts();
        bodyParts.forEach(bodyPart -> result.addAndGet(bodyPart.getSize()));
      }
    });
    return result.get();
  }
  /**
   * The sizes are read before clearing so the log reports what was dropped. Messages still waiting
   * in the write-back queue can still be found there by readMessage.
   */
  public static void clearCache() {
    final int cacheSize=CACHE.size();
    final int metaDataSize=META_DATA.size();
    CACHE.clear();
    META_DATA.clear();
    LOG.log(Level.INFO, "Cleared {0} messages and {1} metaData objects from LRU caches", new Object[]{cacheSize,metaDataSize});
  }
  public static int getCacheSize() {
    return CACHE.size();
  }
  public static int getMetaDataCacheSize() {
    return META_DATA.size();
  }
  /**
   * Only logs. Calling it forces the class to load, which runs the static initializer and starts
   * the background threads.
   */
  public static void startup() {
    LOG.log(Level.FINE,"Startup");
  }
  /**
   * Guarded by keepRunning, so it acts only once. It queues one stop container per server behind
   * any messages already queued, clears listeners and pending events, then queues the shutdown
   * event to wake the dispatcher. It then polls until both the queue (stop containers included)
   * and the pending set are empty. The sleep between polls is three milliseconds per item, capped
   * at 3 s: 400 items sleep 1.2 s, 2,000 sleep 3 s.
   */
  public static void shutdown() {
    if (keepRunning) {
      keepRunning = false;
      LOG.log(Level.INFO,"Shutdown");
      for (int i=0;i<NUMBER_OF_WRITE_BACK_SERVERS;i++) {
        messageWriteBackQueue.offer(new MessageContainer(null));
      }
      LISTENERS.clear();
      PASTE_BUFFER_LISTENERS.clear();
      TRANSFER_CHANGE_LISTENERS.clear();
      MEDIA_MARKER_CHANGE_LISTENERS.clear();
      EVENT_QUEUE.clear();
      EVENT_QUEUE.offer(MessageChangeEvent.shutdown());
      MESSAGE_REQUESTS.clear();
      mediaMarkerWriteBack.shutdown();
      messageGarbageCollectorWriteBack.shutdown();
      messageGarbageCollector.shutdown();
      //wait if messages are pending a write back
      while (true) {
        final int totalMessagesPendingLeftToSave = Math.max(messageWriteBackQueue.size(), messagesPendingWriteBack.size());
        if (totalMessagesPendingLeftToSave == 0) {
          break;
        }
        LOG.log(Level.INFO, "Shutdown -> Total messages pending write back {0}", totalMessagesPendingLeftToSave);
        try {
          TimeUnit.MILLISECONDS.sleep(Math.min(totalMessagesPendingLeftToSave * 3, TimeUnit.SECONDS.toMillis(3)));
        } catch (InterruptedException e) {
          //ignore
        }
      }
      agentsPendingResume.clear();
    }
  }
  /**
   * Returns silently when the message is unavailable. Dot tags are stored through DotTagFactory
   * and, when added here, sent only to this federation. Other tags are stored in the message,
   * saved, and, when added here, sent to the message's recipients. Adding a star tag here also
   * consumes one starTagCreated token.
   */
  public static void handleAddTag(final Tag tag,final MessageID messageID,final long when,boolean iAddedTag) {
    final Message message = getMessage(messageID, false);
    if (message == null) {
      return;
    }
    boolean tagAdded = false;
    final MessageMetaData metaData = getMetaData(messageID);
    if (TagType.dot.equals(tag.tagType)) {
      if (DotTagFactory.addDotTag(messageID, tag, when)) {
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.tag));
         tagAdded = true;
        if (iAddedTag) {
          Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.addTag(messageID, tag, when));
        }
      }
    } else {
      if (TagType.star.equals(tag.tagType)) {
        // A star tag that fails validation throws before anything is changed.
        if (!io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, messageID.toByteArray())) {
          throw new MiviViaException("StarTag is not valid for messageID [" + messageID + "]");
        }
      }
      if (message.addPublicTag(tag, when)) {
        queueMessageToSave(message);
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.tag));
        tagAdded = true;
        if (iAddedTag) {
          sendToRecipients(messageID, Payload.addTag(messageID, tag, when));
          if (TagType.star.equals(tag.tagType)) {
            SubscriptionManager.getInstance().consumeTokens(Collections.singletonMap(TokenType.starTagCreated, 1.0));
          }
        }
      }
    }
    // After a tag added here, every conversation that does not already reference the message and
    // matches the tag gets the message added. Dot tags are matched through DotTagFactory, other
    // tags through the conversation's public message tags.
    if (tagAdded && iAddedTag) {
      final List<ConversationID> conversationIDs = ConversationFactory.getAllConversationIDs();
      conversationIDs.removeAll(metaData.conversationReferences);
      conversationIDs.forEach(conversationID -> {
        if (TagType.dot.equals(tag.tagType)) {
          if (DotTagFactory.containsDotMessagesTag(conversationID, tag)) {
            ConversationFactory.addMessageToConversation(conversationID, null, message,when);
          }
        } else {
          final Conversation conversation = ConversationFactory.getConversation(conversationID);
          if (conversation != null && conversation.containsPublicMessageTag(tag)) {
            ConversationFactory.addMessageToConversation(conversationID, null, message,when);
          }
        }
      });
      //we need to let everyone know about a new public tag in our hyperContent. consider it a vertical posting of new database info
      if (!I_AM_AN_MCP) {
        AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
      }
    }
  }
  /**
   * Mirrors handleAddTag. A deleted dot tag also saves the metadata. On non-MCP endpoints,
   * deleting a tag here increments the synchronizer's database version.
   */
  public static void handleDeleteTag(final Tag tag,final MessageID messageID,final long when,boolean iDeletedTag,final boolean removeFromConversations) {
    final Message message = getMessage(messageID, false);
    if (message == null) {
      return;
    }
    final MessageMetaData metaData = getMetaData(messageID);
    boolean tagDeleted = false;
    if (TagType.dot.equals(tag.tagType)) {
      if (DotTagFactory.deleteDotTag(messageID, tag, when)) {
        saveMetaData(metaData);
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.tag));
        tagDeleted = true;
        if (iDeletedTag) {
          Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.deleteTag(messageID, tag,when));
          if (!I_AM_AN_MCP) {
            AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
          }
        }
      }
    } else {
      if (message.deletePublicTag(tag, when)) {
        queueMessageToSave(message);
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.tag));
        tagDeleted = true;
        if (iDeletedTag) {
          sendToRecipients(messageID, Payload.deleteTag(messageID, tag, when));
          if (!I_AM_AN_MCP) {
            AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
          }
        }
      }
    }
    // Only conversations this endpoint moderates lose the message, and only if they match the
    // deleted tag.
    if (iDeletedTag && tagDeleted) {
      if (removeFromConversations) {
        metaData.conversationReferences.forEach(conversationID -> {
          if (ConversationFactory.doIHaveModeratorRightsTo(conversationID)) {
            if (TagType.dot.equals(tag.tagType)) {
              if (DotTagFactory.containsDotMessagesTag(conversationID, tag)) {
                ConversationFactory.deleteMessagesFromConversation(conversationID, Collections.singletonList(messageID), when);
              }
            } else {
              final Conversation conversation = ConversationFactory.getConversation(conversationID);
              if (conversation != null && conversation.containsPublicMessageTag(tag)) {
                ConversationFactory.deleteMessagesFromConversation(conversationID, Collections.singletonList(messageID), when);
              }
            }
          }
        });
      }
    }
  }
  /**
   * Returns false when the message is unavailable or lacks the tag. Otherwise the security manager
   * checks the tag against the message ID bytes.
   */
  public static boolean isStarTagValid(Tag tag,MessageID messageID) {
    final Message message=getMessage(messageID, false);
    if (message!=null && message.containsPublicTag(tag)) {
      return io.miviVia.security.SecurityManager.getInstance().isStarTagValid(tag, messageID.toByteArray());
    } else {
      return false;
    }
  }
  /**
   * Saves and distributes only when setPublicName reports a change. The UI event is skipped on an
   * MCP. Recipients get the full message when isOwner passes for this endpoint's ID, or on an MCP.
   */
  public static void putPublicName(MessageID messageID,String publicName) {
    final Message message=getMessage(messageID,false);
    if (message!=null  && message.setPublicName(publicName)) {
      queueMessageToSave(message);
      if (!I_AM_AN_MCP) {
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.message));
      }
      if (message.isOwner(MY_ENDPOINT_ID) || I_AM_AN_MCP) {
        sendToRecipients(messageID, Payload.putMessage(message));
      }
    }
  }
  public static String getPublicName(MessageID messageID) {
    final Message message=getMessage(messageID,false);
    if (message!=null) {
      return message.getPublicName();
    }
    return null;
  }
  /**
   * Returns -1 when the message is unavailable.
   */
  public static long getPublicIcon(MessageID messageID) {
    final Message message=getMessage(messageID,false);
    if (message!=null) {
      return message.getPublicIcon();
    }
    return -1;
  }
  public static void putPublicIcon(MessageID messageID,long publicIcon) {
    final Message message=getMessage(messageID,false);
    if (message!=null  && message.setPublicIcon(publicIcon)) {
      queueMessageToSave(message);
      if (!I_AM_AN_MCP) {
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.message));
      }
      if (message.isOwner(MY_ENDPOINT_ID) || I_AM_AN_MCP) {
        sendToRecipients(messageID, Payload.putMessage(message));
      }
    }
  }
  /**
   * Votes on this federation's own messages are ignored. A null vote change from the metadata
   * means nothing changed and nothing is saved or sent. A vote cast here goes to this federation,
   * and its computed change goes to the replicator.
   */
  public static void castMyVote(final ConversationID conversationID, MessageID messageID, final Vote vote, long when, boolean castByMe) {
    final Message message = getMessage(messageID, false);
    final FederationID myFederationID = EndpointFactory.getMyFederationID();
    if (message != null && !messageID.isOwner(myFederationID)) {
      final MessageMetaData messageMetaData = getMetaData(messageID);
      final Long voteChange = messageMetaData.castMyVote(vote, when);
      if (voteChange != null) {
        queueMetaDataToSave(messageID, messageMetaData);
        if (castByMe) {
          Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.castMyVote(conversationID, messageID, vote, when));
          Transporter.getInstance().sendToReplicator(Payload.putVoteChange(conversationID, messageID, voteChange));
        }
      }
    } else {
      LOG.log(Level.FINER, "Ignoring request to vote for message {0}", messageID);
    }
  }
  /**
   * Applies the tally change to the stored message. An MCP also updates the conversation's copy
   * and relays the change to the subscriber federations found by determineDestinations. Other
   * roles only raise a UI event.
   */
  public static void handlePutVoteChange(final ConversationID conversationID, MessageID messageID, final long voteChange) {
    final Message message = getMessage(messageID, false);
    if (message != null) {
      message.updateVote(voteChange);
      queueMessageToSave(message);
      LOG.log(Level.FINER, "Updated vote for message {0}", messageID);
      if (I_AM_AN_MCP) {
        ConversationFactory.updateMessageVote(conversationID, message);
        final RecipientContainer recipientContainer = determineDestinations(messageID);
        Transporter.getInstance().sendToFederation(recipientContainer.federationIDs, Payload.putVoteChange(conversationID,messageID, voteChange));
      } else {
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.vote));
      }
    }
  }
  /**
   * Returns Vote.none when the message is unavailable.
   */
  public static Vote getMyVote(MessageID messageID) {
    final Message message = getMessage(messageID, false);
    if (message != null) {
      return getMetaData(messageID).getMyVote();
    }
    return Vote.none;
  }
  /**
   * Returns ContentRating.U when the message is unavailable.
   */
  public static ContentRating getOverallContentRating(MessageID messageID) {
    final Message message = getMessage(messageID, false);
    if (message != null) {
      return message.getHyperContent().getOverallContentRating();
    }
    return ContentRating.U;
  }
  private static String getMessageMetaDataVirtualPath(final MessageID messageID) {
    return getMessageVirtualPath(messageID) + META_DATA_FILE_NAME_EXTENSION;
  }
  /**
   * Loads metadata and repairs it: the messageID is set again, a negative lastChanged is filled
   * from the message, and an empty reference list is rebuilt by scanning all conversations.
   * Repaired metadata is saved again. A missing or unreadable file falls through to building new
   * metadata, which is always saved.
   */
  private static MessageMetaData readMetaData(final MessageID messageID) {
    final String virtualPath = getMessageMetaDataVirtualPath(messageID);
    final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
    if (payload != null) {
      try {
        final MessageMetaData metaData = MessageMetaData.fromJSON(payload.getJSONObject());
        boolean changed=false;
        //the restored object does not have its messageID
        metaData.messageID = messageID;
        //take lastChanged from the message when it was never set
        if (metaData.getLastChanged()<0) {
          // This path uses the lazy-loading getMessage, while the fallback below passes false.
          final Message message = getMessage(messageID);
          if (message != null) {
            metaData.setLastChanged(message.getLastChanged());
            changed=true;
          }
        }
        //rebuild missing conversation references from the known conversations
        if (metaData.conversationReferences.isEmpty()) {
          for (ConversationID conversationID : ConversationFactory.getAllConversationIDs()) {
            Conversation conversation = ConversationFactory.getConversation(conversationID);
            if (conversation != null && conversation.referencesMessage(messageID)) {
              metaData.conversationReferences.addIfAbsent(conversationID);
              changed=true;
            }
          }
          LOG.log(Level.FINER,"Migrated message {0} to use conversation references",messageID);
        }
        //update the meta data on the file system to inter version semantics
        if (changed) {
          queueMetaDataToSave(messageID, metaData);
        }
        return metaData;
      } catch (Exception e) {
        //fall through
      }
    }
    final MessageMetaData metaData = new MessageMetaData();
    final Message message = getMessage(messageID, false);
    if (message != null) {
      metaData.setLastChanged(message.getLastChanged());
    }
    //rebuild missing conversation references from the known conversations
    if (metaData.conversationReferences.isEmpty()) {
      for (ConversationID conversationID : ConversationFactory.getAllConversationIDs()) {
        Conversation conversation = ConversationFactory.getConversation(conversationID);
        if (conversation != null && conversation.referencesMessage(messageID)) {
          metaData.conversationReferences.addIfAbsent(conversationID);
        }
      }
      LOG.log(Level.FINER,"Migrated message {0} to use reference conversation references",messageID);
    }
    queueMetaDataToSave(messageID, metaData);
    return metaData;
  }
  /**
   * Avoids the loader for messages with no file on disk, because readMetaData would create and
   * save new metadata for them. Returns null when neither the cache nor the message file has the
   * entry.
   */
  public static MessageMetaData conditionallyGetMetaData(MessageID messageID) {
    if (META_DATA.containsKey(messageID)) {
      return META_DATA.get(messageID);
    }
    String virtualPath=getMessageVirtualPath(messageID);
    File messageFile= SecureFileSystem.getPhysicalFile(virtualPath, false);
    if ((messageFile != null) && (messageFile.exists())) {
      return META_DATA.get(messageID);
    }
    //return null to signal it does not exist
    return null;
  }
  public static MessageMetaData getMetaData(MessageID messageID) {
     return META_DATA.get(messageID);
  }
  /**
   * Despite its name, this saves right away on the calling thread. It sets the messageID first
   * because restored metadata does not carry one.
   */
  private static void queueMetaDataToSave(final MessageID messageID, final MessageMetaData metaData) {
    metaData.messageID = messageID;
    saveMetaData(metaData);
  }
  /**
   * Writes the metadata JSON to the message's path with the "-MetaData" suffix. Success is logged
   * with the time taken. Failure is not reported.
   */
  private static void saveMetaData(final MessageMetaData metaData) {
    final long startTime = System.nanoTime();
    final String virtualPath = getMessageMetaDataVirtualPath(metaData.messageID);
    if (SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(metaData.toJSON()), virtualPath)) {
      LOG.log(Level.FINER, "Saved metaData for message {0} in {1} ns", new Object[]{metaData.messageID, System.nanoTime() - startTime});
    }
  }
  public static DistributionPolicy getDistributionPolicy(MessageID messageID) {
    final Message message=getMessage(messageID,false);
    if (message!=null) {
      return message.getDistributionPolicy();
    }
    return null;
  }
  /**
   * Only the owning federation can change the policy, and only a real change is saved, sent to
   * recipients and reported.
   */
  public static void setDistributionPolicy(MessageID messageID,DistributionPolicy policy) {
    final Message message=getMessage(messageID);
    if (message!=null && message.isOwner(EndpointFactory.getMyFederationID()) && message.setDistributionPolicy(policy)) {
      queueMessageToSave(message);
      sendToRecipients(messageID,Payload.putMessage(message));
      queueEvent(MessageChangeEvent.changed(message,ChangeType.update,ChangeTarget.distributionPolicy));
    }
  }
  /**
   * Chunk messages are skipped. A changed lastChanged is saved and reported as a viewedByList
   * change, both as a message event and to ConversationFactory.
   */
  static void updateMetaDataLastChanged(final Message message,final MessageID messageID) {
    if ((message!=null) && (!message.isChunk())) {
      final MessageMetaData metaData = getMetaData(messageID);
      if (metaData != null && metaData.setLastChanged(message.getLastChanged())) {
        queueMetaDataToSave(messageID,metaData);
        queueEvent(MessageChangeEvent.changed(message,ChangeType.update,ChangeTarget.viewedByList));
        //use wild card listener to update UI state
        ConversationFactory.messageChanged(messageID,ChangeTarget.viewedByList);
      }
    }
  }
  public static LifeCyclePolicy getLifeCyclePolicy(MessageID messageID) {
    final Message message=getMessage(messageID,false);
    if (message!=null) {
      return message.getLifeCyclePolicy();
    }
    return null;
  }
  public static void setLifeCyclePolicy(MessageID messageID,LifeCyclePolicy policy) {
    final Message message=getMessage(messageID);
    if (message!=null && message.isOwner(EndpointFactory.getMyFederationID())&& message.setLifeCyclePolicy(policy)) {
      queueMessageToSave(message);
      sendToRecipients(messageID,Payload.putMessage(message));
      queueEvent(MessageChangeEvent.changed(message,ChangeType.update,ChangeTarget.lifeCyclePolicy));
    }
  }
  /**
   * A real change by the owner goes through handlePutMessage with distribution turned on, so
   * recipients get the whole message.
   */
  public static void setMessageType(MessageID messageID,MessageType messageType) {
    final Message message=getMessage(messageID,false);
    if ((message!=null) && (message.isOwner(EndpointFactory.getMyFederationID())) && message.setMessageType(messageType)) {
      handlePutMessage(message,true);
    }
  }
  public static boolean isTrackViews(MessageID messageID) {
    final Message message=getMessage(messageID,false);
    if (message!=null) {
      return message.isTrackViews();
    }
    return false;
  }
  public static void setTrackViews(MessageID messageID,boolean state) {
    final Message message=getMessage(messageID,false);
    if ((message!=null) && (message.isOwner(EndpointFactory.getMyFederationID())) && message.setTrackViews(state)) {
      handlePutMessage(message,true);
    }
  }
  /**
   * Returns an empty list when the message is unavailable.
   */
  public static List<FederationID> getViewedByList(MessageID messageID) {
    final Message message=getMessage(messageID,false);
    if (message!=null) {
      return getMetaData(messageID).getViewedByList();
    }
    return new ArrayList<>();
  }
  public static void addViewedByMe(MessageID messageID) {
    final FederationID myFederationID=EndpointFactory.getMyFederationID();
    handleAddMessageViewer(messageID,myFederationID,MiviVia.getSystemCurrentTimeMillis(),true);
  }
  /**
   * The earliest time this federation joined any conversation referencing the message, or
   * Long.MAX_VALUE when there are none. For example, join times 1,000 and 1,200 give 1,000.
   */
  static long getViewedByThreshold(final MessageID messageID) {
    long threshold=Long.MAX_VALUE;
    final FederationID federationID=EndpointFactory.getMyFederationID();
    MessageMetaData metaData=getMetaData(messageID);
    if (metaData!=null) {
      for (ConversationID conversationID: metaData.conversationReferences) {
        Conversation conversation=ConversationFactory.getConversation(conversationID);
        if (conversation!=null) {
          threshold=Math.min(threshold,conversation.getTimeJoined(federationID));
        }
      }
    }
    return threshold;
  }
  public static void linkConversation(final MessageID messageID, final ConversationID conversationID) {
    final MessageMetaData messageMetaData = getMetaData(messageID);
    // Saves only when the reference was not already present.
    if ((messageMetaData != null) && messageMetaData.conversationReferences.addIfAbsent(conversationID)) {
      saveMetaData(messageMetaData);
    }
  }
  public static List<ConversationID> getReferencingConversationIDs(final MessageID messageID) {
    final MessageMetaData messageMetaData = getMetaData(messageID);
    // Returns the metadata's own list, not a copy, or an empty list when there is no metadata.
    return (messageMetaData != null) ? messageMetaData.conversationReferences : Collections.emptyList();
  }
  /**
   * When the last referencing conversation goes away, the message is deleted. Missing metadata, or
   * an empty list even though nothing was removed, also deletes it. Otherwise the shorter list is
   * saved.
   */
  public static void unlinkConversation(MessageID messageID,ConversationID conversationID) {
    final MessageMetaData messageMetaData=getMetaData(messageID);
    if (messageMetaData!=null) {
      if (messageMetaData.conversationReferences.remove(conversationID)) {
        if (messageMetaData.conversationReferences.isEmpty()) {
          handleDeleteMessage(messageID);
        } else {
          saveMetaData(messageMetaData);
        }
      } else {
        if (messageMetaData.conversationReferences.isEmpty()) {
          //the in memory copy was different from the on disc copy
          handleDeleteMessage(messageID);
        }
      }
    } else {
      handleDeleteMessage(messageID);
    }
  }
  public static void cancelCollectMessages(ConversationID conversationID, List<MessageID> messageIDs) {
    messageGarbageCollector.cancelCollectMessages(conversationID,messageIDs);
  }
  public static void createSendStatus(ConversationID conversationID,MessageID rootMessageID,RootChunk rootChunk) {
    SendStatus sendStatus=new SendStatus(conversationID, rootMessageID, rootChunk);
    rootChunkIDToSendStatus.put(rootChunk.rootChunkID,sendStatus);
  }
  /**
   * Stored per-federation totals only grow: with 3,000 bytes stored, a report of 2,500 keeps
   * 3,000. The events carry the reported values, not the stored maxima. A total of -1 for chunks
   * or bytes is treated as an abort for that federation. On a completed upload, endpoints other
   * than things consume file and byte tokens.
   */
  public static void handleUpdateSendStatus(final FederationID federationID, final ConversationID conversationID, final MessageID rootMessageID, RootChunk rootChunk, long totalChunks, long totalBytes,boolean complete) {
    final RootChunkID rootChunkID=rootChunk.rootChunkID;
    final SendStatus sendStatus = rootChunkIDToSendStatus.get(rootChunkID);
    if (sendStatus != null) {
      final long currentBytes=sendStatus.federationIDTotalBytes.containsKey(federationID)?
        sendStatus.federationIDTotalBytes.get(federationID):0;
      final long currentChunks=sendStatus.federationIDTotalChunks.containsKey(federationID)?
        sendStatus.federationIDTotalChunks.get(federationID):0;
      //only increase values from current values, dont allow updates to give us incorrect data
      sendStatus.federationIDTotalBytes.put(federationID, Math.max(totalBytes,currentBytes));
      sendStatus.federationIDTotalChunks.put(federationID, Math.max(totalChunks,currentChunks));
      sendStatus.rootChunk=rootChunk;
      //save the data on our filesystem so we can reload it on our next start up.
      writeBackSendStatus(sendStatus);
      if ((totalChunks != -1) && (totalBytes != -1)) {
        //report a new status on an ongoing transfer
        queueEvent(MessageChangeEvent.transferUpdate(sendStatus.conversationID, sendStatus.rootMessageID, sendStatus.rootChunk,federationID,totalChunks,totalBytes));
        if (complete) {
          queueEvent(MessageChangeEvent.transferComplete(conversationID, rootMessageID, rootChunk,null,null,null));
          if (!I_AM_A_THING) {
            //consume data tokens because its a file that was uploaded.
            final Map<TokenType, Double> tokens=new HashMap<>();
            tokens.put(TokenType.filesTransferred,1.0);
            tokens.put(TokenType.bytesTransferred,(double)rootChunk.fileSize);
            SubscriptionManager.getInstance().consumeTokens(tokens);
          }
        }
      } else {
        //report that the send was stopped for some reason
        queueEvent(MessageChangeEvent.transferAbortFederation(conversationID, rootMessageID, rootChunk, federationID));
      }
    } else {
      LOG.log(Level.INFO, "Ignoring sendStatus update, missing send status {0}",rootChunkID);
    }
  }
  /**
   * Does nothing unless the viewer is newly added. For this endpoint's own views of messages that
   * track views, the viewer is sent only when the message changed after this federation joined.
   * For example, joined at 1,000 and changed at 1,500 sends it. The owner's members each get it
   * unless this federation is the owner, and so do this federation's other members.
   */
  public static void handleAddMessageViewer(MessageID messageID,FederationID federationID,long time,boolean viewedByMe) {
    final Message message=getMessage(messageID,false);
    if (message!=null) {
      final MessageMetaData metaData=getMetaData(messageID);
      if (metaData.addViewedBy(federationID,time)) {
        queueMetaDataToSave(messageID,metaData);
        queueEvent(MessageChangeEvent.changed(message,ChangeType.update,ChangeTarget.viewedByList));
        //use wild card listener to update UI state. but dont do this for chunks.
        if (!MessageType.chunk.equals(message.getMessageType())) {
          ConversationFactory.messageChanged(messageID,ChangeTarget.viewedByList);
        }
        //if we are being viewed by me and the message was changed after I joined send a viewedBy result up the tree
        if ( viewedByMe
            && (message.isTrackViews())
            && (getViewedByThreshold(messageID)<message.getLastChanged())
        ) {
          final FederationID myFederationID=EndpointFactory.getMyFederationID();
          final Transporter transporter=Transporter.getInstance();
          //only send it if the owner is not me
          if (!message.isOwner(myFederationID)) {
            EndpointFactory.getFederationMemberIDs(message.getOwner()).forEach(endpointID->{
              final Payload payload=Payload.addMessageViewer(endpointID,messageID, federationID, time);
              transporter.send(endpointID,payload);
            });
          }
          //send it to my other federation members
          EndpointFactory.getFederationMemberIDs(myFederationID).forEach(endpointID->{
            if (!MY_ENDPOINT_ID.equals(endpointID)) {
              final Payload payload=Payload.addMessageViewer(endpointID,messageID, federationID, time);
              transporter.send(endpointID,payload);
            }
          });
          LOG.log(Level.FINEST,"Sent addMessageViewer for message {0} to owner {1}",new Object[]{messageID,message.getOwner()});
        } else {
          LOG.log(Level.FINEST,"No need to send addMessageViewer for  {0} to owner {1}",new Object[]{messageID,message.getOwner()});
        }
      }
    }
  }
  public static boolean isViewedByMe(MessageID messageID) {
    return isViewedBy(messageID,EndpointFactory.getMyFederationID());
  }
  /**
   * Returns true when the message is unavailable, so a vanished message counts as viewed.
   */
  public static boolean isViewedBy(MessageID messageID,FederationID federationID) {
    final Message message=getMessage(messageID,false);
    if (message!=null) {
      return getMetaData(messageID).isViewedBy(federationID);
    }
    //this is signifying that this message is no longer with us!
    return true;
  }
  public static void deleteViewedByMe(MessageID messageID) {
    handleDeleteMessageViewer(messageID,EndpointFactory.getMyFederationID(),MiviVia.getSystemCurrentTimeMillis(),true);
  }
  /**
   * Removes several viewers and saves and notifies once if any removal took effect.
   */
  public static void deleteMessageViewers(List<FederationID> federationIDs,MessageID messageID,long time) {
    boolean changed=false;
    final MessageMetaData metaData=getMetaData(messageID);
    for (FederationID federationID:federationIDs) {
      if (metaData.deleteViewedBy(federationID,time)) {
        changed=true;
      }
    }
    if (changed) {
      queueMetaDataToSave(messageID,metaData);
      final Message message=getMessage(messageID,false);
      if (message!=null) {
        queueEvent(MessageChangeEvent.deleted(message,messageID,ChangeTarget.viewedByList));
        ConversationFactory.messageChanged(messageID,ChangeTarget.viewedByList);
      }
    }
  }
  /**
   * Only removals made here, on messages that track views, are sent, to the owner's federation
   * (unless it is this one) and to this federation.
   */
  public static void handleDeleteMessageViewer(MessageID messageID,FederationID federationID,long time,boolean deletedByMe) {
    final Message message=getMessage(messageID,false);
    if (message!=null) {
      final MessageMetaData metaData=getMetaData(messageID);
      if (metaData.deleteViewedBy(federationID,time)) {
        queueMetaDataToSave(messageID,metaData);
        queueEvent(MessageChangeEvent.deleted(message,messageID,ChangeTarget.viewedByList));
        ConversationFactory.messageChanged(messageID,ChangeTarget.viewedByList);
        final FederationID myFederationID=EndpointFactory.getMyFederationID();
        if (deletedByMe && message.isTrackViews()) {
          final Payload payload=Payload.deleteMessageViewer(messageID,federationID,time);
          if (!message.isOwner(myFederationID)) {
            Transporter.getInstance().sendToFederation(message.getOwner(),payload);
          }
          Transporter.getInstance().sendToFederation(myFederationID,payload);
        }
      }
    }
  }
  public static void addPasteBufferListener(PasteBufferListener listener) {
    PASTE_BUFFER_LISTENERS.addIfAbsent(listener);
  }
  public static void removePasteBufferListener(PasteBufferListener listener) {
    PASTE_BUFFER_LISTENERS.remove(listener);
  }
  public static boolean isPasteBufferReady() {
    return !PASTE_BUFFER.isEmpty();
  }
  public static long getPastBufferCount() {
    return PASTE_BUFFER.size();
  }
  public static void clearPasteBuffer() {
    PASTE_BUFFER.clear();
    queueEvent(MessageChangeEvent.pasteBufferChanged(false,0));
  }
  /**
   * Every ID is checked before any is added, so one message that is missing or not owned throws
   * and leaves the buffer unchanged.
   */
  public static void addToPasteBuffer(List<MessageID> messages) {
    final FederationID federationID=EndpointFactory.getMyFederationID();
    messages.forEach(messageID->{
      final Message message=getMessage(messageID,false);
      if (message!=null) {
        if (!message.isOwner(federationID)) {
          throw new MiviViaException("You can only copy messages that you own "+messageID);
        }
      } else {
        throw new MiviViaException("You can only copy messages that you own "+messageID);
      }
    });
    if (PASTE_BUFFER.addAll(messages)) {
      queueEvent(MessageChangeEvent.pasteBufferChanged(true, PASTE_BUFFER.size()));
    }
  }
  /**
   * Copies each buffered message and saves the original's metadata under the copy's ID, through a
   * JSON round trip so the two do not share the metadata object. Missing messages are skipped.
   */
  private static List<Message> clonePasteBuffer(boolean clear) {
    final List<Message> result=new ArrayList<>();
    PASTE_BUFFER.forEach(messageID->{
      final Message message=getMessage(messageID,false);
      if (message!=null) {
        final Message messageCopy=message.createCopy();
        result.add(messageCopy);
        //also copy any metaData from the original
        final MessageMetaData metaData=getMetaData(messageID);
        queueMetaDataToSave(messageCopy.getMessageID(), MessageMetaData.fromJSON(metaData.toJSON()));
      }
    });
    //clear the paste buffer
    if (clear) {
      clearPasteBuffer();
    }
    return result;
  }
  private static List<Message> getPasteBuffer(boolean clear) {
    final List<Message> result=new ArrayList<>();
    PASTE_BUFFER.forEach(messageID->{
      final Message message=getMessage(messageID,false);
      if (message!=null) {
        result.add(message);
      }
    });
    //clear the paste buffer
    if (clear) {
      clearPasteBuffer();
    }
    return result;
  }
  /**
   * With copy set, new message objects made by createCopy are attached. Otherwise the originals
   * themselves are attached to the conversation.
   */
  public static void copyFromPasteBuffer(final ConversationID conversationID, final boolean copy, final boolean clear) {
    if (copy) {
      final List<Message> messages=clonePasteBuffer(clear);
      messages.forEach(message->{
        attachMessage(conversationID, message);
      });
    } else {
      final List<Message> messages=getPasteBuffer(clear);
      messages.forEach(message->{
        attachMessage(conversationID, message);
      });
    }
  }
  /**
   * A null message ID registers a wildcard listener. addIfAbsent prevents registering the same
   * listener twice.
   */
  public static void addChangeListener(MessageChangeListener listener,MessageID messageID) {
    if (messageID==null) {
      WILD_CARD_LISTENERS.addIfAbsent(listener);
    } else {
      LISTENERS.computeIfAbsent(messageID, k -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
    }
  }
  public static void removeChangeListener(MessageChangeListener listener,MessageID messageID) {
    if (messageID==null) {
      WILD_CARD_LISTENERS.remove(listener);
    } else {
      // Returning null from computeIfPresent removes the map entry once the last listener for that
      // ID is gone.
      LISTENERS.computeIfPresent(messageID, (mid, messageChangeListeners) -> {
        messageChangeListeners.remove(listener);
        if (messageChangeListeners.isEmpty()) {
          return null;
        }
        return messageChangeListeners;
      });
    }
  }
  public static void addTransferChangeListener(TransferChangeListener listener) {
    TRANSFER_CHANGE_LISTENERS.addIfAbsent(listener);
  }
  public static void removeTransferChangeListener(TransferChangeListener listener) {
    TRANSFER_CHANGE_LISTENERS.remove(listener);
  }
  public static void addWriteBackListener(MessageWriteBackListener listener) {
    WRITE_BACK_LISTENERS.addIfAbsent(listener);
  }
  public static void removeWriteBackListener(MessageWriteBackListener listener) {
    WRITE_BACK_LISTENERS.remove(listener);
  }
  public static void addMediaMarkerChangeListener(MediaMarkerChangeListener listener) {
    MEDIA_MARKER_CHANGE_LISTENERS.addIfAbsent(listener);
  }
  public static void removeMediaMarkerChangeListener(MediaMarkerChangeListener listener) {
    MEDIA_MARKER_CHANGE_LISTENERS.remove(listener);
  }
  /**
   * Never blocks. A rejected event is only logged.
   */
  static void queueEvent(MessageChangeEvent event) {
    if (!EVENT_QUEUE.offer(event)) {
      LOG.log(Level.WARNING,"Unable to queue event {0}",event);
    }
  }
  /**
   * Stops further lazy loads and chunk fetches, then empties both caches. Files on disk are left
   * in place.
   */
  public static void zeroize() {
    zeroizerMode=true;
    CACHE.clear();
    META_DATA.clear();
  }
  /**
   * Goes to the replicator when a post conversation references the message, and to subscriber
   * federations for the other conversations.
   */
  private static void sendToRecipients(MessageID messageID,Payload payload) {
    final RecipientContainer container=determineDestinations(messageID);
    if (container.sendToReplicator) {
      Transporter.getInstance().sendToReplicator(payload);
    }
    if (!container.federationIDs.isEmpty()) {
      Transporter.getInstance().sendToFederation(container.federationIDs,payload);
    }
  }
  /**
   * An MCP gets an empty container. Otherwise the conversation's subscribers are included, and the
   * replicator is included only for posts while it is connected.
   */
  protected static RecipientContainer determineChunkDestinations(final ConversationID conversationID, final MessageID messageID, boolean fromPost) {
    final RecipientContainer result=new RecipientContainer();
    //the MCP doesn't have to goto anyone
    if (!I_AM_AN_MCP) {
      final Conversation conversation=ConversationFactory.getConversation(conversationID);
      if (conversation!=null) {
        result.federationIDs.addAll(conversation.getSubscriberReferences());
      }
      if (fromPost) {
        result.sendToReplicator=Transporter.getInstance().isReplicatorConnected();
      }
    }
    return result;
  }
  /**
   * Without metadata, every conversation is scanned. For conversations that reference the message,
   * a post (off an MCP) marks the replicator while it is connected. Any other conversation, or any
   * conversation on an MCP, adds its subscriber federations.
   */
  private static RecipientContainer determineDestinations(MessageID messageID) {
    final RecipientContainer result=new RecipientContainer();
    final MessageMetaData metaData=getMetaData(messageID);
    final List<ConversationID> conversationIDs= (metaData!=null)?metaData.conversationReferences:ConversationFactory.getAllConversationIDs();
    conversationIDs.forEach(conversationID -> {
      final Conversation conversation=ConversationFactory.getConversation(conversationID);
      if (conversation!=null && conversation.referencesMessage(messageID)) {
        if (conversation.isPost() && !I_AM_AN_MCP) {
          //we will send change to our core if we are connected
          if (Transporter.getInstance().isReplicatorConnected()){
            result.sendToReplicator=true;
          }
        } else {
          result.federationIDs.addAll(conversation.getSubscriberReferences());
        }
      }
    });
    return result;
  }
  public static void modifyMessage(final ConversationID conversationID,final MessageID messageID,HyperContent modifiedHyperContent,
                                   final List<RootChunkID> rootChunksToRemove, final List<ContentDescriptor> contentDescriptorsToAdd,
                                   final ChunkCreationListener listener,final long time) {
    // Each check below reports a specific failure reason to the listener and returns before
    // anything changes. Listener exceptions are printed and ignored.
    if (ConversationFactory.isOutcast(conversationID)) {
      if (listener!=null) {
        try {
          listener.updateFailed(UpdateFailureReason.conversationWasOutcast);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      return;
    }
    if (OUTCAST_MESSAGES.contains(messageID)) {
      if (listener!=null) {
        try {
          listener.updateFailed(UpdateFailureReason.messageWasOutcast);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      return;
    }
    final Message message=getMessage(messageID, false);
    if (message==null) {
      if (listener!=null) {
        try {
          listener.updateFailed(UpdateFailureReason.messageNotFound);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      return;
    }
    final Conversation conversation=ConversationFactory.getConversation(conversationID);
    if (conversation==null) {
      if (listener!=null) {
        try {
          listener.updateFailed(UpdateFailureReason.conversationNotFound);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      return;
    }
    final FederationID myFederationID=EndpointFactory.getMyFederationID();
    // Non-owners need moderator rights to the conversation.
    if (!message.isOwner(myFederationID)) {
      if (!ConversationFactory.doIHaveModeratorRightsTo(conversation)) {
        if (listener != null) {
          try {
            listener.updateFailed(UpdateFailureReason.noRightToChangeMessage);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        return;
      }
    }
    boolean changed=false;
    HyperContent currentHyperContent=message.getHyperContent();
    // A message with no content takes the supplied content, or an empty one.
    if (currentHyperContent==null) {
      currentHyperContent=Objects.requireNonNullElseGet(modifiedHyperContent, HyperContent::new);
      message.setHyperContent(currentHyperContent,time);
      changed=true;
    } else {
      if (modifiedHyperContent==null) {
        modifiedHyperContent=new HyperContent();
      }
      //Transfer any home modifications to the current hyperContent. For example the homePostcard and links
      final List<BodyPart> modifiedBodyParts=modifiedHyperContent.getBodyPartsByMIMEType("0","1","17","7");
      final List<BodyPart> currentBodyParts=currentHyperContent.getBodyPartsByMIMEType("0","1","17","7");
      for (BodyPart bodyPart:currentBodyParts) {
        currentHyperContent.remove(bodyPart);
        changed=true;
      }
      for (BodyPart bodyPart:modifiedBodyParts) {
        currentHyperContent.add(bodyPart);
        changed=true;
      }
      //remove any uri bodyParts that are orphaned in the current hyperContent
      final ArrayList<BodyPart> bodyPartsToRemove=new ArrayList<>();
      final ArrayList<String> allURIs=new ArrayList<>();
      currentHyperContent.getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK).forEach(bodyPart -> {
        final String uri=bodyPart.getRootChunk().thumbnailURI;
        if (uri!=null) {
          allURIs.add(uri);
        }
      });
      currentHyperContent.getBodyParts().forEach(bodyPart -> {
        switch (bodyPart.contentType) {
        case "0":
        case "1":
        case "17":
        case BodyPart.ROOT_CHUNK:
        case "24":
        case "7":
          break;
        default:
          if (bodyPart.uri == null) {
            bodyPartsToRemove.add(bodyPart);
          } else {
            if (!allURIs.contains(bodyPart.uri)) {
              bodyPartsToRemove.add(bodyPart);
            }
          }
        }
      });
      for (BodyPart bodyPart:bodyPartsToRemove) {
        currentHyperContent.remove(bodyPart);
      }
      //apply any changed distribution policies to the current body parts
      for (BodyPart bodyPart:modifiedHyperContent.getBodyParts()) {
        BodyPartID oldBodyPartID=bodyPart.getBodyPartID();
        final BodyPart currentBodyPart=currentHyperContent.getBodyPartByBodyPartID(oldBodyPartID);
        if (currentBodyPart!=null) {
          if (currentBodyPart.distributionPolicy != bodyPart.distributionPolicy) {
            currentBodyPart.distributionPolicy=bodyPart.distributionPolicy;
            BodyPartID newBodyPartID=new BodyPartID();
            currentHyperContent.replaceBodyPartID(oldBodyPartID,newBodyPartID);
            currentBodyPart.setBodyPartID(newBodyPartID);
            changed = true;
          }
        }
      }
    }
    // For each root chunk flagged for removal, every chunk message is deleted and the listener is
    // told the running count (1 of n, 2 of n, and so on). Its root part and the part carrying its
    // thumbnail URI are then removed.
    if ((rootChunksToRemove!=null) && !rootChunksToRemove.isEmpty()) {
      //remove all chunks and associate bodyParts that were flagged for removal
      final List<BodyPart> currentRootChunkBodyParts = currentHyperContent.getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK);
      changed = true;
      final List<BodyPart> bodyPartsToRemove = new ArrayList<>();
      final List<String> urisToRemove = new ArrayList<>();
      currentRootChunkBodyParts.forEach(bodyPart -> {
        final RootChunk rootChunk = bodyPart.getRootChunk();
        if (rootChunksToRemove.contains(rootChunk.rootChunkID)) {
          LOG.log(Level.FINER, "Explicitly removing rootChunk {0}", rootChunk.rootChunkID);
          long totalDeleted=0;
          final long totalChunks=rootChunk.chunkContainers.size();
          for (ChunkContainer chunkContainer : rootChunk.chunkContainers) {
            handleDeleteMessage(chunkContainer.messageID);
            totalDeleted++;
            try {
              if (listener!=null) {
                listener.chunkDeleted(rootChunk.rootChunkID,totalDeleted,totalChunks);
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          bodyPartsToRemove.add(bodyPart);
          if (rootChunk.thumbnailURI != null) {
            urisToRemove.add(rootChunk.thumbnailURI);
          }
        }
      });
      for (BodyPart bodyPart : bodyPartsToRemove) {
        currentHyperContent.remove(bodyPart);
      }
      for (String uri:urisToRemove) {
        BodyPart bodyPart=currentHyperContent.getBodyPartByURI(uri);
        if (bodyPart!=null) {
          currentHyperContent.remove(bodyPart);
        }
      }
    }
    if ((contentDescriptorsToAdd!=null) && !contentDescriptorsToAdd.isEmpty()) {
      changed=true;
      for (ContentDescriptor descriptor: contentDescriptorsToAdd) {
        // One failed descriptor reports failedToAddRootChunk and returns before the message is
        // saved.
        if (createAndAddRootChunk(message,descriptor, listener, conversation, currentHyperContent)==null) {
          if (listener!=null) {
            try {
              listener.updateFailed(UpdateFailureReason.failedToAddRootChunk);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          return;
        }
      }
    }
    // The time is stamped and the message saved. The method then waits until every pending
    // write-back, not just this message's, has finished before notifying and distributing.
    if (changed) {
      message.setLastChanged(time);
      queueMessageToSave(message);
      waitForWriteBackToComplete();
      if (!I_AM_AN_MCP) {
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.content));
      }
      ConversationFactory.messageUpdated(message);
      if (message.isOwner(myFederationID) || I_AM_AN_MCP) {
        sendToRecipients(messageID, Payload.putMessageHyperContent(messageID, currentHyperContent,time));
      }
    }
  }
  /**
   * Before replacing the content, chunk messages that only the old root chunk parts referenced are
   * deleted. Chunks still listed by a root chunk in the new content are kept even if their old
   * part went away. Saving and events happen only when setHyperContent reports a change.
   */
  public static void handlePutHyperContent(MessageID messageID,HyperContent hyperContent,long time,boolean distributeChange) {
    if (OUTCAST_MESSAGES.contains(messageID)) {
      return;
    }
    final Message message=getMessage(messageID,false);
    if (message==null) {
      return;
    }
    //delete old chunks that are not in the new hyperContent
    final HyperContent currentHyperContent=message.getHyperContent();
    if (currentHyperContent!=null) {
      final List<BodyPart> currentRootChunkBodyParts=currentHyperContent.getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK);
      final List<BodyPart> rootChunkBodyParts=hyperContent.getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK);
      final List<MessageID> retainMessageIDs=new ArrayList<>();
      if ((!currentRootChunkBodyParts.isEmpty()) || (!rootChunkBodyParts.isEmpty())) {
        final List<BodyPart> deletedBodyParts=new ArrayList<>(currentRootChunkBodyParts);
        deletedBodyParts.removeAll(rootChunkBodyParts);
        rootChunkBodyParts.forEach(bodyPart -> {
          final RootChunk rootChunk=bodyPart.getRootChunk();
          rootChunk.chunkContainers.forEach(chunkContainer -> {
            retainMessageIDs.add(chunkContainer.messageID);
          });
        });
        deletedBodyParts.forEach(bodyPart -> {
          final RootChunk rootChunk=bodyPart.getRootChunk();
          rootChunk.chunkContainers.forEach(chunkContainer -> {
            if (!retainMessageIDs.contains(chunkContainer.messageID)) {
              handleDeleteMessage(chunkContainer.messageID);
            }
          });
        });
      }
    }
    if (message.setHyperContent(hyperContent,time)) {
      queueMessageToSave(message);
      if (!I_AM_AN_MCP) {
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.content));
      }
      ConversationFactory.messageUpdated(message);
      if (distributeChange || I_AM_AN_MCP) {
        sendToRecipients(messageID, Payload.putMessageHyperContent(messageID, hyperContent, time));
      }
    }
  }
  /**
   * Builds the payload and its string once and sends the same string to every participant.
   */
  public static void updateRTSData(final RTS rts,final byte[] data,final long time) {
    final HyperContent hyperContent=new HyperContent(new BodyPart(HyperContent.RTS_DATA,data,"rtsd"));
    final Payload payload=Payload.putMessageHyperContent(rts.dataMessageID,hyperContent,time);
    final String payloadString=payload.toString();
    rts.participants.forEach(endpointID -> {
      Transporter.getInstance().send(endpointID, payload, payloadString);
    });
  }
  /**
   * Saves and notifies unconditionally, and sends the full hyper content when isOwner passes for
   * this endpoint's ID or on an MCP.
   */
  public static void replaceBodyPart(final MessageID messageID,final String uri,final BodyPart bodyPart,final long when) {
    final Message message=getMessage(messageID,false);
    if (message!=null) {
      message.replaceByURI(uri,bodyPart,when);
      queueMessageToSave(message);
      if (!I_AM_AN_MCP) {
        queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.content));
      }
      ConversationFactory.messageUpdated(message);
      if ((message.isOwner(MY_ENDPOINT_ID)) || (I_AM_AN_MCP)) {
        sendToRecipients(messageID,Payload.putMessageHyperContent(messageID,message.getHyperContent(),when));
      }
    }
  }
  public static HyperContent getHyperContent(MessageID messageID) {
    final Message message=getMessage(messageID);
    if (message!=null) {
      return message.getHyperContent();
    } else {
      return null;
    }
  }
  public static BodyPart getBodyPart(MessageID messageID,BodyPartID bodyPartID) {
    final Message message=getMessage(messageID);
    if (message!=null) {
      return message.getHyperContent().getBodyPartByBodyPartID(bodyPartID);
    } else {
      return null;
    }
  }
  /**
   * Replies even when the message is unavailable, carrying whatever getMessage returned. A null
   * origin sends the reply to the replicator.
   */
  public static void handleGetMessage(final EndpointID originID,final TransactionID transactionID,final MessageID messageID,final int priority) {
    LOG.log(Level.FINEST,"handling getMessage {0}",messageID);
    final Payload payload=Payload.getMessageReply(originID,transactionID,getMessage(messageID,false));
    payload.payloadPriority=priority;
    if (originID!=null) {
      Transporter.getInstance().send(originID, payload);
    } else {
      Transporter.getInstance().sendToReplicator(payload);
    }
  }
  public static List<Message> getMessages(List<MessageID> messageIDs) {
    return getMessages(messageIDs, true);
  }
  /**
   * Unavailable messages are left out, so the result can be shorter than the input.
   */
  public static List<Message> getMessages(List<MessageID> messageIDs,boolean distributedLazyLoad) {
    final List<Message> messages=new ArrayList<>();
    messageIDs.forEach(messageID -> {
      final Message message=getMessage(messageID,distributedLazyLoad);
      if (message!=null) {
        messages.add(message);
      }
    });
    return messages;
  }
  /**
   * Deletes the message file and its metadata file together.
   */
  private static void fixMessageArtifacts(final MessageID messageID) {
    // if one of the two message files are missing, remove the other.
    SecureFileSystem.deleteVirtualFile(getMessageVirtualPath(messageID));
    SecureFileSystem.deleteVirtualFile(getMessageMetaDataVirtualPath(messageID));
  }
  /**
   * A replicator never reads the disk. It asks the MCP and blocks until ack or nak releases the
   * semaphore. An ack without a message yields a dummy chunk, while a nak or an interrupt yields
   * null.
   */
  private static Message readMessage(final MessageID messageID) {
    if (I_AM_A_REPLICATOR) {
      if (!Transporter.getInstance().isMCPDetected()) {
        LOG.log(Level.FINER,"Unable to request message {0}, MCP not detected",messageID);
        return null;
      }
      LOG.log(Level.FINER,"Requesting message {0} from MCP",messageID);
      final ArrayList<Message> result=new ArrayList<>(1);
      final Semaphore semaphore=new Semaphore(0);
      Transporter.getInstance().sendRequestToMCP(Payload.getMessage(MY_ENDPOINT_ID, messageID), Constants.TIME_TO_WAIT_FOR_CORE_ACK, new ReplyHandler() {
        @Override
        public void ack(final Payload payload) {
          final Message message=payload.getMessage();
          if (message!=null) {
            result.add(message);
          } else {
            LOG.log(Level.WARNING, "MCP was not able to find message {0}, returning from handler", messageID);
            result.add(Message.createDummyChunk(messageID));
          }
          semaphore.release();
        }
        @Override
        public void nak() {
          LOG.log(Level.WARNING, "Timeout waiting for message {0} from MC, returning from handlerP", messageID);
          semaphore.release();
        }
      });
      try {
        semaphore.acquire();
      } catch (InterruptedException e) {
        LOG.log(Level.WARNING,"Exception while waiting on message from MCP: {0}",e);
      }
      if (result.isEmpty()) {
        LOG.log(Level.WARNING, "Unable to get message {0} from MCP, was not found", messageID);
        return null;
      } else {
        return result.get(0);
      }
    }
    //read message from file system
    final String virtualPath = getMessageVirtualPath(messageID);
    final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
    if (payload != null) {
      try {
        Message storedMessage = payload.getMessage();
        LOG.log(Level.FINEST,"Loading message {0} into cache",messageID);
        return storedMessage;
      } catch (Exception e) {
      }
    } else {
      //look in the write back queue
      MessageContainer messageContainer = getMessageContainerFor(messageID);
      if (messageContainer != null) {
        LOG.log(Level.FINEST,"Loading message {0} into cache from writeBack queue",messageID);
        return messageContainer.message;
      }
    }
    //clean up any artifacts
    fixMessageArtifacts(messageID);
    return null;
  }
  public static Message getMessage(MessageID messageID) {
    return getMessage(messageID,true);
  }
  /**
   * Replicators, chunk messages, owners this endpoint has a relationship with, and messages
   * referenced by a post all pass.
   */
  private static boolean doIHaveRightsToView(final Message message) {
    return (I_AM_A_REPLICATOR) || (message.isChunk()) || (EndpointFactory.doIHaveARelationshipWith(message.getOwner())) ||
        ConversationFactory.isMessageReferencedByAPost(message.getMessageID());
  }
  /**
   * Is the message present on the flash/file system
   * @param messageID The message's unique ID
   * @return true if present
   */
  public static boolean isMessagePresent(final MessageID messageID) {
    return (SecureFileSystem.getPhysicalFile(getMessageVirtualPath(messageID), false) != null);
  }
  /**
   * With lazy loading, the listener is registered before getMessage, so a message arriving between
   * the two is not missed. If getMessage returns it directly, the listener is removed and the
   * processor runs at once. A deletion completes the future with null without running the
   * processor. Without lazy loading, the future completes right away, possibly with null.
   */
  public static Future<Message> processMessage(final MessageID messageID, boolean distributedLazyLoad,final MessageProcessor messageProcessor) {
    final CompletableFuture<Message> processMessageFuture = new CompletableFuture<>();
    if (distributedLazyLoad) {
      final MessageChangeListener listener = new MessageChangeListener(){
        @Override
        public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
          processMessageFuture.complete(message);
          removeChangeListener(this, messageID);
          messageProcessor.processMessage(message);
        }
        @Override
        public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
          processMessageFuture.complete(null);
          removeChangeListener(this, messageID);
        }
      };
      addChangeListener(listener, messageID);
      final Message message = getMessage(messageID, true);
      if (message != null) {
        removeChangeListener(listener, messageID);
        messageProcessor.processMessage(message);
        processMessageFuture.complete(message);
      }
    } else {
      final Message message = getMessage(messageID, false);
      if (message != null) {
        messageProcessor.processMessage(message);
      }
      processMessageFuture.complete(message);
    }
    return processMessageFuture;
  }
  /**
   * Get a message based on its unique ID
   * @param messageID The message's unique ID
   * @return The message, or null when it is not available
   */
  public static Message getMessage(MessageID messageID,boolean distributedLazyLoad) {
    // A cached message the endpoint may not view is queued for garbage collection and returned as
    // null. On a miss, the owner must have a relationship with this endpoint, or a post must
    // reference the message. A lazy load then starts an asynchronous fetch and this call still
    // returns null. The arriving message is delivered later through handlePutMessage and a changed
    // event.
    if (!OUTCAST_MESSAGES.contains(messageID)) {
      Message message=CACHE.get(messageID);
      if (message!=null) {
        if (doIHaveRightsToView(message)) {
          return message;
        } else {
          LOG.log(Level.WARNING,"You do not have a right to view message {0}",messageID);
          messageGarbageCollector.collectMessage(messageID);
          return null;
        }
      } else {
        if (!EndpointFactory.doIHaveARelationshipWith(messageID.getOwner()) && !ConversationFactory.isMessageReferencedByAPost(messageID)) {
          LOG.log(Level.WARNING,"You do not have a right to view message {0}",messageID);
          return null;
        }
        if ((distributedLazyLoad) && (!I_AM_AN_MCP) && (!zeroizerMode)) {
          if (!MESSAGE_REQUESTS.contains(messageID)) {
            if (!isOwnershipExclusion(messageID)) {
              MESSAGE_REQUESTS.add(messageID);
              LOG.log(Level.FINER, "Attempting to recover message {0}", messageID);
              // The core is asked when a post references the message. Otherwise members of the
              // subscriber federations are tried one after another, best connection first. With
              // neither, the request mark is removed again so a later call can retry.
              final RecipientContainer container = determineDestinations(messageID);
              //when we are connected with the core, and we don't have a message, try to recover it
              if (container.sendToReplicator) {
                Transporter.getInstance().sendRequestToCore(Payload.getMessage(MY_ENDPOINT_ID, messageID), -1,
                  new ReplyHandler() {
                    @Override
                    public void ack(final Payload payload) {
                      final Message message = payload.getMessage();
                      if (message != null) {
                        LOG.log(Level.FINEST, "Got message {0} from core", messageID);
                        handlePutMessage(message, false);
                      }
                    }
                    @Override
                    public void nak() {
                      MESSAGE_REQUESTS.remove(messageID);
                    }
                  });
              } else if (!container.federationIDs.isEmpty()) {
                final ArrayList<EndpointID> endpointIDs=new ArrayList<>();
                container.federationIDs.forEach(federationID -> {
                  endpointIDs.addAll(EndpointFactory.getFederationMemberIDs(federationID));
                });
                endpointIDs.remove(MY_ENDPOINT_ID);
                //sort the best value first
                endpointIDs.sort((o1, o2) -> {
                  final ConnectionType o1ConnectionType=Transporter.getInstance().getEndpointConnectionType(o1);
                  final ConnectionType o2ConnectionType=Transporter.getInstance().getEndpointConnectionType(o2);
                  if (o1ConnectionType.isBetter(o2ConnectionType)) {
                    return -1;
                  } else if (o1ConnectionType.equals(o2ConnectionType)) {
                    return 0;
                  } else {
                    return 1;
                  }
                });
                tryNextDestination(endpointIDs.iterator(),messageID,null);
              } else {
                MESSAGE_REQUESTS.remove(messageID);
              }
            }
          }
        }
      }
    } else {
      return null;
    }
    return null;
  }
  /**
   * Returns the existing agent for this root chunk and target when there is one, ignoring the
   * other arguments.
   */
  public static TransferAgent transferMessage(final ConversationID conversationID,final MessageID rootMessageID,final RootChunk rootChunk,final TransferTarget transferTarget,String fileName,boolean sendTransferUpdates,boolean fromPost) {
    if (restoredAgents.compareAndSet(false,true)) {
      restoreTransferAgents();
    }
    final ConcurrentMap<TransferTarget, TransferAgent> map = rootChunkIDToTransferTarget.computeIfAbsent(rootChunk.rootChunkID, k -> new ConcurrentHashMap<>());
    return map.computeIfAbsent(transferTarget, k -> new TransferAgent(conversationID, rootMessageID, rootChunk, transferTarget,fileName, sendTransferUpdates, fromPost));
  }
  public static ArrayList<TransferAgent> getTransferAgents() {
    if (restoredAgents.compareAndSet(false,true)) {
      restoreTransferAgents();
    }
    final ArrayList<TransferAgent> result=new ArrayList<>();
    rootChunkIDToTransferTarget.forEach((rootChunkID, map) -> {
      result.addAll(map.values());
    });
    return result;
  }
  public static TransferAgent getTransferAgent(RootChunkID rootChunkID,TransferTarget transferTarget) {
    if (restoredAgents.compareAndSet(false,true)) {
      restoreTransferAgents();
    }
    final ConcurrentMap<TransferTarget, TransferAgent> map = rootChunkIDToTransferTarget.get(rootChunkID);
    return (map!=null)?map.get(transferTarget):null;
  }
  static void writeBackTransferAgent(final TransferAgent transferAgent) {
    final long startTime = System.nanoTime();
    RootChunkID rootChunkID = transferAgent.rootChunk.rootChunkID;
    JSONObject json = transferAgent.toJSON();
    try {
      String virtualPath = getTransferAgentVirtualPath(rootChunkID, transferAgent.transferTarget);
      if (SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(json), virtualPath)) {
        LOG.log(Level.FINER, "Saved transfer agent -> {0} in {1} ns", new Object[]{rootChunkID, System.nanoTime() - startTime});
      }
    } catch (JSONException ex) {
      LOG.log(Level.WARNING, "Failed to save transfer agent", ex);
    }
  }
  /**
   * On endpoints other than MCPs, takes the head of the pending list as the active agent. A
   * still-running active agent goes to the back of the list as queued. An empty list frees the
   * slot.
   */
  private static void selectNextTransferAgent() {
    //only one transfer agent runs at a time, the others wait in the pending queue
    if (!I_AM_AN_MCP) {
      try {
        transferAgentLock.lock();
        if (!agentsPendingResume.isEmpty()) {
          if ((activeTransferAgent != null) && (!activeTransferAgent.isCompleted())) {
            activeTransferAgent.setTransferStatus(TransferStatus.queued);
            agentsPendingResume.add(activeTransferAgent);
            queueEvent(MessageChangeEvent.transferStatusChanged(activeTransferAgent.conversationID, activeTransferAgent.rootMessageID, activeTransferAgent.rootChunk, TransferStatus.queued));
          }
          activeTransferAgent = agentsPendingResume.remove(0);
          activeTransferAgent.setTransferStatus(TransferStatus.running);
          queueEvent(MessageChangeEvent.transferStatusChanged(activeTransferAgent.conversationID, activeTransferAgent.rootMessageID, activeTransferAgent.rootChunk, TransferStatus.running));
          activeTransferAgent.doResume();
        } else {
          activeTransferAgent = null;
        }
      } finally {
        transferAgentLock.unlock();
      }
    }
  }
  /**
   * Only when the completed agent was the active one is the slot freed and the next pending agent
   * started.
   */
  static void completeTransferAgent(TransferAgent transferAgent) {
    try {
      transferAgentLock.lock();
      transferAgent.setTransferStatus(TransferStatus.completed);
      queueEvent(MessageChangeEvent.transferStatusChanged(transferAgent.conversationID, transferAgent.rootMessageID, transferAgent.rootChunk, TransferStatus.completed));
      if ((!I_AM_AN_MCP) && (activeTransferAgent != null) && (activeTransferAgent.equals(transferAgent))) {
        activeTransferAgent = null;
        selectNextTransferAgent();
      }
    } finally {
      transferAgentLock.unlock();
    }
  }
  public static void resumeTransferAgent(TransferAgent transferAgent) {
    resumeTransferRequest(transferAgent,true);
  }
  /**
   * Frees the slot without starting another agent. A pending agent can start later through
   * selectNextTransferAgent or resumeTransferRequest.
   */
  public static void suspendTransferAgent(TransferAgent transferAgent) {
    try {
      transferAgentLock.lock();
      if (!I_AM_AN_MCP) {
        if ((activeTransferAgent != null) && (activeTransferAgent.equals(transferAgent))) {
          activeTransferAgent = null;
        }
        agentsPendingResume.remove(transferAgent);
      }
      transferAgent.setTransferStatus(TransferStatus.suspended);
      queueEvent(MessageChangeEvent.transferStatusChanged(transferAgent.conversationID, transferAgent.rootMessageID, transferAgent.rootChunk, TransferStatus.suspended));
    } finally {
      transferAgentLock.unlock();
    }
  }
  /**
   * Removes the agent from the slot and the pending list, then fills an empty slot from the
   * pending list.
   */
  static void setTransferAgentWaitingForConnection(final TransferAgent transferAgent) {
    try {
      transferAgentLock.lock();
      if ((activeTransferAgent != null) && (activeTransferAgent.equals(transferAgent))) {
        activeTransferAgent = null;
      }
      agentsPendingResume.remove(transferAgent);
      transferAgent.setTransferStatus(TransferStatus.waitingForConnection);
      queueEvent(MessageChangeEvent.transferStatusChanged(transferAgent.conversationID, transferAgent.rootMessageID, transferAgent.rootChunk, TransferStatus.waitingForConnection));
      if (activeTransferAgent == null) {
        selectNextTransferAgent();
      }
    } finally {
      transferAgentLock.unlock();
    }
  }
  /**
   * Does nothing for an agent that is already running. Otherwise it is queued, or started if the
   * slot and the pending list are both empty.
   */
  public static void queueTransferAgent(final TransferAgent transferAgent) {
    try {
      transferAgentLock.lock();
      if (!transferAgent.isRunning()) {
        resumeTransferRequest(transferAgent,false);
      }
    } finally {
      transferAgentLock.unlock();
    }
  }
  public static boolean isTransferAgentActive(TransferAgent transferAgent) {
    try {
      transferAgentLock.lock();
      if (activeTransferAgent==null) {
        return false;
      }
      // Compares by identity, while the other lookups here use equals.
      return activeTransferAgent==transferAgent;
    } finally {
      transferAgentLock.unlock();
    }
  }
  public static boolean isTransferAgentPending(TransferAgent transferAgent) {
    try {
      transferAgentLock.lock();
      return agentsPendingResume.contains(transferAgent);
    } finally {
      transferAgentLock.unlock();
    }
  }
  /**
   * MCPs and servers resume every agent at once. Elsewhere, resuming the active agent just
   * continues it. With now set, a different agent takes the slot and the old one is queued. With
   * the slot free and nothing pending, the agent starts. Every other case queues the agent unless
   * it is already queued.
   */
  static void resumeTransferRequest(TransferAgent transferAgent,boolean now) {
    if ((I_AM_AN_MCP) || (I_AM_A_SERVER)) {
      transferAgent.setTransferStatus(TransferStatus.running);
      queueEvent(MessageChangeEvent.transferStatusChanged(transferAgent.conversationID, transferAgent.rootMessageID, transferAgent.rootChunk, TransferStatus.running));
      transferAgent.doResume();
    } else {
      //we will serialize potentially competing requests
      try {
        transferAgentLock.lock();
        //is there an agent currently being resumed
        if (activeTransferAgent != null) {
          if (activeTransferAgent.equals(transferAgent)) {
            LOG.log(Level.FINER,"Transfer agent {0} is active, doResume",activeTransferAgent.rootChunk.rootChunkID);
            //agent is being queued for resume, just pass it along
            activeTransferAgent.setTransferStatus(TransferStatus.running);
            activeTransferAgent.doResume();
            return;
          } else {
            if (now) {
              LOG.log(Level.INFO,"Switching from transfer agent {0} to {1}",new Object[]{activeTransferAgent.rootChunk.rootChunkID,transferAgent.rootChunk.rootChunkID});
              //push current transfer agent into pending resume queue so it can resume when the slot becomes available
              agentsPendingResume.addIfAbsent(activeTransferAgent);
              activeTransferAgent.setTransferStatus(TransferStatus.queued);
              queueEvent(MessageChangeEvent.transferStatusChanged(activeTransferAgent.conversationID, activeTransferAgent.rootMessageID, activeTransferAgent.rootChunk, TransferStatus.queued));
              //new agent is taking control so purge this field if present
              agentsPendingResume.remove(transferAgent);
              activeTransferAgent = transferAgent;
              activeTransferAgent.setTransferStatus(TransferStatus.running);
              queueEvent(MessageChangeEvent.transferStatusChanged(activeTransferAgent.conversationID, activeTransferAgent.rootMessageID, activeTransferAgent.rootChunk, TransferStatus.running));
              activeTransferAgent.doResume();
              return;
            }
          }
        } else {
          if (agentsPendingResume.isEmpty()) {
            //no agent is being resumed, this will become the active agent
            LOG.log(Level.INFO,"No active or pending transfer agents, starting {0}",transferAgent.rootChunk.rootChunkID);
            activeTransferAgent = transferAgent;
            activeTransferAgent.setTransferStatus(TransferStatus.running);
            queueEvent(MessageChangeEvent.transferStatusChanged(activeTransferAgent.conversationID, activeTransferAgent.rootMessageID, activeTransferAgent.rootChunk, TransferStatus.running));
            activeTransferAgent.doResume();
            return;
          } else {
            //only start it when now is true
            if (now) {
              LOG.log(Level.INFO,"There are pending transfer agents, but starting {0} because now is true",transferAgent.rootChunk.rootChunkID);
              //new agent is taking control so purge this field if present
              agentsPendingResume.remove(transferAgent);
              activeTransferAgent = transferAgent;
              activeTransferAgent.setTransferStatus(TransferStatus.running);
              queueEvent(MessageChangeEvent.transferStatusChanged(activeTransferAgent.conversationID, activeTransferAgent.rootMessageID, activeTransferAgent.rootChunk, TransferStatus.running));
              activeTransferAgent.doResume();
              return;
            }
          }
        }
        if (agentsPendingResume.addIfAbsent(transferAgent)) {
          transferAgent.setTransferStatus(TransferStatus.queued);
          queueEvent(MessageChangeEvent.transferStatusChanged(transferAgent.conversationID, transferAgent.rootMessageID, transferAgent.rootChunk, TransferStatus.queued));
          LOG.log(Level.INFO, "Queued transfer agent {0} till active transfer agent {1} finishes", new Object[]{transferAgent.rootChunk.rootChunkID, (activeTransferAgent != null) ? activeTransferAgent.rootChunk.rootChunkID : null});
          return;
        } else {
          LOG.log(Level.INFO,"Agent {0} was already queued",transferAgent.rootChunk.rootChunkID);
        }
      } finally {
        //allow threads waiting
        transferAgentLock.unlock();
      }
    }
  }
  /**
   * Removes the agent and drops the root chunk's map once it is empty. It also deletes the saved
   * agent file and forgets the last good source. If the agent held the slot, the next pending
   * agent starts.
   */
  static void purgeTransferAgent(TransferAgent transferAgent) {
     rootChunkIDToTransferTarget.computeIfPresent(transferAgent.rootChunk.rootChunkID,(rootChunkID,map)->{
       map.remove(transferAgent.transferTarget);
       return (map.isEmpty())?null:map;
     });
     final String virtualPath=getTransferAgentVirtualPath(transferAgent.rootChunk.rootChunkID,transferAgent.transferTarget);
     SecureFileSystem.deleteVirtualFile(virtualPath);
     rootChunkIDToLastGoodSourceID.remove(transferAgent.rootChunk.rootChunkID);
    if (!I_AM_AN_MCP) {
      try {
        transferAgentLock.lock();
        if ((activeTransferAgent != null) && (activeTransferAgent.equals(transferAgent))) {
          LOG.log(Level.INFO,"Transfer agent {0} was active and was destroyed early, try to select next transfer agent",transferAgent.rootChunk.rootChunkID);
          activeTransferAgent = null;
          selectNextTransferAgent();
        }
      } finally {
        transferAgentLock.unlock();
      }
    }
  }
  /**
   * One file per root chunk and target; a file target keeps the bare root chunk name.
   */
  private static String getTransferAgentVirtualPath(RootChunkID rootChunkID,TransferTarget transferTarget) {
    return "transfer"+ File.separator +rootChunkID.getFileName()+(TransferTarget.file.equals(transferTarget)?"":"-"+transferTarget);
  }
  /**
   * Loads every saved agent, deleting files that cannot be decrypted or parsed, whose conversation
   * is gone, or whose origin has no relationship with this endpoint. Only agents with the file
   * target are resumed, in the order running, then waiting, then queued, all with now false. So
   * the first becomes active when the slot is free, and the rest queue behind it.
   */
  private static void restoreTransferAgents() {
    try {
      //serialize on
      transferAgentLock.lock();
      final ArrayList<TransferAgent> runningAgents=new ArrayList<>();
      final ArrayList<TransferAgent> waitingAgents=new ArrayList<>();
      final ArrayList<TransferAgent> queuedFileAgents=new ArrayList<>();
      SecureFileSystem.getVirtualFiles("transfer").forEach(virtualPath -> {
        try {
          Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
          if (payload != null) {
            final TransferAgent transferAgent = TransferAgent.fromJSON(payload.getJSONObject());
            if (!ConversationFactory.isConversation(transferAgent.conversationID)) {
              LOG.log(Level.WARNING, "Transfer agent can not be restored, missing conversation");
              SecureFileSystem.deleteVirtualFile(virtualPath);
            } else {
              if (!EndpointFactory.doIHaveARelationshipWith(transferAgent.rootChunk.originID)) {
                LOG.log(Level.WARNING, "Transfer agent can not be restored, no relationship");
                SecureFileSystem.deleteVirtualFile(virtualPath);
              } else {
                LOG.log(Level.FINE, "Restored transfer agent {0}",transferAgent.rootChunk.rootChunkID);
                rootChunkIDToTransferTarget.computeIfAbsent(transferAgent.rootChunk.rootChunkID, k -> new ConcurrentHashMap<>()).put(transferAgent.transferTarget, transferAgent);
                if (TransferTarget.file.equals(transferAgent.transferTarget)) {
                  switch (transferAgent.transferStatus) {
                  case running:
                    runningAgents.add(transferAgent);
                    break;
                  case waitingForConnection:
                    waitingAgents.add(transferAgent);
                    break;
                  case queued:
                    queuedFileAgents.add(transferAgent);
                  }
                }
              }
            }
          } else {
            LOG.log(Level.WARNING, "Fault decrypting transfer agent from flash {0}", virtualPath);
            SecureFileSystem.deleteVirtualFile(virtualPath);
          }
        } catch (JSONException | NullPointerException ex) {
          LOG.log(Level.WARNING, "Fault restoring transfer agent from flash " + virtualPath, ex);
          SecureFileSystem.deleteVirtualFile(virtualPath);
        } catch (Exception ex) {
          LOG.log(Level.WARNING, "Fault reading transfer agent from flash", ex);
          SecureFileSystem.deleteVirtualFile(virtualPath);
        }
      });
      //activate running agents
      runningAgents.forEach(transferAgent->{
        resumeTransferRequest(transferAgent,false);
      });
      //activate waiting agents
      waitingAgents.forEach(transferAgent->resumeTransferRequest(transferAgent,false));
      //activate good standing queued file agents
      queuedFileAgents.forEach(transferAgent->resumeTransferRequest(transferAgent,false));
    } finally {
      //serialize off
      transferAgentLock.unlock();
    }
  }
  public static ArrayList<SendStatus> getAllSendStatuses() {
    return new ArrayList<>(rootChunkIDToSendStatus.values());
  }
  public static SendStatus getSendStatus(RootChunkID rootChunkID) {
    return rootChunkIDToSendStatus.get(rootChunkID);
  }
  /**
   * Scans every send status. null matches statuses that have no conversation.
   */
  public static ArrayList<SendStatus> getSendStatus(ConversationID conversationID) {
    final ArrayList<SendStatus> result=new ArrayList<>();
    rootChunkIDToSendStatus.forEach((rootChunkID,sendStatus) -> {
      if (Objects.equals(sendStatus.conversationID,conversationID)) {
        result.add(sendStatus);
      }
    });
    return result;
  }
  static void writeBackSendStatus(final SendStatus sendStatus) {
    final long startTime = System.nanoTime();
    final RootChunkID rootChunkID = sendStatus.rootChunk.rootChunkID;
    final String virtualPath = getSendStatusVirtualPath(rootChunkID);
    final JSONObject json = sendStatus.toJSON();
    if (SecureFileSystem.savePayloadToVirtualFile(Payload.putJSONObject(json), virtualPath)) {
      LOG.log(Level.FINER, "Saved transfer agent -> {0} in {1} ns", new Object[]{rootChunkID, System.nanoTime() - startTime});
    }
  }
  /**
   * When the last send status of a conversation is removed, any pending conversation with that ID
   * is deleted.
   */
  static void purgeSendStatus(final SendStatus sendStatus) {
    rootChunkIDToSendStatus.remove(sendStatus.rootChunk.rootChunkID);
    if (SecureFileSystem.deleteVirtualFile(getSendStatusVirtualPath(sendStatus.rootChunk.rootChunkID))) {
      LOG.log(Level.FINER, "Deleted send status {0}", sendStatus.rootChunk.rootChunkID);
    }
    final ConversationID conversationID=sendStatus.conversationID;
    //remove any conversation that is pending when the last send status is removed
    if ((conversationID!=null) && (getSendStatus(conversationID).isEmpty())) {
      ConversationFactory.deletePendingConversation(conversationID);
    }
  }
  private static String getSendStatusVirtualPath(RootChunkID rootChunkID) {
    return "sendStatus"+File.separator +rootChunkID.getFileName();
  }
  /**
   * Any file that fails to decrypt or parse is deleted, so one bad file does not block the others.
   */
  private static void restoreSendStatuses() {
    SecureFileSystem.getVirtualFiles("sendStatus").forEach(virtualPath -> {
      try {
        Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
        if (payload != null) {
          final SendStatus sendStatus = SendStatus.fromJSON(payload.getJSONObject());
          LOG.log(Level.FINE, "Restored send status {0}",sendStatus.rootChunk.rootChunkID);
          rootChunkIDToSendStatus.put(sendStatus.rootChunk.rootChunkID,sendStatus);
        } else {
          LOG.log(Level.WARNING, "Fault decrypting send status from flash {0}",virtualPath);
          SecureFileSystem.deleteVirtualFile(virtualPath);
        }
      } catch (JSONException | NullPointerException ex) {
        LOG.log(Level.WARNING,"Fault restoring send status from flash " + virtualPath,ex);
        SecureFileSystem.deleteVirtualFile(virtualPath);
      } catch (Exception ex) {
        LOG.log(Level.WARNING,"Fault reading send status from flash",ex);
        SecureFileSystem.deleteVirtualFile(virtualPath);
      }
    });
  }
  /**
   * A malformed file is deleted and replaced by an empty collector, the same as when there is no
   * file.
   */
  private static void restoreMessageGarbageCollector() {
    final SecureFile secureFile=SecureFileSystem.getSecureFile("messageGarbageCollector");
    if (!secureFile.isEmpty()) {
      LOG.log(Level.FINE,"Detected messages to be garbage collected");
      try {
        messageGarbageCollector=MessageGarbageCollector.fromJSON(secureFile.getJSONArray());
        LOG.log(Level.FINE,"There are {0} messages to garbage collect",messageGarbageCollector.getTotalMessagesToCollect());
      } catch (JSONException ex) {
        LOG.log(Level.WARNING,"Malformed message garbage collector file",ex);
        secureFile.delete();
        messageGarbageCollector=new MessageGarbageCollector();
      }
    } else {
      LOG.log(Level.FINER, "There are no message to collect");
      messageGarbageCollector=new MessageGarbageCollector();
    }
  }
  static void writeBackMessageGarbageCollector() {
    messageGarbageCollectorWriteBack.writeBack();
  }
  public static Message getChunk(EndpointID originID,final ConversationID conversationID, final MessageID messageID,final TransferAgent transferAgent,boolean fromPost) {
    // Returns a cached chunk right away. Otherwise it starts an asynchronous fetch and returns
    // null. The chunk later arrives through handlePutMessage.
    Message chunk=CACHE.get(messageID);
    if (chunk!=null) {
      return chunk;
    }
    if (!zeroizerMode) {
      if (!MESSAGE_REQUESTS.contains(messageID)) {
        if (!isOwnershipExclusion(messageID)) {
          MESSAGE_REQUESTS.add(messageID);
          RecipientContainer container = determineChunkDestinations(conversationID, messageID, fromPost);
          LOG.log(Level.FINER, "Attempting to fetch chunk {0} from {1}", new Object[]{messageID, container});
          //get the list of destinations in order they come
          ArrayList<EndpointID> endpointIDs = new ArrayList<>();
          // Without the replicator, the origin is always tried. With the replicator, the origin is
          // tried only over the best connection type, and the replicator is appended last.
          if (!container.sendToReplicator) {
            endpointIDs.add(originID);
          } else {
            //when the replicator is used, only ask the source if it has the best connection
            if (Transporter.getInstance().getEndpointConnectionType(originID).isBest()) {
              endpointIDs.add(originID);
            }
          }
          //add the members of all destination federations
          container.federationIDs.forEach(federationID -> {
            endpointIDs.addAll(EndpointFactory.getFederationMemberIDs(federationID));
          });
          endpointIDs.remove(MY_ENDPOINT_ID);
          EndpointID goodSourceID=rootChunkIDToLastGoodSourceID.get(transferAgent.rootChunk.rootChunkID);
          //only use the last good source if it is still connected
          final EndpointID lastGoodSourceID = ((goodSourceID!=null) && ((I_AM_AN_MCP) || (Transporter.getInstance().isConnected(goodSourceID))))?goodSourceID:null;
          //remove it if it is not valid
          if ((lastGoodSourceID == null) && (goodSourceID != null)) {
            rootChunkIDToLastGoodSourceID.remove(transferAgent.rootChunk.rootChunkID);
          }
          //sort the best value first
          endpointIDs.sort((o1, o2) -> {
            //put the last good source first, then the origin
            if (o1.equals(lastGoodSourceID) || (o1.equals(originID) && !o2.equals(lastGoodSourceID))) {
              return o1.equals(o2) ? 0 : -1;
            } else if ((o2.equals(lastGoodSourceID) || (o2.equals(originID)))) {
              return 1;
            } else {
              final ConnectionType o1ConnectionType = Transporter.getInstance().getEndpointConnectionType(o1);
              final ConnectionType o2ConnectionType = Transporter.getInstance().getEndpointConnectionType(o2);
              if (o1ConnectionType.isBetter(o2ConnectionType)) {
                return -1;
              } else if (o1ConnectionType.equals(o2ConnectionType)) {
                return 0;
              } else {
                return 1;
              }
            }
          });
          //add the replicator at end
          if (container.sendToReplicator) {
            final EndpointID replicatorID=Transporter.getInstance().getReplicatorEndpointID();
            if (replicatorID!=null) {
              endpointIDs.add(replicatorID);
            }
          }
          LOG.log(Level.FINEST, "Attempting to fetch chunk {0} from endpoints in the following order -> {1}", new Object[]{messageID, endpointIDs});
          tryNextDestination(endpointIDs.iterator(), messageID, transferAgent);
        } else {
          LOG.log(Level.WARNING,"Failed ownership exclusion for messageID {0}",messageID);
        }
      } else {
        LOG.log(Level.FINE,"Already fetching chunk {0}",messageID);
      }
    }
    return null;
  }
  /**
   * True only when this federation owns the message and has a single member, since no other
   * endpoint would hold a copy to fetch.
   */
  private static boolean isOwnershipExclusion(final MessageID messageID) {
    final FederationID myFederationID=EndpointFactory.getMyFederationID();
    if ((messageID.isOwner(myFederationID))) {
      return EndpointFactory.getFederationMemberIDs(myFederationID).size()==1;
    } else {
      return false;
    }
  }
  /**
   * Walks the endpoints one at a time, recursing after a disconnected endpoint (skipped unless on
   * an MCP), a failed send, a nak, or an empty reply. It stops early on shutdown, zeroize, or once
   * handlePutMessage has removed the request mark. When the endpoints run out, the mark is removed
   * and the agent is told the chunk failed.
   */
  private static void tryNextDestination(final Iterator<EndpointID> iterator, final MessageID messageID,final TransferAgent transferAgent) {
    if (iterator.hasNext() && (keepRunning) && MESSAGE_REQUESTS.contains(messageID) && (!zeroizerMode)) {
      final Transporter transporter=Transporter.getInstance();
      final EndpointID destinationID=iterator.next();
      LOG.log(Level.FINER, "Attempting to fetch chunk {0} from endpoint {1}", new Object[]{messageID, destinationID});
      if ((!transporter.isConnected(destinationID)) && (!I_AM_AN_MCP)) {
        LOG.log(Level.FINEST, "Failed to fetch chunk {0} from endpoint {1}, endpoint not online", new Object[]{messageID, destinationID});
        if (transferAgent!=null) {
          rootChunkIDToLastGoodSourceID.remove(transferAgent.rootChunk.rootChunkID);
        }
        tryNextDestination(iterator, messageID, transferAgent);
      } else {
        final EndpointID originID=(I_AM_AN_MCP)?null:MY_ENDPOINT_ID;
        final Payload payload = Payload.getMessage(originID, messageID);
        if (transferAgent!=null) {
          payload.payloadPriority = transferAgent.payloadPriority;
        }
        if (!transporter.sendRequest(destinationID, payload,  -1,new ReplyHandler() {
          @Override
          public void ack(Payload payload) {
            final Message message = payload.getMessage();
            if (message != null) {
              //success
              if (transferAgent!=null) {
                rootChunkIDToLastGoodSourceID.put(transferAgent.rootChunk.rootChunkID, destinationID);
              }
              handlePutMessage(message, false);
            } else {
              if (transferAgent!=null) {
                rootChunkIDToLastGoodSourceID.remove(transferAgent.rootChunk.rootChunkID);
              }
              tryNextDestination(iterator, messageID, transferAgent);
            }
          }
          @Override
          public void nak() {
            LOG.log(Level.FINEST, "Failed to fetch chunk {0} from endpoint {1}, nak", new Object[]{messageID, destinationID});
            if (transferAgent!=null) {
              rootChunkIDToLastGoodSourceID.remove(transferAgent.rootChunk.rootChunkID);
            }
            tryNextDestination(iterator, messageID, transferAgent);
          }
        })) {
          LOG.log(Level.FINEST, "Failed to fetch chunk {0} from endpoint {1}, send failed", new Object[]{messageID, destinationID});
          if (transferAgent!=null) {
            rootChunkIDToLastGoodSourceID.remove(transferAgent.rootChunk.rootChunkID);
          }
          tryNextDestination(iterator, messageID, transferAgent);
        }
      }
    } else {
      MESSAGE_REQUESTS.remove(messageID);
      if (transferAgent!=null) {
        LOG.log(Level.FINEST, "Failed to fetch chunk, no place to get it from", messageID);
        rootChunkIDToLastGoodSourceID.remove(transferAgent.rootChunk.rootChunkID);
        transferAgent.failedToGetChunk(messageID);
      }
    }
  }
  /**
   *  Creates a message
   * @param conversationID The conversation ID
   * @param hyperContent  The hyperContent
   * @param messageType  The message type
   * @param trackViews trackViews status
   * @param parentMessageID The message's parent's ID (message it is replying to)
   * @return created message
   */
  public static Message createMessage(ConversationID conversationID, HyperContent hyperContent,MessageType messageType, boolean trackViews, MessageID parentMessageID) {
    // Throws when the conversation disallows replies, or needs a subscription and none exists.
    // View tracking is forced off in post conversations. The message is saved and announced before
    // it is added to the conversation.
    final Conversation conversation=ConversationFactory.getConversation(conversationID);
    if (conversation!=null) {
      if (!conversation.isAllowsReplies()) {
        throw new MiviViaException("You are not allowed to reply to this conversation");
      }
      if (conversation.getConversationType().isSubscriptionRequired()) {
        if (!SubscriptionManager.getInstance().isAnySubscription()) {
          throw new MiviViaException("This operation requires a subscription");
        }
      }
      final Message message=new Message(conversation, EndpointFactory.getMyEndpoint(), hyperContent, messageType, !conversation.isPost() && trackViews);
      LOG.log(Level.FINE, "Message created {0}",message.getMessageID());
      queueMessageToSave(message);
      queueEvent(MessageChangeEvent.changed(message, ChangeType.add, ChangeTarget.message));
      ConversationFactory.addMessageToConversation(conversationID, parentMessageID, message,MiviVia.getSystemCurrentTimeMillis());
      return message;
    } else {
      LOG.log(Level.WARNING, "Attempt to create a message in an unknown conversation {0}",conversationID);
      return null;
    }
  }
  /**
   * The content type comes from the JDK's URL connection for a file URL built from the name. The
   * first match among gif, jpeg, png, text and htm picks the type code, and otherwise the raw
   * content type string is used. A part with type 18 carries the file name. Any exception,
   * including a null content type, returns null.
   */
  public static Message createMessageContainingFile(ConversationID conversationID, String fileName,byte[] data, boolean trackViews) {
    final Conversation conversation = ConversationFactory.getConversation(conversationID);
    if (conversation != null) {
      try {
        final URL url = new URL("file://" + fileName);
        final URLConnection connection = url.openConnection();
        final String fileType = connection.getContentType();
        LOG.log(Level.FINE, "Importing file {0}, type {1}", new Object[]{fileName, fileType});
        final ArrayList<BodyPart> bodyParts = new ArrayList<>();
        bodyParts.add(new BodyPart("18", fileName));
        if (fileType.contains("gif")) {
          bodyParts.add(new BodyPart("8", data));
        } else  if (fileType.contains("jpeg")) {
          bodyParts.add(new BodyPart("2", data));
        } else if (fileType.contains("png")) {
          bodyParts.add(new BodyPart("16", data));
        } else if (fileType.contains("text")) {
          bodyParts.add(new BodyPart("0", data));
        } else if (fileType.contains("htm")) {
          bodyParts.add(new BodyPart("1", data));
        } else {
          bodyParts.add(new BodyPart(fileType, data));
        }
        return createMessage(conversationID, new HyperContent(bodyParts), MessageType.file, trackViews, null);
      } catch (Exception ex) {
        LOG.log(Level.WARNING, "Fault creating file", ex);
        return null;
      }
    } else {
      LOG.log(Level.WARNING, "Attempt to create a message in an unknown conversation {0}", conversationID);
      return null;
    }
  }
  /**
   * Splits into length / 500,000 + 1 pieces, with the larger pieces at the end. For example,
   * 1,200,001 gives 3 pieces with remainder 1: [400000, 400000, 400001]. Exactly 500,000 gives two
   * pieces of 250,000, and 0 gives one empty piece. No piece exceeds 500,000.
   */
  static int[] calculateChunkSizes(final int overallLength) {
    final int numberOfChunks=(overallLength/500_000)+1;
    final int[] result=new int[numberOfChunks];
    final int remainder=overallLength%numberOfChunks;
    final int normalChunkSize=overallLength/numberOfChunks;
    if (remainder!=0) {
      final int indexOfFirstPlusOneChunkSize=(numberOfChunks-remainder);
      final int normalChunkSizePlusOne=normalChunkSize+1;
      for (int i=0;i<numberOfChunks;i++) {
        if (i>=indexOfFirstPlusOneChunkSize) {
          result[i]=normalChunkSizePlusOne;
        } else {
          result[i]=normalChunkSize;
        }
      }
    } else {
      Arrays.fill(result,normalChunkSize);
    }
    return result;
  }
  /**
   * Copies the source into consecutive arrays whose sizes come from calculateChunkSizes, in order,
   * so joining them rebuilds the source.
   */
  private static byte[][] splitContentIntoChunks(byte[] source) {
    final int[] chunkSizes=calculateChunkSizes(source.length);
    final int totalChunks=chunkSizes.length;
    final byte[][] result=new byte[totalChunks][];
    LOG.log(Level.FINE,"Split source into {0} chunkContainers with lengths {1}",new Object[]{totalChunks,Arrays.toString(chunkSizes)});
    int startIndex=0;
    int chunkSize;
    for (int i=0;i<totalChunks;i++) {
      chunkSize=chunkSizes[i];
      result[i]=new byte[chunkSize];
      System.arraycopy(source, startIndex, result[i], 0, chunkSize);
      startIndex=startIndex+chunkSize;
    }
    return result;
  }
  /**
   *  Create a message containing content that is divided into chunks
   * @param conversationID The conversation ID
   * @param parentMessageID  The message to reply to
   * @param hyperContent the hyperContent that we wish to add.
   * @param contentDescriptors  the content we want in the message.
   * @return Message that was created
   */
  public static Message createMessage(ConversationID conversationID, MessageID parentMessageID,HyperContent hyperContent,List<ContentDescriptor> contentDescriptors,ChunkCreationListener listener) {
    final Conversation conversation=ConversationFactory.getConversation(conversationID);
    if (conversation!=null) {
      if (!conversation.isAllowsReplies()) {
        throw new MiviViaException("You are not allowed to reply to this conversation");
      }
      if (hyperContent==null) {
        hyperContent=new HyperContent();
      }
      // The root message is built before its chunks, so each chunk can record the root's ID.
      final Message rootMessage=new Message(conversation, EndpointFactory.getMyEndpoint(), hyperContent, MessageType.normal,true);
      final Set<MessageID> chunkIDs=new HashSet<>();
      if (contentDescriptors!=null) {
        for (ContentDescriptor descriptor : contentDescriptors) {
          // On shutdown or a failed root chunk, chunk IDs created so far go to the garbage
          // collector and the unsaved root message is purged.
          if (!keepRunning) {
            purgeMessage(rootMessage.getMessageID());
            return null;
          }
          final RootChunk rootChunk=createAndAddRootChunk(rootMessage,descriptor, listener, conversation, hyperContent);
          if ((rootChunk!=null) && (keepRunning)) {
            rootChunk.chunkContainers.forEach(chunkContainer -> {
              chunkIDs.add(chunkContainer.messageID);
            });
          } else {
            chunkIDs.forEach(messageGarbageCollector::collectMessage);
            purgeMessage(rootMessage.getMessageID());
            return null;
          }
        }
      }
      LOG.log(Level.FINE,"Message {0} created with {1} total root chunks", new Object[]{rootMessage.getMessageID(),contentDescriptors!=null?contentDescriptors.size():"n/a"});
      queueMessageToSave(rootMessage);
      queueEvent(MessageChangeEvent.changed(rootMessage, ChangeType.add, ChangeTarget.message));
      // Waits until every chunk of this message is saved before the message is added to the
      // conversation.
      waitForWriteBackToComplete(chunkIDs);
      ConversationFactory.addMessageToConversation(conversationID, parentMessageID, rootMessage,MiviVia.getSystemCurrentTimeMillis());
      return rootMessage;
    } else {
      LOG.log(Level.WARNING, "Attempt to create a message in an unknown conversation {0}",conversationID);
      return null;
    }
  }
  public static void waitForWriteBackToComplete() {
    waitForWriteBackToComplete(messagesPendingWriteBack);
  }
  /**
   * Polls the given IDs, sleeping 3 ms per pending message: 10 pending sleep 30 ms. Stops early
   * once shutdown clears keepRunning.
   */
  public static void waitForWriteBackToComplete(final Set<MessageID> messageIDs) {
    //even though we are all done, all chunks may not be on the writeBack queue yet. this will ensure write back is all done.
    while (keepRunning) {
      final int total = MessageFactory.getTotalMessagesPendingWriteBack(messageIDs);
      if (total == 0) {
        break;
      }
      try {
        TimeUnit.MILLISECONDS.sleep(total * 3);
      } catch (InterruptedException e) {
      }
    }
  }
  /**
   * An unknown conversation tells the listener chunk creation failed and returns null.
   */
  public static RootChunk createAndAddRootChunk(ConversationID conversationID,ContentDescriptor contentDescriptor, ChunkCreationListener listener) {
    final Conversation conversation=ConversationFactory.getConversation(conversationID);
    if (conversation!=null) {
      return createAndAddRootChunk(conversation, contentDescriptor, listener);
    } else {
      LOG.log(Level.WARNING,"Attempt to create chunked content in an unknown conversation {0}",conversationID);
      if (listener!=null){
        try {
          listener.chunkCreationFailed(contentDescriptor.rootChunkID);
        } catch (Exception e) {
          LOG.log(Level.WARNING,"Fault while calling listener");
        }
      }
      return null;
    }
  }
  public static RootChunk createAndAddRootChunk(final Conversation conversation,final ContentDescriptor contentDescriptor, ChunkCreationListener listener) {
    // Chunk messages get no root message ID here, and the root part is added to the conversation's
    // own hyper content.
    return createAndAddRootChunk(null,contentDescriptor,listener,conversation,conversation.getHyperContent());
  }
  private static RootChunk createAndAddRootChunk(final Message rootMessage,final ContentDescriptor contentDescriptor,final ChunkCreationListener listener, final Conversation conversation, final HyperContent hyperContent) {
    long totalChunks=0;
    long totalBytes=0;
    final RootChunk rootChunk=new RootChunk(contentDescriptor.rootChunkID);
    rootChunk.transferToMyFederation=contentDescriptor.transferToMyFederation;
    rootChunk.writePermission=contentDescriptor.writePermission;
    rootChunk.executePermission=contentDescriptor.executePermission;
    rootChunk.lastModifiedTime=contentDescriptor.lastModifiedTime;
    rootChunk.lastAccessTime=contentDescriptor.lastAccessTime;
    rootChunk.creationTime=contentDescriptor.creationTime;
    // Stream input is read in reads of at most 500,000 bytes, each becoming one chunk at the
    // running offset. For example, reads of 500,000, 500,000 and 200,000 give offsets 0, 500,000
    // and 1,000,000. The listener gets the chunk index starting at 0.
    if (contentDescriptor.isInputStream()) {
      //create chunkContainers as we read the  data
      try (BufferedInputStream bis = new BufferedInputStream(contentDescriptor.inputStream)) {
        byte[] chunk=new byte[500_000];
        byte[] readChunk;
        int read;
        boolean done=false;
        long offset=0;
        totalChunks=0;
        while (!done) {
          if (!keepRunning) {
            if (listener!=null){
              listener.chunkCreationFailed(rootChunk.rootChunkID);
            }
            return null;
          }
          read=bis.read(chunk);
          // A negative read means the end of the stream and ends the loop.
          if (read<0) {
            done=true;
            continue;
          }
          //in the case where we can fill the chunk don't re allocate a new array
          if (read==500_000) {
            readChunk=chunk;
          } else {
            readChunk=new byte[read];
            System.arraycopy(chunk,0,readChunk,0,read);
          }
          rootChunk.fileSize+=read;
          createChunk(conversation,rootMessage, rootChunk, readChunk,offset);
          if (listener!=null){
            try {
              listener.chunkCreated(rootChunk.rootChunkID,totalChunks,offset,read);
            } catch (Exception ex) {
              LOG.log(Level.WARNING,"Fault while calling listener");
            }
          }
          totalChunks++;
          offset+=read;
        }
      } catch (Exception ex) {
        LOG.log(Level.WARNING,"Fault while reading content {0}",contentDescriptor.fileName);
        if (listener!=null){
          try {
            listener.chunkCreationFailed(rootChunk.rootChunkID);
          } catch (Exception e) {
            LOG.log(Level.WARNING,"Fault while calling listener");
          }
        }
        return null;
      }
    } else {
      // A byte array input is split by splitContentIntoChunks.
      rootChunk.fileSize = contentDescriptor.content.length;
      final byte[][] chunks = splitContentIntoChunks(contentDescriptor.content);
      totalChunks = chunks.length;
      long offset = 0;
      long chunkNumber=0;
      for (byte[] chunk : chunks) {
        if (!keepRunning) {
          if (listener!=null){
            listener.chunkCreationFailed(rootChunk.rootChunkID);
          }
          return null;
        }
        createChunk(conversation,rootMessage, rootChunk, chunk,offset);
        if (listener!=null){
          try {
            listener.chunkCreated(rootChunk.rootChunkID,chunkNumber++,offset,chunk.length);
          } catch (Exception ex) {
            LOG.log(Level.WARNING,"Fault while calling listener");
          }
        }
        offset+=chunk.length;
      }
    }
    LOG.log(Level.FINER, "Created hyper linked hyper content for file {0} with {1} chunkContainers and {2} bytes", new Object[]{rootChunk.fileName,rootChunk.chunkContainers.size(),rootChunk.fileSize});
    totalBytes+=rootChunk.fileSize;
    //add a root hyperContent entry for the file collection
    final BodyPart rootBodyPart;
    rootChunk.originID=EndpointFactory.getMyEndpointID();
    rootChunk.fileName=contentDescriptor.toFileName;
    rootChunk.fileContentRating=contentDescriptor.fileContentRating;
    rootChunk.fileType=contentDescriptor.fileType;
    rootChunk.whenCreated=contentDescriptor.whenCreated;
    rootChunk.lastChanged=contentDescriptor.lastChanged;
    // With a thumbnail, the thumbnail part's URI is the file name, which links it to the root
    // chunk in modifyMessage's orphan check. Without one, thumbnailURI is the empty string.
    if (contentDescriptor.thumbnail!=null) {
      rootChunk.thumbnailURI=rootChunk.fileName;
    } else {
      rootChunk.thumbnailURI="";
    }
    rootBodyPart = new BodyPart(rootChunk);
    rootBodyPart.distributionPolicy=contentDescriptor.distributionPolicy;
    rootBodyPart.contentDescription=contentDescriptor.contentDescription;
    // The root chunk part always takes the URI "rc".
    rootBodyPart.setURI("rc");
    hyperContent.add(rootBodyPart);
    if (contentDescriptor.thumbnail!=null) {
      final BodyPart bodyPart = new BodyPart(contentDescriptor.thumbnailMIMEType, contentDescriptor.thumbnail,contentDescriptor.thumbnailContentRating);
      bodyPart.setURI(rootChunk.thumbnailURI);
      bodyPart.setContentDescription(contentDescriptor.contentDescription);
      hyperContent.add(bodyPart);
    }
    if (listener!=null){
      try {
        listener.chunkCreationComplete(rootChunk.rootChunkID,rootChunk.chunkContainers.size());
      } catch (Exception ex) {
        LOG.log(Level.WARNING,"Fault while calling listener");
      }
    }
    LOG.log(Level.FINE, "RootChunk created: total chunkContainers {0}, total bytes for all chunkContainers {1}", new Object[]{totalChunks, totalBytes});
    return rootChunk;
  }
  /**
   * Each chunk becomes its own chunk message with view tracking off, queued for saving and
   * recorded in the root chunk with its byte offset. Nothing is created after shutdown.
   */
  private static void createChunk(Conversation conversation,Message rootMessage, RootChunk rootChunk, final byte[] byteArray,long offset) {
    if (keepRunning) {
      final ConversationID conversationID = conversation.getConversationID();
      final MessageID rootMessageID = (rootMessage!=null)?rootMessage.getMessageID():null;
      final HyperContent hyperContent = new HyperContent();
      final Chunk chunk = new Chunk(conversationID, rootMessageID, rootChunk.rootChunkID, byteArray);
      hyperContent.add(chunk);
      Message chunkMessage = new Message(conversation, EndpointFactory.getMyEndpoint(), hyperContent, MessageType.chunk,false);
      LOG.log(Level.FINEST, "ChunkContainer created {0}", rootMessageID);
      queueMessageToSave(chunkMessage);
      rootChunk.chunkContainers.add(new ChunkContainer(chunkMessage.getMessageID(), offset));
    }
  }
  /**
   * Get the fileContent associated with a message
   * @param messageID the message ID.
   * @return The fileContent as a byte array
   */
  public static byte[] getFileContentFromMessage(MessageID messageID) {
    final Message message=getMessage(messageID,true);
    if (message!=null) {
      // Returns the body of the first part that is not type 18, the file name part.
      for (BodyPart bodyPart : message.getHyperContent().getBodyParts()) {
        if (!"18".equals(bodyPart.contentType)) {
          return bodyPart.contentBody;
        }
      }
    }
    return null;
  }
  public static String getFileNameFromMessage(MessageID messageID) {
    final Message message=getMessage(messageID,true);
    if (message!=null) {
      for (BodyPart bodyPart : message.getHyperContent().getBodyParts()) {
        // Falls back to "Unknown" when there is no message or no type 18 part.
        if ("18".equals(bodyPart.contentType)) {
          return bodyPart.getText();
        }
      }
    }
    return "Unknown";
  }
  /**
   * Removes the first type 18 part whose name differs from the new one, adds a fresh type 18 part
   * on a new HyperContent, and stores that through handlePutHyperContent with distribution on.
   * Non-owners, and unavailable messages, throw.
   */
  public static void renameFileInMessage(MessageID messageID,String renameTo) {
    final Message message=getMessage(messageID,false);
    if ((message!=null) && (message.isOwner(EndpointFactory.getMyFederationID())) ) {
      HyperContent hyperContent=message.getHyperContent();
      BodyPart bodyPartToRemove=null;
      //remove the old body part
      for (BodyPart bodyPart: hyperContent.getBodyParts()) {
        if ("18".equals(bodyPart.contentType) && !renameTo.equals(bodyPart.getText())) {
          bodyPartToRemove=bodyPart;
          break;
        }
      }
      if (bodyPartToRemove!=null) {
        hyperContent.remove(bodyPartToRemove);
      }
      //we must create a copy to get the listeners to do their thing.
      HyperContent hyperContentCopy=new HyperContent(hyperContent.getBodyParts());
      hyperContentCopy.add(new BodyPart("18",renameTo));
      handlePutHyperContent(messageID, hyperContentCopy, MiviVia.getSystemCurrentTimeMillis(), true);
    } else {
      throw new MiviViaException("You can only rename files that you own");
    }
  }
  /**
   * Owners always have the right to export. Otherwise the message's distribution policy decides,
   * and an unavailable message returns false.
   */
  public static boolean isRightToExport(MessageID messageID) {
    if (messageID.isOwner(EndpointFactory.getMyFederationID())) {
      //we alway have an authoritative right to export to the replicator for our own content
      return true;
    } else {
      final Message message=getMessage(messageID,false);
      if (message!=null) {
        return message.getDistributionPolicy().isRightToExport();
      }
    }
    return false;
  }
  /**
   * Only messages this federation owns are attached. The event is an add when no file for the
   * message existed yet, and an update otherwise.
   */
  public static void attachMessage(final ConversationID conversationID,final Message message) {
    Conversation conversation=ConversationFactory.getConversation(conversationID);
    if (conversation!=null){
      if (message.isOwner(EndpointFactory.getMyFederationID())) {
        ConversationFactory.addMessageToConversation(conversationID, null, message,MiviVia.getSystemCurrentTimeMillis());
        if (queueMessageToSave(message)){
          queueEvent(MessageChangeEvent.changed(message, ChangeType.add, ChangeTarget.message));
        } else {
          queueEvent(MessageChangeEvent.changed(message, ChangeType.update, ChangeTarget.message));
        }
      } else {
        LOG.log(Level.WARNING,"Unable to attach a message that I don't own to a conversation {0}",message.getMessageID());
      }
    } else {
      LOG.log(Level.WARNING, "Attempt to attach a message to an unknown conversation {0}",conversationID);
    }
  }
  public static void outcastMessage(Message message,boolean distribute) {
    outcastMessage(message.getMessageID(),distribute);
  }
  public static void clearOutcasts() {
    OUTCAST_MESSAGES.clear();
    writeBackOutcastMessages();
    LOG.log(Level.FINE,"Cleared outcast messages");
  }
  /**
   * Does nothing for an ID that is already outcast. Otherwise it announces the deletion (with the
   * cached message when there is one), queues garbage collection, records the outcast, prunes the
   * oldest past 10,000, persists the list, optionally tells this federation, and informs the
   * conversations.
   */
  public static void outcastMessage(MessageID messageID,boolean distribute) {
    if (!OUTCAST_MESSAGES.contains(messageID)) {
      LOG.log(Level.FINE, "Outcast message -> {0}", messageID);
      //send the actual message object when it is cached
      Message message = CACHE.get(messageID);
      if (message!=null) {
        queueEvent(MessageChangeEvent.deleted(message, messageID, ChangeTarget.message));
      } else {
        queueEvent(MessageChangeEvent.deleted(messageID, ChangeTarget.message));
      }
      messageGarbageCollector.collectMessage(messageID);
      OUTCAST_MESSAGES.add(messageID);
      if (OUTCAST_MESSAGES.size()>MAXIMUM_OUTCAST_ENTRIES) {
        //prune the oldest outcast
        OUTCAST_MESSAGES.poll();
      }
      writeBackOutcastMessages();
      if (distribute) {
        Transporter.getInstance().sendToFederation(EndpointFactory.getMyFederationID(), Payload.outcastMessage(messageID));
      }
      ConversationFactory.messageOutcasted(messageID);
    }
  }
  public static long getTotalOutcasts() {
    return OUTCAST_MESSAGES.size();
  }
  public static List<MessageID> getOutcasts(){
    return new ArrayList<>(OUTCAST_MESSAGES);
  }
  /**
   * Synchronized so concurrent outcasts do not write the file at the same time. An empty list
   * deletes the file instead of writing an empty array.
   */
  private synchronized static void writeBackOutcastMessages() {
    final SecureFile secureFile=SecureFileSystem.createSecureFile("outcastMessages");
    if (OUTCAST_MESSAGES.isEmpty()) {
      secureFile.delete();
    } else {
      final JSONArray array = new JSONArray();
      OUTCAST_MESSAGES.forEach(messageID -> {
        array.put(messageID.toJSON());
      });
      secureFile.putJSON(array);
      secureFile.save();
      LOG.log(Level.FINER, "There are now {0} outcast messages", OUTCAST_MESSAGES.size());
    }
  }
  static void writeBackMediaMarkers() {
    mediaMarkerWriteBack.writeBack();
  }
  /**
   * Rewrites the whole journal on every call, synchronized against concurrent callers.
   */
  synchronized static void writeBackTransferredFileJournal() {
    final SecureFile secureFile=SecureFileSystem.createSecureFile("transferredFiles");
    secureFile.putJSON(transferredFileJournal.toJSON());
    secureFile.save();
    LOG.log(Level.FINER, "There are now {0} transferred files", transferredFileJournal.journal.size());
  }
  /**
   * Linear scan of the write-back queue. Stop containers are skipped.
   */
  private static MessageContainer getMessageContainerFor(MessageID messageID) {
    for (MessageContainer messageContainer : messageWriteBackQueue) {
      if ((messageContainer.message != null) && (messageContainer.message.getMessageID().equals(messageID))) {
        return messageContainer;
      }
    }
    return null;
  }
  /**
   * The message is fetched before collection starts so the deleted event can still carry it.
   */
  public static void handleDeleteMessage(MessageID messageID) {
    final Message message=getMessage(messageID,false);
    //use message garbage collection to cleanup the messageID and any hyperContent in the message
    messageGarbageCollector.collectMessage(messageID);
    //pass the former message in the event when it is available
    if (message!=null) {
      queueEvent(MessageChangeEvent.deleted(message, messageID, ChangeTarget.message));
    } else {
      queueEvent(MessageChangeEvent.deleted(messageID, ChangeTarget.message));
    }
    LOG.log(Level.FINER,  "Removed message -> {0}", messageID);
  }
  /**
   * Clears the fetch mark first, which ends any tryNextDestination chain for this ID. Messages
   * that are outcast, or whose owner is outcast, are dropped. A non-chunk message takes over the
   * cached copy's public tag journal and refreshes metadata. A message with no earlier file counts
   * as added and tells each referencing conversation. Otherwise the conversation copy is updated.
   */
  public static void handlePutMessage(final Message message,boolean distributeChange) {
    final MessageID messageID=message.getMessageID();
    MESSAGE_REQUESTS.remove(messageID);
    if (!OUTCAST_MESSAGES.contains(messageID)) {
      if (!EndpointFactory.isOutcast(messageID.getOwner())) {
        ChangeType changeType = ChangeType.update;
        if (!message.isChunk()) {
          //need to add a public tag journal to the message from the old object.
          final Message oldMessage = CACHE.get(messageID);
          if (oldMessage != null) {
            //copy the journal from the former message to the new one as that is where it is stored
            message.publicTagJournal.applyJournalFrom(oldMessage.publicTagJournal);
          }
          updateMetaDataLastChanged(message, messageID);
        }
        if (queueMessageToSave(message)) {
          changeType = ChangeType.add;
          if (!message.isChunk()) {
            MessageMetaData metaData = getMetaData(messageID);
            if (metaData != null) {
              metaData.conversationReferences.forEach(conversationID -> {
                ConversationFactory.messageAdded(conversationID, messageID);
              });
            }
          }
        } else {
          ConversationFactory.messageUpdated(message);
        }
        queueEvent(MessageChangeEvent.changed(message, changeType, ChangeTarget.message));
        if (distributeChange || I_AM_AN_MCP) {
          sendToRecipients(messageID, Payload.putMessage(message));
        }
      }
    }
  }
  private static boolean isBackingFileDoesNotExist(final MessageID messageID) {
    return (SecureFileSystem.getPhysicalFile(getMessageVirtualPath(messageID), false) == null);
  }
  /**
   * For example, owner file name F and message file name M give "messages/F/M", and the metadata
   * file is "messages/F/M-MetaData".
   */
  private static String getMessageVirtualPath(MessageID messageID) {
    return "messages" + File.separator + messageID.getOwner().getFileName() + File.separator + messageID.getFileName();
  }
  /**
   * Failures other than JSON errors propagate to the write-back thread, which swallows them.
   */
  private static void saveMessage(final Message message) {
    final long startTime = System.nanoTime();
    final MessageID messageID = message.getMessageID();
    try {
      final String virtualPath = getMessageVirtualPath(messageID);
      if (SecureFileSystem.savePayloadToVirtualFile(Payload.putMessage(message), virtualPath)) {
        LOG.log(Level.FINER, "Saved message -> {0} in {1} ns", new Object[]{messageID, System.nanoTime() - startTime});
      }
    } catch (JSONException ex) {
      LOG.log(Level.WARNING, "Failed to save message", ex);
    }
  }
  /**
   * Whether the message is new is decided before caching, by whether a backing file exists. So a
   * message still waiting in the queue counts as new again. Off an MCP, every save also increments
   * the synchronizer's database version.
   */
  private static boolean queueMessageToSave(Message message) {
    final MessageID messageID = message.getMessageID();
    boolean messageAdded = isBackingFileDoesNotExist(messageID);
    CACHE.put(messageID, message);
    queueMessageForWriteBack(message);
    if (!I_AM_AN_MCP) {
      //we need to let everyone know about a new message in my hyperContent. consider it a vertical posting of new database info
      AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
    }
    return messageAdded;
  }
  /**
   * Each file in the federation's directory becomes a MessageID, is queued for collection and is
   * reported deleted. Files whose names do not form a MessageID are skipped.
   */
  public static void purgeFederation(final FederationID federationID) {
    LOG.log(Level.FINER,"Purging messages from federation {0}",federationID);
    SecureFileSystem.getVirtualFiles("messages"+ File.separator +federationID.getFileName()).forEach(virtualPath -> {
      final File file=new File(virtualPath);
      try {
        final MessageID messageID=new MessageID(file);
        final Message message=CACHE.get(messageID);
        messageGarbageCollector.collectMessage(messageID);
        if (message!=null) {
          queueEvent(MessageChangeEvent.deleted(message, messageID,ChangeTarget.message));
        } else {
          queueEvent(MessageChangeEvent.deleted(messageID,ChangeTarget.message));
        }
      } catch (Exception e) {
      }
    });
  }
  /**
   * Removes every trace of a message: its chunk messages are queued for collection, and its
   * pending write-back, cache and metadata entries, paste buffer entry, files, empty owner
   * directory and dot tag journal are all removed.
   */
  static void purgeMessage(MessageID messageID) {
    Message message=CACHE.get(messageID);
    if (message != null) {
      purgeHyperContent(message.getHyperContent());
      if (messageWriteBackQueue.remove(new MessageContainer(message))) {
        messagesPendingWriteBack.remove(messageID);
        LOG.log(Level.FINEST, "Removed write back of message {0}", messageID);
      }
    } else {
      MessageContainer messageContainer = getMessageContainerFor(messageID);
      if ((messageContainer != null) && (messageWriteBackQueue.remove(messageContainer))) {
        messagesPendingWriteBack.remove(messageID);
        LOG.log(Level.FINEST, "Removed write back of message {0}", messageID);
      }
    }
    CACHE.remove(messageID);
    META_DATA.remove(messageID);
    if (PASTE_BUFFER.remove(messageID)) {
      queueEvent(MessageChangeEvent.pasteBufferChanged(!PASTE_BUFFER.isEmpty(),PASTE_BUFFER.size()));
    }
    SecureFileSystem.deleteVirtualFile(getMessageVirtualPath(messageID));
    SecureFileSystem.deleteVirtualFile(getMessageMetaDataVirtualPath(messageID));
    final String federationVirtualPath = "messages" + File.separator + messageID.getOwner().getFileName();
    if (SecureFileSystem.getVirtualFiles(federationVirtualPath).isEmpty()) {
      //clean up federation directory when its empty
      SecureFileSystem.deleteVirtualDirectory(federationVirtualPath);
    }
    //delete any dot tag journals associated with this message
    DotTagFactory.purgeDotTagJournal(messageID);
    if (!I_AM_AN_MCP) {
      //we need to let everyone know about a deleted message in my hyperContent. consider it a vertical posting of new database info
      AutonomicSynchronizer.getInstance().incrementMyDatabaseVersion();
    }
  }
  /**
   * Only root chunk parts are examined. Each of their chunk messages is handed to the garbage
   * collector, not deleted directly.
   */
  public static void purgeHyperContent(HyperContent hyperContent) {
    if (hyperContent!=null) {
      final long startTime = System.nanoTime();
      final List<BodyPart> bodyParts=hyperContent.getBodyPartsByMIMEType(BodyPart.ROOT_CHUNK);
      bodyParts.forEach(bodyPart -> {
        bodyPart.getRootChunk().chunkContainers.forEach(chunkContainer -> {
          messageGarbageCollector.collectMessage(chunkContainer.messageID);
        });
      });
      if (!bodyParts.isEmpty()) {
        LOG.log(Level.FINE, "Purged hyper content with {0} rootChunks in {1} ns", new Object[]{bodyParts.size(),(System.nanoTime() - startTime)});
      }
    }
  }
}
