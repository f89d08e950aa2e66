// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public boolean getAvailable() { return available; }
    public void setAvailable(boolean available) { this.available = available; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
