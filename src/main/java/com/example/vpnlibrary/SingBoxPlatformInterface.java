/*
 * Connects the libbox core's platform callbacks to Android. It builds the TUN device through
 * VpnService.Builder, protects sockets, finds which app owns a connection, lists network
 * interfaces, reads Wi-Fi state, loads CA certificates and starts or stops the default network
 * monitor. setVpnService must attach the owning service before openTun or
 * autoDetectInterfaceControl can act: without it, openTun returns -1 and protect is skipped.
 * openTun closes any earlier TUN descriptor, builds a new one and keeps the ParcelFileDescriptor
 * in tunParcelFd so the returned fd number stays valid; closeTunFd releases it. Lists handed back
 * to libbox are wrapped in two small forward-only cursor classes, and progress goes to logcat and
 * to Unity.
 */
package com.example.vpnlibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.StringBox;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Implements the libbox PlatformInterface. One instance holds the attached VpnService, the lazily
 * created local resolver and the current TUN descriptor, so these are shared by every callback
 * made on it.
 */
public class SingBoxPlatformInterface implements PlatformInterface {
    private static final String TAG = "SingBoxPlatform";
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    /**
     * Null until setVpnService is called. While it is null, openTun returns -1 and
     * autoDetectInterfaceControl leaves sockets unprotected.
     */
    private VpnService vpnService;
    /**
     * Created on the first localDNSTransport call and then handed out again on every later call.
     */
    private LocalResolver localResolver;
    /**
     * Owns the current TUN descriptor. The int returned by openTun stays usable only while this
     * object is open. closeTunFd closes it and sets the field back to null.
     */
    private android.os.ParcelFileDescriptor tunParcelFd;

    // Helper method to log to Unity
    private void logToUnity(String message) {
        try {
            // Sends the message to the Unity GameObject "VPNManager", method "OnLog", with a fixed
            // prefix. Any exception is caught and only written to logcat, so a logging failure
            // never reaches the caller.
            UnityPlayer.UnitySendMessage("VPNManager", "OnLog", "[SingBoxPlatform] " + message);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send log to Unity", e);
        }
    }

