package io.miviVia.tag;

/** The kinds of tag; name lookups depend on the exact constant spelling. */
public enum TagType {
    star,
    dot,
    hash,
    tapBack,
    unknown
}
