/*
 * Answers DnsResolver's address queries and raw queries from InetAddress.getAllByName, always on
 * the caller's executor, so the caller sees the callback thread it would on a device. Both paths
 * share resolve, which filters addresses by record type. A raw query's name and type are parsed
 * from the message, and the reply is the header and question copied back, with the rcode and
 * answer count set and one record per address appended. A name that does not resolve is answered
 * with rcode 3 and no addresses rather than an error, and only a message that cannot be parsed
 * reaches onError.
 */
package com.example.vpnlibrary;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Test shadow standing in for the device's DNS resolver, which Robolectric lacks: answers from the
 * JVM's resolver through the given executor, rcode 3 for a name that does not resolve.
 */
@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    private static final int NXDOMAIN = 3;

    /**
     * Type 0 keeps every address. TYPE_A keeps only IPv4 addresses, and any other type keeps only
     * the non-IPv4 ones.
     */
    private static List<InetAddress> resolve(String domain, int type) throws UnknownHostException {
        List<InetAddress> found = new ArrayList<>();
        for (InetAddress address : InetAddress.getAllByName(domain)) {
            if (type == 0 || (type == DnsResolver.TYPE_A) == (address instanceof Inet4Address)) found.add(address);
        }
        return found;
    }

    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor,
                         CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        // The overload without a record type passes type 0, so both IPv4 and IPv6 addresses are
        // returned.
        query(network, domain, 0, flags, executor, signal, callback);
    }

    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor,
                         CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        executor.execute(() -> {
            try {
                callback.onAnswer(resolve(domain, nsType), 0);
            } catch (UnknownHostException e) {
                // An unknown name still goes through onAnswer, with an empty list and NXDOMAIN.
                callback.onAnswer(new ArrayList<>(), NXDOMAIN);
            }
        });
    }

    /** Answers the question of a DNS message; a message too short to hold one fails with EINVAL. */
    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
                            CancellationSignal signal, DnsResolver.Callback<? super byte[]> callback) {
        executor.execute(() -> {
            try {
                ByteBuffer in = ByteBuffer.wrap(query);
                // The 12-byte header is skipped; reading starts at the question's name.
                in.position(12);
                StringBuilder name = new StringBuilder();
                // Labels are read until a zero length byte and joined with dots. A buffer that
                // runs out throws BufferUnderflowException, which the outer catch turns into
                // EINVAL.
                for (int length; (length = in.get() & 0xff) != 0; ) {
                    byte[] label = new byte[length];
                    in.get(label);
                    name.append(name.length() > 0 ? "." : "").append(new String(label, StandardCharsets.US_ASCII));
                }
                // The type is kept to filter addresses and to be echoed in each record, and the
                // class that follows is skipped.
                short type = in.getShort();
                in.getShort();
                List<InetAddress> found = new ArrayList<>();
                int rcode = 0;
                try {
                    found = resolve(name.toString(), type);
                } catch (UnknownHostException e) {
                    rcode = NXDOMAIN;
                }
                // The buffer holds the copied header and question, plus 28 bytes per record. That
                // is 12 fixed bytes and the address, which is at most 16 bytes for IPv6.
                ByteBuffer out = ByteBuffer.allocate(in.position() + found.size() * 28);
                out.put(query, 0, in.position());
                // These absolute puts leave the position alone: the flags word at offset 2 gets
                // the rcode in its low bits, and offset 6 gets the answer count.
                out.putShort(2, (short) (0x8180 | rcode)).putShort(6, (short) found.size());
                for (InetAddress address : found) {
                    byte[] data = address.getAddress();
                    // Each record is a name pointer, the question's type, class 1, a TTL of 60
                    // seconds, the address length and the address bytes.
                    out.putShort((short) 0xc00c).putShort(type).putShort((short) 1).putInt(60)
                            .putShort((short) data.length).put(data);
                }
                // The array is cut to the written length, since IPv4 records use 16 of their 28
                // reserved bytes.
                callback.onAnswer(Arrays.copyOf(out.array(), out.position()), rcode);
            } catch (RuntimeException e) {
                callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM,
                        new ErrnoException("rawQuery", OsConstants.EINVAL)));
            }
        });
    }
}
