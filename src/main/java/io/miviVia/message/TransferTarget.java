package io.miviVia.message;

/** Where a transfer agent puts the content it receives. */
public enum TransferTarget {
    file,
    randomAccess,
    byteArray,
    miviVia
}
