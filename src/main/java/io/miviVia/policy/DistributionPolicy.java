/*
 * Holds one flag saying whether receivers may export shared content, with JSON conversion and
 * value equality. When the flag matches the shared default, fromJSON returns that instance;
 * otherwise it builds a new one. Because equals compares only the flag, both kinds of instance
 * compare equal.
 */
package io.miviVia.policy;

import org.json.JSONObject;

/**
 * How far content may travel once it is shared: whether its receivers may export it.
 */
public final class DistributionPolicy {

    /**
     * The default allows export.
     */
    public static final DistributionPolicy DEFAULT_DISTRIBUTION_POLICY = new DistributionPolicy(true);

    private static final String RIGHT_TO_EXPORT = "a";

    private final boolean rightToExport;

    public DistributionPolicy(final boolean rightToExport) {
        this.rightToExport = rightToExport;
    }

    public boolean isRightToExport() {
        return rightToExport;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(RIGHT_TO_EXPORT, rightToExport);
    }

    public static DistributionPolicy fromJSON(final JSONObject json) {
        final boolean rightToExport = json.getBoolean(RIGHT_TO_EXPORT);
        return rightToExport == DEFAULT_DISTRIBUTION_POLICY.rightToExport ? DEFAULT_DISTRIBUTION_POLICY : new DistributionPolicy(rightToExport);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return rightToExport == ((DistributionPolicy) o).rightToExport;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(rightToExport);
    }
}
