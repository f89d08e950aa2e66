// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

/**
 * Empty in this stub, unlike libbox, whose status message reports memory and connection counts.
 */
public class StatusMessage {
}
