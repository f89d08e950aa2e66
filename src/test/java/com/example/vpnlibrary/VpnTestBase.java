/*
 * Acts as the Android host for every test: before each test it clears Unity messages and builder
 * calls, initializes SingBoxBridge and grants VPN consent. A test starts the VPN with startVpn,
 * which asks SingBoxBridge to start and then delivers the queued intents through
 * deliverStartedServices. The single service built there lives in the service field until teardown
 * destroys it and stops the GroupMonitor singleton. Results that arrive on other threads are
 * waited for with awaitMessage.
 */
package com.example.vpnlibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** Plays Android's part for the tests and the example: delivers started intents to the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public abstract class VpnTestBase {
    protected Application app;
    /**
     * Null until the first delivered intent creates it; reused for every later intent in the test.
     */
    protected SingBoxVPNService service;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // The list is static and would carry messages over from earlier tests.
        UnityPlayer.getMessages().clear();
        SingBoxBridge.initialize(app);
        // The app holds VPN consent unless a test takes it away.
        ShadowVpnService.setPrepareResult(null);
        ShadowVpnBuilder.calls.clear();
    }

    @After
    public void tearDownHost() {
        // GroupMonitor is a shared instance, so stopping it keeps one test's monitor from running
        // into the next.
        if (service != null) service.onDestroy();
        GroupMonitor.getInstance().stop();
    }

    /** Starts the VPN as Unity does and hands the start to the service. */
    protected void startVpn(String config) {
        // The bridge only queues a service start here; the next line delivers it.
        assertTrue(SingBoxBridge.startVPN(config, "VPNManager"));
        deliverStartedServices();
    }

    /** Hands each service intent the app started to the service, creating it first, as Android does. */
    protected void deliverStartedServices() {
        Intent intent;
        // Each call removes an intent, so the loop ends once the queue is empty, including any
        // starts queued while delivering.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // Created once from the first intent, since Android keeps one instance per
                // service.
                service = Robolectric.buildService(SingBoxVPNService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
        // Runs work the service posted to the main thread before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until Unity gets a message starting with the prefix; null after the timeout. */
    protected String awaitMessage(String prefix, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Iterating a synchronizedList needs its lock held, since messages can be added from
            // background threads meanwhile.
            synchronized (UnityPlayer.getMessages()) {
                for (String message : UnityPlayer.getMessages()) {
                    if (message.startsWith(prefix)) return message;
                }
            }
            // The do-while checks at least once even with a zero timeout; a 100 ms timeout gives
            // about five checks.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }
}
