package io.miviVia.content;

/** The audience rating of a piece of content; U is suitable for all. */
public enum ContentRating {
    U
}
