package io.miviVia.message;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

/** Told when a message changes or is deleted. */
public interface MessageChangeListener {

    void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget);

    /**
     * @param message the former message, or null when it was not at hand
     */
    void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget);
}
