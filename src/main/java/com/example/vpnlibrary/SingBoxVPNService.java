/*
 * Android VpnService that runs sing-box through a libbox command server and reports to Unity.
 * onCreate sets up the preferences, the notification channel, the network monitor and libbox.
 * onStartCommand routes each intent by its action: "stop", "reload", "start" from the notification
 * button, or anything else for a normal start. startVPN moves the service to the foreground,
 * starts the command server, starts the service with the config and sets the shared "vpn_running"
 * flag that SingBoxBridge reads. stopVPN reverses those steps and drops the command server, which
 * startVPN later rebuilds through initializeLibbox. The notification's button is chosen from the
 * same flag, so each state change is followed by updateNotification.
 */
package com.example.vpnlibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.SetupOptions;

public class SingBoxVPNService extends VpnService {
    private static final String TAG = "SingBoxVPNService";
    private static final String PREFS_NAME = "vpn_prefs";
    private static final String KEY_VPN_RUNNING = "vpn_running";
    private static final String CHANNEL_ID = "SingBoxVPNChannel";
    private static final int NOTIFICATION_ID = 1;
    
    private ParcelFileDescriptor vpnInterface;
    /**
     * Set from outside through setTunFd; stopVPN only clears this reference and does not close it.
     */
    private ParcelFileDescriptor tunFd;
    /**
     * Set through setFileDescriptor; stopVPN closes it and sets it to null.
     */
    private ParcelFileDescriptor fileDescriptor;
    /**
     * Null after stopVPN or after initializeLibbox fails; startVPN and reloadVPNConfig check for
     * null before using it.
     */
    private CommandServer commandServer;
    private SingBoxPlatformInterface platformInterface;
    private SharedPreferences prefs;
    /**
     * Target object for OnVPNStartResult; startVPN resets it from the intent extra or from the
     * stored "callback_object".
     */
    private String callbackObjectName = "VPNManager"; // 默认值
    
    private void logToUnity(String message) {
        // Unlike the bridge's version, this sends on the calling thread without posting to the
        // main thread.
        try {
            Log.d(TAG, "Sending to Unity: " + message);
            UnityPlayer.UnitySendMessage("VPNManager", "OnLog", "[SingBoxVPNService] " + message);
            Log.d(TAG, "Sent to Unity successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to send log to Unity", e);
        }
    }
    
    // 系统代理控制相关字段
    private boolean systemProxyAvailable = false;  // 默认不可用
    private boolean systemProxyEnabled = false;    // 默认关闭
    /**
     * Guards stopVPN against re-entry. It is cleared when stopVPN finishes and also by onCreate
     * and startVPN.
     */
    private boolean isStopping = false;  // 标记 VPN 服务是否正在停止
    
    public boolean isStopping() {
        return isStopping;
    }
    
