/*
 * Fetches every chunk listed in a root chunk and rebuilds the data as a file or a byte array, or
 * serves it through random-access reads as an InputStream. The constructor and fromJSON both end
 * in init, which registers the change listeners and saves the agent. For file targets init starts
 * a writer thread, and for every target it starts a chunk-processor thread. doResume keeps up to
 * six chunk requests in flight in the pipeline. Arriving chunks reach processChunk directly or
 * through messageChanged and are queued to the processor, which records each one, hands file bytes
 * to the writer, and then resumes or finalizes. destroy stops both threads with sentinel entries,
 * unregisters the listeners and wakes any blocked reader, while transferLock serializes resume,
 * abort, failure handling and destroy.
 */
package io.miviVia.message;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.Chunk;
import io.miviVia.content.ChunkContainer;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import org.json.JSONArray;
import org.json.JSONObject;
import io.miviVia.networking.ExecuteOnConnectionHelper;
import io.miviVia.networking.NetworkStatistics;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The purpose if this class is to retrieve the root chunk and all the chunks therein for a transfer and
 * then to reconstruct the transferred object be that byte array, discrete file, or random access file.
 *
 *
 */
public final class TransferAgent extends InputStream implements MessageChangeListener, ConversationChangeListener, EndpointChangeListener {

	/**
	 * A block of bytes to be written at a byte offset of the output file; offset -1 with a null
	 * array is the sentinel that makes the writer thread exit.
	 */
	static class FileSegment {

		public final long offset;
		public final byte[] byteArray;

		public FileSegment(final long offset, final byte[] byteArray) {
			this.offset = offset;
			this.byteArray = byteArray;
		}

		/**
		 * Only the entry queued by destroy uses -1; real segments take their offset from
		 * ChunkContainer.offset.
		 */
		public boolean isShutdown() {
			return offset == -1;
		}
	}

	/**
	 * Wraps a chunk message for the processor queue, because LinkedBlockingQueue rejects null
	 * elements; wrapping null is how destroy signals shutdown.
	 */
	static class MessageContainer {

		public final Message message;

		public MessageContainer(final Message message) {
			this.message = message;
		}

		public boolean isShutdown() {
			return message == null;
		}
	}

	/**
	 * Records the most recent step the agent took; the code here only assigns it and never reads
	 * it back.
	 */
	public enum Hint {none, close, noMoreChunkContainers, failedToGetChunk, processChunk, resumeTransfer, throttle, suspended, unSuspended, init, abort}

	private static final Logger LOG = Logger.getLogger(TransferAgent.class.getSimpleName());

	/**
	 * Single-letter keys shared by toJSON and fromJSON; renaming one makes JSON written under the
	 * old key unreadable into that field.
	 */
	private static final String CONVERSATION_ID = "a";
	private static final String MESSAGE_ID = "b";
	private static final String TRANSFER_TARGET = "d";
	private static final String FILE_NAME = "e";
	private static final String TOTAL_BYTES_TRANSFERRED = "f";
	private static final String ROOT_CHUNK = "g";
	private static final String WHEN_CREATED = "h";
	private static final String WHEN_LAST_TRANSFERRED = "i";
	private static final String SEND_TRANSFER_UPDATES = "j";
	private static final String FROM_POST = "k";
	private static final String CHUNKS_TO_FETCH = "l";
	private static final String CHUNKS_COMPLETE = "m";
	/**
	 * fromJSON still accepts this key and maps true to the suspended status; toJSON never writes
	 * it.
	 */
	private static final String SUSPENDED = "n"; //OBSOLETE
	private static final String TRANSFER_STATUS = "o";

	/**
	 * Evaluated once when the class loads; on an mcp endpoint failedToGetChunk keeps the chunk in
	 * the pipeline and neither retries nor aborts.
	 */
	private static final boolean I_AM_AN_MCP = EndpointType.mcp.equals(MiviVia.getEndpointType());

	private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();

	public ConversationID conversationID;
	public MessageID rootMessageID;
	public RootChunk rootChunk;

	/**
	 * A container stays in chunksToFetch while it is in flight and leaves only when the processor
	 * moves it to chunksComplete. Copy-on-write lists let toJSON, doResume and the processor
	 * iterate while another thread adds or removes.
	 */
	public final CopyOnWriteArrayList<ChunkContainer> chunksToFetch = new CopyOnWriteArrayList<>();
	public final CopyOnWriteArrayList<ChunkContainer> chunksComplete = new CopyOnWriteArrayList<>();
	/**
	 * Containers requested and not yet processed. Its size is capped at six by isCanAddToPipeline,
	 * random-access reads also add to it, and membership decides whether an arriving message is
	 * accepted.
	 */
	public final Set<ChunkContainer> pipeline = ConcurrentHashMap.newKeySet();

	public TransferTarget transferTarget;
	public String fileName;
	/**
	 * Highest end offset seen (chunk offset plus chunk length), not a running sum, so a chunk
	 * processed twice does not inflate it.
	 */
	public long totalBytesTransferred;
	public long whenLastRequested = 0;

	public boolean destroyed = false;

	private long whenCreated;
	private long firstTransferRequest = 0;
	private long whenLastTransferred;
	/**
	 * Read position used by read, skip and seek.
	 */
	private long head = 0;
	/**
	 * Starts with no permits; a random-access reader blocks on it until the processor receives the
	 * requested chunk or destroy releases it.
	 */
	private final Semaphore semaphore = new Semaphore(0);
	private MessageID randomAccessMessageID;
	/**
	 * Cache of the last random-access chunk, so consecutive reads inside one chunk do not fetch it
	 * again.
	 */
	private Chunk lastChunk;
	private MessageID lastChunkMessageID;
	public boolean sendTransferUpdates = true;
	public boolean fromPost = false;

	/**
	 * Hand-off from listener and resume threads to the single processor thread, so chunks are
	 * processed one at a time in arrival order.
	 */
	final LinkedBlockingQueue<MessageContainer> messageQueue = new LinkedBlockingQueue<>();

