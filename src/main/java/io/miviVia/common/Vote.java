package io.miviVia.common;

/** A vote cast on a message or conversation; none means no vote. */
public enum Vote {
    none,
    up,
    down
}
