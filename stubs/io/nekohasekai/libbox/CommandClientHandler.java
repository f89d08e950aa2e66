// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();
    void disconnected(String message);
    void writeGroups(OutboundGroupIterator groups);
    void clearLogs();
    void initializeClashMode(StringIterator modeList, String currentMode);
    void setDefaultLogLevel(int level);
    void updateClashMode(String newMode);
    void writeConnectionEvents(ConnectionEvents events);
    void writeLogs(LogIterator messageList);
    void writeStatus(StatusMessage message);
}
