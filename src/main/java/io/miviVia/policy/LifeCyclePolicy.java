package io.miviVia.policy;

import org.json.JSONObject;

/**
 * How long a message lives. No setting is defined yet, so every policy is the same and its JSON
 * form is an empty object.
 */
public final class LifeCyclePolicy {

    public LifeCyclePolicy() {
    }

    public JSONObject toJSON() {
        return new JSONObject();
    }

    public static LifeCyclePolicy fromJSON(final JSONObject json) {
        return new LifeCyclePolicy();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode() {
        return LifeCyclePolicy.class.hashCode();
    }
}
