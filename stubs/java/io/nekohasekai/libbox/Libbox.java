// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the engine's static entry
// points. setup keeps the directories, checkConfig validates a config, and the sang* calls do their
// work for real: sangAPIRequest sends the account API request to the API address itself, and
// sangBlackoutLook checks whether anything answers over protected sockets.
//
// Setting: the system property veldevel.api ("host:port", "http://host:port" or "https://host:port")
// is the API address sangAPIRequest uses; the stand-in knows no product host, so without it the
// bridge answers nothing. Addresses are mapped to loopback by veldevel.loopback (see Dialer).
package io.nekohasekai.libbox;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONObject;

public final class Libbox {
    static final String API = "veldevel.api";
    private static final int LIMIT = 256 * 1024;

    private static volatile SetupOptions options;
    private static volatile String routeMemory = "|";

    private Libbox() {
    }

    public static void setup(SetupOptions setup) throws Exception {
        for (String path : new String[] {setup.getBasePath(), setup.getWorkingPath(), setup.getTempPath()}) {
            File directory = new File(path);
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("setup: cannot create " + path);
        }
        options = setup;
    }

    static String workingPath() {
        SetupOptions current = options;
        return current == null ? null : current.getWorkingPath();
    }

    public static void checkConfig(String content) throws Exception {
        ConfigCheck.check(content);
    }

    public static void sangSetRouteMemory(String memory) {
        routeMemory = memory == null || memory.isEmpty() ? "|" : memory;
    }

    /** "address|host" of the last route that answered, "|" when there is none. */
    public static String sangRouteMemory() {
        return routeMemory;
    }

    public static SangAPIResponse sangAPIRequest(String method, String path, String token, String body, SangAPIPlatform platform) throws Exception {
        ApiAddress api = new ApiAddress();
        if (api.setting.isEmpty()) throw new IOException("bridge unavailable: no API address (" + API + ")");
        InetSocketAddress target = api.target(api.address);
        String host = target.getHostString();
        int port = target.getPort();
        Dialer.Protector protector = protector(platform);
        Socket socket = Dialer.connect(host, port, 4_000, protector, query -> Dialer.overTcp(platform.resolvers(), query, protector));
        try {
            if (api.tls) socket = Dialer.tls((SSLSocketFactory) SSLSocketFactory.getDefault(), socket, host, port);
            SangAPIResponse response = exchange(socket, method, path, api.address, token == null ? "" : token, body == null ? "" : body);
            routeMemory = socket.getInetAddress().getHostAddress() + "|" + host;
            return response;
        } finally {
            socket.close();
        }
    }

    /**
     * Whether the Internet is cut: a network is there (the platform lists resolvers) but neither a
     * well-known exit nor the API address answers. The stand-in cannot carry the ssdns DNS tunnel,
     * so turquoise is always "unavailable".
     */
    public static String sangBlackoutLook(SangAPIPlatform platform, String ssdns) throws Exception {
        String resolvers = platform.resolvers();
        boolean network = resolvers != null && !resolvers.trim().isEmpty();
        boolean reachable = false;
        ApiAddress api = new ApiAddress();
        Dialer.Protector protector = protector(platform);
        for (String target : new String[] {"1.1.1.1:443", api.address}) {
            if (!network || reachable || target.isEmpty()) continue;
            InetSocketAddress address = api.target(target);
            try (Socket ignored = Dialer.connect(address.getHostString(), address.getPort(), 3_000, protector,
                    query -> Dialer.overTcp(resolvers, query, protector))) {
                reachable = true;
            } catch (IOException | RuntimeException unreachable) {
                // Counted as not answering.
            }
        }
        return new JSONObject().put("cut", network && !reachable).put("turquoise", "unavailable").put("through", 0).toString();
    }

    /** The API address setting (veldevel.api) as it is read now. */
    private static final class ApiAddress {
        final String setting = System.getProperty(API, "").trim();
        final boolean tls = setting.startsWith("https://");
        /** The setting without its scheme and trailing slashes. */
        final String address = setting.replaceFirst("^https?://", "").replaceFirst("/+$", "");

        /** An address as host and port, the port defaulting to 443 for an https:// setting and 80 otherwise. */
        InetSocketAddress target(String address) {
            return hostPort(address, tls ? 443 : 80);
        }
    }

    /** "host", "host:port" or "[v6]:port". */
    private static InetSocketAddress hostPort(String address, int port) {
        int colon = address.lastIndexOf(':');
        if (address.startsWith("[")) {
            int end = address.indexOf(']');
            return InetSocketAddress.createUnresolved(address.substring(1, end), colon > end ? Integer.parseInt(address.substring(colon + 1)) : port);
        }
        if (colon > 0 && colon == address.indexOf(':')) return InetSocketAddress.createUnresolved(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        return InetSocketAddress.createUnresolved(address, port);
    }

    private static Dialer.Protector protector(SangAPIPlatform platform) {
        return fd -> {
            if (!platform.protect(fd)) throw new IOException("protect refused");
        };
    }

    private static SangAPIResponse exchange(Socket socket, String method, String path, String host, String token, String body) throws IOException {
        socket.setSoTimeout(10_000);
        boolean get = method.equals("GET");
        byte[] payload = get ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder request = new StringBuilder()
            .append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
            .append("Host: ").append(host).append("\r\n")
            .append("Accept: application/json\r\nUser-Agent: VeldeVel-Android\r\nConnection: close\r\n");
        if (!token.isEmpty()) request.append("Authorization: Bearer ").append(token).append("\r\n");
        if (!get) request.append("Content-Type: application/json\r\nContent-Length: ").append(payload.length).append("\r\n");
        request.append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        out.write(payload);
        out.flush();

        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] status = line(in).split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("HTTP/")) throw new IOException("bad status line");
        int code = Integer.parseInt(status[1]);
        long length = -1;
        boolean chunked = false;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            if (colon < 0) continue;
            String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(colon + 1).trim();
            if (name.equals("content-length")) length = Long.parseLong(value);
            if (name.equals("transfer-encoding") && value.toLowerCase(Locale.ROOT).contains("chunked")) chunked = true;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (chunked) {
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                copy(in, content, size);
                line(in);
            }
        } else {
            copy(in, content, length);
        }
        return new SangAPIResponse(code, new String(content.toByteArray(), StandardCharsets.UTF_8));
    }

    /** Copies exactly [count] bytes, or up to end of stream when count is negative. */
    private static void copy(InputStream in, ByteArrayOutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        long left = count < 0 ? Long.MAX_VALUE : count;
        while (left > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                if (count < 0) return;
                throw new IOException("response truncated");
            }
            out.write(buffer, 0, n);
            left -= n;
            if (out.size() > LIMIT) throw new IOException("response too large");
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int next = in.read(); next != '\n'; next = in.read()) {
            if (next < 0) throw new IOException("connection closed");
            if (line.length() > 8192) throw new IOException("header too long");
            if (next != '\r') line.append((char) next);
        }
        return line.toString();
    }
}
