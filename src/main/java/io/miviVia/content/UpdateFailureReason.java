package io.miviVia.content;

/** Why a change to a message was refused. */
public enum UpdateFailureReason {
    conversationWasOutcast,
    messageWasOutcast,
    messageNotFound,
    conversationNotFound,
    noRightToChangeMessage,
    failedToAddRootChunk
}
