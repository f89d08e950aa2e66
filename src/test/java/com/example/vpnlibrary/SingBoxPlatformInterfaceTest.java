/*
 * Checks SingBoxPlatformInterface's answers to libbox's platform callbacks. The callbacks covered
 * are TUN building through ShadowVpnBuilder, interface listing, connection owners, Wi-Fi state,
 * system certificates and socket protection. TUN tests start the VPN from a template whose extra
 * tun fields vary per test, and read the recorded builder calls and the service's proxy state.
 * Some tests swap in device behaviour Robolectric lacks: a CA key store provider, a protecting
 * VpnService shadow, packages and networks installed by hand.
 */
package com.example.vpnlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.system.OsConstants;

import com.unity3d.player.UnityPlayer;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.WIFIState;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/** libbox's platform callbacks, answered by SingBoxPlatformInterface. */
public class SingBoxPlatformInterfaceTest extends VpnTestBase {
    /**
     * The %s takes each test's extra TUN fields. The fixed part gives IPv4 and IPv6 addresses,
     * auto_route and one excluded route.
     */
    private static final String TUN = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],"
            + "\"auto_route\":true,\"route_exclude_address\":[\"10.0.0.0/8\"],%s}]}";

    /**
     * The iterator is drained into a list so whole sequences can be compared.
     */
    private static List<String> strings(StringIterator iterator) {
        List<String> values = new ArrayList<>();
        while (iterator.hasNext()) values.add(iterator.next());
        return values;
    }

    /**
     * A package installed here passes ShadowVpnBuilder's getPackageInfo check, so its allow or
     * disallow call is recorded.
     */
    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void startTun(String tunFields) {
        startVpn(String.format(TUN, tunFields));
    }

    @Test
    public void openTunBuildsTheVpnFromTheOptions() {
        // The exclude list mixes an installed package with one that is not installed; only the
        // installed one may reach the builder.
        installPackage("com.example.other");
        startTun("\"exclude_package\":[\"com.example.other\",\"not.installed\"],"
                + "\"platform\":{\"http_proxy\":{\"enabled\":true,\"server\":\"127.0.0.1\",\"server_port\":8080,\"bypass_domain\":[\"localhost\"]}}");

        assertTrue(UnityPlayer.getMessages().contains("VPNManager.OnVPNStartResult: true"));
        List<String> calls = ShadowVpnBuilder.calls;
        for (String call : new String[] {"address 172.19.0.1/30", "address fdfe::1/126", "dns 172.19.0.2", "route 0.0.0.0/0",
                "route ::/0", "exclude 10.0.0.0/8", "disallow com.example.other", "disallow " + app.getPackageName(),
                "proxy 127.0.0.1:8080"}) {
            assertTrue(call, calls.contains(call));
        }
        assertFalse(calls.contains("disallow not.installed"));
        // Setting platform.http_proxy makes the service report the system proxy as both available
        // and enabled.
        assertTrue(service.isSystemProxyAvailable());
        assertTrue(service.isSystemProxyEnabled());
    }

    @Test
    public void openTunWithAllowedAppsLeavesOutTheOwnAppsExclusion() {
        installPackage("com.example.other");
        // With an allowed application set, ShadowVpnBuilder would throw on any later disallow, so
        // the app's own exclusion must be left out.
        startTun("\"include_package\":[\"com.example.other\"]");
        assertTrue(ShadowVpnBuilder.calls.contains("allow com.example.other"));
        assertFalse(ShadowVpnBuilder.calls.contains("disallow " + app.getPackageName()));
        // Without an http_proxy entry, no system proxy is offered.
        assertFalse(service.isSystemProxyAvailable());
    }

    @Test
    public void openTunRefusesWithoutAServiceConsentOrWhileStopping() throws Exception {
        // A command server with a platform that has no VPN service set cannot open a TUN, and the
        // start must throw.
        Libbox.setup(new SetupOptions());
        CommandServer server = Libbox.newCommandServer(new UnityCommandHandler(), new SingBoxPlatformInterface(app));
        try {
            server.startOrReloadService(String.format(TUN, "\"mtu\":1500"), new OverrideOptions());
            throw new AssertionError("a TUN was opened without a VPN service");
        } catch (Exception expected) {
            assertTrue(UnityPlayer.getMessages().contains("VPNManager.OnLog: [SingBoxPlatform] VPN 服务未设置"));
        }

        // A non-null prepare result makes establish return null, which is reported as a failed
        // start.
        ShadowVpnService.setPrepareResult(new android.content.Intent("android.net.vpn.PREPARE"));
        startTun("\"mtu\":1500");
        assertTrue(UnityPlayer.getMessages().contains("VPNManager.OnVPNStartResult: false"));
        assertTrue(UnityPlayer.getMessages().contains(
                "VPNManager.OnLog: [SingBoxPlatform] 打开TUN接口错误: android: application is not prepared or is revoked"));

        ShadowVpnService.setPrepareResult(null);
        startTun("\"mtu\":1500");
        // isStopping is private, so reflection sets it on the running service to simulate a stop
        // in progress.
        Field stopping = SingBoxVPNService.class.getDeclaredField("isStopping");
        stopping.setAccessible(true);
        stopping.set(service, true);
        ShadowVpnBuilder.calls.clear();
        // The reload must be refused before any builder call, which the cleared call list shows.
        SingBoxBridge.reloadVPN(String.format(TUN, "\"mtu\":1400"));
        deliverStartedServices();
        assertTrue(UnityPlayer.getMessages().contains("VPNManager.OnLog: [SingBoxPlatform] VPN 正在停止，无法打开 TUN 接口"));
        assertTrue(ShadowVpnBuilder.calls.isEmpty());
    }

    @Test
    public void getInterfacesMatchesNetworksToHostInterfaces() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Two networks are added, one named after the host's loopback and one naming an interface
        // the host lacks. Only "lo" may come back.
        String[] names = {"lo", "absent0"};
        for (int i = 0; i < names.length; i++) {
            // Network ids 100 and 101 keep clear of the existing active network.
            Network network = ShadowNetwork.newInstance(100 + i);
            shadowOf(cm).addNetwork(network, cm.getActiveNetworkInfo());
            LinkProperties properties = new LinkProperties();
            properties.setInterfaceName(names[i]);
            shadowOf(cm).setLinkProperties(network, properties);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(network, capabilities);
        }

        io.nekohasekai.libbox.NetworkInterfaceIterator interfaces = new SingBoxPlatformInterface(app).getInterfaces();
        io.nekohasekai.libbox.NetworkInterface lo = interfaces.next();
        assertFalse(interfaces.hasNext());
        assertEquals("lo", lo.getName());
        assertEquals(2, lo.getType());
        assertEquals(java.net.NetworkInterface.getByName("lo").getIndex(), lo.getIndex());
        assertTrue(strings(lo.getAddresses()).contains("127.0.0.1/8"));
        // Only the flags that loopback must carry are masked and compared, so any other flags the
        // host sets do not matter.
        int flags = OsConstants.IFF_UP | OsConstants.IFF_LOOPBACK | OsConstants.IFF_RUNNING;
        assertEquals(flags, lo.getFlags() & flags);
        // The capabilities built above carry no not-metered capability, and the interface is
        // reported metered.
        assertTrue(lo.getMetered());
    }

    @Test
    public void findConnectionOwnerNamesThePackagesOrTheSystem() {
        SingBoxPlatformInterface platform = new SingBoxPlatformInterface(app);
        // An unknown connection owner is reported as "system", with "android" as its only package.
        ConnectionOwner unknown = platform.findConnectionOwner(6, "", 0, "127.0.0.1", 443);
        assertEquals("system", unknown.getUserName());
        assertEquals(Collections.singletonList("android"), strings(unknown.getAndroidPackageNames()));

        // With packages registered for uid 0, the owner's user name is the first package and all
        // of them are listed.
        shadowOf(app.getPackageManager()).setPackagesForUid(0, "com.example.a", "com.example.b");
        ConnectionOwner owner = platform.findConnectionOwner(6, "127.0.0.1", 40000, "127.0.0.1", 443);
        assertEquals(0, owner.getUserId());
        assertEquals("com.example.a", owner.getUserName());
        assertEquals(List.of("com.example.a", "com.example.b"), strings(owner.getAndroidPackageNames()));
    }

    @Test
    public void readWIFIStateUnquotesTheSsidAndHidesAnUnknownOne() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // A connection without an SSID yields an empty SSID.
        assertEquals("", new SingBoxPlatformInterface(app).readWIFIState().getSSID());

        // The device reports the SSID in quotes.
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        WIFIState state = new SingBoxPlatformInterface(app).readWIFIState();
        assertEquals("home", state.getSSID());
        assertEquals("02:00:00:00:00:01", state.getBSSID());
    }

    /** Serves the device's "AndroidCAStore" from the test's ca.pem. */
    public static class TestCAStore extends KeyStoreSpi {
        /**
         * Filled by engineLoad; an alias's position in this list is its index.
         */
        private final List<Certificate> certificates = new ArrayList<>();

        /**
         * The stream and password are ignored, and every load reads the test resource ca.pem.
         */
        @Override public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
            try (InputStream pem = TestCAStore.class.getResourceAsStream("/ca.pem")) {
                certificates.addAll(CertificateFactory.getInstance("X.509").generateCertificates(pem));
            } catch (java.security.GeneralSecurityException e) {
                throw new java.io.IOException(e);
            }
        }
        /**
         * Aliases are "system:" plus the certificate's index, e.g. "system:0" for the first.
         */
        @Override public Enumeration<String> engineAliases() {
            List<String> aliases = new ArrayList<>();
            for (int i = 0; i < certificates.size(); i++) aliases.add("system:" + i);
            return Collections.enumeration(aliases);
        }
        @Override public Certificate engineGetCertificate(String alias) {
            // The alias's numeric suffix is parsed back into the list index.
            return certificates.get(Integer.parseInt(alias.substring("system:".length())));
        }
        @Override public int engineSize() { return certificates.size(); }
        @Override public boolean engineContainsAlias(String alias) { return alias.startsWith("system:"); }
        @Override public boolean engineIsCertificateEntry(String alias) { return true; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    @Test
    public void systemCertificatesAreThePemOfTheCaStore() throws Exception {
        // Inserted at position 1, the provider answers the "AndroidCAStore" key store type before
        // any other provider.
        Provider provider = new Provider("TestCAStore", "1.0", "the device's CA store") { };
        provider.put("KeyStore.AndroidCAStore", TestCAStore.class.getName());
        Security.insertProviderAt(provider, 1);
        try {
            List<String> pems = strings(new SingBoxPlatformInterface(app).systemCertificates());
            String expected;
            try (InputStream pem = getClass().getResourceAsStream("/ca.pem")) {
                expected = new String(pem.readAllBytes()).trim();
            }
            assertEquals(1, pems.size());
            // Whitespace is dropped before comparing, so line breaks in the PEM text do not count.
            assertEquals(expected.replaceAll("\\s", ""), pems.get(0).replaceAll("\\s", ""));
        } finally {
            Security.removeProvider("TestCAStore");
        }
        // With the provider removed there is no such store, and the list is empty rather than an
        // error.
        assertTrue(strings(new SingBoxPlatformInterface(app).systemCertificates()).isEmpty());
    }

    /** Stands in for the device's socket protection. */
    @Implements(VpnService.class)
    public static class ShadowProtectingVpnService extends ShadowVpnService {
        /**
         * Sockets passed to protect, in call order, for the test to check.
         */
        static final List<Integer> protectedSockets = new ArrayList<>();

        @Implementation
        protected boolean protect(int socket) {
            protectedSockets.add(socket);
            return true;
        }
    }

    @Test
    @Config(shadows = {ShadowVpnBuilder.class, ShadowProtectingVpnService.class})
    public void autoDetectInterfaceControlProtectsAndTheFixedAnswersHold() {
        startTun("\"mtu\":1500");
        SingBoxPlatformInterface platform = new SingBoxPlatformInterface(app);
        // Without a VPN service set on the platform, protect is never called.
        platform.autoDetectInterfaceControl(42);
        assertTrue(ShadowProtectingVpnService.protectedSockets.isEmpty());
        platform.setVpnService(service);
        platform.autoDetectInterfaceControl(42);
        assertEquals(List.of(42), ShadowProtectingVpnService.protectedSockets);

        assertFalse(platform.useProcFS());
        assertFalse(platform.includeAllNetworks());
        assertFalse(platform.underNetworkExtension());
        assertTrue(platform.usePlatformAutoDetectInterfaceControl());
        // These calls only have to return without throwing.
        assertNotNull(platform.localDNSTransport());
        platform.clearDNSCache();
        platform.sendNotification(new io.nekohasekai.libbox.Notification());
    }
}
