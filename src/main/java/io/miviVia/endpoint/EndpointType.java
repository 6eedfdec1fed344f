package io.miviVia.endpoint;

/** What an endpoint is: an app (human, thing), a relay (replicator) or the core (mcp, directory). */
public enum EndpointType {
    human,
    thing,
    replicator,
    mcp,
    directory
}
