/*
 * Tells a libbox InterfaceUpdateListener which interface the active network uses, and repeats this
 * whenever connectivity changes. init must store an application context before start can register
 * a callback for networks with the INTERNET capability. Every callback event, whatever its kind,
 * runs notifyListener. notifyListener looks up the active network's interface name, resolves its
 * index through NetworkInterface and reports both, or reports an empty name with index -1 when a
 * step yields nothing. All state is static and shared; start and stop are synchronized and use
 * isRunning to avoid registering the callback twice.
 */
package com.example.vpnlibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.net.NetworkInterface;

/**
 * DefaultNetworkMonitor类 - 网络状态监控
 * 负责监控网络变化并通知Go端
 */
public class DefaultNetworkMonitor {
    private static final String TAG = "DefaultNetworkMonitor";

    private static DefaultNetworkMonitor instance;
    /**
     * Receives every report. While it is null, notifyListener does nothing.
     */
    private static InterfaceUpdateListener listener;
    /**
     * Kept so that stop unregisters the same callback object that start registered.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Read and written only inside the synchronized start and stop. It becomes true only after
     * registration succeeds.
     */
    private static boolean isRunning = false;

    // 应用上下文（由 init() 设置）
    private static Context appContext;

    private DefaultNetworkMonitor() {}

    /**
     * 初始化网络监控器
     * 必须在 start() 之前调用
     */
    public static void init(Context context) {
        // Only the application context is kept, so the static field never holds a shorter-lived
        // context such as an activity. Every later system-service lookup goes through it.
        appContext = context.getApplicationContext();
        Log.d(TAG, "DefaultNetworkMonitor initialized");
    }

    /**
     * 启动网络监控
     */
    public synchronized static void start() {
        if (isRunning) {
            Log.d(TAG, "DefaultNetworkMonitor is already running");
            return;
        }

        // Calling start before init only logs and returns. isRunning stays false, so calling start
        // again after init still works.
        if (appContext == null) {
            Log.e(TAG, "DefaultNetworkMonitor not initialized");
            return;
        }

        ConnectivityManager connectivityManager =
            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            Log.e(TAG, "ConnectivityManager is null");
            return;
        }

        // The request matches every network with internet capability, not just the default one, so
        // events from any of them trigger a report.
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Network available: " + network);
                notifyListener();
            }

            @Override
            public void onLost(Network network) {
                Log.d(TAG, "Network lost: " + network);
                notifyListener();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                Log.d(TAG, "Network capabilities changed: " + network);
                notifyListener();
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                Log.d(TAG, "Link properties changed: " + network);
                notifyListener();
            }
        };

        try {
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            // isRunning is set only after registration succeeds. If it throws, isRunning stays
            // false and start can be tried again.
            isRunning = true;
            Log.d(TAG, "DefaultNetworkMonitor started");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start DefaultNetworkMonitor", e);
        }
    }

    /**
     * 停止网络监控
     */
    public synchronized static void stop() {
        if (!isRunning) {
            Log.d(TAG, "DefaultNetworkMonitor is not running");
            return;
        }

        // Unregistration errors are only logged, and isRunning is cleared anyway, so the next
        // start registers a fresh callback.
        if (networkCallback != null) {
            try {
                if (appContext != null) {
                    ConnectivityManager connectivityManager =
                        (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (connectivityManager != null) {
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to stop DefaultNetworkMonitor", e);
            }
        }

        isRunning = false;
        Log.d(TAG, "DefaultNetworkMonitor stopped");
    }

    /**
     * 设置监听器
     */
    public synchronized static void setListener(InterfaceUpdateListener newListener) {
        listener = newListener;
        Log.d(TAG, "Listener set: " + (newListener != null ? "yes" : "no"));
    }

    /**
     * 通知监听器网络变化
     */
    private static void notifyListener() {
        if (listener != null) {
            try {
                if (appContext != null) {
                    ConnectivityManager connectivityManager =
                        (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (connectivityManager != null) {
                        // The report always describes the current active network, not the network
                        // named in the callback. For example, losing a secondary network still
                        // reports the unchanged default interface.
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        if (activeNetwork != null) {
                            LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
                            if (linkProperties != null) {
                                String interfaceName = linkProperties.getInterfaceName();
                                if (interfaceName != null) {
                                    // 尝试获取接口索引，增加重试机制
                                    for (int i = 0; i < 10; i++) {
                                        // This try also wraps the listener call. An exception
                                        // thrown by updateDefaultInterface is therefore handled
                                        // like a lookup failure, and the lookup and report are
                                        // retried.
                                        try {
                                            NetworkInterface networkInterface =
                                                NetworkInterface.getByName(interfaceName);
                                            if (networkInterface != null) {
                                                int index = networkInterface.getIndex();
                                                listener.updateDefaultInterface(interfaceName, index, false, false);
                                                Log.d(TAG, "Network interface updated: " + interfaceName + " (index: " + index + ")");
                                                return;
                                            }
                                        } catch (Exception e) {
                                            // 继续重试
                                            if (i < 9) {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException ie) {
                                                    // An interruption restores the thread's interrupt
                                                    // flag and returns without sending the
                                                    // empty-interface report.
                                                    Thread.currentThread().interrupt();
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 如果无法获取网络接口信息，发送空接口信息
                    listener.updateDefaultInterface("", -1, false, false);
                    Log.d(TAG, "Network interface cleared");
                }
            } catch (Exception e) {
                // Catches errors from the system-service lookups and from the fallback listener
                // call, so an exception never leaves a network callback.
                Log.e(TAG, "Failed to notify listener", e);
            }
        }
    }
}
