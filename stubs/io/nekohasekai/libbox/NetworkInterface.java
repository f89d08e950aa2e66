// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

public class NetworkInterface {
    private String name;
    private int type;
    private int index;
    private StringIterator addresses;
    private int flags;
    private boolean metered;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public StringIterator getAddresses() { return addresses; }
    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public boolean getMetered() { return metered; }
    public void setMetered(boolean metered) { this.metered = metered; }
}