	/**
	 * The processor checks this only after take returns, which is why destroy also queues a null
	 * message to wake it.
	 */
	private boolean keepRunning = true;
	private boolean toMe = false; // convenience toMe flag;
	long timeSinceLastTransfer;
	/**
	 * Reentrant because abortTransfer and doResume call destroy while already holding it.
	 */
	private final ReentrantLock transferLock = new ReentrantLock();
	private final ReentrantLock transferStatusLock = new ReentrantLock();
	/**
	 * Feeds the writer thread; destroy and abortTransfer clear it, so segments not yet written are
	 * dropped.
	 */
	private final LinkedBlockingQueue<FileSegment> saveToFileQueue = new LinkedBlockingQueue<>();
	// Segments queued for the writer and not yet written, the one it is writing included.
	private final AtomicInteger segmentsToWrite = new AtomicInteger();
	/**
	 * Set by the writer on any exception; finalizeTransfer checks it once the writes have drained
	 * and aborts instead of completing.
	 */
	private volatile boolean segmentWriteFailed = false;

	/**
	 * Pending retry for when the origin reconnects; dropped on suspend and on destroy, and cleared
	 * after tryToGetChunk runs.
	 */
	private ExecuteOnConnectionHelper executeOnConnectionHelper;

	public Hint hint = Hint.none;
	public TransferStatus transferStatus = TransferStatus.queued;
	/**
	 * Set to 0 for random-access agents in init; every other target keeps 1.
	 */
	public int payloadPriority = 1;

	/**
	 * Leaves every field at its default so fromJSON can fill them before calling init.
	 */
	private TransferAgent() {
		// only to be called when built from JSON
	}

	/**
	 * Queues every container of the root chunk for fetching, then init registers listeners, saves
	 * the agent and starts the threads.
	 */
	public TransferAgent(final ConversationID conversationID, final MessageID rootMessageID, final RootChunk rootChunk, final TransferTarget transferTarget, final String fileName, final boolean sendTransferUpdates, final boolean fromPost) {
		this.conversationID = conversationID;
		this.rootMessageID = rootMessageID;
		this.rootChunk = rootChunk;
		this.transferTarget = transferTarget;
		this.fileName = fileName;
		this.sendTransferUpdates = sendTransferUpdates;
		this.fromPost = fromPost;
		chunksToFetch.addAll(rootChunk.chunkContainers);
		init();
	}

	/**
	 * Shared by the constructor and fromJSON. Listening on the root message and on every chunk
	 * message lets messageChanged see chunks arrive. File targets keep their status here, while
	 * random access is marked running at once because its reads, not the pipeline loop, drive
	 * fetching.
	 */
	private void init() {
		toMe = EndpointFactory.getMyEndpointID().equals(rootChunk.originID);
		whenCreated = MiviVia.getSystemCurrentTimeMillis();
		whenLastTransferred = 0;
		ConversationFactory.addChangeListener(this);
		EndpointFactory.addEndpointChangeListener(this);
		if(rootMessageID != null) {
			MessageFactory.addChangeListener(this, rootMessageID);
		}
		// Registers for every container, including ones already complete in a restored agent.
		rootChunk.chunkContainers.forEach(chunkContainer -> MessageFactory.addChangeListener(this, chunkContainer.messageID));
		LOG.log(Level.FINE, "Initialized {0} transfer", rootChunk.rootChunkID);
		MessageFactory.writeBackTransferAgent(this);
		hint = Hint.init;
		switch(transferTarget) {
			case file: {
				startFileTransfer();
			} break;
			case randomAccess: {
				payloadPriority = 0;
				transferStatus = TransferStatus.running;
			} break;
		}
		startChunkProcessor();
	}

	/**
	 * Prepares the output path and starts one writer thread that opens the file for each segment
	 * and writes it at the segment's offset. If creating the directories throws, it returns before
	 * the writer starts.
	 */
	private void startFileTransfer() {
		final File outputFile = new File(this.fileName);
		// Segments are written with seek and write, which never truncate. Deleting first keeps
		// stale bytes of an older, longer file from surviving past the new end; a restored agent
		// keeps what it has written.
		if(chunksComplete.isEmpty() && outputFile.exists() && outputFile.delete()) {
			LOG.log(Level.FINE, "Deleted output file {0} at start of file transfer", this.fileName);
		}
		try {
			final File parent = outputFile.getParentFile();
			// mkdirs returns false when the directories already exist, so the log line only
			// appears when something was created.
			if(parent != null && parent.mkdirs()) {
				LOG.log(Level.FINE, "Created path [{0}]", parent.toString());
			}
		}
		catch(Exception ex) {
			LOG.log(Level.WARNING, "Unable to make destination path", ex);
			return;
		}
		// Because every segment seeks to its own offset, segments can be written in any order of
		// offsets.
		new Thread(() -> {
			boolean moreSegmentsToWrite = true;
			LOG.log(Level.FINE, "Starting file segment writer for file [{0}]", fileName);
			while(moreSegmentsToWrite) {
				try {
					final FileSegment fileSegment = saveToFileQueue.take();
					// Only destroy queues this marker, so the writer runs until the agent is
					// destroyed.
					if(fileSegment.isShutdown()) {
						moreSegmentsToWrite = false;
						continue;
					}
					// Mode "rw" creates the file if missing, and writing after a seek past the end
					// extends it, so chunks arriving out of order still land at their positions.
					try(final RandomAccessFile randomAccessFile = new RandomAccessFile(outputFile, "rw")) {
						randomAccessFile.seek(fileSegment.offset);
						randomAccessFile.write(fileSegment.byteArray);
						LOG.log(Level.FINER, "Saved fileSegment for file [{0}], offset = {1}, length = {2}", new Object[]{fileName, fileSegment.offset, fileSegment.byteArray.length});
					}
				}
				catch(Exception ex) {
					LOG.log(Level.WARNING, "Exception while saving file segment for file [" + fileName + "]", ex);
					// The failure is recorded and the loop goes on with the next segment.
					segmentWriteFailed = true;
				}
				// Counts down for written and failed segments alike; the sentinel's continue skips
				// this line, matching that destroy queues it without counting it.
				segmentsToWrite.decrementAndGet();
			}
			LOG.log(Level.FINE, "Exited file segment writer for file [{0}]", fileName);
		}, "Save segments to file [" + fileName + "]").start();
	}

	private boolean isMoreChunks() {
		return !chunksToFetch.isEmpty();
	}

