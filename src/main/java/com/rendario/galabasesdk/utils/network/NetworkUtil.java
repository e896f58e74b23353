/*
 * Reports the device's connection type, local IP address, DNS servers, WiFi gateway, operator,
 * proxy and VPN state using the Android connectivity, WiFi and telephony services. Most lookups
 * start from getNetworkType, which passes the active NetworkInfo through parseNetworkType to get
 * one of the TYPE_ constants, and that result picks which service answers. getIpAddress and
 * getLocalDns branch on WiFi versus everything else, and getLocalDns falls back to running getprop
 * in a shell. registerNetworkCallback is the only place that writes the shared sNetworkType field.
 * Every static method takes a Context and keeps no other state between calls.
 */
package com.rendario.galabasesdk.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    public static final String DEFAULT_IP_ADDRESS = "0.0.0.0";

    public static final int TYPE_UNREACHABLE = -1;
    public static final int TYPE_UNKNOWN = 0;

    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;
    public static final int TYPE_5G = 5;

    /**
     * Last type computed in onAvailable; volatile so a value written on the connectivity callback
     * thread is visible to readers on other threads.
     */
    private static volatile int sNetworkType;
    /**
     * Listens to networks with a WiFi or cellular transport; the callback captures
     * connectivityManager, so the registration lasts as long as the system keeps it.
     */
    public static void registerNetworkCallback(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder request = new NetworkRequest.Builder();
        request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        connectivityManager.registerNetworkCallback(request.build(),new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Reads the active network instead of the Network argument, so the stored type
                // reflects whatever the system currently prefers when any matching network
                // appears.
                int networkType = parseNetworkType(connectivityManager.getActiveNetworkInfo());
                Log.d(TAG, "networkType: "+networkType);
                sNetworkType = networkType;
                Log.d(TAG, "onAvailable, " +
                        "当前网络类型：" + getNetworkTypeName(networkType));
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Network[] allNetworks = connectivityManager.getAllNetworks();
                // Only logs: it takes the first entry of getAllNetworks as the current one, or
                // TYPE_UNREACHABLE when none are left, and does not update sNetworkType.
                int networkType = allNetworks.length > 0 ? parseNetworkType(connectivityManager.getNetworkInfo(allNetworks[0])) : TYPE_UNREACHABLE;
                Log.e(TAG, "onLost, " +
                        "当前网络类型：" + getNetworkTypeName(networkType));
            }
        });
    }

    /**
     * Maps a NetworkInfo to the TYPE_ constants: null gives TYPE_UNREACHABLE, WiFi gives
     * TYPE_WIFI, and mobile is graded by subtype. For example, a mobile NetworkInfo with subtype
     * NETWORK_TYPE_LTE returns TYPE_4G (4).
     */
    private static int parseNetworkType(NetworkInfo activeNetworkInfo){
        if (activeNetworkInfo == null) {
            return TYPE_UNREACHABLE;
        }
        int type = activeNetworkInfo.getType();
        if (type == ConnectivityManager.TYPE_MOBILE){
            int subtype = activeNetworkInfo.getSubtype();
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return TYPE_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return TYPE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return TYPE_4G;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return TYPE_5G;
                // Mobile subtypes not listed above, such as HSPA or HSPAP, land here and count as
                // TYPE_UNKNOWN.
                default: {
                    return TYPE_UNKNOWN;
                }
            }
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        } else {
            return TYPE_UNKNOWN;
        }
    }

    public static String getNetworkTypeName(Context context) {
        return getNetworkTypeName(getNetworkType(context));
    }

    /**
     * TYPE_UNKNOWN has no case of its own and shares the default label with any unrecognised
     * value; TYPE_UNREACHABLE returns the no-network label.
     */
    public static String getNetworkTypeName(int networkType) {
        switch (networkType)
        {
            case TYPE_UNREACHABLE:{
                return "无网络";
            }
            case TYPE_WIFI: {
                return "WiFi";
            }
            case TYPE_2G:{
                return "2G";
            }
            case TYPE_3G:{
                return "3G";
            }
            case TYPE_4G:{
                return "4G";
            }
            case TYPE_5G:{
                return "5G";
            }
            default:{
                return "未知的网络";
            }
        }
    }

    public static int getNetworkType(Context context){

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return parseNetworkType(connectivityManager.getActiveNetworkInfo());
    }

    /**
     * Unknown and every cellular type take the interface scan, so a device on Ethernet or another
     * transport is also answered by getIpAddressByMobile.
     */
    public static String getIpAddress(Context context) {
        switch (getNetworkType(context))
        {
            case TYPE_UNREACHABLE:{
                return DEFAULT_IP_ADDRESS;
            }
            case TYPE_WIFI:{
                return getIpAddressByWiFi(context);
            }
            default:{
                return getIpAddressByMobile();
            }
        }
    }

    private static String getIpAddressByWiFi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            try {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    return intToIpAddress(wifiInfo.getIpAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return DEFAULT_IP_ADDRESS;
    }

    private static String intToIpAddress(int ip) {
        return String.format(Locale.US, "%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));
    }

    /**
     * Returns the first non-loopback IPv4 address found across all interfaces, in the order the
     * system enumerates them; any exception or no match yields DEFAULT_IP_ADDRESS.
     */
    private static String getIpAddressByMobile() {
        try {
            // getNetworkInterfaces can return null when the device has no interfaces, hence the
            // null test in the loop condition.
            for (Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration != null
                    && enumeration.hasMoreElements(); ) {
                NetworkInterface nif = enumeration.nextElement();
                for (Enumeration<InetAddress> inetAddresses = nif.getInetAddresses(); inetAddresses
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String ip = inetAddress.getHostAddress();
                        if (!TextUtils.isEmpty(ip)) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DEFAULT_IP_ADDRESS;
    }

    /**
     * Fills a new LocalDnsResult; with WiFi active it reads DhcpInfo, otherwise LinkProperties of
     * the active network, and the getprop shell query runs only as a last resort. Fields not found
     * are left as LocalDnsResult initialises them.
     */
    public static LocalDnsResult getLocalDns(Context context) throws Exception {
        LocalDnsResult localDnsResult = new LocalDnsResult();
        int networkType = getNetworkType(context);
        boolean hasResult = false;
        switch (networkType)
        {
            case TYPE_WIFI:{
                // wifi连接
                hasResult = getLocalDnsByWifiManager(context,localDnsResult);
                break;
            }
            default:{
                hasResult = getLocalDnsByLinkProperties(context,localDnsResult);
                break;
            }
        }

        // With no network the getprop query is skipped even when LinkProperties gave nothing, so
        // an unreachable device never spawns a shell process.
        if (networkType != TYPE_UNREACHABLE && !hasResult){
            getLocalDnsByGetPropCommand(localDnsResult);
        }
        return localDnsResult;
    }

    private static boolean getLocalDnsByWifiManager(Context context,LocalDnsResult localDnsResult) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                localDnsResult.dns1 = intToIpAddress(dhcpInfo.dns1);
                localDnsResult.dns2 = intToIpAddress(dhcpInfo.dns2);
                return true;
            }
        }
        return false;
    }

    /**
     * Success depends only on having at least one DNS server; a second server is optional and
     * fills dns2 when present.
     */
    private static boolean getLocalDnsByLinkProperties(Context context,LocalDnsResult localDnsResult) {
        boolean hasResult = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
                if (linkProperties != null) {
                    List<InetAddress> dnses = linkProperties.getDnsServers();
                    int count = dnses.size();
                    if (count >= 1) {
                        String dns = dnses.get(0).getHostAddress();
                        localDnsResult.dns1 = dns == null ? DEFAULT_IP_ADDRESS : dns;
                        hasResult = true;
                    }
                    if (count >= 2) {
                        String dns = dnses.get(1).getHostAddress();
                        localDnsResult.dns2 = dns == null ? DEFAULT_IP_ADDRESS : dns;
                    }
                }
            }
        }
        return hasResult;
    }

    /**
     * 尝试通过getprop命令获取DNS
     */
    private static void getLocalDnsByGetPropCommand(LocalDnsResult localDnsResult) {
        List<String> dnses = new ArrayList<>();
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            // Both properties are printed by one shell, one line each, and the first two non-empty
            // lines become dns1 and dns2.
            process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "getprop net.dns1; getprop net.dns2"});
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // Blank lines are dropped, so if net.dns1 prints nothing the net.dns2 value moves
                // up into dns1.
                if (!TextUtils.isEmpty(line)) {
                    dnses.add(line.trim());
                }
            }
            // The output is read to the end before waiting, so the child cannot block on a full
            // pipe while this thread waits for it.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader is closed and the process destroyed on every path, including after an
            // exception from exec or readLine.
            IoUtil.closeQuietly(bufferedReader);
            if (process != null) {
                process.destroy();
            }
        }
        int count = dnses.size();
        if (count >= 1) {
            String dns = dnses.get(0);
            localDnsResult.dns1 = dns == null ? DEFAULT_IP_ADDRESS : dns;
        }
        if (count >= 2) {
            String dns = dnses.get(1);
            localDnsResult.dns2 = dns == null ? DEFAULT_IP_ADDRESS : dns;
        }
    }

    /**
     * Reads the gateway from DhcpInfo without checking the network type, using the same
     * low-byte-first conversion as the IP address.
     */
    public static String getGateWayInWiFi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                return intToIpAddress(dhcpInfo.gateway);
            }
        }
        return DEFAULT_IP_ADDRESS;
    }

    /**
     * 获取网络运营商名称
     */
    public static String getNetworkOperatorName(Context context) {
        // Returns the TelephonyManager result unchanged, or an empty string when the service is
        // unavailable.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getNetworkOperatorName();
        }
        return "";
    }

    /**
     * 获取网络运营商代码
     */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getNetworkOperator();
        }
        return "";
    }

    /**
     * 是否设置了WiFi代理
     */
    public static boolean isWifiProxy(Context context) {
        try {
            String proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            // A missing port becomes -1 and yields false; a non-numeric port throws
            // NumberFormatException, which is logged and also yields false.
            int proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
            return !TextUtils.isEmpty(proxyAddress) && proxyPort != -1;
        } catch (Exception e) {
            GalaLogManager.e(e);
            return false;
        }
    }

    /**
     * 判断当前是否使用VPN
     */
    public static boolean isVPN(Context context) {
        try {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(null != connectivityManager) {
                final Network activeNetwork = connectivityManager.getActiveNetwork();
                if(null != activeNetwork) {
                    final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    // Only the active network's capabilities are checked; a null capabilities
                    // object throws inside the try and ends in the false return below.
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
            }else{
                GalaLogManager.e(TAG, "获取ConnectivityManager失败");
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return false;
    }
}
