// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public class OutboundGroupItem {
    private final String tag;
    int urlTestDelay;
    long urlTestTime;

    OutboundGroupItem(String tag) { this.tag = tag; }

    public String getTag() { return tag; }
    public int getURLTestDelay() { return urlTestDelay; }
    public long getURLTestTime() { return urlTestTime; }
}
