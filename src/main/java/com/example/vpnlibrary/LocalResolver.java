/*
 * Gives libbox DNS resolution through Android's system resolver on the currently active network.
 * raw reports whether whole DNS messages can be forwarded, which needs API 29, where DnsResolver
 * exists. exchange sends such a message with rawQuery, and lookup resolves a name either with
 * DnsResolver on API 29 and above or with Network.getAllByName below that. Every outcome is
 * reported through the ExchangeContext: raw answer bytes, newline-joined addresses, a DNS response
 * code, or an errno taken from the failure's cause. Asynchronous answers run on one single-thread
 * executor, which close shuts down.
 */
package com.example.vpnlibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.util.Log;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LocalResolver类 - 实现LocalDNSTransport接口以提供本地DNS解析
 * 用于处理DNS查询请求
 */
public class LocalResolver implements LocalDNSTransport {
    private static final String TAG = "LocalResolver";
    /**
     * DNS response code 3 (name error). It also serves as the general failure reply for local
     * problems such as no active network, not only for names that do not exist.
     */
    private static final int RCODE_NXDOMAIN = 3;

    private final Context context;
    /**
     * All resolver callbacks for this instance run one at a time on this one thread.
     */
    private final Executor executor;
    private final ConnectivityManager connectivityManager;

    public LocalResolver(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Must match the version check at the top of exchange, which refuses raw queries below API 29.
     */
    @Override
    public boolean raw() {
        // Android 10 (API 29)及以上支持Raw查询
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * 关闭DNS解析器
     * 清理资源
     */
    public void close() {
        // The field is typed as Executor, so the check is needed before calling shutdown.
        // Callbacks already queued still run, but no new tasks are accepted.
        if (executor != null) {
            if (executor instanceof ExecutorService) {
                ((ExecutorService) executor).shutdown();
            }
        }
        Log.d(TAG, "LocalResolver closed");
    }

    @Override
    public void exchange(ExchangeContext ctx, byte[] message) {
        // Below API 29, rawQuery is unavailable, and the reply is the name-error code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.d(TAG, "Raw DNS exchange not supported on this Android version");
            ctx.errorCode(RCODE_NXDOMAIN);
            return;
        }

        try {
            // The query is bound to whichever network is active at this moment. Without one, it
            // fails with the name-error code.
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                Log.e(TAG, "No active network");
                ctx.errorCode(RCODE_NXDOMAIN);
                return;
            }

            CancellationSignal cancellationSignal = new CancellationSignal();
            // A cancellation from libbox is passed to the signal, so the pending system query is
            // abandoned.
            ctx.onCancel(() -> cancellationSignal.cancel());

            // FLAG_NO_CACHE_LOOKUP skips the system DNS cache, so each answer comes from a fresh
            // query.
            DnsResolver.getInstance().rawQuery(
                network,
                message,
                DnsResolver.FLAG_NO_CACHE_LOOKUP,
                executor,
                cancellationSignal,
                new DnsResolver.Callback<byte[]>() {
                    @Override
                    public void onAnswer(byte[] answer, int rcode) {
                        // Response code 0 (no error) passes the answer bytes through unchanged.
                        // Any other code, for example 2 (server failure), is forwarded as it is.
                        if (rcode == 0) {
                            ctx.rawSuccess(answer);
                        } else {
                            ctx.errorCode(rcode);
                        }
                    }

                    @Override
                    public void onError(DnsResolver.DnsException error) {
                        // A system-level failure reports its errno to libbox. Any other resolver
                        // error becomes the name-error code.
                        if (error.getCause() instanceof ErrnoException) {
                            ErrnoException errnoException =
                                (ErrnoException) error.getCause();
                            ctx.errnoCode(errnoException.errno);
                        } else {
                            Log.e(TAG, "DNS raw query error", error);
                            ctx.errorCode(RCODE_NXDOMAIN);
                        }
                    }
                }
            );

        } catch (Exception e) {
            // Catches errors thrown while setting up the query. Errors during the query arrive
            // through onError instead.
            Log.e(TAG, "Error in DNS raw exchange", e);
            ctx.errorCode(RCODE_NXDOMAIN);
        }
    }

