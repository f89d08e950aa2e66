/*
 * Drives Unity's calls on SingBoxBridge end to end: permission, start, stop, reload, version,
 * latency tests and link parsing. Results are read from the messages UnityPlayer collected, from
 * ShadowVpnBuilder's recorded calls, from the service's notification and from the stored
 * preferences. Calls that start, reload or stop the service are followed by deliverStartedServices
 * before any state is checked. CONFIG is the shared minimal config that other tests rewrite or
 * reuse.
 */
package com.example.vpnlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import io.nekohasekai.libbox.Libbox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;
import java.time.Duration;

/** Unity's calls on SingBoxBridge, through the service and libbox as the game joins them. */
public class SingBoxBridgeTest extends VpnTestBase {
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"],\"auto_route\":true}],"
            + "\"outbounds\":[{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"node-a\"]},"
            + "{\"type\":\"shadowsocks\",\"tag\":\"node-a\",\"server\":\"127.0.0.1\",\"server_port\":1}]}";

    /**
     * The preferences reloadVPN writes the config to, under "vpn_config".
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("vpn_prefs", 0);
    }

    Notification notification() {
        // The service's notification is looked up by id 1.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void initializeKeepsTheApplicationContext() {
        // The wrapper returns the real application from getApplicationContext but throws from
        // getSharedPreferences. The check below passes only if initialize kept the application
        // context and not the caller's.
        SingBoxBridge.initialize(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return app;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("the caller's context was kept");
            }
        });
        assertFalse(SingBoxBridge.checkVPNPermission());
    }

    @Test
    public void requestVPNPermissionStartsTheActivityOnlyWhenConsentIsNeeded() {
        // With no prepare result set, consent is already held: the call returns false and starts
        // no activity.
        assertFalse(SingBoxBridge.requestVPNPermission());
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertTrue(SingBoxBridge.requestVPNPermission());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityVpnActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a context that
        // is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void vpnActivitySendsAndStoresTheConsentResult() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        // Each round clears the messages and builds a fresh activity, then answers its system
        // dialog with one result. That result must be sent to Unity, returned by
        // checkVPNPermission and close the activity.
        for (int result : results) {
            UnityPlayer.getMessages().clear();
            Activity activity = Robolectric.buildActivity(UnityVpnActivity.class).setup().get();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
            boolean granted = result == Activity.RESULT_OK;
            assertTrue(UnityPlayer.getMessages().contains("VPNManager.OnVPNPermissionResult: " + granted));
            assertEquals(granted, SingBoxBridge.checkVPNPermission());
            assertTrue(activity.isFinishing());
        }
        // Consent already held: success at once, without the system dialog, and the activity closes.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(Robolectric.buildActivity(UnityVpnActivity.class).setup().get().isFinishing());
        assertTrue(SingBoxBridge.checkVPNPermission());
    }

    @Test
    public void startVPNOpensTheTunAndReportsToTheCallbackObject() {
        // The name passed to startVPN becomes the target object of OnVPNStartResult, here
        // "GameRoot".
        assertTrue(SingBoxBridge.startVPN(CONFIG, "GameRoot"));
        deliverStartedServices();

        assertTrue(UnityPlayer.getMessages().contains("GameRoot.OnVPNStartResult: true"));
        assertTrue(SingBoxBridge.isVPNRunning());
        // These builder calls come from CONFIG's TUN options through openTun.
        assertTrue(ShadowVpnBuilder.calls.contains("address 172.19.0.1/30"));
        assertTrue(ShadowVpnBuilder.calls.contains("dns 172.19.0.2"));
        assertTrue(ShadowVpnBuilder.calls.contains("route 0.0.0.0/0"));
        assertEquals("已连接", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("停止", notification().actions[0].title);
        // Running the main looper two seconds ahead delivers the delayed log lines, so each of the
        // three log sources has posted at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (String part : new String[] {"[SingBoxBridge]", "[SingBoxVPNService]", "[SingBoxPlatform]"}) {
            assertTrue(part, UnityPlayer.getMessages().stream().anyMatch(m -> m.startsWith("VPNManager.OnLog: " + part)));
        }
    }

    @Test
    public void startVPNWithARefusedConfigReportsFalseAndStopsTheService() {
        // One config is not JSON and the other has a TUN without an address; both must fail the
        // start.
        String[] refused = {"not json", "{\"inbounds\":[{\"type\":\"tun\",\"auto_route\":true}]}"};
        for (String config : refused) {
            UnityPlayer.getMessages().clear();
            SingBoxBridge.startVPN(config, "GameRoot");
            deliverStartedServices();
            assertTrue(UnityPlayer.getMessages().contains("GameRoot.OnVPNStartResult: false"));
            assertFalse(SingBoxBridge.isVPNRunning());
            // On a refused config the service stops itself as well as reporting false.
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void stopVPNStopsLibboxAndTheMonitorAndClosesTheTun() {
        startVpn(CONFIG);
        UnityPlayer.getMessages().clear();
        assertTrue(SingBoxBridge.stopVPN());
        deliverStartedServices();

        // Stopping is reported as a false start result to the default "VPNManager" object.
        assertTrue(UnityPlayer.getMessages().contains("VPNManager.OnVPNStartResult: false"));
        assertTrue(UnityPlayer.getMessages().contains("VPNManager.OnLog: [SingBoxPlatform] TUN ParcelFileDescriptor 已关闭"));
        assertFalse(SingBoxBridge.isVPNRunning());
        // No network callbacks remain, which shows the default interface monitor was closed.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertEquals("已停止", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("开启", notification().actions[0].title);
    }

    @Test
    public void reloadVPNStoresTheConfigAndReopensTheTun() {
        startVpn(CONFIG);
        ShadowVpnBuilder.calls.clear();
        String reloaded = CONFIG.replace("172.19.0.1/30", "10.9.0.1/24");
        assertTrue(SingBoxBridge.reloadVPN(reloaded));
        deliverStartedServices();

        assertEquals(reloaded, prefs().getString("vpn_config", null));
        assertTrue(ShadowVpnBuilder.calls.contains("address 10.9.0.1/24"));
        // Exactly one callback after the reload means the old monitor was closed before the new
        // one registered.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        assertTrue(SingBoxBridge.isVPNRunning());
    }

    @Test
    public void getLibboxVersionIsLibboxsOwn() {
        assertEquals(Libbox.version(), SingBoxBridge.getLibboxVersion());
    }

    /**
     * The helper clears old messages, waits up to 30 s for the result and parses the JSON that
     * starts at the message's first '{'.
     */
    private JSONObject latency(String groupTag) throws Exception {
        UnityPlayer.getMessages().clear();
        SingBoxBridge.getLatencyTesterAsync(groupTag);
        String message = awaitMessage("VPNManager.OnLatencyResult", 30000);
        return new JSONObject(message.substring(message.indexOf('{')));
    }

