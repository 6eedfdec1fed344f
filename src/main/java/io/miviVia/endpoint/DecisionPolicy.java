package io.miviVia.endpoint;

/** How an endpoint decides on a relationship request or a conversation invitation. */
public enum DecisionPolicy {
    autonomic,
    user,
    vortex,
    acceptTrustedRelationships
}
