/*
 * Static entry points that Unity calls to control the VPN. Start and reload save the config in the
 * "vpn_prefs" preferences and send it to SingBoxVPNService in an intent; stop sends only a "stop"
 * action. Status queries read flags from those same preferences, which the service updates, so
 * they return the last stored state rather than checking live. initialize must run first, because
 * every method except logToUnity, getLibboxVersion and parseURI uses the static context. Results
 * that take time, such as the start outcome and latency tests, come back as Unity messages rather
 * than as return values.
 */
package com.example.vpnlibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.ProfileContent;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SingBoxBridge {
    private static final String TAG = "SingBoxBridge";
    private static Context context;
    /**
     * Bound to the main looper, so every Unity message posted through it is sent from the main
     * thread, whatever thread made the call.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    
    public static void logToUnity(String message) {
        // The message is delivered after this method returns, always to the "VPNManager" object's
        // OnLog method; a failure to send is only written to logcat.
        mainHandler.post(() -> {
            try {
                UnityPlayer.UnitySendMessage("VPNManager", "OnLog", "[SingBoxBridge] " + message);
            } catch (Exception e) {
                Log.e(TAG, "Failed to send log to Unity", e);
            }
        });
    }
    
    public static void initialize(Context ctx) {
        // Keeps the application context, so the static field does not hold on to an Activity.
        context = ctx.getApplicationContext();
        Log.d(TAG, "SingBoxBridge initialized");
    }
    
    /**
     * 请求 VPN 权限
     */
    public static boolean requestVPNPermission() {
        Log.d(TAG, "requestVPNPermission");
        // prepare returns null once VPN consent is already granted. A non-null intent means
        // consent is still needed, but UnityVpnActivity is launched instead of that intent.
        Intent intent = VpnService.prepare(context);
        if (intent != null) {
            // 需要用户授权，启动 UnityVpnActivity
            Intent startIntent = new Intent(context, UnityVpnActivity.class);
            // Required because the activity is started from an application context rather than
            // from an Activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
            // 返回 true 表示已请求权限，但需要等待结果
            return true;
        }
        // 已经有权限，返回 false 表示不需要异步等待
        return false;
    }
    
    /**
     * 检查 VPN 权限（同步调用）
     */
    public static boolean checkVPNPermission() {
        Log.d(TAG, "checkVPNPermission");
        SharedPreferences prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
        // Reads only a stored flag, which defaults to false if it was never written; it does not
        // ask the system about consent.
        return prefs.getBoolean("vpn_permission", false);
    }
    
    /**
     * 启动 VPN
     */
    public static boolean startVPN(String config, String callbackObjectName) {
        Log.d(TAG, "startVPN with callback: " + callbackObjectName);
        try {
            // 保存配置
            SharedPreferences prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
            // apply writes asynchronously. The service also receives the config and callback name
            // as intent extras, so it does not depend on this write; the stored copies are its
            // fallback when an intent has no extras.
            prefs.edit()
                .putString("vpn_config", config)
                .putString("callback_object", callbackObjectName)
                .apply();
            
            // 启动 VPN 服务
            Intent intent = new Intent(context, SingBoxVPNService.class);
            intent.putExtra("config", config);
            intent.putExtra("callback_object", callbackObjectName);
            
            // On API 26 and above the service must call startForeground soon after this, which its
            // startVPN does. True only means the intent was sent; the outcome arrives later as
            // OnVPNStartResult on the callback object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            
            // 返回 true 表示已请求启动，结果通过回调通知
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start VPN", e);
            return false;
        }
    }
    
    /**
     * 停止 VPN
     */
    public static boolean stopVPN() {
        Log.d(TAG, "stopVPN");
        try {
            Intent intent = new Intent(context, SingBoxVPNService.class);
            // The service routes the "stop" action to its stopVPN. A plain startService call is
            // used on every API level.
            intent.setAction("stop");
            context.startService(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop VPN", e);
            return false;
        }
    }
    
    /**
     * 重新加载 VPN 配置
     */
    public static boolean reloadVPN(String config) {
        Log.d(TAG, "reloadVPN");
        try {
            // 保存配置
            SharedPreferences prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
            prefs.edit()
                .putString("vpn_config", config)
                .apply();
            
            // 通知 VPN 服务重新加载配置
            Intent intent = new Intent(context, SingBoxVPNService.class);
            // The service reloads with this extra and falls back to the stored config if the extra
            // is absent.
            intent.setAction("reload");
            intent.putExtra("config", config);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to reload VPN config", e);
            return false;
        }
    }
    
    /**
     * 检查 VPN 是否正在运行
     */
    public static boolean isVPNRunning() {
        Log.d(TAG, "isVPNRunning");
        SharedPreferences prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
        // The service sets this flag to true after a successful start and to false when it stops.
        return prefs.getBoolean("vpn_running", false);
    }
    
    /**
     * 获取 libbox 版本
     */
    public static String getLibboxVersion() {
        Log.d(TAG, "getLibboxVersion");
        return Libbox.version();
    }
    
    /**
     * 异步延迟测试
     * 非阻塞方式获取延迟测试结果，通过 Unity 消息回调返回
     * @param groupTag 分组标签
     */
    public static void getLatencyTesterAsync(String groupTag) {
        // A new thread is created on each call, so the caller is not blocked while the group delay
        // is requested.
        new Thread(() -> {
            try {
                String result;
                if (!isVPNRunning()) {
                    // The error is sent as JSON through the same OnLatencyResult callback, so
                    // Unity handles one result format.
                    result = "{\"error\":\"VPN not running\"}";
                } else {
                    GroupMonitor monitor = GroupMonitor.getInstance();
                    result = monitor.requestGroupDelay(groupTag);
                }
                
                // Both the result and the error are posted to the main thread and sent to
                // "VPNManager", not to the callback name saved by startVPN.
                mainHandler.post(() -> {
                    logToUnity("延迟测试最终结果: " + result);
                    UnityPlayer.UnitySendMessage("VPNManager", "OnLatencyResult", result);
                });
            } catch (Exception e) {
                // A null exception message gives the text "null", so {"error":"null"}.
                final String errorResult = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
                mainHandler.post(() -> {
                    logToUnity("延迟测试异常: " + errorResult);
                    UnityPlayer.UnitySendMessage("VPNManager", "OnLatencyResult", errorResult);
                });
            }
        }).start();
    }
    
    /**
     * 解析 SubscriptionURL 得到配置 JSON
     */
    public static String parseURI(String uri) {
        logToUnity("parseURI: " + uri);
        try {
            byte[] uriBytes = uri.getBytes(StandardCharsets.UTF_8);
            // The URI text is passed to libbox as UTF-8 bytes.
            ProfileContent profileContent = Libbox.decodeProfileContent(uriBytes);
            logToUnity("decodeProfileContent returned");
            
            if (profileContent != null) {
                logToUnity("ProfileContent not null, getting name: " + profileContent.getName());
                String type = profileContent.getType();
                logToUnity("ProfileContent type: " + type);
                String config = profileContent.getConfig();
                logToUnity("Config: " + (config != null ? "not null, length: " + config.length() : "null"));
                
                // A config is returned only when it is non-empty. A null profile, an empty config
                // and any exception all end at the final return null, so callers must check for
                // null.
                if (config != null && !config.isEmpty()) {
                    logToUnity("Successfully parsed URI, config length: " + config.length());
                    return config;
                }
                logToUnity("Failed to parse URI: config is null or empty");
            } else {
                logToUnity("Failed to parse URI: profileContent is null");
            }
        } catch (Exception e) {
            logToUnity("Failed to parse URI: " + e.getMessage());
            Log.e(TAG, "Failed to parse URI", e);
        }
        return null;
    }
    
}