    public SingBoxPlatformInterface(Context context) {
        // The application context is stored rather than the one passed in, so the instance holds
        // no reference to a shorter-lived Activity or Service context. The Wi-Fi manager below is
        // also fetched from the application context.
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void autoDetectInterfaceControl(int fd) {
        if (vpnService != null) {
            // VpnService.protect makes this socket bypass the VPN, so libbox's own outbound
            // traffic does not loop back into the tunnel. The boolean result is not checked.
            vpnService.protect(fd);
        }
    }

    @Override
    public boolean useProcFS() {
        // True only below Android 10 (Q). From Q on, ownership lookups go through
        // ConnectivityManager.getConnectionOwnerUid in findConnectionOwner.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    @Override
    public void clearDNSCache() {
        Log.d(TAG, "clearDNSCache");
        connectivityManager.getActiveNetwork();
    }

    @Override
    public void closeDefaultInterfaceMonitor(io.nekohasekai.libbox.InterfaceUpdateListener listener) {
        Log.d(TAG, "closeDefaultInterfaceMonitor");
        // The listener is cleared before the monitor is stopped, the reverse of the order used in
        // startDefaultInterfaceMonitor.
        DefaultNetworkMonitor.setListener(null);
        DefaultNetworkMonitor.stop();
        logToUnity("默认网络监控已停止");
    }

    /**
     * Finds the owner of one connection in two steps: the uid comes from getConnectionOwnerUid,
     * then the package names for that uid. Blank addresses, bad address formats, a missing
     * manager, an unknown uid and any thrown exception all return the placeholder from
     * createUnknownConnectionOwner, so this method never returns null.
     */
    @Override
    public ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort,
                                               String destinationAddress, int destinationPort) {
        Log.d(TAG, "findConnectionOwner: " + sourceAddress + ":" + sourcePort + " -> " + 
              destinationAddress + ":" + destinationPort);

        // 验证输入参数
        if (sourceAddress == null || sourceAddress.isEmpty() ||
            destinationAddress == null || destinationAddress.isEmpty()) {
            Log.w(TAG, "Invalid parameters: sourceAddress or destinationAddress is null or empty");
            return createUnknownConnectionOwner();
        }

        try {
            if (connectivityManager == null) {
                Log.w(TAG, "ConnectivityManager is null");
                return createUnknownConnectionOwner();
            }

            // 解析地址，添加错误处理
            InetSocketAddress sourceSocketAddress;
            InetSocketAddress destinationSocketAddress;
            try {
                // InetSocketAddress throws IllegalArgumentException for a port outside 0–65535,
                // for example 70000. That lands in the catch below and yields the placeholder
                // owner.
                sourceSocketAddress = new InetSocketAddress(sourceAddress, sourcePort);
                destinationSocketAddress = new InetSocketAddress(destinationAddress, destinationPort);
            } catch (Exception e) {
                Log.e(TAG, "Invalid address format", e);
                return createUnknownConnectionOwner();
            }

            // API 29+
            int uid = connectivityManager.getConnectionOwnerUid(protocol, sourceSocketAddress, destinationSocketAddress);
            // INVALID_UID (-1) means no socket matched the protocol and address pair.
            if (uid == android.os.Process.INVALID_UID) {
                Log.w(TAG, "connection owner not found, uid=INVALID_UID");
                return createUnknownConnectionOwner();
            }

            ConnectionOwner connectionOwner = new ConnectionOwner();
            connectionOwner.setUserId(uid);

            // 获取包名，添加空安全检查
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    // One uid can be shared by several packages. All of them are passed to libbox,
                    // and the first becomes the user name: for example, packages [a, b] give user
                    // name a and package list [a, b].
                    String[] packages = packageManager.getPackagesForUid(uid);
                    if (packages != null && packages.length > 0) {
                        connectionOwner.setUserName(packages[0]);
                        connectionOwner.setAndroidPackageNames(new StringIteratorImpl(Arrays.asList(packages)));
                        Log.d(TAG, "Found connection owner: " + packages[0] + " (uid=" + uid + ")");
                    } else {
                        Log.w(TAG, "No packages found for uid: " + uid);
                        // Without a package name, the user name is built from the uid, for example
                        // uid 10123 becomes "uid_10123", and the package list is left empty.
                        connectionOwner.setUserName("uid_" + uid); // 使用UID作为用户名
                        connectionOwner.setAndroidPackageNames(new StringIteratorImpl(new ArrayList<>()));
                    }
                } else {
                    Log.w(TAG, "PackageManager is null");
                    connectionOwner.setUserName("uid_" + uid);
                    connectionOwner.setAndroidPackageNames(new StringIteratorImpl(new ArrayList<>()));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting packages for uid: " + uid, e);
                connectionOwner.setUserName("uid_" + uid);
                connectionOwner.setAndroidPackageNames(new StringIteratorImpl(new ArrayList<>()));
            }

            return connectionOwner;
        } catch (Exception e) {
            Log.e(TAG, "getConnectionOwnerUid failed", e);
            return createUnknownConnectionOwner();
        }
    }

    // 创建未知连接所有者（作为错误后备）
    private ConnectionOwner createUnknownConnectionOwner() {
        // Placeholder owner: uid 0, user name "system" and package list ["android"]. To libbox, a
        // failed lookup therefore looks the same as a connection owned by uid 0.
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(0); // System UID
        owner.setUserName("system");
        owner.setAndroidPackageNames(new StringIteratorImpl(Arrays.asList("android")));
        return owner;
    }


