package io.miviVia;

/** Unchecked failure of a core operation. */
public class MiviViaException extends RuntimeException {

    public MiviViaException(final String message) {
        super(message);
    }
}
