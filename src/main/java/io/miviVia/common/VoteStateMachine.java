/*
 * An immutable pair of a vote and a time. The private constructor is called only by fromJSON, and
 * toJSON writes the vote by its enum name.
 */
package io.miviVia.common;

import org.json.JSONObject;

import java.util.Objects;

/**
 * The vote state of one message or conversation: the vote in force and when it was cast.
 */
public final class VoteStateMachine {

    private static final String VOTE = "a";
    private static final String WHEN = "b";

    private final Vote vote;
    private final long when;

    private VoteStateMachine(final Vote vote, final long when) {
        this.vote = vote;
        this.when = when;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(VOTE, vote.name()).put(WHEN, when);
    }

    public static VoteStateMachine fromJSON(final JSONObject json) {
        // An unknown vote name makes valueOf throw, and a missing time makes getLong throw.
        return new VoteStateMachine(Vote.valueOf(json.getString(VOTE)), json.getLong(WHEN));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VoteStateMachine that = (VoteStateMachine) o;
        // The same vote with two different times counts as two different states.
        return vote == that.vote && when == that.when;
    }

    @Override
    public int hashCode() {
        return Objects.hash(vote, when);
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