    /**
     * Sends "true" or "false" as a string. stopVPN also sends false, so Unity receives false both
     * after a failed start and after a stop.
     */
    public void sendVPNStartResult(boolean success) {
        try {
            Log.d(TAG, "sendVPNStartResult called, success: " + success);
            Log.d(TAG, "Callback object name: " + callbackObjectName);
            // 获取主线程的 Handler
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // 在主线程上发送消息
            mainHandler.post(() -> {
                try {
                    Log.d(TAG, "Sending UnitySendMessage to: " + callbackObjectName + ", method: OnVPNStartResult, value: " + success);
                    UnityPlayer.UnitySendMessage(callbackObjectName, "OnVPNStartResult", String.valueOf(success));
                    Log.d(TAG, "VPN start result sent to Unity successfully");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send VPN start result to Unity", e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to create handler for Unity message", e);
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onStartCommand runs, because the "start" branch and
        // createNotification read it.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // 重置停止标志
        isStopping = false;
        logToUnity("VPN 服务已创建");
        
        // 创建通知渠道
        createNotificationChannel();
        
        // 初始化网络监听器
        DefaultNetworkMonitor.init(this);
        
        // 初始化 libbox
        initializeLibbox();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service; a null action falls
        // through to the normal start.
        String action = intent != null ? intent.getAction() : null;
        
        if ("stop".equals(action)) {
            // 停止VPN
            logToUnity("收到通知栏停止命令");
            stopVPN();
            // START_NOT_STICKY keeps the system from recreating the service after a stop.
            return START_NOT_STICKY;
        } else if ("reload".equals(action)) {
            // 重新加载配置
            logToUnity("收到重新加载配置命令");
            reloadVPNConfig(intent);
            return START_STICKY;
        } else if ("start".equals(action)) {
            // 启动VPN
            logToUnity("收到通知栏开启命令");
            
            // 检查是否已经在运行
            boolean isRunning = prefs.getBoolean(KEY_VPN_RUNNING, false);
            // A repeated "start" is ignored while the stored running flag is true.
            if (isRunning) {
                logToUnity("VPN已经在运行，无需重复启动");
                return START_NOT_STICKY;
            }
            
            // 检查是否有配置
            String config = null;
            // The notification's start intent carries no extras, so a start from the notification
            // button always uses the stored config.
            if (intent != null && intent.hasExtra("config")) {
                config = intent.getStringExtra("config");
            }
            if (config == null || config.isEmpty()) {
                config = prefs.getString("vpn_config", "");
            }
            
            // With no config, this only logs and returns; the service does not enter the
            // foreground.
            if (config == null || config.isEmpty()) {
                logToUnity("没有配置，通知 Unity 获取配置");
                return START_NOT_STICKY;
            }
            
            // 有配置，直接启动
            startVPN(intent);
            return START_NOT_STICKY;
        }
        
        // 正常启动
        logToUnity("VPN 服务已启动");
        // Any other action, including none, starts the VPN. START_STICKY lets the system restart
        // the service with a null intent, and startVPN then reads the stored config.
        startVPN(intent);
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        // Releases the same resources as stopVPN, but does not change the running flag and does
        // not notify Unity.
        super.onDestroy();
        Log.d(TAG, "VPN Service destroyed");
        
        // 确保通知栏图标被清除
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
                Log.d(TAG, "Notification cancelled");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error cancelling notification", e);
        }
        
        // 关闭命令服务器
        if (commandServer != null) {
            try {
                // closeService runs before close, in the same order stopVPN uses.
                commandServer.closeService();
                commandServer.close();
                commandServer = null;
            } catch (Exception e) {
                Log.e(TAG, "Error closing command server in onDestroy", e);
            }
        }
        
        // 清理平台接口
        if (platformInterface != null) {
            try {
                // 关闭 TUN 文件描述符
                platformInterface.closeTunFd();
            } catch (Exception e) {
                Log.e(TAG, "Error closing TUN fd in onDestroy", e);
            }
        }
        
        // 停止网络监控
        DefaultNetworkMonitor.stop();
    }
    
    @Override
    public void onRevoke() {
        // Runs when the system takes the VPN away; stopVPN clears the running flag and tells Unity
        // the VPN is off.
        super.onRevoke();
        Log.d(TAG, "VPN revoked");
        
        // VPN 被系统撤销时清理状态
        stopVPN();
    }
    
    public void autoDetectInterfaceControl(int fd) {
        // protect keeps this socket's traffic outside the VPN tunnel, so traffic from the proxy
        // does not loop back into it.
        this.protect(fd);
    }
    
    public void setFileDescriptor(ParcelFileDescriptor fd) {
        this.fileDescriptor = fd;
    }
    
    public void setTunFd(ParcelFileDescriptor tunFd) {
        this.tunFd = tunFd;
    }
    
    
    /**
     * On any failure this only logs and leaves commandServer null, which startVPN turns into a
     * false start result. It runs again after each stop, so Libbox.setup is called again each
     * time.
     */
    private void initializeLibbox() {
        try {
            // 设置 libbox 平台接口
            SetupOptions setupOptions = new SetupOptions();
            setupOptions.setBasePath(getFilesDir().getAbsolutePath());
            setupOptions.setWorkingPath(getFilesDir().getAbsolutePath());
            setupOptions.setTempPath(getCacheDir().getAbsolutePath());
            setupOptions.setFixAndroidStack(true);  // 修复 Android 栈问题
            setupOptions.setDebug(false);  // 默认关闭调试模式
            Libbox.setup(setupOptions);
            
            // 创建平台接口
            platformInterface = new SingBoxPlatformInterface(this);
            // 设置 VPN 服务引用
            platformInterface.setVpnService(this);
            
            // 创建命令服务器处理器
            UnityCommandHandler commandHandler = new UnityCommandHandler();
            // 设置 VPN 服务引用
            commandHandler.setVpnService(this);
            
            // 创建命令服务器
            commandServer = Libbox.newCommandServer(commandHandler, platformInterface);
            
            Log.d(TAG, "Libbox initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize libbox", e);
        }
    }
    
    private void startVPN(Intent intent) {
        try {
            // 重置停止标志，允许 VPN 服务启动
            isStopping = false;
            
            // 获取配置
            String config = null;
            // An extra that is present is used even if it is empty; the stored config is read only
            // when there is no extra.
            if (intent != null && intent.hasExtra("config")) {
                config = intent.getStringExtra("config");
            } else {
                config = prefs.getString("vpn_config", "");
            }
            
            // 获取回调对象名称
            if (intent != null && intent.hasExtra("callback_object")) {
                callbackObjectName = intent.getStringExtra("callback_object");
                Log.d(TAG, "Callback object name: " + callbackObjectName);
            } else {
                callbackObjectName = prefs.getString("callback_object", "VPNManager");
            }
            
            // Logs at most the first 100 characters: a 250-character config shows characters 0 to
            // 99, and a null config shows "null".
            logToUnity("正在启动 VPN，配置: " + (config != null ? config.substring(0, Math.min(100, config.length())) : "null"));
            
            // 启动前台服务
            Notification notification = createNotification();
            // Entering the foreground comes before every step that can fail, so a
            // startForegroundService call is honored even when the start then fails and stopSelf
            // runs.
            startForeground(NOTIFICATION_ID, notification);
            
            // stopVPN sets commandServer to null, so after a stop libbox is set up again here; if
            // it is still null, the start is reported as failed.
            if (commandServer == null) {
                initializeLibbox();
            }
            if (commandServer == null) {
                logToUnity("commandServer 为 null，无法启动 VPN 服务");
                Log.e(TAG, "commandServer is null, cannot start VPN service");
                sendVPNStartResult(false);
                stopSelf();
                return;
            }
            
            // 启动命令服务器（先于服务启动调用）
            commandServer.start();
            logToUnity("CommandServer started (socket ready)");
            
            // 启动 libbox 服务
            OverrideOptions overrideOptions = new OverrideOptions();
            commandServer.startOrReloadService(config, overrideOptions);
            
            logToUnity("SingBox 服务已启动");
            
            // 延迟启动 GroupMonitor
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                GroupMonitor.getInstance().start();
            }, 2000);
            
            // 更新状态
            prefs.edit().putBoolean(KEY_VPN_RUNNING, true).apply();
            
            logToUnity("VPN 启动成功");
            
            // 更新通知状态
            updateNotification();
            
        } catch (Exception e) {
            // Any exception reports false to Unity and stops the service.
            logToUnity("VPN 启动失败: " + e.getMessage());
            Log.e(TAG, "Failed to start VPN", e);
            sendVPNStartResult(false);
            stopSelf();
        }
    }
    
