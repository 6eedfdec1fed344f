/*
 * Four constants naming kinds of transfer and creation events.
 */
package io.miviVia.subscription;

public enum TokenType {
    bytesTransferred,
    filesTransferred,
    starTagCreated,
    miviViaShellCreated
}
