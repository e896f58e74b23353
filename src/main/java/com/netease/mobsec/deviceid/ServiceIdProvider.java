/*
 * Fetches an identifier from a separate provider app over a bound service, passing this app's
 * package name and a hex digest of its first signing certificate. getServiceOaid checks that the
 * provider package is installed with a positive version code, binds its service, wraps the binder
 * as IdProviderInterface and hands it to queryIdentifier, which builds the signature hash with
 * getSignatureHash. Each failure ends in null rather than an exception.
 */
package com.netease.mobsec.deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import java.security.MessageDigest;

public class ServiceIdProvider {

    /**
     * Decoded once at class load; if MessageDigest does not support this name, getSignatureHash
     * returns null.
     */
    public static final String DIGEST_ALGORITHM = decodeString(new char[]{}, "");

    /**
     * Unlike DeviceIdHelper2.getDeviceId, returns null on the main thread instead of throwing;
     * because the method is synchronized on the class, concurrent callers bind one at a time.
     */
    public static synchronized String getServiceOaid(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper())
            return null;

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(decodeString(new char[]{}, ""), 0);
            // getLongVersionCode exists from API 28, so older releases read the int versionCode; a
            // version below 1 counts as unusable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (packageInfo == null || packageInfo.getLongVersionCode() < 1) {
                    return null;
                }
            } else {
                if (packageInfo == null || packageInfo.versionCode < 1) {
                    return null;
                }
            }
        } catch (Exception e) {
            // provider package not available
            return null;
        }

        String oaid = null;

        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    decodeString(new char[]{}, ""),
                    decodeString(new char[]{}, "")
            ));
            intent.setAction(decodeString(new char[]{}, ""));
            IdServiceConnection conn = new IdServiceConnection();
            // Only a successful bind is unbound in finally; if bindService returns false, oaid
            // stays null.
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = conn.getBinder();
                    IdProviderInterface provider;
                    if (binder == null) {
                        provider = null;
                    } else {
                        IInterface localInterface = binder.queryLocalInterface("");
                        provider = localInterface instanceof IdProviderInterface
                                ? (IdProviderInterface) localInterface
                                : new IdProviderInterface.Stub.Proxy(binder);
                    }
                    oaid = queryIdentifier(provider, context);
                } catch (Exception e) {
                    // provider call failed, do nothing
                } finally {
                    try {
                        context.unbindService(conn);
                    } catch (Exception ex) {
                        // unbind service failed, do nothing
                    }
                }
            }
        } catch (Exception e) {
            // binding failed, do nothing
        }
        return oaid;
    }

    public static String getSignatureHash(Context context, String packageName) {
        Signature[] signatures = null;
        try {
            // Only the first entry of the signature array is hashed, so an app with several
            // signers is identified by its first.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        } catch (Exception e) {
            // get signatures failed, do nothing
        }
        if (signatures == null || signatures.length <= 0) {
            return null;
        }
        byte[] sign = signatures[0].toByteArray();
        try {
            byte[] digest = MessageDigest.getInstance(DIGEST_ALGORITHM).digest(sign);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // OR-ing 0x100 forces three hex digits, so substring(1, 3) keeps a zero-padded
                // pair; byte 0x0A becomes "10a" and then "0a".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
            // getMessageDigest failed, do nothing
        }
        return null;
    }

    public static String queryIdentifier(IdProviderInterface provider, Context context) {
        if (provider == null) {
            return null;
        }
        String identifier = null;
        try {
            String packageName = context.getPackageName();
            String signHash = getSignatureHash(context, packageName);
            // signHash is null when the signatures could not be read or hashed, and it is passed
            // on unchanged.
            identifier = provider.getIdentifier(packageName, signHash, decodeString(new char[]{}, ""));
        } catch (Exception e) {
            // query failed, do nothing
        }
        // An empty reply is turned into null, so callers only need a null check.
        if (TextUtils.isEmpty(identifier)) {
            identifier = null;
        }
        return identifier;
    }

    // decodes an obfuscated string constant
    public static String decodeString(char[] c, String s) {
        // Same per-char transform as DeviceIdHelper2.decodeString but with add and subtract
        // constants 35 and 221 instead of 254 and 2, so the two give different output for the same
        // input.
        int l = s.length();
        for (int i = 0; i < c.length; i++) {
            int v = c[i];
            if (v > 255) {
                int k = 255 & s.charAt(i % l);
                v = 65535 & (v ^ k);
            } else {
                v = ((((((((v << 7) | (v >> 1)) & 255) + i) & 255) ^ i) & 255) + 35) & 255;
                v = ((v << 7) & 255) ^ ((v >> 1) & 255);
                v = (v - 221) & 255;
                v = ((((v << 5) & 255) | ((v >> 3) & 255)) & 255) ^ (255 & s.charAt(i % l));
            }
            c[i] = (char) v;
        }
        return new String(c);
    }
}