    @Test
    public void latencyTestAnswersDelaysPerNodeAndErrors() throws Exception {
        // Before any VPN runs, the test only answers with an error.
        SingBoxBridge.getLatencyTesterAsync("proxy");
        assertEquals("VPNManager.OnLatencyResult: {\"error\":\"VPN not running\"}",
                awaitMessage("VPNManager.OnLatencyResult", 5000));

        // Two local ServerSockets on free ports act as reachable nodes. The config adds node-b to
        // the selector and points both nodes at those ports.
        try (ServerSocket nodeA = new ServerSocket(0); ServerSocket nodeB = new ServerSocket(0)) {
            startVpn(CONFIG.replace("[\"node-a\"]", "[\"node-a\",\"node-b\"]")
                    .replace("\"server_port\":1}", "\"server_port\":" + nodeA.getLocalPort() + "},"
                            + "{\"type\":\"shadowsocks\",\"tag\":\"node-b\",\"server\":\"127.0.0.1\",\"server_port\":" + nodeB.getLocalPort() + "}"));
            assertTrue(latency("proxy").getInt("node-b") > 0);
            // node-b's earlier delay is no result of the next test; libbox stamps results in seconds.
            nodeB.close();
            Thread.sleep(1000);
            JSONObject delays = latency("proxy");
            assertTrue(delays.getInt("node-a") > 0);
            // An unreachable node is reported with delay -1.
            assertEquals(-1, delays.getInt("node-b"));
        }

        assertEquals("outbound group not found: missing", latency("missing").getString("error"));
    }

    @Test
    public void parseURIGivesAConfigThatStartVPNAccepts() throws Exception {
        // The second outbound of the generated config holds the link's node: its fragment as tag,
        // its method and its port.
        String config = SingBoxBridge.parseURI("ss://YWVzLTEyOC1nY206c2VjcmV0@127.0.0.1:8388#home");
        assertNotNull(config);
        JSONObject outbound = new JSONObject(config).getJSONArray("outbounds").getJSONObject(1);
        assertEquals("home", outbound.getString("tag"));
        assertEquals("aes-128-gcm", outbound.getString("method"));
        assertEquals(8388, outbound.getInt("server_port"));
        startVpn(config);
        assertTrue(UnityPlayer.getMessages().contains("VPNManager.OnVPNStartResult: true"));

        // Text that is no link gives null rather than a config.
        assertNull(SingBoxBridge.parseURI("no link at all"));
    }
}