	/**
	 * Returns the first container, in list order, that is not already in flight, or null when all
	 * of them are.
	 */
	private ChunkContainer getNextChunkContainerToFetch() {
		for(final ChunkContainer chunkContainer : chunksToFetch) {
			if(!pipeline.contains(chunkContainer)) {
				return chunkContainer;
			}
		}
		return null;
	}

	public long getNumberOfChunksTransferred() {
		return chunksComplete.size();
	}

	public long getTotalBytesTransferred() {
		return totalBytesTransferred;
	}

	/**
	 * Derived from the highest end offset received, not from a count of bytes received.
	 */
	public long getRemainingBytesToTransfer() {
		return rootChunk.fileSize - totalBytesTransferred;
	}

	public long getWhenCreated() {
		return whenCreated;
	}

	public long getWhenLastTransferred() {
		return whenLastTransferred;
	}

	public long getWhenLastRequested() {
		return whenLastRequested;
	}

	/**
	 * Scans from the last container backwards and returns the first whose start is at or below
	 * offset, which relies on containers being ordered by ascending offset. With offsets 0, 65536
	 * and 131072, offset 70000 gives the second one; null only when offset is below the first
	 * container's offset.
	 */
	private ChunkContainer findChunkContainerSpanningOffset(final long offset) {
		int i = rootChunk.chunkContainers.size();
		while(i-- > 0) {
			final ChunkContainer chunkContainer = rootChunk.chunkContainers.get(i);
			if(chunkContainer.offset <= offset) {
				return chunkContainer;
			}
		}
		return null;
	}

	/**
	 * Copies at most the bytes left in the chunk spanning head, never across a chunk boundary.
	 * Returns -1 when no container spans head, the wait is interrupted, or the chunk could not be
	 * loaded.
	 */
	public long transferDataAt(final long head, final byte[] bufferToReadInto, final int offsetIntoBufferToPlaceDataRead, final int requestedReadLength) {
		long bytesRead = -1;
		final ChunkContainer chunkContainer = findChunkContainerSpanningOffset(head);
		if(chunkContainer != null) {
			randomAccessMessageID = chunkContainer.messageID;
			// Fetches only when head has moved into a different chunk than the cached one.
			if(!randomAccessMessageID.equals(lastChunkMessageID)) {
				// Needed because the processor ignores chunks whose container is not in the
				// pipeline and would then never release the semaphore.
				pipeline.add(chunkContainer);
				Message message = MessageFactory.getChunk(rootChunk.originID, conversationID, randomAccessMessageID, this, fromPost);
				if(message != null) {
					// The chunk is already here and can be processed directly
					processChunk(message);
				}
				try {
					// Blocks until the processor sees this chunk or destroy releases it; the bytes
					// are then read back from the stored message, since the processor does not
					// hand them over.
					semaphore.acquire();
					// After destroy the cache is left as it was, so the ID check below fails and
					// the read returns -1.
					if(!destroyed) {
						message = MessageFactory.getMessage(chunkContainer.messageID, false);
						if(message != null) {
							final HyperContent hyperContent = message.getHyperContent();
							if(hyperContent != null) {
								lastChunk = hyperContent.getChunk();
								lastChunkMessageID = randomAccessMessageID;
							}
						}
					}
				}
				catch(InterruptedException e) {
					e.printStackTrace();
					return -1;
				}
			}
			if(lastChunk != null && randomAccessMessageID.equals(lastChunkMessageID)) {
				// Example: chunk at 65536 holding 65536 bytes, head 131000, request 1024: start
				// 65464, 72 bytes remain, 72 are copied.
				final long startPosition = head - chunkContainer.offset;
				final long byteRemainingInChunk = lastChunk.byteArray.length - startPosition;
				final long actualBytesRead = Math.min(requestedReadLength, byteRemainingInChunk);
				System.arraycopy(lastChunk.byteArray, (int) startPosition, bufferToReadInto, offsetIntoBufferToPlaceDataRead, (int) actualBytesRead);
				return actualBytesRead;
			}
		}
		return bytesRead;
	}

	@Override
	public int read() throws IOException {
		//Reads the next byte of data from the input stream.
		final byte[] byteArray = new byte[1];
		if(read(byteArray, 0, 1) == 1) {
			// Masking returns 128 to 255 for high bytes instead of negative values that could be
			// mistaken for the -1 end of stream.
			return byteArray[0] & 0xFF;
		}
		return -1;
	}

	@Override
	public long skip(final long n) throws IOException {
		//Skips over and discards n bytes of data from the input stream.
		if(n <= 0) {
			return 0;
		}
		// Clamps to the bytes left in the file; nothing is fetched, only head moves.
		final long remaining = rootChunk.fileSize - head;
		final long toBeSkipped = Math.min(n, remaining);
		head += toBeSkipped;
		return toBeSkipped;
	}

	public void seek(final long head) throws IndexOutOfBoundsException {
		//Sets the file-pointer offset to position.
		if((head < 0) || (head >= rootChunk.fileSize)) {
			throw new IndexOutOfBoundsException();
		}
		this.head = head;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		//Reads up to len bytes of data from the input stream into an array of bytes.
		if(b == null) {
			throw new NullPointerException();
		}
		// Argument checks required by the InputStream contract.
		if((off < 0) || (len < 0) || (len > b.length - off)) {
			throw new IndexOutOfBoundsException();
		}
		if(len == 0) {
			return 0;
		}
		if(head >= rootChunk.fileSize) {
			// end of stream
			return -1;
		}
		// May return fewer bytes than len, as InputStream allows; a caller that needs len bytes
		// has to loop.
		final long bytesRead = transferDataAt(head, b, off, len);
		if(bytesRead > -1) {
			head += bytesRead;
			return (int) bytesRead;
		}
		return -1;
	}

	@Override
	public int read(final byte[] b) throws IOException {
		//Reads some number of bytes from the input stream and stores them into the buffer array b.
		return read(b, 0, b.length);
	}

	@Override
	public void close() {
		LOG.log(Level.FINE, "Closing random access stream");
		hint = Hint.close;
		destroy();
	}

