// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the DNS transport the app
// supplies (vpn/NetworkDnsTransport). The stand-in's direct outbound resolves names through it.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();

    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;

    void exchange(ExchangeContext ctx, byte[] message) throws Exception;
}
