// Stand-in for the native gomobile speed-test binding (io.nekohasekai.mobiletest): the handle of one
// run that Mobiletest.start returns.
package io.nekohasekai.mobiletest;

import java.io.Closeable;

public final class Run {
    private volatile boolean cancelled;
    private volatile Closeable connection;

    Run() {
    }

    /** Stops the run early; safe to call again and after the run has finished. */
    public void cancel() {
        cancelled = true;
        Closeable open = connection;
        if (open != null) {
            try {
                open.close();
            } catch (Exception ignored) {
                // Closing only interrupts the transfer in flight.
            }
        }
    }

    boolean cancelled() {
        return cancelled;
    }

    /** The connection in use, closed by cancel so a blocked read or write ends at once. */
    void use(Closeable open) {
        connection = open;
        if (cancelled) cancel();
    }
}
