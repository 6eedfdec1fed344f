/*
 * Tracks one pending request until its reply handler is acked, naked or timed out. When the
 * timeout is positive, the constructor arms a timer on the shared executor. On expiry the
 * counterparty's failure is reported to the Transporter, the handler's nak runs, and the
 * transaction is removed. ack and nak run the handler on the executor and then close the
 * transaction, which cancels the timer and removes the transaction from the Transporter.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class Transaction {

    final TransactionID transactionID;
    final ReplyHandler replyHandler;
    ScheduledFuture future;
    private final ScheduledExecutorService executor;
    private final static Logger LOG = Logger.getLogger(Transaction.class.getSimpleName());
    private final long timeout;
    /**
     * Null when built with the four-argument constructor.
     */
    final EndpointID counterPartyID;//reported to the transporter on timeout
    /**
     * Fixed at construction; extendTimeout does not move it.
     */
    final long expiresAfter;

    public Transaction(TransactionID transactionID, ReplyHandler replyHandler, long timeout, ScheduledExecutorService executor) {
        this(transactionID, replyHandler, timeout, executor, null);
    }

    public Transaction(TransactionID transactionID, ReplyHandler replyHandler, long timeout, ScheduledExecutorService executor, EndpointID counterPartyID) {
        this.transactionID = transactionID;
        this.replyHandler = replyHandler;
        this.executor = executor;
        this.timeout = timeout;
        this.counterPartyID = counterPartyID;
        this.expiresAfter = MiviVia.getSystemCurrentTimeMillis() + timeout;
        if (timeout > 0) {
            future = executor.schedule(() -> {
                LOG.log(Level.FINE, "Transaction {0} timeout, calling nak", transactionID);
                transactionTimedOut();
            }, timeout, TimeUnit.MILLISECONDS);
        } else {
            LOG.log(Level.WARNING, "Transaction {0} has no timeout", transactionID);
        }
    }

    /**
     * Restarts the timeout of a pending transaction.
     *
     * @return true if successful
     */
    public boolean extendTimeout() {
        boolean result = false;
        ScheduledFuture currentFuture = future;
        // Restarts the full timeout rather than adding to it. With a 5000 ms timeout created at
        // time 0 and extended at 4000, expiry moves to 9000 while expiresAfter stays 5000. Returns
        // false when no timer exists, when it has already fired or been cancelled, or when cancel
        // fails.
        if (timeout > 0 && currentFuture != null) {
            if (!currentFuture.isDone() && !currentFuture.isCancelled()) {
                if (currentFuture.cancel(true)) {
                    future = executor.schedule(() -> {
                        LOG.log(Level.FINEST, "Transaction {0} timeout, calling nak", transactionID);
                        transactionTimedOut();
                    }, timeout, TimeUnit.MILLISECONDS);
                    LOG.log(Level.FINER, "Extended transaction {0}", transactionID);
                    result = true;
                }
            }
        }
        return result;
    }

    private void transactionTimedOut() {
        // Clearing the future first makes a later closeTransaction do nothing, since the
        // transaction is removed below.
        future = null;
        try {
            Transporter.getInstance().handleFailedRequest(counterPartyID);
            replyHandler.nak();
            Transporter.getInstance().removeTransaction(transactionID);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            LOG.log(Level.WARNING, "Exception while processing nak in transaction: " + sw, ex);
        }
    }

    void ack(Payload returnPayload) {
        //the reply handler runs on the executor, not on the calling thread
        executor.submit(() -> {
            try {
                replyHandler.ack(returnPayload);
            } catch (Exception ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                LOG.log(Level.WARNING, "Exception while processing ack in transaction: " + sw, ex);
            } finally {
                closeTransaction();
            }
        });
    }

    void nak() {
        executor.submit(() -> {
            try {
                replyHandler.nak();
            } catch (Exception ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                LOG.log(Level.WARNING, "Exception while processing nak in transaction: " + sw, ex);
            } finally {
                closeTransaction();
            }
        });
    }

    /**
     * Acts only while a timer future is held. After a timeout, or when the timeout was 0 or less,
     * it neither cancels nor removes anything.
     */
    private void closeTransaction() {
        if (future != null) {
            if (!future.isDone() && !future.isCancelled()) {
                future.cancel(true);
            }
            future = null;
            Transporter.getInstance().removeTransaction(transactionID);
        }
    }
}
