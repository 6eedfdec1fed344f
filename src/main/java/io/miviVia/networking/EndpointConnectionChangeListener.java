package io.miviVia.networking;

import io.miviVia.endpoint.Endpoint;

/** Told when a session with a counterparty starts or ends. */
public interface EndpointConnectionChangeListener {

    void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType);

    void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType);
}
