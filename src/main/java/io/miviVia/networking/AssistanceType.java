package io.miviVia.networking;

/** What an endpoint asks the core network's assistance for. */
public enum AssistanceType {
    connection,
    fraud
}
