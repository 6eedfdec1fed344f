package io.miviVia.networking;

/** Receives the answer to a request: the reply payload, or nak on timeout or failure. */
public interface ReplyHandler {

    void ack(Payload payload);

    void nak();
}
