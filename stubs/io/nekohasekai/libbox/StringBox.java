// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public class StringBox {
    private final String value;

    StringBox(String value) { this.value = value; }

    public String getValue() { return value; }
}
