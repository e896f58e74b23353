package com.rendario.galabasesdk.utils.network;

/**
 * The device's DNS servers; NetworkUtil.getLocalDns fills what it finds.
 */
public class LocalDnsResult {
    public String dns1;
    public String dns2;
}
