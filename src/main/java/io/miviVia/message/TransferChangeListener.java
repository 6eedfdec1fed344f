package io.miviVia.message;

import io.miviVia.content.RootChunk;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;

/**
 * Interface with methods that are called on TransferChangeListener instances as changes related
 * to transfers occur.
 */
public interface TransferChangeListener {

    /**
     * Indicates that there has been an update related to the transfer of a particular
     * RootChunk content.
     * @param conversationID  The ConversationID associated with the transfer.
     * @param messageID  MessageID of message with the media being transferred
     * @param rootChunk  RootChunk of media being transferred
     * @param federationID  FederationID of the federation which provided the chunks
     * @param totalTransferred  Total chunks transferred so far.
     * @param totalBytesTransferred  Total bytes transferred
     */
    void transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID, long totalTransferred, long totalBytesTransferred);

    /**
     * Indicates that a transfer has been completed.
     *
     * @param conversationID  The ConversationID associated with the transfer.
     * @param messageID MessageID of message containing data being transferred
     * @param rootChunk  RootChunk of media used to obtain data being transferred
     * @param transferTarget  TransferTarget describing where the file should be placed.
     * @param byteArray  Array containing bytes transferred
     * @param fileName  Name of the transferred file
     */
    void transferComplete(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, TransferTarget transferTarget, byte[] byteArray, String fileName);

    /**
     * Indicates that the transfer for the specified messageID has been aborted.
     *
     * @param conversationID  The ConversationID associated with the transfer.
     * @param messageID  MessageID of message containing the data being transferred
     * @param rootChunk  RootChunk of message describing data being transferred
     */
    void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk);

    /**
     * Indicates that the transfer for the specified federationID has been abandoned
     *
     * @param conversationID  The ConversationID associated with the transfer.
     * @param messageID  MessageID of message containing data being transferred
     * @param rootChunk  RootChunk of the media used to obtain data being transferred
     * @param federationID  FederationID of the federation from which the transfer was abandoned
     */
    void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID);

    /**
     * Indicates that a chunk of the media content for the specified message could not be obtained.
     *
     * @param conversationID  The ConversationID associated with the transfer.
     * @param rootMessageID  MessageID of message whose data was being transferred
     * @param rootChunk  RootChunk of the media whose transfer failed.
     * @param chunkID  MessageID of the chunk whose content could not be obtained
     */
    default void failedToGetChunk(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, MessageID chunkID){}

    /**
     * Indicates that the transfer status of a particular RootChunk has changed.
     * @param conversationID  ConversationID associated with the transfer.
     * @param rootMessageID  MessageID of the message which contains the media
     * @param rootChunk  RootChunk of the media being transferred.
     * @param transferStatus  The new TransferStatus of this media
     */
    default void transferStatusChanged(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, TransferStatus transferStatus){}
}
