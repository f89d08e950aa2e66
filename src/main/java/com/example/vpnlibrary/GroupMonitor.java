/*
 * Reads URL-test delays of outbound groups from libbox over command clients subscribed to command
 * 2. The singleton can hold a long-lived client whose writeGroups stores each reported group's
 * node delays in groupDelayMap and wakes any latch registered under that tag. requestGroupDelay
 * works on its own. It triggers a URL test for one group, then opens a temporary client with its
 * own handler and blocks until every node in that group has a delay stamped no earlier than the
 * request, or until 25 seconds pass. It returns a JSON object mapping node tags to delays, with -1
 * for nodes still untested at timeout, or an error object.
 */
package com.example.vpnlibrary;

import android.util.Log;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.OutboundGroupItem;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * GroupMonitor类 - 实时监听策略组状态
 * 使用CommandClient订阅URL测试结果
 */
public class GroupMonitor implements CommandClientHandler {

    private static final String TAG = "GroupMonitor";
    private static GroupMonitor instance;
    /**
     * Null whenever no long-lived connection exists. start, stop and the disconnected callback
     * maintain it.
     */
    private CommandClient client;

    // groupTag -> (nodeTag -> delay)
    private final Map<String, Map<String, Integer>> groupDelayMap = new HashMap<>();
    // groupTag -> CountDownLatch
    private final Map<String, CountDownLatch> pendingRequests = new HashMap<>();

    private GroupMonitor() {}

    /**
     * The single instance is created on first use under the class lock.
     */
    public static synchronized GroupMonitor getInstance() {
        if (instance == null) {
            instance = new GroupMonitor();
        }
        return instance;
    }

    /**
     * 启动 GroupMonitor，建立后台常连
     */
    public synchronized void start() {
        // start does nothing while a client exists. A failed connect sets the field back to null,
        // so a later start tries again.
        if (client != null) return;

        CommandClientOptions options = new CommandClientOptions();
        // Uses the same command number as the temporary client in requestGroupDelay, whose handler
        // reads the results in writeGroups.
        options.addCommand(2);
        client = new CommandClient(this, options);

        try {
            client.connect();
            SingBoxBridge.logToUnity("GroupMonitor connected");
        } catch (Exception e) {
            SingBoxBridge.logToUnity("GroupMonitor connect failed: " + e.getMessage());
            client = null;
        }
    }

    /**
     * 停止 GroupMonitor
     */
    public synchronized void stop() {
        if (client != null) {
            try {
                // Disconnect errors are ignored, and the field is cleared either way.
                client.disconnect();
            } catch (Exception e) {
                // ignore
            }
            client = null;
            SingBoxBridge.logToUnity("GroupMonitor disconnected");
        }
    }

