// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

import java.util.List;

public class OutboundGroupIterator extends ValueIterator<OutboundGroup> {
    OutboundGroupIterator(List<OutboundGroup> values) { super(values); }
}
