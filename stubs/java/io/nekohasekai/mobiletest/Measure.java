// Stand-in for the native gomobile speed-test engine (io.nekohasekai.mobiletest): one run. Per route
// (direct, and tunnel when a grant is given) it opens one HTTPS connection to the provider origin and
// measures latency (GET /__down?bytes=0, repeated), download (GET /__down?bytes=N) and upload
// (POST /__up) within the byte budget, each transfer phase for at most WINDOW_NS. A route runs only
// while Platform.allowed (direct) or Platform.tunnelAllowed says so. Without the VPN (socksPort 0)
// the direct route dials with the engine stand-in's dialer (veldevel.loopback applies, other names
// through Platform.resolve) on a socket that Platform.bindSocket must take; with the VPN it goes
// through the engine's local speed-test SOCKS inbound. Through Platform.event it reports each phase
// as it begins and the transfer rate every SAMPLE_NS and at a phase's end ({"type":"progress"}),
// then the result ({"type":"result"}, the shape SpeedRunResult.merge reads).
package io.nekohasekai.mobiletest;

import io.nekohasekai.libbox.Dialer;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Measure implements Runnable {
    /** The longest a download or upload phase runs. */
    private static final long WINDOW_NS = 1_500_000_000L;
    /** The longest gap between two rate samples of a transfer phase. */
    private static final long SAMPLE_NS = 100_000_000L;
    /** Bytes per transfer request. */
    private static final long CHUNK = 4_000_000L;
    private static final int TIMEOUT_MS = 10_000;
    private static final String CLOUDFLARE = "speed.cloudflare.com";

    /** A route that could not finish, with the reason the app knows. */
    private static final class Failure extends Exception {
        final String reason;

        Failure(String reason) {
            super(reason, null, false, false);
            this.reason = reason;
        }
    }

    /** Platform.bindSocket refused the socket. */
    private static final class Refused extends IOException {
    }

    private final String mode;
    private final String providers;
    private final boolean direct;
    private final String grant;
    private final int socksPort;
    private final String directPassword;
    private final String tunnelPassword;
    private final String skip;
    private final long budget;
    private final Platform platform;
    private final Run run;

    private InputStream in;
    private OutputStream out;
    private String authority;
    /** Body bytes moved on the current route. */
    private long moved;
    private String route;
    /** The transfer phase under way (null outside one), its start, and the last sample's time and bytes. */
    private String phase;
    private long phaseStart;
    private long sampledAt;
    private long sampledBytes;

    Measure(String mode, String providers, boolean direct, String grant, int socksPort, String directPassword, String tunnelPassword, String skip, long budget, Platform platform, Run run) {
        this.mode = mode;
        this.providers = providers;
        this.direct = direct;
        this.grant = grant == null ? "" : grant;
        this.socksPort = socksPort;
        this.directPassword = directPassword;
        this.tunnelPassword = tunnelPassword;
        this.skip = skip == null ? "" : skip;
        this.budget = budget;
        this.platform = platform;
        this.run = run;
    }

    /** Reports exactly once, whatever happens. */
    @Override
    public void run() {
        String result;
        try {
            JSONObject measured = measure();
            if (run.cancelled()) measured.put("status", "cancelled").remove("reason");
            result = measured.put("type", "result").toString();
        } catch (Throwable error) {
            result = run.cancelled() ? "{\"type\":\"result\",\"status\":\"cancelled\"}" : "{\"type\":\"result\",\"status\":\"failed\",\"reason\":\"network\"}";
        }
        try {
            platform.event(result);
        } catch (Throwable ignored) {
            // The app's callback failed; nothing is left to report to.
        }
    }

    private JSONObject measure() throws Exception {
        JSONObject provider = new JSONArray(providers).getJSONObject(0);
        URI origin = new URI(provider.getString("url"));
        String host = origin.getHost();
        int port = origin.getPort() > 0 ? origin.getPort() : 443;
        authority = origin.getRawAuthority();
        JSONObject tunnelGrant = grant.isEmpty() ? null : new JSONObject(grant);
        JSONObject done = skip.isEmpty() ? new JSONObject() : new JSONObject(skip);
        String[] routes = direct && tunnelGrant != null ? new String[] {"direct", "tunnel"}
            : direct ? new String[] {"direct"} : tunnelGrant != null ? new String[] {"tunnel"} : new String[0];
        JSONObject result = new JSONObject();
        String reason = "";
        long spent = 0;
        for (int i = 0; i < routes.length && !run.cancelled(); i++) {
            long share = Math.max(0, budget - spent) / (routes.length - i);
            JSONObject data = route(routes[i], provider, host, port, tunnelGrant, done.optJSONObject(routes[i]), share);
            spent += data.optLong("payload");
            result.put(routes[i], data);
            if (reason.isEmpty()) reason = data.optString("reason");
        }
        result.put("status", reason.isEmpty() ? "completed" : "failed");
        if (!reason.isEmpty()) result.put("reason", reason);
        return result;
    }

    private JSONObject route(String route, JSONObject provider, String host, int port, JSONObject tunnelGrant, JSONObject done, long share) throws Exception {
        JSONObject data = new JSONObject();
        data.put("endpoint", new JSONObject().put("ID", host).put("Provider", provider.optString("name")).put("Location", provider.optString("regionId")));
        JSONArray completed = new JSONArray();
        moved = 0;
        this.route = route;
        Socket socket = null;
        try {
            socket = open(route, host, port, tunnelGrant, data);
            in = new BufferedInputStream(socket.getInputStream(), 65536);
            out = new BufferedOutputStream(socket.getOutputStream(), 65536);
            if (!finished(done, "latency")) {
                progress("latency", null);
                latency(data);
                completed.put("latency");
            }
            boolean upload = !finished(done, "upload");
            if (!finished(done, "download")) {
                data.put("download", transfer(true, upload ? share / 2 : share));
                completed.put("download");
            }
            if (upload) {
                data.put("upload", transfer(false, share - moved));
                completed.put("upload");
            }
        } catch (Failure failure) {
            data.put("reason", failure.reason);
        } finally {
            close(socket);
        }
        data.put("completed", completed);
        data.put("payload", moved);
        data.put("reserved", moved);
        return data;
    }

    private static boolean finished(JSONObject done, String phase) {
        return done != null && done.optBoolean(phase);
    }

    /** Dials the route and completes TLS with the provider's name checked; records the stages. */
    private Socket open(String route, String host, int port, JSONObject tunnelGrant, JSONObject data) throws Exception {
        boolean tunnel = route.equals("tunnel");
        String unreachable = tunnel ? "unreachable" : "directDialFailed";
        if (!(tunnel ? platform.tunnelAllowed() : platform.allowed())) throw new Failure(tunnel ? "unreachable" : "directRouteFailed");
        long start = System.nanoTime();
        Socket plain;
        try {
            if (socksPort != 0) {
                plain = Dialer.connect("127.0.0.1", socksPort, TIMEOUT_MS, null, null);
                run.use(plain);
                String user = tunnel ? "speed-tunnel" : host.equalsIgnoreCase(CLOUDFLARE) ? "speed-direct" : "speed-node-direct";
                String target = tunnel ? tunnelGrant.optString("destination", host + ":" + port) : host + ":" + port;
                try {
                    socks(plain, user, tunnel ? tunnelPassword : directPassword, target, tunnel);
                } catch (Failure | IOException e) {
                    close(plain);
                    throw e;
                }
            } else {
                if (tunnel) throw new Failure("unreachable");
                plain = Dialer.connect(Dialer.resolved(host, port, platform::resolve), port, TIMEOUT_MS, fd -> {
                    if (!platform.bindSocket(fd)) throw new Refused();
                }, null);
            }
        } catch (Refused refused) {
            throw new Failure("directRouteFailed");
        } catch (IOException e) {
            throw failure(e, unreachable);
        }
        long tcp = System.nanoTime() - start;
        run.use(plain);
        long handshake = System.nanoTime();
        try {
            plain.setSoTimeout(TIMEOUT_MS);
            SSLSocket tls = Dialer.tls(SSLContext.getDefault().getSocketFactory(), plain, host, port);
            data.put("connection", new JSONObject().put("TCP", tcp).put("TLS", System.nanoTime() - handshake));
            return tls;
        } catch (IOException e) {
            close(plain);
            throw failure(e, "providerTLSFailed");
        }
    }

    /** SOCKS5 with user/password (RFC 1928/1929), CONNECT by name. */
    private void socks(Socket socket, String user, String password, String target, boolean tunnel) throws IOException, Failure {
        socket.setSoTimeout(TIMEOUT_MS);
        OutputStream o = socket.getOutputStream();
        DataInputStream i = new DataInputStream(socket.getInputStream());
        o.write(new byte[] {5, 1, 2});
        o.flush();
        if (i.readUnsignedByte() != 5 || i.readUnsignedByte() != 2) throw new Failure(tunnel ? "unreachable" : "directAuthFailed");
        byte[] u = user.getBytes(StandardCharsets.UTF_8), p = password.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream auth = new ByteArrayOutputStream();
        auth.write(1);
        auth.write(u.length);
        auth.write(u, 0, u.length);
        auth.write(p.length);
        auth.write(p, 0, p.length);
        o.write(auth.toByteArray());
        o.flush();
        i.readUnsignedByte();
        if (i.readUnsignedByte() != 0) throw new Failure(tunnel ? "unreachable" : "directAuthFailed");
        int colon = target.lastIndexOf(':');
        byte[] name = target.substring(0, colon).replace("[", "").replace("]", "").getBytes(StandardCharsets.US_ASCII);
        int port = Integer.parseInt(target.substring(colon + 1));
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(new byte[] {5, 1, 0, 3, (byte) name.length}, 0, 5);
        request.write(name, 0, name.length);
        request.write(port >> 8);
        request.write(port);
        o.write(request.toByteArray());
        o.flush();
        i.readUnsignedByte();
        int reply = i.readUnsignedByte();
        i.readUnsignedByte();
        int type = i.readUnsignedByte();
        if (reply != 0) throw new Failure(tunnel ? "unreachable" : "directRouteFailed");
        i.skipBytes((type == 1 ? 4 : type == 4 ? 16 : i.readUnsignedByte()) + 2);
    }

    /** Round trips of empty downloads: idle latency (median), jitter (mean change), samples; ns. */
    private void latency(JSONObject data) throws Exception {
        long[] rtt = new long[mode.equals("advanced") ? 20 : mode.equals("standard") ? 10 : 5];
        JSONArray samples = new JSONArray();
        long jitter = 0;
        for (int n = 0; n < rtt.length; n++) {
            long start = System.nanoTime();
            exchange("GET", "/__down?bytes=0", 0);
            rtt[n] = System.nanoTime() - start;
            samples.put(rtt[n]);
            if (n > 0) jitter += Math.abs(rtt[n] - rtt[n - 1]);
        }
        long[] sorted = rtt.clone();
        Arrays.sort(sorted);
        data.put("idle", sorted[sorted.length / 2]);
        data.put("jitter", rtt.length > 1 ? jitter / (rtt.length - 1) : 0);
        data.put("latencySamples", samples);
    }

    /** Moves up to share bytes (or for WINDOW_NS) one way, sampling the rate: {Mbps, Sustained}. */
    private JSONObject transfer(boolean download, long share) throws Exception {
        if (share <= 0) throw new Failure("limited");
        phase = download ? "download" : "upload";
        progress(phase, null);
        long before = moved;
        long start = System.nanoTime();
        phaseStart = sampledAt = start;
        sampledBytes = moved;
        try {
            while (moved - before < share && System.nanoTime() - start < WINDOW_NS) {
                long n = Math.min(CHUNK, share - (moved - before));
                if (download) exchange("GET", "/__down?bytes=" + n, 0);
                else exchange("POST", "/__up", n);
            }
            sample(true);
        } finally {
            phase = null;
        }
        long elapsed = System.nanoTime() - start;
        double mbps = (moved - before) * 8 / (elapsed / 1e9) / 1e6;
        return new JSONObject().put("Mbps", mbps).put("Sustained", elapsed >= WINDOW_NS);
    }

    /** One HTTP/1.1 request on the open connection; counts the body bytes sent and received. */
    private void exchange(String method, String path, long upload) throws Failure, JSONException {
        try {
            if (run.cancelled()) throw new Failure("cancelled");
            StringBuilder head = new StringBuilder(method).append(' ').append(path).append(" HTTP/1.1\r\nHost: ").append(authority).append("\r\n");
            if (method.equals("POST")) head.append("Content-Type: application/octet-stream\r\nContent-Length: ").append(upload).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            byte[] buffer = new byte[65536];
            for (long left = upload; left > 0; ) {
                if (run.cancelled()) throw new Failure("cancelled");
                int n = (int) Math.min(left, buffer.length);
                out.write(buffer, 0, n);
                left -= n;
                moved += n;
                sample(false);
            }
            out.flush();
            String status = line();
            if (!status.matches("HTTP/1\\.[01] 2\\d\\d.*")) throw new Failure("providerResponseFailed");
            long length = -1;
            for (String header = line(); !header.isEmpty(); header = line()) {
                String name = header.substring(0, Math.max(0, header.indexOf(':'))).trim();
                if (name.equalsIgnoreCase("Content-Length")) length = Long.parseLong(header.substring(header.indexOf(':') + 1).trim());
            }
            if (length < 0) throw new Failure("providerResponseFailed");
            for (long left = length; left > 0; ) {
                if (run.cancelled()) throw new Failure("cancelled");
                int n = in.read(buffer, 0, (int) Math.min(left, buffer.length));
                if (n < 0) throw new Failure("network");
                left -= n;
                if (method.equals("GET")) moved += n;
                sample(false);
            }
        } catch (IOException | NumberFormatException e) {
            throw failure(e, "network");
        }
    }

    /** Reports the phase and route under way to the app, with a rate sample when given. */
    private void progress(String name, JSONObject sample) throws JSONException {
        JSONObject progress = new JSONObject().put("Phase", name).put("Route", route);
        if (sample != null) progress.put("Sample", sample);
        platform.event(new JSONObject().put("type", "progress").put("progress", progress).toString());
    }

    /**
     * In a transfer phase, reports the rate since the last sample (Mbps, At: ns into the phase) once
     * SAMPLE_NS has passed, or whenever some bytes moved since it when forced.
     */
    private void sample(boolean force) throws JSONException {
        long now = System.nanoTime();
        if (phase == null || now == sampledAt || (force ? moved == sampledBytes : now - sampledAt < SAMPLE_NS)) return;
        double mbps = (moved - sampledBytes) * 8 / ((now - sampledAt) / 1e9) / 1e6;
        sampledAt = now;
        sampledBytes = moved;
        progress(phase, new JSONObject().put("Mbps", mbps).put("At", now - phaseStart));
    }

    private String line() throws IOException, Failure {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("connection closed");
            if (bytes.size() > 8192) throw new Failure("providerResponseFailed");
            if (b != '\r') bytes.write(b);
        }
        return bytes.toString("US-ASCII");
    }

    private Failure failure(Exception error, String reason) {
        if (run.cancelled()) return new Failure("cancelled");
        if (error instanceof SocketTimeoutException) return new Failure("timeout");
        return new Failure(reason);
    }

    private static void close(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