    /**
     * 请求获取指定组的节点延迟
     * 使用 standalone client 触发 urlTest，然后用临时 client 监听结果
     */
    public String requestGroupDelay(String groupTag) {
        // Results stamped before this request (libbox stamps them in Unix seconds) are not its own.
        final long requestTime = System.currentTimeMillis() / 1000;
        // 使用 standalone client 触发 urlTest
        try {
            // The test is triggered before the temporary client connects. Which results count is
            // decided by the timestamp filter below, not by the order of connection.
            Libbox.newStandaloneCommandClient().urlTest(groupTag);
            SingBoxBridge.logToUnity("Triggered urlTest for " + groupTag);
        } catch (Exception e) {
            // Builds an error object such as {"error":"message"}. String.valueOf turns a null
            // message into the text null rather than failing.
            return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }

        // Keyed by node tag. Each report for the group overwrites the values, so the map holds the
        // latest report seen.
        final Map<String, Integer> finalDelays = new HashMap<>();
        // Released once, on the first report where every node of the group has a non-zero delay
        // from this request.
        final CountDownLatch latch = new CountDownLatch(1);

        // 创建临时 client 监听测试结果
        CommandClientOptions options = new CommandClientOptions();
        options.addCommand(2);
        CommandClient tempClient = new CommandClient(new CommandClientHandler() {
            @Override
            public void writeGroups(OutboundGroupIterator groups) {
                try {
                    while (groups.hasNext()) {
                        OutboundGroup group = groups.next();
                        // Only the requested group is examined, and the loop stops after it.
                        if (group.getTag().equals(groupTag)) {
                            OutboundGroupItemIterator items = group.getItems();
                            boolean allTested = true;
                            while (items.hasNext()) {
                                OutboundGroupItem item = items.next();
                                // For example, with requestTime 1000, a node stamped 998 with
                                // delay 120 is stored as 0, which counts as stale. A node stamped
                                // 1003 with delay 85 is stored as 85.
                                int delay = item.getURLTestTime() >= requestTime ? item.getURLTestDelay() : 0;
                                finalDelays.put(item.getTag(), delay);
                                // A delay of 0 means the node has no result from this request yet,
                                // so waiting continues.
                                if (delay == 0) {
                                    allTested = false;
                                }
                            }
                            // A group with no items leaves allTested true, so the latch opens at
                            // once with an empty map and the method returns {}. The count is 1, so
                            // releases on later reports have no effect.
                            if (allTested) {
                                latch.countDown();
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "writeGroups error", e);
                }
            }

            @Override
            public void clearLogs() {}
            @Override
            public void connected() {}
            @Override
            public void disconnected(String message) {}
            @Override
            public void initializeClashMode(StringIterator modeList, String currentMode) {}
            @Override
            public void setDefaultLogLevel(int level) {}
            @Override
            public void updateClashMode(String newMode) {}
            @Override
            public void writeConnectionEvents(ConnectionEvents events) {}
            @Override
            public void writeLogs(LogIterator messageList) {}
            @Override
            public void writeStatus(StatusMessage message) {}
        }, options);

        try {
            // The calling thread blocks here for up to 25 seconds while reports arrive on the
            // client's callbacks.
            tempClient.connect();

            // 等待最多 25 秒
            boolean completed = latch.await(25, TimeUnit.SECONDS);

            // On timeout, nodes still at 0 become -1. If the group never appeared in any report,
            // the map stays empty and the result is {}.
            if (!completed) {
                // 超时，标记没测到的为 -1
                synchronized (finalDelays) {
                    for (Map.Entry<String, Integer> entry : finalDelays.entrySet()) {
                        if (entry.getValue() == 0) {
                            entry.setValue(-1);
                            SingBoxBridge.logToUnity("Node " + entry.getKey() + " timeout, marked as -1");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Connect failures and an interrupted await both end up here and return an error
            // object.
            return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        } finally {
            try {
                // Runs on every path, including the error returns, so the temporary client is
                // always disconnected.
                tempClient.disconnect();
            } catch (Exception e) {
                // ignore
            }
        }

        if (finalDelays.isEmpty()) {
            return "{}";
        }
        // Keys are quoted by JSONObject.quote and values are written as plain integers. The order
        // follows HashMap iteration, so for example {"a":85,"b":-1} may come out as b first.
        StringBuilder json = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Integer> entry : finalDelays.entrySet()) {
            if (!first) json.append(",");
            first = false;
            json.append(JSONObject.quote(entry.getKey())).append(":").append(entry.getValue());
        }
        json.append("}");
        return json.toString();
    }

    // ============ CommandClientHandler 实现 ============

    @Override
    public void disconnected(String message) {
        SingBoxBridge.logToUnity("GroupMonitor disconnected: " + message);
        // Clearing the field lets the next start reconnect. Only the long-lived client uses this
        // handler; the temporary client has its own.
        client = null;
    }

    @Override
    public void writeGroups(OutboundGroupIterator groups) {
        // A failure partway through keeps the groups already stored and stops processing the rest
        // of the report.
        try {
            while (groups.hasNext()) {
                OutboundGroup group = groups.next();
                String groupTag = group.getTag();
                SingBoxBridge.logToUnity("writeGroups: group=" + groupTag);

                OutboundGroupItemIterator items = group.getItems();
                Map<String, Integer> delays = new HashMap<>();
                while (items.hasNext()) {
                    OutboundGroupItem item = items.next();
                    int delay = item.getURLTestDelay();
                    SingBoxBridge.logToUnity("  " + item.getTag() + " -> " + delay);
                    delays.put(item.getTag(), delay);
                }
                // The group's delays are stored before the latch is released, so a woken waiter
                // sees the new values.
                groupDelayMap.put(groupTag, delays);

                // 唤醒等待的请求
                CountDownLatch latch = pendingRequests.get(groupTag);
                if (latch != null) {
                    latch.countDown();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "writeGroups error", e);
        }
    }

    // 空实现其他方法
    @Override public void clearLogs() {}
    /**
     * These callbacks do nothing. Only disconnection and group reports change this object's state.
     */
    @Override public void initializeClashMode(StringIterator modeList, String currentMode) {}
    @Override public void setDefaultLogLevel(int level) {}
    @Override public void updateClashMode(String newMode) {}
    @Override public void writeConnectionEvents(ConnectionEvents events) {}
    @Override public void writeLogs(LogIterator messageList) {}
    @Override public void writeStatus(StatusMessage message) {}
    @Override public void connected() {}
}
