// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Libbox {
    private static SetupOptions setupOptions;

    public static void setup(SetupOptions options) throws Exception {
        // Only keeps the options for newCommandServer's check; libbox's setup also prepares its
        // working paths.
        setupOptions = options;
    }

    public static String version() {
        // A fixed string, unlike libbox, which reports its build's version.
        return "0.1.0-stand-in (libbox stand-in)";
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) throws Exception {
        if (setupOptions == null) throw new Exception("libbox: setup has not run");
        return new CommandServer(handler, platform);
    }

    public static CommandClient newStandaloneCommandClient() {
        return new CommandClient(null, new CommandClientOptions());
    }

    public static WIFIState newWIFIState(String ssid, String bssid) {
        return new WIFIState(ssid, bssid);
    }

    /** Reads a shadowsocks share link (SIP002) into a profile with a TUN and a "proxy" selector. */
    public static ProfileContent decodeProfileContent(byte[] content) throws Exception {
        String link = new String(content, StandardCharsets.UTF_8).trim();
        if (!link.startsWith("ss://")) throw new Exception("unsupported profile content");
        URI uri = new URI(link);
        String userInfo = uri.getUserInfo();
        if (userInfo == null || uri.getHost() == null || uri.getPort() < 0) throw new Exception("invalid shadowsocks link");
        if (!userInfo.contains(":")) userInfo = new String(Base64.getUrlDecoder().decode(userInfo), StandardCharsets.UTF_8);
        int colon = userInfo.indexOf(':');
        if (colon < 0) throw new Exception("invalid shadowsocks user info");
        String name = uri.getFragment() != null ? uri.getFragment() : uri.getHost() + ":" + uri.getPort();
        JSONObject tun = new JSONObject().put("type", "tun").put("tag", "tun-in")
                .put("address", new JSONArray().put("172.19.0.1/30")).put("auto_route", true);
        JSONObject shadowsocks = new JSONObject().put("type", "shadowsocks").put("tag", name)
                .put("server", uri.getHost()).put("server_port", uri.getPort())
                .put("method", userInfo.substring(0, colon)).put("password", userInfo.substring(colon + 1));
        JSONObject selector = new JSONObject().put("type", "selector").put("tag", "proxy")
                .put("outbounds", new JSONArray().put(name));
        JSONObject config = new JSONObject().put("inbounds", new JSONArray().put(tun))
                .put("outbounds", new JSONArray().put(selector).put(shadowsocks));
        return new ProfileContent(name, "shadowsocks", config.toString());
    }
}