    /**
     * Builds libbox's interface list by matching each ConnectivityManager network to the java.net
     * interface with the same name. A network is skipped when it has no link properties, no
     * capabilities, no interface name or no matching java interface. An exception inside one
     * network's processing drops only that network. A null manager, no networks or a null
     * interface enumeration returns an empty iterator.
     */
    @Override
    public NetworkInterfaceIterator getInterfaces() {
        Log.d(TAG, "getInterfaces");
        List<io.nekohasekai.libbox.NetworkInterface> libboxInterfaces = new ArrayList<>();

        try {
            // Add safety check for connectivityManager
            if (connectivityManager == null) {
                Log.w(TAG, "ConnectivityManager is null");
                return new NetworkInterfaceIteratorImpl(libboxInterfaces);
            }
            
            
            // Get all networks with safety check
            Network[] allNetworks = connectivityManager.getAllNetworks();
            if (allNetworks == null || allNetworks.length == 0) {
                Log.w(TAG, "No networks found");
                return new NetworkInterfaceIteratorImpl(libboxInterfaces);
            }
            
            // Collect all Java network interfaces once before the loop
            Enumeration<NetworkInterface> javaNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (javaNetworkInterfaces == null) {
                Log.w(TAG, "NetworkInterface.getNetworkInterfaces() returned null");
                return new NetworkInterfaceIteratorImpl(libboxInterfaces);
            }

            // The enumeration is copied into a list because an Enumeration can be walked only
            // once, while the name match below rescans it for every network.
            List<NetworkInterface> javaInterfaceList = Collections.list(javaNetworkInterfaces);

            // Process all networks
            for (Network network : allNetworks) {
                try {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    
                    if (linkProperties == null || capabilities == null) continue;
                    
                    String interfaceName = linkProperties.getInterfaceName();
                    if (interfaceName == null || interfaceName.isEmpty()) continue;
                    
                    // Find corresponding Java NetworkInterface
                    NetworkInterface javaNetworkInterface = null;
                    // Linear scan by name, so the cost is networks times interfaces.
                    for (NetworkInterface javaIface : javaInterfaceList) {
                        if (interfaceName.equals(javaIface.getName())) {
                            javaNetworkInterface = javaIface;
                            break;
                        }
                    }
                    // Get DNS servers (collected but not passed to libbox)
                    List<InetAddress> dnsServers = linkProperties.getDnsServers();
                    List<String> dnsAddresses = new ArrayList<>();
                    if (dnsServers != null) {
                        for (InetAddress dns : dnsServers) {
                            if (dns != null) {
                                String dnsAddr = dns.getHostAddress();
                                if (dnsAddr != null && !dnsAddr.isEmpty()) {
                                    dnsAddresses.add(dnsAddr);
                                }
                            }
                        }
                    }
                    
                    if (javaNetworkInterface == null) continue;
                    
                    // Create libbox NetworkInterface
                    io.nekohasekai.libbox.NetworkInterface libboxInterface = new io.nekohasekai.libbox.NetworkInterface();
                    libboxInterface.setName(interfaceName);

                    // Type: 0 = WiFi, 1 = cellular, 2 = ethernet, 3 = other
                    int interfaceType;
                    // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular
                    // transport gets type 0. VPN or Bluetooth transports fall through to 3.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        interfaceType = 0;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        interfaceType = 1;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        interfaceType = 2;
                    } else {
                        interfaceType = 3;
                    }
                    libboxInterface.setType(interfaceType);
                    
                    // Index
                    try {
                        // If getIndex fails, the index is left at whatever value the libbox object
                        // starts with, and the interface is still added.
                        libboxInterface.setIndex(javaNetworkInterface.getIndex());
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting interface index for: " + interfaceName, e);
                    }
                    
                    // Addresses
                    List<String> addresses = new ArrayList<>();
                    
                    List<InterfaceAddress> interfaceAddresses = javaNetworkInterface.getInterfaceAddresses();
                    if (interfaceAddresses != null) {
                        for (InterfaceAddress address : interfaceAddresses) {
                            if (address == null) continue;
                            
                            InetAddress inetAddress = address.getAddress();
                            if (inetAddress == null) continue;
                            
                            String hostAddress = inetAddress.getHostAddress();
                            if (hostAddress == null || hostAddress.isEmpty()) continue;
                            
                            // Removes an IPv6 scope suffix, for example "2001:db8::1%wlan0"
                            // becomes "2001:db8::1". The test is > 0, so a '%' at position 0 is
                            // not cut.
                            int percentIndex = hostAddress.indexOf('%');
                            if (percentIndex > 0) {
                                hostAddress = hostAddress.substring(0, percentIndex);
                            }
                            
                            if (!inetAddress.isLinkLocalAddress()) {
                                addresses.add(hostAddress + "/" + address.getNetworkPrefixLength());
                            }
                        }
                    }
                    
                    libboxInterface.setAddresses(new StringIteratorImpl(addresses));
                    
                    // Flags
                    int flags = 0;
                    // Flags combine the java interface state with the Linux IFF_* bits. Example:
                    // an interface that is up and multicast, on a network with the INTERNET
                    // capability, gives IFF_UP|IFF_MULTICAST|IFF_RUNNING = 0x1|0x1000|0x40 =
                    // 0x1041.
                    if (javaNetworkInterface.isUp()) flags |= android.system.OsConstants.IFF_UP;
                    if (javaNetworkInterface.isLoopback()) flags |= android.system.OsConstants.IFF_LOOPBACK;
                    if (javaNetworkInterface.isPointToPoint()) flags |= android.system.OsConstants.IFF_POINTOPOINT;
                    if (javaNetworkInterface.supportsMulticast()) flags |= android.system.OsConstants.IFF_MULTICAST;
                    // IFF_RUNNING comes from the network's INTERNET capability, not from the
                    // kernel's running flag.
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        flags |= android.system.OsConstants.IFF_RUNNING;
                    }
                    libboxInterface.setFlags(flags);
                    
                    // Metered
                    libboxInterface.setMetered(!capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                    
                    libboxInterfaces.add(libboxInterface);
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error processing network: " + e.getMessage(), e);
                }
            }
            
            // The count is reported even when it is zero.
            logToUnity("找到 " + libboxInterfaces.size() + " 个网络接口");
            
        } catch (Exception e) {
            try {
                Log.e(TAG, "Error processing network interfaces", e);
            } catch (Exception e2) {
                Log.e(TAG, "Error getting network interfaces", e2);
                logToUnity("获取网络接口错误: " + e2.getMessage());
            }
        }
        
