package io.miviVia.message;

/** Told when the paste buffer fills or empties. */
public interface PasteBufferListener {

    void pasteBufferChanged(boolean bufferReady, long bufferCount);
}
