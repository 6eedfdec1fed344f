package io.miviVia.vortex.agents;

/** Why an agent decided as it did; name lookups depend on the exact constant spelling. */
public enum Reason {
    automatic,
    duplicateDetected,
    existingConversation,
    invalidStarTag,
    lackOfKnowledge,
    noStarTagDetected,
    userDecisionPolicy,
    validStarTag,
    bannedEmail,
    clockSkew
}
