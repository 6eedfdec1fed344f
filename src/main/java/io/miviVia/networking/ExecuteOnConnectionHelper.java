package io.miviVia.networking;

import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Waits for an endpoint to be connected: runs onConnected once, as soon as the endpoint is or
 * becomes connected, or onTimeout once the timeout passes first. Only one of the two runs, and
 * neither after destroy(). Both run on a shared background thread, never on the caller's.
 */
public final class ExecuteOnConnectionHelper {

    private static final Logger LOG = Logger.getLogger(ExecuteOnConnectionHelper.class.getSimpleName());

    private static final ScheduledThreadPoolExecutor EXECUTOR_SERVICE = createExecutorService();

    private final EndpointID endpointID;
    private final Runnable onConnected;
    private final Runnable onTimeout;
    /**
     * Set by whichever of connection, timeout and destroy comes first.
     */
    private final AtomicBoolean done = new AtomicBoolean();
    private final ScheduledFuture<?> timeoutFuture;
    private final EndpointConnectionChangeListener listener = new EndpointConnectionChangeListener() {
        @Override
        public void endpointConnected(final Endpoint endpoint, final boolean isConnected, final ConnectionType connectionType) {
            if (isConnected && endpointID.equals(endpoint.getEndpointID())) {
                EXECUTOR_SERVICE.execute(() -> finish(onConnected, "connected"));
            }
        }

        @Override
        public void endpointBacklogChanged(final Endpoint endpoint, final boolean inSync, final double percentComplete,
                                           final ConnectionType connectionType) {
        }
    };

    /**
     * One daemon thread; a cancelled timeout leaves the queue at once, so destroyed helpers are not
     * kept until their timeout.
     */
    private static ScheduledThreadPoolExecutor createExecutorService() {
        final ThreadFactory threadFactory = new ThreadFactoryWithNamePrefix(ExecuteOnConnectionHelper.class.getSimpleName());
        final ScheduledThreadPoolExecutor result = new ScheduledThreadPoolExecutor(1, runnable -> {
            final Thread thread = threadFactory.newThread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        result.setRemoveOnCancelPolicy(true);
        return result;
    }

    public ExecuteOnConnectionHelper(final EndpointID endpointID, final long timeoutMillis, final Runnable onConnected, final Runnable onTimeout) {
        this.endpointID = endpointID;
        this.onConnected = onConnected;
        this.onTimeout = onTimeout;
        // The listener is added before the check, so a connection made in between is not missed.
        Transporter.getInstance().addEndpointConnectionChangeListener(listener);
        timeoutFuture = EXECUTOR_SERVICE.schedule(() -> finish(this.onTimeout, "timed out"), timeoutMillis, TimeUnit.MILLISECONDS);
        if (Transporter.getInstance().isConnected(endpointID)) {
            EXECUTOR_SERVICE.execute(() -> finish(this.onConnected, "connected"));
        }
    }

    /**
     * Cancels both actions; one already running finishes.
     */
    public void destroy() {
        if (done.compareAndSet(false, true)) {
            release();
        }
    }

    private void finish(final Runnable action, final String reason) {
        if (done.compareAndSet(false, true)) {
            release();
            LOG.log(Level.FINER, "Endpoint {0} {1}", new Object[]{endpointID, reason});
            try {
                action.run();
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Exception while running the action for endpoint " + endpointID, ex);
            }
        }
    }

    private void release() {
        Transporter.getInstance().removeEndpointConnectionChangeListener(listener);
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
        }
    }
}
