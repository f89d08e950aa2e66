// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** The TUN settings of a config's tun inbound. */
public class TunOptions {
    private final JSONObject inbound;
    private final JSONObject httpProxy;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
        JSONObject platform = inbound.optJSONObject("platform");
        JSONObject proxy = platform != null ? platform.optJSONObject("http_proxy") : null;
        this.httpProxy = proxy != null ? proxy : new JSONObject();
    }

    /** A field that holds one string or a list of them. */
    static List<String> strings(JSONObject object, String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) values.add(array.optString(i));
        } else if (object.has(key)) {
            values.add(object.optString(key));
        }
        return values;
    }

    private List<RoutePrefix> prefixes(String key, boolean inet6) {
        List<RoutePrefix> prefixes = new ArrayList<>();
        for (String value : strings(inbound, key)) {
            if (value.contains(":") != inet6) continue;
            int slash = value.indexOf('/');
            String address = slash < 0 ? value : value.substring(0, slash);
            int prefix = slash < 0 ? (inet6 ? 128 : 32) : Integer.parseInt(value.substring(slash + 1));
            prefixes.add(new RoutePrefix(address, prefix));
        }
        return prefixes;
    }

    /**
     * This stub fills the range only from route_address, falling back to the whole address space
     * when that is empty, and never subtracts route_exclude_address; sing-box removes excluded
     * prefixes when it builds the auto-route range.
     */
    private RoutePrefixIterator routeRange(boolean inet6) {
        List<RoutePrefix> routes = prefixes("route_address", inet6);
        if (routes.isEmpty()) routes.add(new RoutePrefix(inet6 ? "::" : "0.0.0.0", 0));
        return new RoutePrefixIterator(routes);
    }

    private static StringIterator stringIterator(List<String> values) {
        return new StringIterator() {
            private int index = 0;

            @Override public boolean hasNext() { return index < values.size(); }
            @Override public String next() { return values.get(index++); }
            @Override public int len() { return values.size(); }
        };
    }

    public int getMTU() { return inbound.optInt("mtu", 9000); }
    public boolean getAutoRoute() { return inbound.optBoolean("auto_route"); }
    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(prefixes("address", false)); }
    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(prefixes("address", true)); }
    public RoutePrefixIterator getInet4RouteAddress() { return new RoutePrefixIterator(prefixes("route_address", false)); }
    public RoutePrefixIterator getInet6RouteAddress() { return new RoutePrefixIterator(prefixes("route_address", true)); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return new RoutePrefixIterator(prefixes("route_exclude_address", false)); }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return new RoutePrefixIterator(prefixes("route_exclude_address", true)); }
    public RoutePrefixIterator getInet4RouteRange() { return routeRange(false); }
    public RoutePrefixIterator getInet6RouteRange() { return routeRange(true); }
    public StringIterator getIncludePackage() { return stringIterator(strings(inbound, "include_package")); }
    public StringIterator getExcludePackage() { return stringIterator(strings(inbound, "exclude_package")); }

    /** The address after the first IPv4 address of the interface, as the TUN's DNS server. */
    public StringBox getDNSServerAddress() {
        List<RoutePrefix> inet4 = prefixes("address", false);
        if (inet4.isEmpty()) return null;
        try {
            byte[] bytes = InetAddress.getByName(inet4.get(0).address()).getAddress();
            for (int i = 3; i >= 0 && ++bytes[i] == 0; i--) { }
            return new StringBox(InetAddress.getByAddress(bytes).getHostAddress());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isHTTPProxyEnabled() { return httpProxy.optBoolean("enabled"); }
    public String getHTTPProxyServer() { return httpProxy.optString("server"); }
    public int getHTTPProxyServerPort() { return httpProxy.optInt("server_port"); }
    public StringIterator getHTTPProxyBypassDomain() { return stringIterator(strings(httpProxy, "bypass_domain")); }
}
