/*
 * Obtains the user's VPN consent and reports the outcome to Unity. onCreate asks
 * VpnService.prepare and either opens the system consent dialog or reports success at once, and
 * onActivityResult turns the dialog's result code into granted or denied. sendResult sends "true"
 * or "false" to OnVPNPermissionResult on the VPNManager object and saves the same flag under
 * "vpn_permission" in the private "vpn_prefs" preferences. The activity finishes on every path.
 */
package com.example.vpnlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * VPN权限请求Activity
 */
public class UnityVpnActivity extends Activity {
    private static final String TAG = "UnityVpnActivity";
    /**
     * Matched in onActivityResult to tell the consent dialog's result apart from other results.
     */
    private static final int VPN_REQUEST_CODE = 0x0F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare returns null when permission is already held, so no dialog is shown, success is
        // reported at once and the activity closes.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST_CODE);
        } else {
            sendResult(true);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for any other request code sends nothing to Unity, but the activity still
        // finishes below.
        if (requestCode == VPN_REQUEST_CODE) {
            // Any result code other than RESULT_OK, including the user backing out of the dialog,
            // is reported as denied.
            if (resultCode == RESULT_OK) {
                sendResult(true);
            } else {
                sendResult(false);
            }
        }
        finish();
    }
    
    private void sendResult(boolean granted) {
        Log.d(TAG, "VPN permission " + (granted ? "granted" : "denied"));
        UnityPlayer.UnitySendMessage("VPNManager", "OnVPNPermissionResult", granted ? "true" : "false");
        
        SharedPreferences prefs = getSharedPreferences("vpn_prefs", MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit().putBoolean("vpn_permission", granted).apply();
    }
}
