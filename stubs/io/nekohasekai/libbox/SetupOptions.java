// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    private boolean fixAndroidStack;
    private boolean debug;

    public void setBasePath(String basePath) { this.basePath = basePath; }
    public void setWorkingPath(String workingPath) { this.workingPath = workingPath; }
    public void setTempPath(String tempPath) { this.tempPath = tempPath; }
    public void setFixAndroidStack(boolean fixAndroidStack) { this.fixAndroidStack = fixAndroidStack; }
    public void setDebug(boolean debug) { this.debug = debug; }
}