    private void reloadVPNConfig(Intent intent) {
        try {
            // 获取新配置
            String config = null;
            if (intent != null && intent.hasExtra("config")) {
                config = intent.getStringExtra("config");
            } else {
                config = prefs.getString("vpn_config", "");
            }
            
            // Unlike startVPN, an empty config is rejected here and nothing is changed.
            if (config == null || config.isEmpty()) {
                logToUnity("配置为空，无法重新加载");
                return;
            }
            
            // 先停止网络监控
            DefaultNetworkMonitor.stop();
            
            // 等待一小段时间，确保网络监控已完全停止
            Thread.sleep(50);
            
            logToUnity("正在重新加载配置...");
            
            if (commandServer != null) {
                OverrideOptions overrideOptions = new OverrideOptions();
                // Reuses the running command server with the new config instead of building a new
                // one.
                commandServer.startOrReloadService(config, overrideOptions);
                logToUnity("配置已重新加载");
                
                // 重启网络监控
                DefaultNetworkMonitor.start();
                
                // 清理 DNS 缓存（通过已保存的 platformInterface 引用）
                if (platformInterface != null) {
                    platformInterface.clearDNSCache();
                }
                
                // 更新通知
                updateNotification();
            } else {
                logToUnity("commandServer 为 null，无法重新加载配置");
                Log.e(TAG, "commandServer is null, cannot reload config");
            }
            
        } catch (Exception e) {
            logToUnity("重新加载配置失败: " + e.getMessage());
            Log.e(TAG, "Failed to reload VPN config", e);
        }
    }
    
