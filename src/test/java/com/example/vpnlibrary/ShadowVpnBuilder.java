/*
 * Records each VpnService.Builder call that openTun makes as a readable string in the shared
 * static list, and returns the real builder so chained calls go on. Application calls first look
 * the package up, so an uninstalled package throws before anything is recorded. Per builder it
 * tracks whether an allowed application was added and refuses disallowed ones afterwards.
 * establish returns null without consent and otherwise opens a read-write temp file as the TUN
 * descriptor.
 */
package com.example.vpnlibrary;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow standing in for the device's VPN, which Robolectric lacks: records what openTun
 * asks of the builder and establishes the TUN on a temp file.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The recorded calls of the builders since a test cleared them, such as "route 0.0.0.0/0". */
    public static final List<String> calls = new ArrayList<>();

    /**
     * The shadowed builder is returned from every recorded call, keeping builder chains intact.
     */
    @RealObject private VpnService.Builder builder;
    /**
     * Set by the first addAllowedApplication on this builder and never cleared; a new builder
     * starts with it false.
     */
    private boolean allowedAdded;

    private VpnService.Builder record(String call) {
        calls.add(call);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return record("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        return record("exclude " + prefix);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns " + address);
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxy) {
        return record("proxy " + proxy.getHost() + ":" + proxy.getPort());
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so such
        // calls are never recorded.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        allowedAdded = true;
        return record("allow " + packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // The device refuses a disallowed application once allowed ones are set.
        if (allowedAdded) throw new UnsupportedOperationException("allowed applications already set");
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return record("disallow " + packageName);
    }

    /** Null, as on the device, while the app lacks VPN consent. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Consent is judged by the same prepare result the tests set on ShadowVpnService.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        // The temp file is removed when the JVM exits, so repeated starts leave no files behind.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
