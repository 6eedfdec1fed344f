package io.miviVia.common;

/** What kind of change a change event reports. */
public enum ChangeType {
    add,
    update,
    invite,
    saved
}
