// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();
    void exchange(ExchangeContext ctx, byte[] message);
    void lookup(ExchangeContext ctx, String network, String domain);
}
