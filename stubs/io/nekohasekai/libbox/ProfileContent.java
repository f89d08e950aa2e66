// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public class ProfileContent {
    private final String name;
    private final String type;
    private final String config;

    ProfileContent(String name, String type, String config) {
        this.name = name;
        this.type = type;
        this.config = config;
    }

    public String getName() { return name; }
    public String getType() { return type; }
    public String getConfig() { return config; }
}
