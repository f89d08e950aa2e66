/*
 * Checks the GroupMonitor subscription against the VPN's command server. It fails while the server
 * is down, connects two seconds after the VPN starts and writes the groups. It disconnects when
 * the VPN stops.
 */
package com.example.vpnlibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.time.Duration;

/** The long-lived groups subscription that follows the VPN. */
public class GroupMonitorTest extends VpnTestBase {
    private static boolean logged(String text) {
        // Main-looper messages are run first, so that log lines posted to Unity have arrived
        // before the list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        return UnityPlayer.getMessages().contains("VPNManager.OnLog: [SingBoxBridge] " + text);
    }

    @Test
    public void subscribesTwoSecondsAfterStartAndEndsWithTheVpn() {
        GroupMonitor.getInstance().start();
        assertTrue(logged("GroupMonitor connect failed: command server is not running"));

        startVpn(SingBoxBridgeTest.CONFIG);
        // Right after the start nothing is connected yet; the connection only appears once the
        // looper has run two seconds ahead.
        assertFalse(logged("GroupMonitor connected"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(logged("GroupMonitor connected"));
        assertTrue(logged("writeGroups: group=proxy"));

        SingBoxBridge.stopVPN();
        deliverStartedServices();
        assertTrue(logged("GroupMonitor disconnected: command server closed"));
    }
}
