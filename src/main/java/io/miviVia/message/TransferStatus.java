package io.miviVia.message;

/** Where a transfer agent stands in the transfer queue. */
public enum TransferStatus {
    queued,
    running,
    suspended,
    completed,
    waitingForConnection
}
