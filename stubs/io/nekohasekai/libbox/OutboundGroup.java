// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

import java.util.List;

public class OutboundGroup {
    private final String tag;
    final List<OutboundGroupItem> items;

    OutboundGroup(String tag, List<OutboundGroupItem> items) {
        this.tag = tag;
        this.items = items;
    }

    public String getTag() { return tag; }
    public OutboundGroupItemIterator getItems() { return new OutboundGroupItemIterator(items); }
}