	/**
	 * Identity is the root chunk ID plus the target, so a file transfer and a byte-array transfer
	 * of the same root chunk are different agents.
	 */
	@Override
	public boolean equals(final Object o) {
		if(this == o) {
			return true;
		}
		if(o == null || getClass() != o.getClass()) {
			return false;
		}
		final TransferAgent that = (TransferAgent) o;
		return rootChunk.rootChunkID.equals(that.rootChunk.rootChunkID) && transferTarget == that.transferTarget;
	}

	@Override
	public int hashCode() {
		return Objects.hash(rootChunk, transferTarget);
	}

	/**
	 * Does nothing after destroy or when the status is unchanged. A RUNNING to QUEUED change
	 * prints a stack trace but still applies. Suspending drops the pending reconnect retry, and
	 * every applied change is saved through writeBackTransferAgent.
	 */
	public void setTransferStatus(final TransferStatus transferStatus) {
		try {
			transferStatusLock.lock();
			if(!destroyed) {
				if(!this.transferStatus.equals(transferStatus)) {
					if(this.transferStatus.equals(TransferStatus.running) && transferStatus.equals(TransferStatus.queued)) {
						new MiviViaException("RUNNING -> QUEUED").printStackTrace();
					}
					this.transferStatus = transferStatus;
					LOG.log(Level.FINER, "TransferAgent {0} set status to {1}", new Object[]{rootChunk.rootChunkID, transferStatus});
					if(isSuspended()) {
						if(executeOnConnectionHelper != null) {
							executeOnConnectionHelper.destroy();
							executeOnConnectionHelper = null;
						}
						hint = Hint.suspended;
					}
					MessageFactory.writeBackTransferAgent(this);
				}
			}
		}
		finally {
			transferStatusLock.unlock();
		}
	}

	/**
	 * Example: 8 to fetch with 6 in flight fails on the cap; 3 to fetch with 3 in flight fails
	 * because 0 is not above 0, meaning every remaining container is already requested.
	 */
	private boolean isCanAddToPipeline() {
		if(pipeline.size() == 6) {
			return false;
		}
		return chunksToFetch.size() - pipeline.size() > 0;
	}

	public boolean isSuspended() {
		return TransferStatus.suspended.equals(transferStatus);
	}

	public boolean isRunning() {
		return TransferStatus.running.equals(transferStatus);
	}

	public boolean isQueued() {
		return TransferStatus.queued.equals(transferStatus);
	}

	public boolean isCompleted() {
		return TransferStatus.completed.equals(transferStatus);
	}

	public boolean isWaitingForConnection() {
		return TransferStatus.waitingForConnection.equals(transferStatus);
	}

	/**
	 * Does not fetch anything itself; it passes the agent to MessageFactory unless the agent is
	 * suspended.
	 */
	void resumeTransfer() {
		try {
			transferLock.lock();
			if(isSuspended()) {
				LOG.log(Level.FINE, "Transfer is suspended");
				return;
			}
			MessageFactory.resumeTransferRequest(this, false);
		}
		finally {
			transferLock.unlock();
		}
	}

	/**
	 * Fills the pipeline while the agent is running and not random access. Each added container is
	 * either processed at once when the chunk is already local or left waiting for its remote
	 * arrival. A suspended or destroyed agent is purged again instead.
	 */
	void doResume() {
		try {
			transferLock.lock();
			if(isSuspended() || destroyed) {
				LOG.log(Level.INFO, "Transfer agent {0} is suspended or destroyed at doResume, purge again", this.rootChunk.rootChunkID);
				MessageFactory.purgeTransferAgent(this);
				return;
			}
			// A zero-length file has no chunks to fetch. For a file target the empty file is
			// created on its own thread, and the transfer finalizes only when createNewFile
			// actually creates it; other targets just return.
			if(rootChunk.fileSize == 0) {
				if(TransferTarget.file.equals(transferTarget)) {
					new Thread(() -> {
						final File outputFile = new File(fileName);
						try {
							if(outputFile.createNewFile()) {
								LOG.log(Level.FINE, "Created empty file {0}", outputFile);
								finalizeTransfer();
								sendTransferUpdate(EndpointFactory.getMyFederationID());
							}
						}
						catch(IOException e) {
							LOG.log(Level.WARNING, "Failed to create empty file {0}", outputFile);
						}
					}).start();
				}
				return;
			}
			int chunksAddedToPipeline = 0;
			// Each pass adds one container to the pipeline before fetching it, so locally
			// available chunks also count toward the cap until the processor removes them.
			while(isCanAddToPipeline() && !TransferTarget.randomAccess.equals(transferTarget) && isRunning()) {
				hint = Hint.resumeTransfer;
				final ChunkContainer chunkContainer = getNextChunkContainerToFetch();
				if(chunkContainer != null) {
					pipeline.add(chunkContainer);
					final MessageID messageID = chunkContainer.messageID;
					// firstTransferRequest is not saved by toJSON, so in a restored agent the rate
					// in finalizeTransfer is measured from its first request after restore.
					if(firstTransferRequest == 0) {
						firstTransferRequest = MiviVia.getSystemCurrentTimeMillis(); //start timer
					}
					// now, get the chunk from the Federation or post;
					final Message message = MessageFactory.getChunk(rootChunk.originID, conversationID, messageID, this, fromPost);
					if(message != null) {
						// The chunk is already here and can be processed directly
						processChunk(message);
					}
					else {
						// Only chunks requested remotely update whenLastRequested and the count
						// that gets logged.
						whenLastRequested = System.currentTimeMillis();
						++chunksAddedToPipeline;
						LOG.log(Level.FINER, "Requesting chunk {0} of rootChunk {1}, pipeline depth {2}", new Object[]{messageID, rootChunk.rootChunkID, pipeline.size()});
					}
				}
			}
			// Covers an agent resumed with nothing left; otherwise the processor finalizes when it
			// takes the last chunk.
			if(!isMoreChunks() && pipeline.isEmpty()) {
				LOG.log(Level.FINER, "No more chunkContainers to transfer");
				hint = Hint.noMoreChunkContainers;
				destroy();
			}
			else if(chunksAddedToPipeline > 0) {
				LOG.log(Level.FINER, "Added {0} chunks to pipeline", chunksAddedToPipeline);
			}
		}
		finally {
			transferLock.unlock();
		}
	}

