package io.miviVia.conversation;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.message.MessageID;

import java.util.Collection;
import java.util.List;

/**
 * A real-time session: the endpoints taking part and the message its data is sent as.
 */
public final class RTS {

    public final MessageID dataMessageID;
    public final Collection<EndpointID> participants;

    public RTS(final MessageID dataMessageID, final Collection<EndpointID> participants) {
        this.dataMessageID = dataMessageID;
        this.participants = List.copyOf(participants);
    }
}
