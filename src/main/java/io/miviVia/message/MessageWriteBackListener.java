package io.miviVia.message;

import io.miviVia.common.ChangeType;

/** Told when a message joins, is replaced in or leaves the write-back queue. */
public interface MessageWriteBackListener {

    void writeBackQueueUpdate(MessageID messageID, ChangeType changeType, long queueDepth);
}