	/**
	 * Ignored once destroyed. Drops unwritten segments, deletes the partial file of a file target
	 * unless the status is completed, emits the abort event and destroys the agent.
	 */
	void abortTransfer() {
		try {
			transferLock.lock();
			if(!destroyed) {
				LOG.log(Level.FINE, "Abort {0} transfer", rootChunk.rootChunkID);
				saveToFileQueue.clear();
				if(TransferTarget.file.equals(transferTarget) && !isCompleted()) {
					try {
						final File file = new File(fileName);
						if(file.delete()) {
							LOG.log(Level.FINE, "Removed file {0}", fileName);
						}
					}
					catch(Exception ex) {
						LOG.log(Level.WARNING, "Failed to remove file :" + fileName, ex);
					}
				}
				MessageFactory.queueEvent(MessageChangeEvent.transferAbortFile(conversationID, rootMessageID, rootChunk));
				hint = Hint.abort;
				destroy();
			}
		}
		finally {
			transferLock.unlock();
		}
	}

	/**
	 * The destroyed flag makes the body run once, but purgeTransferAgent in the finally block runs
	 * on every call. Setting the flags first lets the processor and a waiting reader see them when
	 * they wake.
	 */
	public void destroy() {
		try {
			transferLock.lock();
			if(!destroyed) {
				destroyed = true;
				keepRunning = false;
				pipeline.clear();
				messageQueue.clear();
				// Queued after the clear so the shutdown marker is the next entry the processor
				// takes.
				processChunk(null);
				saveToFileQueue.clear();
				if(TransferTarget.file.equals(transferTarget)) {
					// Queued after clearing so the writer exits without writing anything left
					// over.
					saveToFileQueue.add(new FileSegment(-1, null));
				}
				LOG.log(Level.FINE, "Destroy {0} transfer", rootChunk.rootChunkID);
				if(executeOnConnectionHelper != null) {
					executeOnConnectionHelper.destroy();
					executeOnConnectionHelper = null;
				}
				ConversationFactory.removeChangeListener(this);
				EndpointFactory.removeEndpointChangeListener(this);
				if(rootMessageID != null) {
					MessageFactory.removeChangeListener(this, rootMessageID);
				}
				rootChunk.chunkContainers.forEach(chunkContainer -> MessageFactory.removeChangeListener(this, chunkContainer.messageID));
				// Wakes a reader blocked in transferDataAt, which then sees destroyed and returns
				// -1.
				semaphore.release();
			}
		}
		finally {
			MessageFactory.purgeTransferAgent(this);
			transferLock.unlock();

		}
	}

