package io.miviVia.subscription;

/** A snapshot of an MCP's directory counters since they were last cleared. */
public final class SubscriberStatistics {

    public final long totalEndpointsExpired;
    public final long totalSignetSearches;
    public final long totalPacketsProcessed;

    public SubscriberStatistics(final long totalEndpointsExpired, final long totalSignetSearches, final long totalPacketsProcessed) {
        this.totalEndpointsExpired = totalEndpointsExpired;
        this.totalSignetSearches = totalSignetSearches;
        this.totalPacketsProcessed = totalPacketsProcessed;
    }
}
