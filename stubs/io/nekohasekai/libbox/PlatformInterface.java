// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd);
    boolean useProcFS();
    void clearDNSCache();
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort);
    NetworkInterfaceIterator getInterfaces();
    boolean includeAllNetworks();
    LocalDNSTransport localDNSTransport();
    boolean underNetworkExtension();
    boolean usePlatformAutoDetectInterfaceControl();
    int openTun(TunOptions options);
    WIFIState readWIFIState();
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    void sendNotification(Notification notification);
    StringIterator systemCertificates();
}
