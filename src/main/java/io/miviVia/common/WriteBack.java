package io.miviVia.common;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a save task once for a burst of change requests, as SecureFileSystem does for its
 * directory. The first request schedules the task after the delay; each further request while it
 * is pending reschedules it, at most maxPostponements times, after which the pending run is kept.
 * The task runs holding this write-back's lock, so code that takes lock() never overlaps it.
 */
public final class WriteBack {

    private static final Logger LOG = Logger.getLogger(WriteBack.class.getSimpleName());

    private final ScheduledExecutorService executorService;
    private final long maxPostponements;
    private final long delay;
    private final TimeUnit timeUnit;
    private final Runnable task;
    private final ReentrantLock lock = new ReentrantLock();
    private ScheduledFuture<?> future;
    private long postponedCount;
    /**
     * Numbers each scheduling, so a run that was superseded while waiting for the lock does nothing.
     */
    private long schedule;
    private boolean keepRunning = true;

    public WriteBack(final ScheduledExecutorService executorService, final long maxPostponements, final long delay, final TimeUnit timeUnit,
                     final Runnable task) {
        this.executorService = executorService;
        this.maxPostponements = maxPostponements;
        this.delay = delay;
        this.timeUnit = timeUnit;
        this.task = task;
    }

    /**
     * Asks for the task to run; ignored after shutdown.
     */
    public void writeBack() {
        try {
            lock.lock();
            if (!keepRunning) {
                LOG.log(Level.FINEST, "Ignoring writeBack request after shutdown");
                return;
            }
            if (future != null) {
                if (postponedCount < maxPostponements) {
                    postponedCount++;
                    future.cancel(false);
                    scheduleTask();
                }
            } else {
                scheduleTask();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callers hold the lock.
     */
    private void scheduleTask() {
        final long ticket = ++schedule;
        try {
            future = executorService.schedule(() -> runScheduled(ticket), delay, timeUnit);
        } catch (RejectedExecutionException ex) {
            future = null;
            LOG.log(Level.WARNING, "Unable to schedule writeBack, the executor is shut down");
        }
    }

    private void runScheduled(final long ticket) {
        try {
            lock.lock();
            if (ticket == schedule && future != null) {
                runTask();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callers hold the lock. The pending state is cleared first, so a request made while the task
     * runs (or after it fails) schedules afresh with a full postponement budget.
     */
    private void runTask() {
        future = null;
        postponedCount = 0;
        try {
            task.run();
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "WriteBack task failed", ex);
        }
    }

    /**
     * Runs a pending task now, on the calling thread.
     */
    public void flush() {
        try {
            lock.lock();
            if (future != null) {
                future.cancel(false);
                runTask();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs a pending task now; from then on requests are ignored.
     */
    public void shutdown() {
        try {
            lock.lock();
            flush();
            keepRunning = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Holds off the task, and other holders of the lock, until unlock(). Reentrant.
     */
    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
