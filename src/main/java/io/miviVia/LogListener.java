package io.miviVia;

import java.util.logging.Level;

/**
 * Told of every log record of this core, as registered with MiviVia.addLogListener: when it was
 * written (ms since the epoch), its level, the name of the logger that wrote it, the formatted
 * message and the throwable it carries, if any.
 */
public interface LogListener {

    void log(long timeStamp, Level level, String source, String message, Throwable thrown);
}
