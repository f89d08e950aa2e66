// Stands in for libbox, sing-box's core, which no registry serves; written from this library's calls.
package io.nekohasekai.libbox;

/** What a LocalDNSTransport answers for one query; the caller reads the outcome. */
public class ExchangeContext {
    private String addresses;
    private byte[] rawMessage;
    private int rcode = -1;
    private int errno = -1;
    private Runnable cancelCallback;

    public void success(String addresses) { this.addresses = addresses; }
    public void rawSuccess(byte[] message) { this.rawMessage = message; }
    public void errorCode(int rcode) { this.rcode = rcode; }
    public void errnoCode(int errno) { this.errno = errno; }
    public void onCancel(Runnable callback) { this.cancelCallback = callback; }

    public void cancel() {
        if (cancelCallback != null) cancelCallback.run();
    }

    public String getAddresses() { return addresses; }
    public byte[] getRawMessage() { return rawMessage; }
    public int getRcode() { return rcode; }
    public int getErrno() { return errno; }
}
