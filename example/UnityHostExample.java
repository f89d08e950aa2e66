/*
 * Runs the game's sequence of SingBoxBridge calls under Robolectric and prints each call with its
 * result. The sequence is initialize, the consent flow through UnityVpnActivity, an optional link
 * parse, start, a latency test, reload and stop. The config file, link and group tag come from
 * system properties, defaulting to example/config.json, no link and "proxy".
 * deliverStartedServices follows every call that starts, reloads or stops the VPN, before its
 * state is read.
 */
package com.example.vpnlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays Unity's part and Android's, calling SingBoxBridge as the game does.
 * mvn -q test -Dtest=UnityHostExample [-Dconfig=FILE] [-Dlink=ss://...] [-Dgroup=TAG]
 */
public class UnityHostExample extends VpnTestBase {
    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config", "example/config.json"))),
                StandardCharsets.UTF_8);
        String link = System.getProperty("link");
        String group = System.getProperty("group", "proxy");

        SingBoxBridge.initialize(app);
        print("initialize", "done");
        // A device without VPN consent yet: prepare answers with the system's dialog.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        boolean requested = SingBoxBridge.requestVPNPermission();
        print("requestVPNPermission", requested);
        if (requested) {
            // The activity is built from the very intent requestVPNPermission started, and the
            // system dialog it opens is answered with RESULT_OK, as a user granting consent would.
            Activity activity = Robolectric.buildActivity(UnityVpnActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, null);
            // A null prepare result means consent is held, so ShadowVpnBuilder.establish hands out
            // a descriptor instead of null.
            ShadowVpnService.setPrepareResult(null);
        }
        print("checkVPNPermission", SingBoxBridge.checkVPNPermission());
        if (link != null) {
            // parseURI only prints the config it builds; startVPN below still uses the file's
            // config.
            print("parseURI", SingBoxBridge.parseURI(link));
        }

        print("startVPN", SingBoxBridge.startVPN(config, "VPNManager"));
        deliverStartedServices();
        print("isVPNRunning", SingBoxBridge.isVPNRunning());
        print("getLibboxVersion", SingBoxBridge.getLibboxVersion());

        SingBoxBridge.getLatencyTesterAsync(group);
        // The latency answer comes back as a Unity message, so the call waits up to 30000 ms for
        // it.
        print("getLatencyTesterAsync", awaitMessage("VPNManager.OnLatencyResult", 30000));

        print("reloadVPN", SingBoxBridge.reloadVPN(config));
        deliverStartedServices();
        print("stopVPN", SingBoxBridge.stopVPN());
        deliverStartedServices();
        print("isVPNRunning", SingBoxBridge.isVPNRunning());
    }
}
