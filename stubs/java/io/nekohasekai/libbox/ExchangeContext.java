// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): one DNS exchange handed to
// LocalDNSTransport.exchange; the app reports the raw answer and registers its cancel hook here.
package io.nekohasekai.libbox;

public class ExchangeContext {
    private byte[] answer;
    private Func cancel;
    private boolean cancelled;

    ExchangeContext() {
    }

    public synchronized void rawSuccess(byte[] response) {
        answer = response;
    }

    public void onCancel(Func f) {
        boolean now;
        synchronized (this) {
            cancel = f;
            now = cancelled;
        }
        if (now) invoke(f);
    }

    synchronized byte[] answer() {
        return answer;
    }

    /** Called by the engine when it gives up on the exchange (timeout). */
    void cancel() {
        Func f;
        synchronized (this) {
            cancelled = true;
            f = cancel;
        }
        if (f != null) invoke(f);
    }

    private static void invoke(Func f) {
        try {
            f.invoke();
        } catch (Exception ignored) {
            // The app's cancel hook only wakes its own wait.
        }
    }
}
