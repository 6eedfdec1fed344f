package io.miviVia.common;

/** What a change event is about. */
public enum ChangeTarget {
    endpoint,
    signet,
    federation,
    tag,
    coreSensor,
    conversation,
    subscriber,
    message,
    content,
    vote,
    viewedByList,
    distributionPolicy,
    lifeCyclePolicy
}
