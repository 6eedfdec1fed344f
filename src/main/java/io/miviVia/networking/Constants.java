package io.miviVia.networking;

import java.util.concurrent.TimeUnit;

/** Timing constants of the network layer. */
public final class Constants {

    /**
     * How long a request to the core (the MCP) waits for its reply, in milliseconds.
     */
    public static final long TIME_TO_WAIT_FOR_CORE_ACK = TimeUnit.SECONDS.toMillis(30);

    private Constants() {
    }
}
