/*
 * Callbacks that report chunking progress for one root chunk ID: each chunk made, completion,
 * failure and update failure.
 */
package io.miviVia.content;

public interface ChunkCreationListener {
    void chunkCreated(RootChunkID rootChunkID, long chunkNumber, long chunkSize, long totalChunks);

    void chunkCreationComplete(RootChunkID rootChunkID, long totalChunks);

    void chunkCreationFailed(RootChunkID rootChunkID);

    void updateFailed(UpdateFailureReason failureReason);

    /**
     * The default body is empty, so implementers may ignore deletion progress.
     */
    default void chunkDeleted(RootChunkID rootChunkID, long totalChunksDeleted, long totalChunks) {

    }
}
