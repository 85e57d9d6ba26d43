// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the engine's direct
// dialer. Sockets are protected from the VPN through the platform before they connect, and names are
// resolved through the DNS path the caller hands in (the app's LocalDNSTransport, or the resolvers of
// SangAPIPlatform over TCP).
//
// Test setting: the system property veldevel.loopback ("target=host:port,...", target being
// "name:port", "name" or "*") sends the addresses the app names (health-probe exits, CDN edges, the
// API host...) to stand-ins on this machine. A destination that is neither loopback nor mapped is
// refused, so no run reaches an outside address through the stand-in.
package io.nekohasekai.libbox;

import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class Dialer {
    static final String LOOPBACK = "veldevel.loopback";

    /** Protects a socket descriptor from the VPN; throws when that fails. */
    public interface Protector {
        void protect(int fd) throws Exception;
    }

    /** Sends one raw DNS query and returns the raw answer. */
    interface Exchange {
        byte[] exchange(byte[] query) throws Exception;
    }

    private Dialer() {
    }

    public static Socket connect(String host, int port, int timeoutMs, Protector protector, Exchange dns) throws IOException {
        InetSocketAddress target = mapped(host, port);
        if (target == null) target = new InetSocketAddress(literal(host) ? InetAddress.getByName(host) : resolve(host, dns), port);
        Socket socket = new Socket();
        try {
            socket.bind(null);
            protect(socket, protector, target.getAddress().isLoopbackAddress());
            socket.connect(target, timeoutMs);
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * TLS over a connected socket (closed with it) from the given factory, the server name checked
     * against host; the handshake is done before it returns.
     */
    public static SSLSocket tls(SSLSocketFactory factory, Socket socket, String host, int port) throws IOException {
        SSLSocket secure = (SSLSocket) factory.createSocket(socket, host, port, true);
        SSLParameters parameters = secure.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        secure.setSSLParameters(parameters);
        secure.startHandshake();
        return secure;
    }

    /**
     * host as connect would dial it, but a name that veldevel.loopback leaves as it is (a loopback
     * name) replaced by the first of the space-separated addresses names gives for it.
     */
    public static String resolved(String host, int port, Function<String, String> names) throws IOException {
        if (literal(host) || mapped(host, port) != null) return host;
        String first = names.apply(host).trim().split("\\s+")[0];
        if (first.isEmpty()) throw new UnknownHostException(host);
        return first;
    }

    /** The loopback stand-in for host:port, or null when it is dialled as it is. */
    static InetSocketAddress mapped(String host, int port) throws IOException {
        String setting = System.getProperty(LOOPBACK, "").trim();
        if (loopback(host)) return null;
        String exact = null, named = null, any = null;
        for (String entry : setting.split(",")) {
            int eq = entry.indexOf('=');
            if (eq < 0) continue;
            String key = entry.substring(0, eq).trim(), value = entry.substring(eq + 1).trim();
            if (key.equalsIgnoreCase(host + ":" + port)) exact = value;
            else if (key.equalsIgnoreCase(host)) named = value;
            else if (key.equals("*")) any = value;
        }
        String value = exact != null ? exact : named != null ? named : any;
        if (value == null) throw new ConnectException(host + ":" + port + " is not mapped by " + LOOPBACK);
        int colon = value.lastIndexOf(':');
        return new InetSocketAddress(InetAddress.getByName(value.substring(0, colon)), Integer.parseInt(value.substring(colon + 1)));
    }

    static boolean literal(String host) {
        return host.matches("[0-9.]+") || host.contains(":");
    }

    private static boolean loopback(String host) {
        try {
            return host.equalsIgnoreCase("localhost") || literal(host) && InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** Hands the socket's descriptor to the platform before it connects. */
    private static void protect(Socket socket, Protector protector, boolean loopback) throws IOException {
        if (protector == null) return;
        ParcelFileDescriptor dup = null;
        int fd;
        try {
            dup = ParcelFileDescriptor.fromSocket(socket);
            fd = dup.getFd();
        } catch (Throwable notAndroid) {
            fd = jvmDescriptor(socket);
        }
        try {
            // Loopback never enters the tunnel, so it may go unprotected where no descriptor is exposed.
            if (fd < 0 && loopback) return;
            if (fd < 0) throw new IOException("socket descriptor unavailable");
            protector.protect(fd);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("protect failed: " + e.getMessage(), e);
        } finally {
            if (dup != null) dup.close();
        }
    }

    /** The descriptor number on a plain JVM (needs java.net and java.io opened to this code). */
    private static int jvmDescriptor(Socket socket) {
        try {
            Method impl = Socket.class.getDeclaredMethod("getImpl");
            impl.setAccessible(true);
            Method descriptor = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
            descriptor.setAccessible(true);
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return fd.getInt(descriptor.invoke(impl.invoke(socket)));
        } catch (Throwable unavailable) {
            return -1;
        }
    }

    /** A then AAAA through the given DNS path. */
    static InetAddress resolve(String host, Exchange dns) throws IOException {
        if (dns == null) throw new UnknownHostException(host + ": no DNS transport");
        for (int type : new int[] {1, 28}) {
            byte[] answer;
            try {
                answer = dns.exchange(query(host, type));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new UnknownHostException(host + ": " + e.getMessage());
            }
            InetAddress found;
            try {
                found = answer == null ? null : address(answer, type);
            } catch (RuntimeException malformed) {
                found = null;
            }
            if (found != null) return found;
        }
        throw new UnknownHostException(host);
    }

    /** DNS over TCP (RFC 7766) to the first answering server of a resolver list. */
    static byte[] overTcp(String resolvers, byte[] query, Protector protector) throws IOException {
        IOException last = new UnknownHostException("no resolver");
        for (String server : resolvers == null ? new String[0] : resolvers.split("[,;\\s]+")) {
            if (server.isEmpty() || !literal(server)) continue;
            try (Socket socket = connect(server, 53, 4000, protector, null)) {
                socket.setSoTimeout(4000);
                byte[] framed = Arrays.copyOf(new byte[] {(byte) (query.length >> 8), (byte) query.length}, 2 + query.length);
                System.arraycopy(query, 0, framed, 2, query.length);
                socket.getOutputStream().write(framed);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] answer = new byte[in.readUnsignedShort()];
                in.readFully(answer);
                return answer;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    private static byte[] query(String host, int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int id = ThreadLocalRandom.current().nextInt(0x10000);
        out.write(id >> 8);
        out.write(id);
        out.write(1); // recursion desired
        out.write(0);
        out.write(0);
        out.write(1); // one question
        for (int i = 0; i < 6; i++) out.write(0);
        for (String label : host.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        out.write(0);
        out.write(type);
        out.write(0);
        out.write(1); // IN
        return out.toByteArray();
    }

    private static InetAddress address(byte[] m, int type) throws UnknownHostException {
        if (m.length < 12 || (m[3] & 0x0f) != 0) return null;
        int pos = 12;
        for (int q = u16(m, 4); q > 0; q--) pos = skipName(m, pos) + 4;
        for (int a = u16(m, 6); a > 0 && pos < m.length; a--) {
            pos = skipName(m, pos);
            int rdType = u16(m, pos), length = u16(m, pos + 8), data = pos + 10;
            if (rdType == type && (length == 4 || length == 16)) return InetAddress.getByAddress(Arrays.copyOfRange(m, data, data + length));
            pos = data + length;
        }
        return null;
    }

    private static int u16(byte[] m, int pos) {
        return ((m[pos] & 0xff) << 8) | (m[pos + 1] & 0xff);
    }

    private static int skipName(byte[] m, int pos) {
        while (true) {
            int length = m[pos] & 0xff;
            if (length == 0) return pos + 1;
            if ((length & 0xc0) == 0xc0) return pos + 2;
            pos += 1 + length;
        }
    }
}
