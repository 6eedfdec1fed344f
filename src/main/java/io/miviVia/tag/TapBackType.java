package io.miviVia.tag;

/** The quick reactions a tapBack tag carries. */
public enum TapBackType {
    unknown,
    like,
    dislike,
    love,
    laugh,
    emphasize,
    question
}