	/**
	 * Linear scan by message ID, since the pipeline holds containers rather than IDs.
	 */
	private boolean isPipelineContains(final MessageID messageID) {
		for(final ChunkContainer chunkContainer : pipeline) {
			if(chunkContainer.messageID.equals(messageID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan as isPipelineContains, returning the container so the processor and failure
	 * handling can remove it.
	 */
	private ChunkContainer getChunkContainer(final MessageID messageID) {
		for(final ChunkContainer chunkContainer : pipeline) {
			if(chunkContainer.messageID.equals(messageID)) {
				return chunkContainer;
			}
		}
		return null;
	}

	/**
	 * Used as both callbacks of the reconnect helper: a running agent resumes, any other agent
	 * that is not completed goes back to MessageFactory's queue.
	 */
	void tryToGetChunk() {
		if(isRunning()) {
			doResume();
		}
		else if(!isCompleted()) {
			MessageFactory.queueTransferAgent(this);
		}
		executeOnConnectionHelper = null;
	}

	/**
	 * Frees the pipeline slot on non-mcp endpoints and emits a failure event. It aborts when the
	 * origin has been up longer than 5 or the relationship with it is gone. When the connection is
	 * new and nothing else is in flight, it waits for a connection and retries. Otherwise the
	 * container stays in chunksToFetch for a later resume.
	 */
	void failedToGetChunk(final MessageID messageID) {
		try {
			transferLock.lock();
			if(!I_AM_AN_MCP) {
				final ChunkContainer chunkContainer = getChunkContainer(messageID);
				if(chunkContainer != null) {
					pipeline.remove(chunkContainer);
					LOG.log(Level.WARNING, "Transfer agent {0} failedToGetChunk, releasing token", rootChunk.rootChunkID);
				}
			}
			hint = Hint.failedToGetChunk;
			LOG.log(Level.FINE, "Transfer {0} failed to get chunk {1}", new Object[]{rootChunk.rootChunkID, messageID});
			MessageFactory.queueEvent(MessageChangeEvent.failedToGetChunk(conversationID, rootMessageID, rootChunk, messageID));
			if(isSuspended() || destroyed || I_AM_AN_MCP) {
				return;
			}
			final NetworkStatistics networkStatistics = Transporter.getInstance().getNetworkStatistics(rootChunk.originID);
			if(networkStatistics != null) {
				// connection to the originator is still good.
				if(networkStatistics.getUpTime() > 5) {
					// The peer has been connected for a while, so retrying will not help; abort the transfer.
					LOG.log(Level.WARNING, "Unable to recover from failure to get chunk {0}, aborting transfer", messageID);
					abortTransfer();
					return;
				}
				// If the connection has just been established, let's try to resume the transfer
				// but only if there aren't chunks in the pipeline.
				if(pipeline.isEmpty()) {
					MessageFactory.setTransferAgentWaitingForConnection(this);
					// Both callbacks run tryToGetChunk, so the agent is re-evaluated whether or
					// not the connection comes back; twelve hours in milliseconds is passed to the
					// helper.
					executeOnConnectionHelper = new ExecuteOnConnectionHelper(rootChunk.originID, TimeUnit.HOURS.toMillis(12), this::tryToGetChunk, this::tryToGetChunk);
				}
			}
			else if(!EndpointFactory.doIHaveARelationshipWith(rootChunk.originID)) {
				// if the relationship with the owner has been terminated, there is no way to get the
				// starDrop.
				LOG.log(Level.WARNING, "No longer associated with the owner of this starDrop {0}, aborting transfer", rootChunk.rootChunkID);
				abortTransfer();
			}
		}
		finally {
			transferLock.unlock();
		}
	}

	public void processChunk(final Message message) {
		// offer on this unbounded queue never blocks; a null message queues the shutdown marker.
		messageQueue.offer(new MessageContainer(message));
	}

	private void writeBackFileSegment(final long offset, final byte[] byteArray) {
		// Counting before queuing means finalizeTransfer never sees zero while a segment is queued
		// but not yet counted.
		segmentsToWrite.incrementAndGet();
		saveToFileQueue.offer(new FileSegment(offset, byteArray));
	}

	/**
	 * One processor thread per agent. A chunk with no hyper content aborts the transfer, and a
	 * chunk not in the pipeline is logged and skipped. Random access only wakes the reader. Other
	 * targets record the chunk, queue file bytes, emit an update event, save the agent, then
	 * resume or finalize and send status updates.
	 */
	private void startChunkProcessor() {
		new Thread(() -> {
			while(keepRunning) {
				final HyperContent hyperContent;
				final MessageContainer messageContainer;
				final Message message;
				try {
					messageContainer = messageQueue.take();
					// Any messages still queued behind the marker are never processed.
					if(messageContainer.isShutdown() || !keepRunning || destroyed) {
						keepRunning = false;
						continue;
					}
					message = messageContainer.message;
				}
				catch(InterruptedException e) {
					keepRunning = false;
					continue;
				}
				// message is non-null here because a null message is only used as the shutdown
				// marker.
				hyperContent = message.getHyperContent();
				if(hyperContent == null) {
					LOG.log(Level.WARNING, "HyperContent was null for chunk {0}, abort transfer", message.getMessageID());
					abortTransfer();
					continue;
				}
				hint = Hint.processChunk;
				final MessageID messageID = message.getMessageID();
				final ChunkContainer currentChunkContainer = getChunkContainer(messageID);
				if(currentChunkContainer != null) {
					// Removing the container first means a second delivery of the same chunk finds
					// no container and is skipped.
					pipeline.remove(currentChunkContainer);
					/*
					 * At this point we have a chunk, so let's take it in.
					 */
					whenLastTransferred = MiviVia.getSystemCurrentTimeMillis();
					LOG.log(Level.FINER, "Transfer {0}, got chunk {1}", new Object[]{rootChunk.rootChunkID, messageID});
					final FederationID myFederationID = EndpointFactory.getMyFederationID();
					if(TransferTarget.randomAccess.equals(transferTarget)) {
						// No record keeping for random access; just wake up the waiting reader.
						if(randomAccessMessageID != null && randomAccessMessageID.equals(messageID)) {
							LOG.log(Level.FINE, "Got random access chunk {0}", randomAccessMessageID);
							semaphore.release();
						}
						else {
							LOG.log(Level.WARNING, "Got unexpected message {0}, was expecting {1}", new Object[]{messageID, randomAccessMessageID});
						}
					}
					else {
						// Normal case -- if this is a request to save the transferred data to a file or
						// return a byte array.
						chunksComplete.add(currentChunkContainer);
						chunksToFetch.remove(currentChunkContainer);
						final Chunk chunk = hyperContent.getChunk();
						if(chunk != null) {
							// Example: a chunk at offset 131072 with 10000 bytes ends at 141072,
							// which becomes the total if it is higher than the current one.
							final long totalBytes = currentChunkContainer.offset + chunk.byteArray.length;
							totalBytesTransferred = Math.max(totalBytes, totalBytesTransferred);
							if(TransferTarget.file.equals(transferTarget)) {
								writeBackFileSegment(currentChunkContainer.offset, chunk.byteArray);
							}
						}
						else {
							LOG.log(Level.WARNING, "Message {0} is missing chunk data", messageID);
						}
						MessageFactory.queueEvent(MessageChangeEvent.transferUpdate(conversationID, rootMessageID, rootChunk, myFederationID, chunksComplete.size(), totalBytesTransferred));
						MessageFactory.writeBackTransferAgent(this);
						// Completion is decided by chunksToFetch alone; finalizeTransfer runs on
						// the thread that processed the last chunk.
						if(isMoreChunks()) {
							if(keepRunning && !destroyed) {
								resumeTransfer();
							}
						}
						else {
							// If there are no more chunks, we are done!!
							finalizeTransfer();
						}
						// Sent after finalizeTransfer so the completed flag reflects the final
						// status when there is one.
						sendTransferUpdate(myFederationID);
					}
				}
				else {
					LOG.log(Level.WARNING, "Got a chunk that is not in my pipeline {0}", messageID);
				}
			}
		}, "Chunk processor: " + rootChunk.rootChunkID).start();
	}

	/**
	 * True when the conversation or the root message is owned by another federation; a null ID
	 * never counts as foreign.
	 */
	private boolean isOtherFederation(final FederationID myFederationID) {
		if(conversationID != null && !conversationID.isOwner(myFederationID)) {
			return true;
		}
		return rootMessageID != null && !rootMessageID.isOwner(myFederationID);
	}

	/**
	 * The origin gets an update only when the conversation or message is owned elsewhere, while
	 * every other member of my federation gets one whenever updates are enabled.
	 */
	private void sendTransferUpdate(final FederationID myFederationID) {
		if(sendTransferUpdates) {
			final Transporter transporter = Transporter.getInstance();
			if(isOtherFederation(myFederationID)) {
				final Payload payload = Payload.updateTransferStatus(rootChunk.originID, myFederationID, conversationID, rootMessageID, rootChunk, chunksComplete.size(), totalBytesTransferred, isCompleted());
				transporter.send(rootChunk.originID, payload);
			}
			EndpointFactory.getMyOtherFederationMemberIDs().forEach(endpointID -> {
				final Payload payload = Payload.updateTransferStatus(endpointID, myFederationID, conversationID, rootMessageID, rootChunk, chunksComplete.size(), totalBytesTransferred, isCompleted());
				transporter.send(endpointID, payload);
			});
		}
	}

	/**
	 * Example rate: 1000000 bytes in 2000 ms gives 1000000 * 10000 / 2000 = 5000000. A file target
	 * first waits for its queued segments, aborts if any write failed, then completes, applies
	 * permissions and timestamps, and records the file.
	 */
	private void finalizeTransfer() {
		hint = Hint.noMoreChunkContainers;
		final long transferTime = MiviVia.getSystemCurrentTimeMillis() - firstTransferRequest;
		final long bps = transferTime != 0 ? (rootChunk.fileSize * (1000 * 10)) / (transferTime) : 0; // -- assumes 10 bits per byte (8-bit + 2-bit packet processing overhead)
		switch(transferTarget) {
			case file: {
				// Sleeps 5 ms per unwritten segment, so 4 pending segments give a 20 ms pause before
				// the count is checked again. Destroy drops what is still queued.
				while(segmentsToWrite.get() > 0 && !destroyed) {
					try {
						//noinspection BusyWait
						TimeUnit.MILLISECONDS.sleep(5 * segmentsToWrite.get()); // proportional wait time.
					}
					catch(InterruptedException ignore) {
					}
				}
				// A segment that could not be written fails the transfer.
				if(segmentWriteFailed) {
					abortTransfer();
					return;
				}
				// The file target leaves the status change to MessageFactory here, while the
				// byte-array target sets completed itself before building its array.
				MessageFactory.completeTransferAgent(this);
				File outputFile = new File(fileName);
				// Permissions are applied after all segments are written, since a read-only file
				// could not take further writes.
				if(!rootChunk.writePermission) {
					if(!outputFile.setWritable(false)) {
						LOG.log(Level.WARNING, "Unable to disable write permission for file [" + fileName + "]");
					}
				}
				if(rootChunk.executePermission) {
					if(!outputFile.setExecutable(true)) {
						LOG.log(Level.WARNING, "Unable to set execute permission for file [" + fileName + "]");
					}
				}
				// An IOException here is swallowed, so a timestamp that cannot be set does not
				// undo the completed transfer.
				try {
					if(rootChunk.creationTime > 0) {
						Files.setAttribute(outputFile.toPath(), "basic:creationTime", FileTime.fromMillis(rootChunk.creationTime), LinkOption.NOFOLLOW_LINKS);
					}
					if(rootChunk.lastAccessTime> 0) {
						Files.setAttribute(outputFile.toPath(), "basic:lastAccessTime", FileTime.fromMillis(rootChunk.lastAccessTime), LinkOption.NOFOLLOW_LINKS);
					}
					if(rootChunk.lastModifiedTime > 0) {
						Files.setAttribute(outputFile.toPath(), "basic:lastModifiedTime", FileTime.fromMillis(rootChunk.lastModifiedTime), LinkOption.NOFOLLOW_LINKS);
					}
				}
				catch(IOException ignore) {
				}
				MessageFactory.queueEvent(MessageChangeEvent.transferComplete(conversationID, rootMessageID, rootChunk, transferTarget, null, fileName));
				MessageFactory.recordTransferredFile(rootChunk.rootChunkID, fileName);
				LOG.log(Level.INFO, "Completed transfer {0} to file {1} in {2} ms at {3} bps", new Object[]{rootChunk.rootChunkID, fileName, transferTime, bps});
			} break;
			case byteArray: {
				// Must come before getByteArray, which returns null unless the status is
				// completed.
				setTransferStatus(TransferStatus.completed);
				MessageFactory.completeTransferAgent(this);
				final byte[] byteArray = getByteArray();
				MessageFactory.queueEvent(MessageChangeEvent.transferComplete(conversationID, rootMessageID, rootChunk, transferTarget, byteArray, null));
				MessageFactory.recordTransferredFile(rootChunk.rootChunkID, fileName);
				LOG.log(Level.INFO, "Completed transfer {0} of byte array in {1} ms at {2} bps", new Object[]{rootChunk.rootChunkID, transferTime, bps});
			} break;
			case miviVia: {
				MessageFactory.completeTransferAgent(this);
				MessageFactory.queueEvent(MessageChangeEvent.transferComplete(conversationID, rootMessageID, rootChunk, transferTarget, null, null));
				LOG.log(Level.INFO, "Completed transfer {0} to MiviVia in {1} ms at {2} bps", new Object[]{rootChunk.rootChunkID, transferTime, bps});
			} break;
		}
		// Tokens are consumed only when the origin endpoint is a thing, and a zero-length file
		// counts as a file with no bytes.
		final Endpoint endpoint = EndpointFactory.getEndpoint(rootChunk.originID);
		if(endpoint != null && endpoint.isThing()) {
			final Map<TokenType, Double> tokens = new HashMap<>();
			tokens.put(TokenType.filesTransferred, 1.0);
			if(rootChunk.fileSize > 0) {
				tokens.put(TokenType.bytesTransferred, (double) rootChunk.fileSize);
			}
			SubscriptionManager.getInstance().consumeTokens(tokens);
		}
	}

	/**
	 * Returns null unless completed. Allocates fileSize bytes and copies each completed chunk read
	 * back from storage to its offset; a chunk that is no longer stored leaves zeros in its range.
	 */
	public byte[] getByteArray() {
		if(isCompleted()) {
			final byte[] byteArray = new byte[(int) rootChunk.fileSize];
			chunksComplete.forEach(chunkContainer -> {
				Message message = MessageFactory.getMessage(chunkContainer.messageID, false);
				if(message != null) {
					HyperContent hyperContent = message.getHyperContent();
					if(hyperContent != null) {
						Chunk chunk = hyperContent.getChunk();
						System.arraycopy(chunk.byteArray, 0, byteArray, (int) chunkContainer.offset,  chunk.byteArray.length);
					}
				}
			});
			return byteArray;
		}
		return null;
	}

	/**
	 * conversationID is required and written unconditionally. The pipeline is not saved, so
	 * containers in flight stay in chunksToFetch and are requested again after restore.
	 */
	public JSONObject toJSON() {
		final JSONObject result = new JSONObject();
		result.put(CONVERSATION_ID, conversationID.toJSON());
		if(rootMessageID != null) {
			result.put(MESSAGE_ID, rootMessageID.toJSON());
		}
		result.put(TRANSFER_TARGET, transferTarget.name());
		if(fileName != null) {
			result.put(FILE_NAME, fileName);
		}
		result.put(TOTAL_BYTES_TRANSFERRED, totalBytesTransferred);
		result.put(ROOT_CHUNK, rootChunk.toJSON());
		result.put(WHEN_CREATED, whenCreated);
		result.put(WHEN_LAST_TRANSFERRED, whenLastTransferred);
		result.put(SEND_TRANSFER_UPDATES, sendTransferUpdates);
		result.put(FROM_POST, fromPost);
		final JSONArray fetchArray = new JSONArray();
		chunksToFetch.forEach(chunkContainer -> fetchArray.put(chunkContainer.toJSON()));
		result.put(CHUNKS_TO_FETCH, fetchArray);
		final JSONArray completeArray = new JSONArray();
		chunksComplete.forEach(chunkContainer -> completeArray.put(chunkContainer.toJSON()));
		result.put(CHUNKS_COMPLETE, completeArray);
		result.put(TRANSFER_STATUS, transferStatus.name());
		return result;
	}

	/**
	 * Keys are applied in whatever order the JSON yields them, then init runs, so rootChunk must
	 * be present. Unlike the constructor, chunksToFetch is not refilled from the root chunk; the
	 * saved lists are used as they are.
	 */
	public static TransferAgent fromJSON(final JSONObject json) {
		final TransferAgent result = new TransferAgent();
		json.keySet().forEach(key -> {
			switch(key) {
				case WHEN_CREATED: {
					result.whenCreated = json.getLong(key);
				} break;
				case WHEN_LAST_TRANSFERRED: {
					result.whenLastTransferred = json.getLong(key);
				} break;
				case CONVERSATION_ID: {
					result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
				} break;
				case MESSAGE_ID: {
					result.rootMessageID = MessageID.fromJSON(json.getJSONObject(key));
				} break;
				case TRANSFER_TARGET: {
					try {
						// An unknown target name leaves transferTarget null.
						result.transferTarget = TransferTarget.valueOf(json.getString(key));
					}
					catch(Exception ignore) {
					}
				} break;
				case FILE_NAME: {
					result.fileName = json.getString(key);
				} break;
				case TOTAL_BYTES_TRANSFERRED: {
					result.totalBytesTransferred = json.getLong(key);
				} break;
				case ROOT_CHUNK: {
					result.rootChunk = RootChunk.fromJSON(json.getJSONObject(key));
					result.toMe = EndpointFactory.getMyEndpointID().equals(result.rootChunk.originID);
				} break;
				case SEND_TRANSFER_UPDATES: {
					result.sendTransferUpdates = json.getBoolean(key);
				} break;
				case FROM_POST: {
					result.fromPost = json.getBoolean(key);
				} break;
				case CHUNKS_COMPLETE: {
					final JSONArray array = json.getJSONArray(key);
					for(int i = 0; i < array.length(); i++) {
						result.chunksComplete.add(ChunkContainer.fromJSON(array.getJSONObject(i)));
					}
				} break;
				case CHUNKS_TO_FETCH: {
					final JSONArray array = json.getJSONArray(key);
					for(int i = 0; i < array.length(); i++) {
						result.chunksToFetch.add(ChunkContainer.fromJSON(array.getJSONObject(i)));
					}
				} break;
				case TRANSFER_STATUS: {
					result.transferStatus = TransferStatus.valueOf(json.getString(key));
				} break;
				// The old key only ever sets suspended; false leaves the status from the other key
				// or the default.
				case SUSPENDED: {
					if(json.getBoolean(key)) {
						result.transferStatus = TransferStatus.suspended;
					}
				} break;
			}
		});
		result.init();
		return result;
	}

	@Override
	public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {

	}

	/**
	 * Only deletion of the whole conversation aborts; deleted messages are handled by
	 * messageDeleted.
	 */
	@Override
	public void conversationDeleted(final Conversation conversation, final ChangeTarget changeTarget, final List<Message> messages, final List<MessageID> messageIDs) {
		if(ChangeTarget.conversation.equals(changeTarget) && conversation.getConversationID().equals(conversationID)) {
			// Should abort if conversation that the starDrop is in has been deleted, unless it is a message
			// that is gone, in that case we want to keep the transfer going.
			LOG.log(Level.FINE, "Abort {0} transfer, transfer conversation was deleted", this.rootChunk.rootChunkID);
			abortTransfer();
		}
	}

	@Override
	public void conversationOutcasted(final ConversationID conversationID, final ChangeTarget changeTarget, final List<Message> messages, final List<MessageID> messageIDs) {
		if(ChangeTarget.conversation.equals(changeTarget) && conversationID.equals(this.conversationID)) {
			// Should abort if conversation that the starDrop is in has been deleted, unless it is a message
			// that is gone, in that case we want to keep the transfer going.
			LOG.log(Level.FINE, "Abort {0} transfer, transfer conversation was deleted", this.rootChunk.rootChunkID);
			abortTransfer();
		}
	}

	@Override
	public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {

	}

	@Override
	public void endpointDeleted(final Endpoint endpoint, final ChangeTarget changeTarget) {
		// Aborts when a deleted federation owns this transfer's conversation.
		if(ChangeTarget.federation.equals(changeTarget) && conversationID.isOwner(endpoint.getFederationID())) {
			// if the owner of the transfer is deleted - abort.
			LOG.log(Level.FINE, "Abort {0} transfer, owner federation was deleted", this.rootChunk.rootChunkID);
			abortTransfer();
		}
	}

	@Override
	public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
		// Only additions of messages whose ID is in the pipeline count. Holding transferLock while
		// checking destroyed means a message arriving during destroy is either queued before the
		// shutdown marker or dropped.
		if(isPipelineContains(message.getMessageID()) && ChangeType.add.equals(changeType)) {
			// A chunk we are waiting for has arrived, so process it
			try {
				transferLock.lock();
				if(!destroyed) {
					processChunk(message);
				}
			}
			finally {
				transferLock.unlock();
			}
		}
	}

	@Override
	public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
		// Only deletion of the root message aborts, whether a message object or just an ID is
		// supplied; deleted chunk messages are ignored.
		if(ChangeTarget.message.equals(changeTarget)) {
			if(message != null) {
				if(message.getMessageID().equals(this.rootMessageID)) {
					LOG.log(Level.FINE, "Abort {0} transfer, root message was deleted", this.rootChunk.rootChunkID);
					abortTransfer();
				}
			}
			else if(messageID != null && messageID.equals(this.rootMessageID)) {
				LOG.log(Level.FINE, "Abort {0} transfer, root message was deleted", this.rootChunk.rootChunkID);
				abortTransfer();
			}
		}
	}

}
