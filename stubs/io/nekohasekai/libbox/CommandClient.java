// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

/** A client of the command server that is open in this process. */
public class CommandClient {
    final CommandClientHandler handler;
    final CommandClientOptions options;
    private CommandServer server;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        server = CommandServer.open();
        server.attach(this);
    }

    public void disconnect() throws Exception {
        if (server != null) server.detach(this);
        server = null;
    }

    public void urlTest(String groupTag) throws Exception {
        CommandServer.open().urlTest(groupTag);
    }
}
