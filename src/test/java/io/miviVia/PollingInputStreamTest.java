/*
 * A writer thread puts one byte into a pipe after 200 ms, while the pipe is read through a
 * PollingInputStream with a one-second deadline. The first read must wait for that byte. The next
 * read gets no data and must fail with the timeout message after at least 500 ms, which shows it
 * failed by waiting and not at once.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.PollingInputStream;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A read waits for bytes until the deadline. */
class PollingInputStreamTest extends InProcessCoreTest {

    @Test
    void readsOnceBytesArriveAndFailsAtTheDeadline() throws Exception {
        final PipedOutputStream out = new PipedOutputStream();
        final PollingInputStream in = new PollingInputStream(new PipedInputStream(out), 1, TimeUnit.SECONDS);
        // The delay makes the first read block before the byte arrives.
        new Thread(() -> {
            try {
                Thread.sleep(200);
                out.write('x');
                out.flush();
            } catch (Exception ignored) {
            }
        }).start();
        assertEquals('x', in.read());

        final long start = System.currentTimeMillis();
        final IOException timeout = assertThrows(IOException.class, in::read);
        assertEquals("Read operation timeout", timeout.getMessage());
        assertTrue(System.currentTimeMillis() - start >= 500);
    }
}