        // Returns whatever was collected before any failure, so the list can be partial but is
        // never null.
        return new NetworkInterfaceIteratorImpl(libboxInterfaces);
    }

    @Override
    public boolean includeAllNetworks() {
        Log.d(TAG, "includeAllNetworks");
        return false;
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        Log.d(TAG, "localDNSTransport");
        // Lazy creation; every later call returns this same resolver.
        if (localResolver == null) {
            localResolver = new LocalResolver(context);
        }
        return localResolver;
    }

    @Override
    public boolean underNetworkExtension() {
        Log.d(TAG, "underNetworkExtension");
        return false;
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }


    /**
     * Must be called before libbox opens the tunnel or asks to protect sockets. Passing null
     * detaches the service again.
     */
    public void setVpnService(VpnService vpnService) {
        this.vpnService = vpnService;
    }
    
    // Method to close TUN ParcelFileDescriptor
    public void closeTunFd() {
        // Safe to call repeatedly. The field is cleared even when close throws, so a failed close
        // is not retried and later calls do nothing.
        if (tunParcelFd != null) {
            try {
                tunParcelFd.close();
                Log.d(TAG, "TUN ParcelFileDescriptor closed");
                logToUnity("TUN ParcelFileDescriptor 已关闭");
            } catch (Exception e) {
                Log.e(TAG, "Error closing TUN ParcelFileDescriptor", e);
                logToUnity("关闭TUN ParcelFileDescriptor错误: " + e.getMessage());
            }
            tunParcelFd = null;
        }
    }

    @Override
    public int openTun(TunOptions options) {
        logToUnity("调用打开TUN接口");

        if (vpnService == null) {
            logToUnity("VPN 服务未设置");
            return -1;
        }
        
        // The old tunnel is closed before the stopping check, so a call made during shutdown still
        // releases the earlier descriptor before returning -1.
        closeTunFd();
        
        // Check if VPN service is stopping
        if (vpnService instanceof SingBoxVPNService) {
            SingBoxVPNService singBoxVpnService = (SingBoxVPNService) vpnService;
            if (singBoxVpnService.isStopping()) {
                logToUnity("VPN 正在停止，无法打开 TUN 接口");
                return -1;
            }
        }

        try {
            // The session name appears in the system VPN UI, and the MTU comes directly from
            // libbox's options.
            VpnService.Builder builder = vpnService.new Builder()
                    .setSession("sing-box")
                    .setMtu(options.getMTU());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the VPN network is marked not metered whatever the metering
                // of the network underneath.
                builder.setMetered(false);
            }

            // Each tunnel address is added with its prefix length. An invalid address makes the
            // builder throw, which ends in the outer catch and -1.
            RoutePrefixIterator inet4Addresses = options.getInet4Address();
            while (inet4Addresses.hasNext()) {
                RoutePrefix address = inet4Addresses.next();
                builder.addAddress(address.address(), address.prefix());
            }

            RoutePrefixIterator inet6Addresses = options.getInet6Address();
            while (inet6Addresses.hasNext()) {
                RoutePrefix address = inet6Addresses.next();
                builder.addAddress(address.address(), address.prefix());
            }

            // DNS, routes, route exclusions, per-app lists and the self-exclusion are all applied
            // only when auto route is on. With it off, only addresses, MTU and the optional HTTP
            // proxy are set.
            if (options.getAutoRoute()) {
                // Add DNS server if configured
                StringBox dnsServer = options.getDNSServerAddress();
                if (dnsServer != null) {
                    builder.addDnsServer(dnsServer.getValue());
                }

                // Add IPv4 routes
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    RoutePrefixIterator inet4Routes = options.getInet4RouteAddress();
                    boolean hasIpv4Routes = false;
                    while (inet4Routes.hasNext()) {
                        RoutePrefix route = inet4Routes.next();
                        builder.addRoute(route.address(), route.prefix());
                        hasIpv4Routes = true;
                    }
                    // If no IPv4 routes specified but we have IPv4 address, add default route
                    if (!hasIpv4Routes && options.getInet4Address().hasNext()) {
                        builder.addRoute("0.0.0.0", 0);
                    }
                } else {
                    RoutePrefixIterator inet4Routes = options.getInet4RouteRange();
                    while (inet4Routes.hasNext()) {
                        RoutePrefix route = inet4Routes.next();
                        builder.addRoute(route.address(), route.prefix());
                    }
                }

                // Add IPv6 routes
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    RoutePrefixIterator inet6Routes = options.getInet6RouteAddress();
                    boolean hasIpv6Routes = false;
                    while (inet6Routes.hasNext()) {
                        RoutePrefix route = inet6Routes.next();
                        builder.addRoute(route.address(), route.prefix());
                        hasIpv6Routes = true;
                    }
                    // If no IPv6 routes specified but we have IPv6 address, add default route
                    if (!hasIpv6Routes && options.getInet6Address().hasNext()) {
                        // Same rule for IPv6: an address without explicit routes gets the ::/0
                        // default route.
                        builder.addRoute("::", 0);
                    }
                } else {
                    RoutePrefixIterator inet6Routes = options.getInet6RouteRange();
                    while (inet6Routes.hasNext()) {
                        RoutePrefix route = inet6Routes.next();
                        builder.addRoute(route.address(), route.prefix());
                    }
                }

                // Add route exclusions for IPv4
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    RoutePrefixIterator inet4ExcludeRoutes = options.getInet4RouteExcludeAddress();
                    while (inet4ExcludeRoutes.hasNext()) {
                        RoutePrefix route = inet4ExcludeRoutes.next();
                        InetAddress address = InetAddress.getByName(route.address());
                        IpPrefix prefix = new IpPrefix(address, route.prefix());
                        builder.excludeRoute(prefix);
                    }
                }

                // Add route exclusions for IPv6
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    RoutePrefixIterator inet6ExcludeRoutes = options.getInet6RouteExcludeAddress();
                    while (inet6ExcludeRoutes.hasNext()) {
                        RoutePrefix route = inet6ExcludeRoutes.next();
                        InetAddress address = InetAddress.getByName(route.address());
                        IpPrefix prefix = new IpPrefix(address, route.prefix());
                        builder.excludeRoute(prefix);
                    }
                }


                // Add allowed applications
                StringIterator includePackages = options.getIncludePackage();
                while (includePackages.hasNext()) {
                    String packageName = includePackages.next();
                    try {
                        builder.addAllowedApplication(packageName);
                        logToUnity("已添加允许的应用: " + packageName);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to add allowed application: " + packageName, e);
                        // Continue with other packages
                    }
                }

                // Add disallowed applications
                StringIterator excludePackages = options.getExcludePackage();
                while (excludePackages.hasNext()) {
                    String packageName = excludePackages.next();
                    // VpnService.Builder does not allow allowed and disallowed lists at the same
                    // time, so when any allowed package was added, these calls throw and are only
                    // logged.
                    try {
                        builder.addDisallowedApplication(packageName);
                        logToUnity("已添加不允许的应用: " + packageName);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to add disallowed application: " + packageName, e);
                        // Continue with other packages
                    }
                }

                // Always exclude current application
                try {
                    String currentPackageName = context.getPackageName();
                    // With a non-empty allowed list, this call hits the same mixing rule and ends
                    // in the catch. In that case the app's own traffic is governed by the allowed
                    // list alone.
                    builder.addDisallowedApplication(currentPackageName);
                    logToUnity("已自动排除当前应用: " + currentPackageName);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to exclude current application", e);
                }
            }

            // HTTP proxy support (API 29+ only)
            if (options.isHTTPProxyEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Enable system proxy in VPN service
                if (vpnService instanceof SingBoxVPNService) {
                    SingBoxVPNService singBoxService = (SingBoxVPNService) vpnService;
                    singBoxService.setSystemProxyAvailable(true);
                    singBoxService.setSystemProxyEnabled(true);
                }
                
                List<String> bypassDomains = new ArrayList<>();
                StringIterator bypassIterator = options.getHTTPProxyBypassDomain();
                while (bypassIterator.hasNext()) {
                    bypassDomains.add(bypassIterator.next());
                }
                
                ProxyInfo proxyInfo = ProxyInfo.buildDirectProxy(options.getHTTPProxyServer(), 
                        options.getHTTPProxyServerPort(), bypassDomains);
                builder.setHttpProxy(proxyInfo);
                logToUnity("已配置HTTP代理: " + options.getHTTPProxyServer() + ":" + options.getHTTPProxyServerPort());
            } else {
                // Disable system proxy
                if (vpnService instanceof SingBoxVPNService) {
                    SingBoxVPNService singBoxService = (SingBoxVPNService) vpnService;
                    singBoxService.setSystemProxyAvailable(false);
                    singBoxService.setSystemProxyEnabled(false);
                }
            }

            // Establish the TUN interface
            android.os.ParcelFileDescriptor pfd = builder.establish();
            if (pfd == null) {
                throw new RuntimeException("android: application is not prepared or is revoked");
            }

            // Keep a reference to the TUN ParcelFileDescriptor
            Log.d(TAG, "Saving TUN ParcelFileDescriptor");
            
            // Short delay before saving the descriptor
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Ignore interruption
            }
            
            // The descriptor is stored before anything else can fail. If a later step throws, it
            // stays stored and the next openTun or closeTunFd closes it.
            this.tunParcelFd = pfd;
            
            // Get the file descriptor number
            int fd = pfd.getFd();
            logToUnity("TUN接口已打开，文件描述符: " + fd);
            Log.d(TAG, "TUN fd: " + fd);
            
            // Notify VPN service that TUN interface was successfully opened
            Log.d(TAG, "About to call sendVPNStartResult(true)");
            // A start result is sent only on success and only to a SingBoxVPNService. No failure
            // path in this method reports a false result.
            if (vpnService instanceof SingBoxVPNService) {
                Log.d(TAG, "vpnService is SingBoxVPNService, calling sendVPNStartResult");
                ((SingBoxVPNService) vpnService).sendVPNStartResult(true);
                Log.d(TAG, "sendVPNStartResult called");
            } else {
                Log.w(TAG, "vpnService is not SingBoxVPNService, cannot send start result");
            }
            
            return fd;
        } catch (Exception e) {
            logToUnity("打开TUN接口错误: " + e.getMessage());
            Log.e(TAG, "Error opening TUN interface", e);
            return -1;
        }
    }

    @Override
    public WIFIState readWIFIState() {
        Log.d(TAG, "readWIFIState");
        if (wifiManager == null) {
            return null;
        }
        
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return Libbox.newWIFIState("", "");
            }
            
            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();
            
            // Handle <unknown ssid> case
            if ("<unknown ssid>".equals(ssid)) {
                return Libbox.newWIFIState("", "");
            }
            
            // Remove quotes from SSID if present
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // Android reports a UTF-8 SSID wrapped in double quotes, for example "\"HomeNet\""
                // becomes HomeNet. An SSID without quotes is passed through as it is.
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            
            return Libbox.newWIFIState(ssid, bssid);
        } catch (Exception e) {
            Log.e(TAG, "Error reading WiFi state", e);
            return Libbox.newWIFIState("", "");
        }
    }

    @Override
    public void startDefaultInterfaceMonitor(io.nekohasekai.libbox.InterfaceUpdateListener listener) {
        Log.d(TAG, "startDefaultInterfaceMonitor");
        // Use the static DefaultNetworkMonitor
        DefaultNetworkMonitor.setListener(listener);
        DefaultNetworkMonitor.start();
        logToUnity("默认网络监控已启用");
    }

    @Override
    public void sendNotification(Notification notification) {
        // Only logs the title; the notification itself is not shown.
        Log.d(TAG, "sendNotification: " + notification.getTitle());
        // Notifications not implemented
    }

    /**
     * Reads every entry in AndroidCAStore, Base64-encodes each certificate's DER bytes and wraps
     * them in PEM markers, one string per certificate. Failures on single entries skip only those
     * entries. A failure to open or load the store returns an empty iterator.
     */
    @Override
    public StringIterator systemCertificates() {
        Log.d(TAG, "systemCertificates");
        List<String> certificates = new ArrayList<>();
        
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (keyStore != null) {
                // An Android KeyStore must be loaded, here with no stream and no password, before
                // aliases can be read. Without this step aliases throws.
                keyStore.load(null, null);
                Enumeration<String> aliases = keyStore.aliases();
                if (aliases != null) {
                    while (aliases.hasMoreElements()) {
                        try {
                            String alias = aliases.nextElement();
                            if (alias == null || alias.isEmpty()) continue;
                            
                            // An entry that is not an X509Certificate throws ClassCastException,
                            // which the outer per-entry catch logs before moving on.
                            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                            if (cert != null) {
                                try {
                                    byte[] encodedCert = cert.getEncoded();
                                    if (encodedCert != null && encodedCert.length > 0) {
                                        // NO_WRAP keeps the body on one line instead of the usual
                                        // 64-character PEM lines, so each string has exactly three
                                        // lines.
                                        String certString = Base64.encodeToString(encodedCert, Base64.NO_WRAP);
                                        if (certString != null && !certString.isEmpty()) {
                                            // Wrap the Base64 body in PEM markers
                                            certificates.add("-----BEGIN CERTIFICATE-----\n" + certString + "\n-----END CERTIFICATE-----");
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Error encoding certificate: " + alias, e);
                                    // Continue with other certificates
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error processing certificate entry", e);
                            // Continue with other certificates
                        }
                    }
                    logToUnity("已加载 " + certificates.size() + " 个系统证书");
                } else {
                    Log.w(TAG, "KeyStore aliases enumeration is null");
                }
            } else {
                Log.w(TAG, "KeyStore is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading system certificates", e);
            logToUnity("加载系统证书错误: " + e.getMessage());
            // Continue with empty certificates list
        }
        
        return new StringIteratorImpl(certificates);
    }

    // StringIterator implementation
    private static class StringIteratorImpl implements StringIterator {
        private final List<String> values;
        private int index = 0;

        public StringIteratorImpl(List<String> values) {
            this.values = values;
        }

        @Override
        public boolean hasNext() {
            return index < values.size();
        }

        @Override
        public String next() {
            return values.get(index++);
        }

        @Override
        public int len() {
            return values.size();
        }
    }

    // NetworkInterfaceIterator implementation
    private static class NetworkInterfaceIteratorImpl implements NetworkInterfaceIterator {
        private final List<io.nekohasekai.libbox.NetworkInterface> interfaces;
        private int index = 0;

        public NetworkInterfaceIteratorImpl(List<io.nekohasekai.libbox.NetworkInterface> interfaces) {
            this.interfaces = interfaces;
        }

        @Override
        public boolean hasNext() {
            return index < interfaces.size();
        }

        @Override
        public io.nekohasekai.libbox.NetworkInterface next() {
            return interfaces.get(index++);
        }
    }

}
