// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public class WIFIState {
    private final String ssid;
    private final String bssid;

    WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public String getSSID() { return ssid; }
    public String getBSSID() { return bssid; }
}
