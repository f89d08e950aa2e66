/*
 * Checks that the default interface monitor, started through SingBoxPlatformInterface after
 * DefaultNetworkMonitor.init, reports the active network's interface to libbox's listener. The
 * test drives the registered ConnectivityManager callbacks by hand. An available network yields
 * its interface name and host index, and a lost one yields an empty name with index -1. Closing
 * the monitor must unregister every callback.
 */
package com.example.vpnlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** libbox's default interface monitor, run by DefaultNetworkMonitor. */
public class DefaultNetworkMonitorTest extends VpnTestBase {
    @Test
    public void monitorTellsTheDefaultInterfaceUntilClosed() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        List<String> updates = new ArrayList<>();
        // Each update is recorded as "name#index", so one string checks both values.
        InterfaceUpdateListener listener = (name, index, expensive, constrained) -> updates.add(name + "#" + index);
        DefaultNetworkMonitor.init(app);
        SingBoxPlatformInterface platform = new SingBoxPlatformInterface(app);
        platform.startDefaultInterfaceMonitor(listener);

        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("lo");
        // The link properties are set before the callbacks fire, because the monitor reads the
        // interface name from them when it is told.
        shadowOf(cm).setLinkProperties(active, properties);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(active);
        }
        // The expected index is the JVM's own index for the host's loopback interface.
        assertEquals(List.of("lo#" + java.net.NetworkInterface.getByName("lo").getIndex()), updates);

        // With empty link properties and a lost network, the second update carries no name and
        // index -1, giving "#-1".
        shadowOf(cm).setLinkProperties(active, new LinkProperties());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(active);
        }
        assertEquals("#-1", updates.get(1));

        platform.closeDefaultInterfaceMonitor(listener);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
