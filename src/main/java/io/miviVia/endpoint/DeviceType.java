package io.miviVia.endpoint;

/** The kind of device a core runs on. */
public enum DeviceType {
    unknown,
    server,
    mcp
}
