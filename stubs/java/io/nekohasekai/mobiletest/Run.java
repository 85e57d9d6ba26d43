// Stand-in for the native gomobile speed-test binding (io.nekohasekai.mobiletest): the handle of one
// run that Mobiletest.start returns.
package io.nekohasekai.mobiletest;

public final class Run {
    private volatile boolean cancelled;

    Run() {
    }

    /** Stops the run early; safe to call again and after the run has finished. */
    public void cancel() {
        cancelled = true;
    }

    boolean cancelled() {
        return cancelled;
    }
}
