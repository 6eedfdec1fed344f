package io.miviVia.policy;

/**
 * How far content may travel once it is shared.
 */
public final class DistributionPolicy {

    public static final DistributionPolicy DEFAULT_DISTRIBUTION_POLICY = new DistributionPolicy();
}
