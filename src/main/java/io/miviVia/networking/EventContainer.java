package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;

/**
 * A change to the assistance requests kept for endpoints, queued on the Transporter. Built only
 * through the factory methods below; fields that a given event kind does not use stay null.
 */
public final class EventContainer {

    enum EventType {
        addAssistanceRequest,
        cancelAssistanceRequest,
        purgeAssistanceRequests
    }

    final EventType eventType;
    final AssistanceType assistanceType;
    final EndpointID endpointID;
    final EndpointID originID;

    private EventContainer(final EventType eventType, final AssistanceType assistanceType, final EndpointID endpointID,
                           final EndpointID originID) {
        this.eventType = eventType;
        this.assistanceType = assistanceType;
        this.endpointID = endpointID;
        this.originID = originID;
    }

    /**
     * An assistance request of assistanceType about endpointID, raised by originID at when.
     */
    public static EventContainer addAssistanceRequest(final AssistanceType assistanceType, final EndpointID endpointID,
                                                      final EndpointID originID, final Object argument1, final Object argument2,
                                                      final Object argument3, final Object argument4, final long when) {
        return new EventContainer(EventType.addAssistanceRequest, assistanceType, endpointID, originID);
    }

    /**
     * Withdraws the assistance request of assistanceType about endpointID raised by originID
     * (null as the caller passed it).
     */
    public static EventContainer cancelAssistanceRequest(final AssistanceType assistanceType, final EndpointID endpointID,
                                                         final EndpointID originID, final long when) {
        return new EventContainer(EventType.cancelAssistanceRequest, assistanceType, endpointID, originID);
    }

    /**
     * Drops every assistance request about endpointID, whatever its type or origin.
     */
    public static EventContainer purgeAssistanceRequestsFor(final EndpointID endpointID) {
        return new EventContainer(EventType.purgeAssistanceRequests, null, endpointID, null);
    }

    @Override
    public String toString() {
        return eventType + (assistanceType == null ? "" : " " + assistanceType) + " for " + endpointID + (originID == null ? "" : " from " + originID);
    }
}
