// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one service from a config for its platform, and serves the command clients of this
 * process while it is open.
 */
public class CommandServer {
    private static final int COMMAND_GROUP = 2;
    private static CommandServer open;

    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final List<CommandClient> clients = new ArrayList<>();
    private final Map<String, JSONObject> outbounds = new HashMap<>();
    private final List<OutboundGroup> groups = new ArrayList<>();
    private InterfaceUpdateListener listener;
    private String defaultInterfaceName;
    private int defaultInterfaceIndex = -1;
    private boolean closed;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /**
     * Clients reach the last started server through this static field instead of connecting to
     * libbox's command socket.
     */
    static synchronized CommandServer open() throws Exception {
        if (open == null) throw new Exception("command server is not running");
        return open;
    }

    /** A closed server does not start again: its host makes a new one. */
    public void start() throws Exception {
        if (closed) throw new Exception("command server closed");
        synchronized (CommandServer.class) {
            open = this;
        }
    }

    public void close() throws Exception {
        List<CommandClient> detached;
        synchronized (this) {
            detached = new ArrayList<>(clients);
            clients.clear();
            closed = true;
        }
        synchronized (CommandServer.class) {
            if (open == this) open = null;
        }
        for (CommandClient client : detached) {
            if (client.handler != null) client.handler.disconnected("command server closed");
        }
    }

    /**
     * Unlike libbox, which runs sing-box from the config, this only checks the first tun inbound
     * for an address, opens the TUN through the platform and lists selector and urltest groups; no
     * traffic is proxied.
     */
    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        JSONObject root = new JSONObject(config);
        JSONObject tun = null;
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length() && tun == null; i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) tun = inbound;
        }
        if (tun != null && TunOptions.strings(tun, "address").isEmpty()) {
            throw new Exception("tun inbound: missing address");
        }
        closeService();
        listener = (name, index, isExpensive, isConstrained) -> {
            defaultInterfaceName = name;
            defaultInterfaceIndex = index;
        };
        platform.startDefaultInterfaceMonitor(listener);
        if (tun != null && platform.openTun(new TunOptions(tun)) < 0) {
            closeService();
            throw new Exception("open tun: the platform returned no file descriptor");
        }
        JSONArray list = root.optJSONArray("outbounds");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject outbound = list.getJSONObject(i);
            String type = outbound.optString("type");
            outbounds.put(outbound.optString("tag"), outbound);
            if (!"selector".equals(type) && !"urltest".equals(type)) continue;
            List<OutboundGroupItem> items = new ArrayList<>();
            for (String tag : TunOptions.strings(outbound, "outbounds")) items.add(new OutboundGroupItem(tag));
            groups.add(new OutboundGroup(outbound.optString("tag"), items));
        }
        pushGroups();
    }

    public synchronized void closeService() throws Exception {
        if (listener == null) return;
        platform.closeDefaultInterfaceMonitor(listener);
        listener = null;
        outbounds.clear();
        groups.clear();
    }

    synchronized void attach(CommandClient client) {
        clients.add(client);
        client.handler.connected();
        if (client.options.commands.contains(COMMAND_GROUP)) {
            client.handler.writeGroups(new OutboundGroupIterator(groups));
        }
    }

    synchronized void detach(CommandClient client) {
        clients.remove(client);
    }

    /**
     * Starts timing a TCP connect to each item's server and returns. Each item then gets at least
     * 1 ms, or 0 where it fails or has none, stamped in Unix seconds, and the groups are pushed.
     */
    synchronized void urlTest(String groupTag) throws Exception {
        if (listener == null) throw new Exception("service is not running");
        OutboundGroup group = null;
        for (OutboundGroup candidate : groups) {
            if (candidate.getTag().equals(groupTag)) group = candidate;
        }
        if (group == null) throw new Exception("outbound group not found: " + groupTag);
        List<OutboundGroupItem> items = group.items;
        List<JSONObject> targets = new ArrayList<>();
        for (OutboundGroupItem item : items) targets.add(outbounds.get(item.getTag()));
        new Thread(() -> {
            for (int i = 0; i < items.size(); i++) {
                JSONObject outbound = targets.get(i);
                int delay = 0;
                long begin = System.nanoTime();
                if (outbound != null && outbound.has("server")) {
                    try (Socket socket = new Socket()) {
                        // Unlike libbox's URL test, which sends a request through the outbound,
                        // this times a direct TCP connect to the server.
                        socket.connect(new InetSocketAddress(outbound.optString("server"), outbound.optInt("server_port")), 3000);
                        delay = (int) Math.max(1, (System.nanoTime() - begin) / 1_000_000);
                    } catch (Exception e) {
                        // 0: no result for this item
                    }
                }
                synchronized (this) {
                    items.get(i).urlTestDelay = delay;
                    items.get(i).urlTestTime = System.currentTimeMillis() / 1000;
                }
            }
            synchronized (this) {
                pushGroups();
            }
        }).start();
    }

    private void pushGroups() {
        for (CommandClient client : clients) {
            if (client.options.commands.contains(COMMAND_GROUP)) {
                client.handler.writeGroups(new OutboundGroupIterator(groups));
            }
        }
    }
}
