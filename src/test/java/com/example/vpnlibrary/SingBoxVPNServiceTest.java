/*
 * Each test drives the one SingBoxVPNService instance the base class keeps, the way Android or
 * libbox would. It goes through notification button presses, a sticky restart with a null intent,
 * revocation, the game activity's window setup, and UnityCommandHandler. The outcome is read from
 * three places: SingBoxBridge.isVPNRunning, the static UnityPlayer message list, and
 * ShadowVpnBuilder.calls. All three survive between steps, so tests clear the messages or calls
 * right before the step they check. The service keeps its config and callback object in the
 * "vpn_prefs" preferences, and the tests seed or remove those entries to pick a branch.
 */
package com.example.vpnlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import io.nekohasekai.libbox.SystemProxyStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

/** What Android and libbox ask of the service: notification buttons, restarts, revocation, commands. */
public class SingBoxVPNServiceTest extends VpnTestBase {
    /**
     * Same config SingBoxBridgeTest starts with, so both suites feed the service the same input.
     */
    private static final String CONFIG = SingBoxBridgeTest.CONFIG;

    /** Presses the notification's button, as Android delivers it, and answers its action. */
    private String pressNotificationButton() throws Exception {
        // Reads the notification with id 1; its first action is the button whose action flips
        // between stop and start with the VPN's state.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        notification.actions[0].actionIntent.send();
        // Peeked, not taken, so deliverStartedServices still finds this intent and hands it to the
        // service.
        String action = shadowOf(app).peekNextStartedService().getAction();
        deliverStartedServices();
        return action;
    }

    /**
     * Clears messages after the start so each test asserts only on what follows.
     */
    private void startVpn() {
        startVpn(CONFIG);
        UnityPlayer.getMessages().clear();
    }

    @Test
    public void notificationButtonsStopAndStartWithTheStoredConfig() throws Exception {
        startVpn();
        assertEquals("stop", pressNotificationButton());
        assertFalse(SingBoxBridge.isVPNRunning());

        // Cleared so the check below can only match a message sent by the restart.
        UnityPlayer.getMessages().clear();
        // No config is passed here, so a start result of true shows the service reused the config
        // and the VPNManager callback object stored at the first start.
        assertEquals("start", pressNotificationButton());
        assertTrue(SingBoxBridge.isVPNRunning());
        assertTrue(UnityPlayer.getMessages().contains("VPNManager.OnVPNStartResult: true"));
    }

    @Test
    public void startButtonDoesNothingWhenRunningOrWithoutConfig() {
        startVpn();
        // Cleared after the first start, so any builder call seen below comes from the duplicate
        // start.
        ShadowVpnBuilder.calls.clear();
        // A start while already running must not build a second interface.
        service.onStartCommand(new Intent("start"), 0, 2);
        assertTrue(ShadowVpnBuilder.calls.isEmpty());

        service.stopVPN();
        // With the VPN stopped and vpn_config removed, start has nothing to run from.
        app.getSharedPreferences("vpn_prefs", 0).edit().remove("vpn_config").commit();
        UnityPlayer.getMessages().clear();
        service.onStartCommand(new Intent("start"), 0, 3);
        assertTrue(ShadowVpnBuilder.calls.isEmpty());
        // Nor does it report a failure: Unity gets no start result at all.
        assertFalse(UnityPlayer.getMessages().stream().anyMatch(m -> m.contains("OnVPNStartResult")));
    }

    @Test
    public void stickyRestartUsesTheStoredConfigAndCallbackObject() {
        // Seeds what an earlier run would have stored, giving the restart a config and a callback
        // object.
        app.getSharedPreferences("vpn_prefs", 0).edit()
                .putString("vpn_config", CONFIG).putString("callback_object", "GameRoot").commit();
        service = Robolectric.buildService(SingBoxVPNService.class).create().get();
        // Android passes a null intent when it restarts a START_STICKY service, so the service
        // must fall back to the stored values.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // GameRoot rather than VPNManager proves the stored callback object was used.
        assertTrue(UnityPlayer.getMessages().contains("GameRoot.OnVPNStartResult: true"));
        assertTrue(SingBoxBridge.isVPNRunning());
    }

    @Test
    public void revokingTheVpnStopsIt() {
        startVpn();
        // Android calls onRevoke when VPN consent is taken away; the service must stop and report
        // false to Unity.
        service.onRevoke();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(SingBoxBridge.isVPNRunning());
        assertTrue(UnityPlayer.getMessages().contains("VPNManager.OnVPNStartResult: false"));
    }

    @Test
    public void gameActivityShowsATransparentStatusBarOverItsContent() {
        // setup() runs create, start and resume, so flags set in any of them are in place.
        Window window = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get().getWindow();
        int flags = window.getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Status bar colour applies only with this flag set.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        // 0 is fully transparent ARGB.
        assertEquals(0, window.getStatusBarColor());
        int ui = window.getDecorView().getSystemUiVisibility();
        // Only these three bits are compared: content is laid out under the bar while the hiding
        // flag is off. For example LAYOUT_FULLSCREEN|LAYOUT_STABLE|HIDE_NAVIGATION masks to the
        // expected pair and passes.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
                ui & (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN));
    }

    @Test
    public void commandHandlerReadsAndSetsTheServiceState() {
        // With no service attached, stop and set must not throw, and the status reads disabled.
        UnityCommandHandler detached = new UnityCommandHandler();
        detached.serviceStop();
        detached.setSystemProxyEnabled(true);
        assertFalse(detached.getSystemProxyStatus().getEnabled());

        startVpn();
        UnityCommandHandler handler = new UnityCommandHandler();
        handler.setVpnService(service);
        handler.setSystemProxyEnabled(true);
        SystemProxyStatus status = handler.getSystemProxyStatus();
        // Enabled echoes the value just set, while available stays false.
        assertFalse(status.getAvailable());
        assertTrue(status.getEnabled());
        handler.serviceStop();
        assertFalse(SingBoxBridge.isVPNRunning());
    }
}
