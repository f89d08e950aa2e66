// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();
    void serviceReload();
    SystemProxyStatus getSystemProxyStatus();
    void setSystemProxyEnabled(boolean isEnabled);
    void writeDebugMessage(String message);
}
