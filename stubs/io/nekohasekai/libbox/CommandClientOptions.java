// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;

public class CommandClientOptions {
    final Set<Integer> commands = new HashSet<>();

    public void addCommand(int command) { commands.add(command); }
}
