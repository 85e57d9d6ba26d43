// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): one running box service,
// built from a checked config by CommandServer.startOrReloadService. It opens the tun through the
// app's PlatformInterface.openTun (and holds it: no packet is forwarded), runs the default-interface
// monitor, and serves the config's SOCKS inbounds (RFC 1928 CONNECT with RFC 1929 username/password).
// Each connection is decided by the route rules and relayed through a direct outbound: sockets
// protected through the platform, names resolved through the app's LocalDNSTransport. Proxy
// protocols (vless, hysteria2, shadowsocks, wireguard...) are not spoken: traffic the rules send to
// such an outbound is relayed directly, and the log says so.
package io.nekohasekai.libbox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BoxService {
    private static final String PROBE = "probe";

    private final CommandServer server;
    private final PlatformInterface platform;
    private final JSONObject config;
    private final RouteRules rules;
    private final Map<String, String> outbounds = new HashMap<>();
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private final Set<Relay> relays = ConcurrentHashMap.newKeySet();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Future<?>> accepting = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "engine-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "engine-stand-in-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final InterfaceUpdateListener monitor = (name, index, expensive, constrained) ->
        EngineLog.info("network: default interface " + (name.isEmpty() ? "none" : name + " (index " + index + (expensive ? ", metered" : "") + ")"));
    private final int uid = android.os.Process.myUid();
    private LocalDNSTransport dns;
    private Dialer.Protector protector;
    private volatile boolean guarded = true;
    private volatile boolean closed;

    BoxService(CommandServer server, PlatformInterface platform, JSONObject config) throws JSONException {
        this.server = server;
        this.platform = platform;
        this.config = config;
        JSONArray declared = config.optJSONArray("outbounds");
        for (JSONArray list : new JSONArray[] {declared, config.optJSONArray("endpoints")}) {
            for (int i = 0; list != null && i < list.length(); i++) outbounds.put(list.getJSONObject(i).getString("tag"), list.getJSONObject(i).getString("type"));
        }
        rules = new RouteRules(config.optJSONObject("route"), declared == null || declared.length() == 0 ? "direct" : declared.getJSONObject(0).getString("tag"));
    }

    void start() throws Exception {
        EngineLog.configure(config.optJSONObject("log"));
        dns = platform.localDNSTransport();
        protector = platform.usePlatformAutoDetectInterfaceControl() ? platform::autoDetectInterfaceControl : null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            String type = inbound.getString("type");
            if (type.equals("tun")) {
                int fd = platform.openTun(new TunOptions(inbound.optInt("mtu", 9000)));
                EngineLog.info("inbound/tun[" + inbound.getString("tag") + "]: holding descriptor " + fd + "; the stand-in forwards no packets");
            } else if (type.equals("socks")) {
                listen(inbound);
            } else {
                // Inbound types other than tun and socks only log a warning in this stub, whereas
                // sing-box itself serves further inbound types such as mixed and http.
                EngineLog.warn("inbound/" + type + "[" + inbound.getString("tag") + "]: not available in the stand-in engine");
            }
        }
        platform.startDefaultInterfaceMonitor(monitor);
        EngineLog.info("sing-box stand-in started");
    }

    private void listen(JSONObject inbound) throws IOException, JSONException {
        String tag = inbound.getString("tag");
        Map<String, String> users = new HashMap<>();
        JSONArray list = inbound.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) users.put(list.getJSONObject(i).getString("username"), list.getJSONObject(i).getString("password"));
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listeners.add(listener);
        listener.bind(new InetSocketAddress(InetAddress.getByName(inbound.optString("listen", "127.0.0.1")), inbound.getInt("listen_port")));
        accepting.add(pool.submit(() -> {
            while (!closed) {
                Socket client;
                try {
                    client = listener.accept();
                } catch (IOException e) {
                    break;
                }
                pool.execute(() -> serve(client, tag, users));
            }
        }));
    }

    private String mode() {
        return guarded ? "SangGuarded" : "SangActive";
    }

    /** Raises or releases the guard: a raised guard also ends relays the rules now reject. */
    void setGuarded(boolean value) {
        guarded = value;
        EngineLog.info("clash mode: " + mode());
        if (value) for (Relay relay : relays) if (rules.decide(relay.request, mode()) == null) relay.close();
    }

    void close() {
        closed = true;
        for (ServerSocket listener : listeners) closeQuietly(listener);
        // A listener blocked in accept gives its port back only once that thread has left it.
        for (Future<?> loop : accepting) {
            try {
                loop.get(2, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // Gone or stuck; the port is retried by the next bind.
            }
        }
        for (Relay relay : relays) relay.close();
        try {
            platform.closeDefaultInterfaceMonitor(monitor);
        } catch (Exception e) {
            EngineLog.warn("network: close monitor: " + e.getMessage());
        }
        pool.shutdownNow();
        timer.shutdownNow();
        EngineLog.info("sing-box stand-in closed");
    }

    private void serve(Socket client, String inbound, Map<String, String> users) {
        Socket remote = null;
        try {
            client.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Only SOCKS5 is answered, and any other first byte closes the connection, whereas
            // sing-box's socks inbound also accepts SOCKS4 and SOCKS4a.
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int method = users.isEmpty() ? 0 : 2;
            boolean offered = false;
            for (byte m : methods) offered |= m == method;
            out.write(new byte[] {5, (byte) (offered ? method : 0xff)});
            if (!offered) return;
            String user = "";
            if (method == 2) {
                if (in.readUnsignedByte() != 1) return;
                user = text(in);
                boolean accepted = text(in).equals(users.get(user));
                out.write(new byte[] {1, (byte) (accepted ? 0 : 1)});
                if (!accepted) {
                    EngineLog.warn("inbound/socks[" + inbound + "]: authentication failed for " + user);
                    return;
                }
            }
            if (in.readUnsignedByte() != 5) return;
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            String host;
            int kind = in.readUnsignedByte();
            if (kind == 3) {
                host = text(in);
            } else if (kind == 1 || kind == 4) {
                byte[] raw = new byte[kind == 1 ? 4 : 16];
                in.readFully(raw);
                host = InetAddress.getByAddress(raw).getHostAddress();
            } else {
                reply(out, 8, null);
                return;
            }
            int port = in.readUnsignedShort();
            // Only CONNECT is served, and UDP ASSOCIATE gets reply code 7, whereas sing-box's
            // socks inbound also relays UDP.
            if (command != 1) {
                reply(out, 7, null);
                return;
            }
            RouteRules.Request request = new RouteRules.Request(inbound, user, host, port, uid);
            String outbound = rules.decide(request, mode());
            if (outbound == null || "block".equals(outbounds.get(outbound))) {
                EngineLog.info("inbound/socks[" + inbound + "]: " + host + ":" + port + " rejected by rule");
                reply(out, 2, null);
                return;
            }
            String type = outbounds.get(outbound);
            if (!"direct".equals(type) && warned.add(outbound)) {
                EngineLog.warn("outbound/" + type + "[" + outbound + "]: protocol not available in the stand-in engine; relayed directly");
            }
            try {
                remote = Dialer.connect(host, port, 10_000, protector, this::exchange);
            } catch (IOException e) {
                EngineLog.warn("outbound/" + type + "[" + outbound + "]: dial " + host + ":" + port + ": " + e.getMessage());
                reply(out, e instanceof UnknownHostException ? 4 : e instanceof ConnectException ? 5 : 1, null);
                return;
            }
            reply(out, 0, (InetSocketAddress) remote.getLocalSocketAddress());
            client.setSoTimeout(0);
            Relay relay = new Relay(client, remote, request);
            remote = null;
            client = null;
            relay.run();
        } catch (Exception e) {
            EngineLog.debug("inbound/socks[" + inbound + "]: " + e);
        } finally {
            if (client != null) closeQuietly(client);
            if (remote != null) closeQuietly(remote);
        }
    }

    private static String text(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void reply(OutputStream out, int code, InetSocketAddress bound) throws IOException {
        InetAddress address = bound == null ? null : bound.getAddress();
        byte[] raw = address == null ? new byte[4] : address.getAddress();
        byte[] message = new byte[6 + raw.length];
        message[0] = 5;
        message[1] = (byte) code;
        message[3] = (byte) (raw.length == 4 ? 1 : 4);
        System.arraycopy(raw, 0, message, 4, raw.length);
        int port = bound == null ? 0 : bound.getPort();
        message[4 + raw.length] = (byte) (port >> 8);
        message[5 + raw.length] = (byte) port;
        out.write(message);
        out.flush();
    }

    /** One raw DNS exchange through the app's transport, cancelled after 10 s. */
    private byte[] exchange(byte[] query) throws Exception {
        if (!dns.raw()) throw new UnknownHostException("the stand-in needs a raw DNS transport");
        ExchangeContext context = new ExchangeContext();
        ScheduledFuture<?> timeout = timer.schedule(context::cancel, 10, TimeUnit.SECONDS);
        try {
            dns.exchange(context, query);
        } finally {
            timeout.cancel(false);
        }
        return context.answer();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    /** Both directions of one relayed connection, counted into the server's traffic. */
    private final class Relay {
        final Socket client, remote;
        final RouteRules.Request request;
        private final AtomicInteger open = new AtomicInteger(2);

        Relay(Socket client, Socket remote, RouteRules.Request request) {
            this.client = client;
            this.remote = remote;
            this.request = request;
        }

        void run() {
            relays.add(this);
            if (closed) close();
            pool.execute(() -> pump(remote, client, false));
            pump(client, remote, true);
        }

        private void pump(Socket from, Socket to, boolean up) {
            byte[] buffer = new byte[16 * 1024];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    server.count(up, n, !PROBE.equals(request.inbound));
                }
                to.shutdownOutput();
            } catch (IOException e) {
                close();
            } finally {
                if (open.decrementAndGet() == 0) close();
            }
        }

        void close() {
            relays.remove(this);
            closeQuietly(client);
            closeQuietly(remote);
        }
    }
}
