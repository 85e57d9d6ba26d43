// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the engine's command
// server as the app's VPN service drives it. It checks and (re)starts the box service, holds or
// releases it (the live guard: clash mode SangGuarded / SangActive, guarded after every start), and
// counts the bytes the service relays for sangTraffic and sangApplicationDownlink.
package io.nekohasekai.libbox;

import java.util.concurrent.atomic.AtomicLong;

public class CommandServer {
    private final PlatformInterface platform;
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    private final AtomicLong applicationDownlink = new AtomicLong();
    private BoxService service;
    private boolean closed;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    /** The stand-in serves no command socket; starting only marks the server usable. */
    public void start() throws Exception {
        if (closed) throw new IllegalStateException("command server closed");
    }

    /** Checks the config and replaces the running service with one built from it. */
    public synchronized void startOrReloadService(String content, OverrideOptions options) throws Exception {
        if (closed) throw new IllegalStateException("command server closed");
        BoxService next = new BoxService(this, platform, ConfigCheck.check(content));
        closeService();
        try {
            next.start();
        } catch (Exception e) {
            next.close();
            EngineLog.error("start service: " + e.getMessage());
            throw e;
        }
        service = next;
    }

    /** Stops the running service; nothing happens when none runs. */
    public synchronized void closeService() {
        if (service == null) return;
        service.close();
        service = null;
    }

    public synchronized void close() {
        closeService();
        closed = true;
    }

    public void sangSetGuarded(boolean guarded) throws Exception {
        BoxService running;
        synchronized (this) {
            running = service;
        }
        if (running == null) throw new IllegalStateException("service not running");
        running.setGuarded(guarded);
    }

    public long sangApplicationDownlink() {
        return applicationDownlink.get();
    }

    public SangTraffic sangTraffic() {
        boolean running;
        synchronized (this) {
            running = service != null;
        }
        return new SangTraffic(running, uplink.get(), downlink.get());
    }

    void count(boolean up, long bytes, boolean application) {
        (up ? uplink : downlink).addAndGet(bytes);
        if (!up && application) applicationDownlink.addAndGet(bytes);
    }
}
