/*
 * Checks the local DNS transport from SingBoxPlatformInterface. ShadowDnsResolver answers in its
 * place from the JVM's resolver. Lookups and raw exchanges report through an ExchangeContext on
 * another thread, so every check first polls the context for a result. Found names give addresses
 * or an answer message, unknown names rcode 3, and a malformed message an errno.
 */
package com.example.vpnlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.system.OsConstants;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The local DNS transport that libbox gets from localDNSTransport(). */
@Config(shadows = ShadowDnsResolver.class)
public class LocalResolverTest extends VpnTestBase {
    /**
     * The loop polls every 20 ms, at most 250 times (about 5 seconds), until any of the four
     * result fields is set. It returns the context either way, so a timeout shows up as a failed
     * assertion.
     */
    private static ExchangeContext await(ExchangeContext ctx) throws InterruptedException {
        for (int i = 0; i < 250 && ctx.getAddresses() == null && ctx.getRawMessage() == null
                && ctx.getRcode() < 0 && ctx.getErrno() < 0; i++) {
            Thread.sleep(20);
        }
        return ctx;
    }

    /** A DNS query for the A record of the name. */
    private static byte[] question(String name) {
        // The message is a 12-byte header, then the name as length-prefixed labels, then the
        // question's type and class.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as its length and then its ASCII bytes, e.g. "localhost" becomes 9
        // followed by its 9 characters; the zero byte that follows ends the name.
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        }
        out.writeBytes(new byte[] {0, 0, 1, 0, 1});
        return out.toByteArray();
    }

    @Test
    public void lookupAnswersAddressesOrTheRcode() throws Exception {
        LocalDNSTransport transport = new SingBoxPlatformInterface(app).localDNSTransport();
        ExchangeContext found = new ExchangeContext();
        transport.lookup(found, "ip4", "localhost");
        assertEquals("127.0.0.1", await(found).getAddresses());

        ExchangeContext missing = new ExchangeContext();
        transport.lookup(missing, "ip", "nonexistent.invalid");
        // 3 is the NXDOMAIN rcode that ShadowDnsResolver sends when the JVM cannot resolve a name.
        assertEquals(3, await(missing).getRcode());
        assertNull(missing.getAddresses());
    }

    @Test
    public void exchangeAnswersTheRawMessageOrTheRcodeOrErrno() throws Exception {
        LocalDNSTransport transport = new SingBoxPlatformInterface(app).localDNSTransport();
        ExchangeContext found = new ExchangeContext();
        transport.exchange(found, question("localhost"));
        byte[] answer = await(found).getRawMessage();
        // The rcode sits in the low four bits of byte 3, where rawQuery ORs it into the flags
        // word.
        assertEquals(0, answer[3] & 0x0f);
        // The answer's last four bytes are the address data of its final record.
        assertArrayEquals(new byte[] {127, 0, 0, 1}, Arrays.copyOfRange(answer, answer.length - 4, answer.length));

        ExchangeContext missing = new ExchangeContext();
        transport.exchange(missing, question("nonexistent.invalid"));
        assertEquals(3, await(missing).getRcode());

        ExchangeContext broken = new ExchangeContext();
        // A one-byte message cannot hold the 12-byte header, so rawQuery's parse throws and
        // reports EINVAL.
        transport.exchange(broken, new byte[] {0x12});
        assertEquals(OsConstants.EINVAL, await(broken).getErrno());
        // Only errno is set on that failure, and the rcode keeps its unset value of -1.
        assertEquals(-1, broken.getRcode());
    }
}
