package io.miviVia.message;

/** Works on a message once it is at hand. */
public interface MessageProcessor {

    void processMessage(Message message);
}
