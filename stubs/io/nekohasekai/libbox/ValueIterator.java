// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** The iterators over a list that libbox hands out. */
class ValueIterator<T> {
    private final Iterator<T> values;

    ValueIterator(List<T> values) { this.values = values.iterator(); }

    public boolean hasNext() { return values.hasNext(); }
    public T next() { return values.next(); }
}
