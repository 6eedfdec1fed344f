/*
 * Turns a blocking single-byte read into one that polls available() every 10 ms and throws
 * IOException once a deadline passes; close() ends the polling.
 */
package io.miviVia.common;

import io.miviVia.MiviVia;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** The read method just waits till an actual byte becomes available or a timeout,
 * which can be immediate, occurs.
 */
public final class PollingInputStream extends InputStream {

    private static final long POLLING_INTERVAL = TimeUnit.MILLISECONDS.toMillis(10);

    private final long timeout;
    private final InputStream inputStream;
    private volatile boolean keepRunning = true;

    public PollingInputStream(InputStream inputStream, long timeout, TimeUnit timeoutTimeUnit) {
        // Absolute deadline, fixed once here, so it bounds all reads on this stream together
        // rather than each read; a timeout of 0 makes it now.
        this.timeout = MiviVia.getSystemCurrentTimeMillis()
                    + timeoutTimeUnit.toMillis(timeout);
        this.inputStream = inputStream;
    }

    @Override
    public int read() throws IOException {
        while (keepRunning && inputStream.available() == 0) {
            // Strictly greater, so with a zero timeout a read in the same millisecond still sleeps
            // once for 10 ms before throwing.
            if (MiviVia.getSystemCurrentTimeMillis() > timeout)
                throw new IOException("Read operation timeout");

            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while waiting to read", e);
            }
        }
        // Reached once data is available, or after close() clears the flag, when this read may
        // block.
        return inputStream.read();
    }

    @Override
    public void close() throws IOException {
        keepRunning = false;
        super.close();
    }
}