    public void stopVPN() {
        // 防止重复停止
        if (isStopping) {
            Log.d(TAG, "VPN service is already stopping, skip");
            return;
        }
        
        // Set before any teardown, so a call that arrives while this is running (for example from
        // onRevoke) returns at once.
        isStopping = true;
        logToUnity("正在停止 VPN 服务...");
        
        // 更新状态
        prefs.edit().putBoolean(KEY_VPN_RUNNING, false).apply();
        
        // 1. 先停止网络监控
        DefaultNetworkMonitor.stop();
        logToUnity("网络监控已停止");
        
        // 2. 停止 CommandServer 服务
        if (commandServer != null) {
            try {
                commandServer.closeService();
                logToUnity("命令服务器服务已关闭");
            } catch (Exception e) {
                logToUnity("关闭命令服务器服务时出错: " + e.getMessage());
                Log.e(TAG, "Error closing command server service", e);
            }
            
            try {
                commandServer.close();
                logToUnity("命令服务器已关闭");
            } catch (Exception e) {
                logToUnity("关闭命令服务器时出错: " + e.getMessage());
                Log.e(TAG, "Error closing command server", e);
            }
            // A closed command server can't start again, so startVPN makes a new one.
            commandServer = null;
        }
        
        // 3. 停止 GroupMonitor
        GroupMonitor.getInstance().stop();
        
        // 4. 关闭平台接口的 TUN 文件描述符（如果已创建）
        if (platformInterface != null) {
            try {
                platformInterface.closeTunFd();
                logToUnity("通过平台接口关闭 TUN 文件描述符");
            } catch (Exception e) {
                logToUnity("通过平台接口关闭 TUN 文件描述符时出错: " + e.getMessage());
                Log.e(TAG, "Error closing TUN fd via platform interface", e);
            }
        }
        
        // 5. 清除 tunFd 引用
        tunFd = null;
        
        // 6. 关闭文件描述符（如果存在）
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
                logToUnity("文件描述符已关闭");
            } catch (Exception e) {
                Log.e(TAG, "Error closing file descriptor", e);
            }
            fileDescriptor = null;
        }
        
        // 通知 Unity
        logToUnity("向 Unity 发送 VPN 停止结果");
        sendVPNStartResult(false);
        
        // 更新通知状态
        updateNotification();
        
        // 停止前台服务
        stopForeground(false);
        // Reset so that a later stop request can run again.
        isStopping = false;
        
        logToUnity("VPN 服务已停止");
    }
    
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only on API 26 and above; creating a channel that already exists with
            // the same id does not add a second one.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "小方块",
                    NotificationManager.IMPORTANCE_LOW); // 使用 IMPORTANCE_LOW 避免弹出通知
            channel.setDescription("小方块正在运行");
            
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }
    
    // 系统代理控制方法
    public void setSystemProxyAvailable(boolean available) {
        // In the shown code these system proxy flags are only stored and logged.
        this.systemProxyAvailable = available;
        Log.d(TAG, "System proxy available: " + available);
    }
    
    public boolean isSystemProxyAvailable() {
        return systemProxyAvailable;
    }
    
    public boolean isSystemProxyEnabled() {
        return systemProxyEnabled;
    }
    
    public void setSystemProxyEnabled(boolean enabled) {
        this.systemProxyEnabled = enabled;
        Log.d(TAG, "System proxy enabled: " + enabled);
    }
    
    private void updateNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Notification notification = createNotification();
                // Posting under NOTIFICATION_ID replaces the foreground notification with one
                // built from the current running flag.
                notificationManager.notify(NOTIFICATION_ID, notification);
                Log.d(TAG, "Notification updated");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating notification", e);
        }
    }
    
    private Notification createNotification() {
        // 创建打开 Unity 应用的 Intent
        Intent notificationIntent = new Intent(this, UnityPlayerActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // FLAG_IMMUTABLE is required for pending intents on API 31 and above; FLAG_UPDATE_CURRENT
        // refreshes an existing matching intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // 检查VPN是否开启
        boolean isVPNOn = prefs != null && prefs.getBoolean(KEY_VPN_RUNNING, false);
        
        // 根据VPN状态创建不同的Action按钮
        NotificationCompat.Action action;
        if (isVPNOn) {
            // VPN开启时显示"停止"按钮
            Intent stopIntent = new Intent(this, SingBoxVPNService.class);
            stopIntent.setAction("stop");
            // The stop and start pending intents share request code 1 but have different actions,
            // so they remain separate PendingIntents.
            PendingIntent stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            action = new NotificationCompat.Action(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "停止",
                    stopPendingIntent);
        } else {
            // VPN关闭时显示"开启"按钮
            Intent startIntent = new Intent(this, SingBoxVPNService.class);
            startIntent.setAction("start");
            PendingIntent startPendingIntent = PendingIntent.getService(this, 1, startIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            action = new NotificationCompat.Action(
                    android.R.drawable.ic_media_play,
                    "开启",
                    startPendingIntent);
        }
        
        // setOngoing keeps the user from swiping the notification away while the service shows it.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("小方块")
                .setContentText(isVPNOn ? "已连接" : "已停止")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(action)
                .build();
    }
    
}