    @Override
    public void lookup(ExchangeContext ctx, String network, String domain) {
        try {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                Log.e(TAG, "No active network");
                ctx.errorCode(RCODE_NXDOMAIN);
                return;
            }

            // Below API 29, the legacy path ignores the network string, so the record type cannot
            // be restricted there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                performLookupQ(ctx, activeNetwork, network, domain);
            } else {
                performLookupLegacy(ctx, activeNetwork, domain);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in DNS lookup", e);
            ctx.errorCode(RCODE_NXDOMAIN);
        }
    }

    private void performLookupQ(ExchangeContext ctx, Network network, String networkType, String domain) {
        CancellationSignal cancellationSignal = new CancellationSignal();
        ctx.onCancel(() -> cancellationSignal.cancel());

        try {
            // Stays null when the suffix is neither 4 nor 6, which selects the query overload
            // without a type.
            Integer querySpecifier = null;
            if (networkType != null) {
                if (networkType.endsWith("4")) {
                    querySpecifier = DnsResolver.TYPE_A;
                } else if (networkType.endsWith("6")) {
                    querySpecifier = DnsResolver.TYPE_AAAA;
                }
            }

            if (querySpecifier != null) {
                DnsResolver.getInstance().query(
                    network,
                    domain,
                    querySpecifier,
                    DnsResolver.FLAG_NO_CACHE_LOOKUP,
                    executor,
                    cancellationSignal,
                    new DnsResolver.Callback<Collection<InetAddress>>() {
                        @Override
                        public void onAnswer(Collection<InetAddress> answer, int rcode) {
                            if (rcode == 0) {
                                StringBuilder builder = new StringBuilder();
                                // Null entries are skipped and addresses are joined by newlines.
                                // For example, two addresses become "first\nsecond", and an empty
                                // answer with code 0 reports success with an empty string.
                                for (InetAddress address : answer) {
                                    if (address != null) {
                                        if (builder.length() > 0) {
                                            builder.append("\n");
                                        }
                                        builder.append(address.getHostAddress());
                                    }
                                }
                                ctx.success(builder.toString());
                            } else {
                                ctx.errorCode(rcode);
                            }
                        }

                        @Override
                        public void onError(DnsResolver.DnsException error) {
                            if (error.getCause() instanceof ErrnoException) {
                                ErrnoException errnoException =
                                    (ErrnoException) error.getCause();
                                ctx.errnoCode(errnoException.errno);
                            } else {
                                Log.e(TAG, "DNS query error", error);
                                ctx.errorCode(RCODE_NXDOMAIN);
                            }
                        }
                    }
                );
            } else {
                // Without a type argument, the resolver queries both A and AAAA and returns them
                // combined.
                DnsResolver.getInstance().query(
                    network,
                    domain,
                    DnsResolver.FLAG_NO_CACHE_LOOKUP,
                    executor,
                    cancellationSignal,
                    new DnsResolver.Callback<Collection<InetAddress>>() {
                        @Override
                        public void onAnswer(Collection<InetAddress> answer, int rcode) {
                            if (rcode == 0) {
                                StringBuilder builder = new StringBuilder();
                                for (InetAddress address : answer) {
                                    if (address != null) {
                                        if (builder.length() > 0) {
                                            builder.append("\n");
                                        }
                                        builder.append(address.getHostAddress());
                                    }
                                }
                                ctx.success(builder.toString());
                            } else {
                                ctx.errorCode(rcode);
                            }
                        }

                        @Override
                        public void onError(DnsResolver.DnsException error) {
                            // Same error mapping as the typed query and as exchange.
                            if (error.getCause() instanceof ErrnoException) {
                                ErrnoException errnoException =
                                    (ErrnoException) error.getCause();
                                ctx.errnoCode(errnoException.errno);
                            } else {
                                Log.e(TAG, "DNS query error", error);
                                ctx.errorCode(RCODE_NXDOMAIN);
                            }
                        }
                    }
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in DNS lookup Q", e);
            ctx.errorCode(RCODE_NXDOMAIN);
        }
    }

    private void performLookupLegacy(ExchangeContext ctx, Network network, String domain) {
        try {
            // Resolves synchronously on the calling thread, using the given network. This path
            // does not register a cancellation handler.
            InetAddress[] addresses = network.getAllByName(domain);
            StringBuilder builder = new StringBuilder();

            for (InetAddress address : addresses) {
                if (address != null) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(address.getHostAddress());
                }
            }

            ctx.success(builder.toString());
        } catch (UnknownHostException e) {
            Log.e(TAG, "Unknown host: " + domain, e);
            ctx.errorCode(RCODE_NXDOMAIN);
        } catch (Exception e) {
            Log.e(TAG, "Error in DNS lookup legacy", e);
            ctx.errorCode(RCODE_NXDOMAIN);
        }
    }
}
