/*
 * Forwards callbacks from the libbox command server to a SingBoxVPNService handed in through
 * setVpnService: stop requests and system-proxy queries and changes go to that service, and debug
 * messages go to the Android log. Until a service is set, every callback only logs, and the status
 * query returns a newly constructed SystemProxyStatus.
 */
package com.example.vpnlibrary;

import android.util.Log;

import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.SystemProxyStatus;

public class UnityCommandHandler implements CommandServerHandler {

    private static final String TAG = "UnityCommandHandler";
    /**
     * Stays null until setVpnService is called, and every callback that uses it checks for null
     * first.
     */
    private SingBoxVPNService vpnService;

    @Override
    public void serviceStop() {
        Log.d(TAG, "serviceStop");
        if (vpnService != null) {
            // Any exception from stopVPN is caught and logged so it does not propagate back to the
            // caller of serviceStop.
            try {
                vpnService.stopVPN();
            } catch (Exception e) {
                Log.e(TAG, "Error stopping VPN service", e);
            }
        }
    }

    @Override
    public void serviceReload() {
        // Reloading is not supported here; the call is only logged.
        Log.d(TAG, "serviceReload");
    }

    public void setVpnService(SingBoxVPNService vpnService) {
        this.vpnService = vpnService;
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        Log.d(TAG, "getSystemProxyStatus");
        // With no service set, this freshly constructed status is returned with nothing set on it.
        SystemProxyStatus status = new SystemProxyStatus();
        if (vpnService != null) {
            status.setAvailable(vpnService.isSystemProxyAvailable());
            status.setEnabled(vpnService.isSystemProxyEnabled());
        }
        return status;
    }

    @Override
    public void setSystemProxyEnabled(boolean isEnabled) {
        Log.d(TAG, "setSystemProxyEnabled: " + isEnabled);
        if (vpnService != null) {
            vpnService.setSystemProxyEnabled(isEnabled);
            serviceReload();
        }
    }

    @Override
    public void writeDebugMessage(String message) {
        Log.d(TAG, "Debug: " + message);
    }
}
