package io.miviVia.message;

/** What a message carries: ordinary content, one small file inline, or one chunk of chunked content. */
public enum MessageType {
    normal,
    file,
    chunk
}
