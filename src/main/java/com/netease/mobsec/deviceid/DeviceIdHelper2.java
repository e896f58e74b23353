/*
 * Chooses a way to look up a device identifier based on manufacturer, brand, product, Android
 * version and system properties, and returns whatever that lookup yields or null. getDeviceId
 * first handles one manufacturer on Android Q and later by binding a vendor service and reading
 * the identifier over a binder. Otherwise, a device that fails several manufacturer, brand and
 * property tests enters an ordered chain of vendor checks, where the first true condition picks a
 * DeviceIdentifiers, ServiceIdProvider or OaidProvider lookup. A device that passes any of those
 * tests instead reads a cached identifier from global settings or SettingsIdStore.
 */
package com.netease.mobsec.deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceIdHelper2 {
    /**
     * The Build values are upper-cased once at class load, so every equals comparison below is
     * against upper-case text.
     */
    public static final String MANUFACTURER = Build.MANUFACTURER.toUpperCase();
    public static final String BRAND = Build.BRAND.toUpperCase();
    public static final String PRODUCT = Build.PRODUCT.toUpperCase();
    /**
     * Q is API 29 and P is API 28; most branches below need Q, a few only need P, and one checks
     * API 32 directly.
     */
    public static final boolean isAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    public static final boolean isAndroidP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    /**
     * Throws when called on the main thread, because the lookups below bind services and make
     * blocking binder calls; on the first path every other failure is swallowed and gives null.
     */
    public static String getDeviceId(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalArgumentException(decodeString(new char[]{}, ""));
        if (decodeString(new char[]{}, "").equals(MANUFACTURER) && isAndroidQ) {
            String appOAID = null;
            try {
                // The vendor package is looked up before binding; if it is not installed,
                // getPackageInfo throws and the outer catch returns null without trying to bind.
                context.getPackageManager().getPackageInfo(DeviceIdentifiers.decodeString(new char[]{}, ""), 0);
                Intent intent = new Intent();
                intent.setAction(DeviceIdentifiers.decodeString(new char[]{}, ""));
                intent.setComponent(new ComponentName(DeviceIdentifiers.decodeString(new char[]{}, ""),
                        DeviceIdentifiers.decodeString(new char[]{}, "")));
                IdServiceConnection serviceConnection = new IdServiceConnection();
                // bindService returns before the connection exists, so the binder comes from
                // IdServiceConnection.getBinder; the finally block unbinds whether or not the
                // remote call succeeded.
                if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    try {
                        IBinder binder = serviceConnection.getBinder();
                        IdBinderInterface service;
                        if (binder == null) {
                            service = null;
                        } else {
                            // queryLocalInterface returns the service object itself when it lives
                            // in this process; otherwise a Stub.Proxy wraps the remote binder and
                            // marshals the call.
                            IInterface localInterface = binder.queryLocalInterface("");
                            service = localInterface instanceof IdBinderInterface
                                    ? (IdBinderInterface) localInterface
                                    : new IdBinderInterface.Stub.Proxy(binder);
                        }
                        appOAID = service.getIdentifier();
                    } catch (Exception e) {
                    } finally {
                        try {
                            context.unbindService(serviceConnection);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    context.unbindService(serviceConnection);
                }
            } catch (Exception e) {
            }
            return appOAID;
        }
        // Any match among these tests skips the vendor chain and goes to the cached-settings path
        // in the else branch.
        if (!decodeString(new char[]{}, "").equals(MANUFACTURER) && !decodeString(new char[]{}, "").equals(MANUFACTURER) && !decodeString(new char[]{}, "").equals(BRAND) && !decodeString(new char[]{}, "").equals(BRAND) && TextUtils.isEmpty(DeviceIdentifiers.getSystemProperty(decodeString(new char[]{}, ""), ""))) {
            String vendorOAID = null;
            // Only the first true condition in this chain runs, so a device that matches several
            // tests uses the earliest one.
            if (isMainVendor() && isAndroidQ) {
                vendorOAID = DeviceIdentifiers.queryVendorIdService(context);
            } else if (decodeString(new char[]{}, "").equals(MANUFACTURER) && isAndroidQ) {
                vendorOAID = DeviceIdentifiers.getProviderId(context);
            } else if (decodeString(new char[]{}, "").equals(MANUFACTURER) && isAndroidQ) {
                vendorOAID = DeviceIdentifiers.getProviderBundleId(context);
            } else if (isLegacyDevice() && isAndroidQ) {
                vendorOAID = ServiceIdProvider.getServiceOaid(context);
            } else if (decodeString(new char[]{}, "").equals(MANUFACTURER) && isAndroidQ) {
                vendorOAID = DeviceIdentifiers.querySupplierIdService(context);
            } else if (hasVendorProperty() && isAndroidP) {
                vendorOAID = OaidProvider.readProviderValue(context);
            } else if ((isOtherVendor() || hasSystemProperty()) && isAndroidP) {
                vendorOAID = DeviceIdentifiers.getReflectedId(context);
            } else if (decodeString(new char[]{}, "").equals(MANUFACTURER) && isAndroidQ) {
                vendorOAID = DeviceIdentifiers.getConstructorReflectedId(context);
                // A result that is null or shorter than 32 characters counts as unusable, so a
                // 16-character value falls back to the service query.
                if (vendorOAID == null || vendorOAID.length() < 32) {
                    vendorOAID = DeviceIdentifiers.queryOaidService(context);
                }
            } else if (!decodeString(new char[]{}, "").equals(MANUFACTURER) && !hasMatchingProperty() || !isAndroidQ) {
                if (isBrandVendor() && isAndroidQ) {
                    vendorOAID = DeviceIdentifiers.getSecureDeviceId(context);
                } else if (isSpecialVendor() && isAndroidQ) {
                    vendorOAID = DeviceIdentifiers.getGlobalDeviceId(context);
                } else if (decodeString(new char[]{}, "").equals(MANUFACTURER) && isAndroidQ) {
                    vendorOAID = DeviceIdentifiers.queryAppSetIdService(context);
                } else if (decodeString(new char[]{}, "").equals(MANUFACTURER) && isAndroidQ) {
                    vendorOAID = DeviceIdentifiers.getKeyguardId(context);
                } else if (hasIdProperty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                    vendorOAID = DeviceIdentifiers.getSecureSettingValue(context);
                }
            } else {
                // Reached only on Q or later when the manufacturer test matches or
                // hasMatchingProperty holds.
                vendorOAID = DeviceIdentifiers.queryServiceIdentifier(context);
            }
            return vendorOAID;
        } else {
            String prefetchedId = null;
            SettingsIdStore.CachedId settingsId = null;
            // identifier stored in global settings; a background task refreshes it
            try {
                // Both the identifier and its flag must be non-empty; only then is a refresh
                // queued on the SettingsIdStore executor, and the settings value is returned
                // without waiting for it.
                String id = Settings.Global.getString(context.getContentResolver(), SettingsIdStore.ID_KEY);
                String flag = Settings.Global.getString(context.getContentResolver(), SettingsIdStore.FLAG_KEY);
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(flag)) {
                    SettingsIdStore.EXECUTOR.execute(new SettingsIdRefreshTask(context));
                    settingsId = new SettingsIdStore.CachedId(id, Boolean.parseBoolean(flag));
                }
            } catch (Throwable ignored) {
            }
            // A failed or incomplete settings read leaves settingsId null, so the identifier is
            // loaded from SettingsIdStore instead.
            if (settingsId == null) {
                settingsId = SettingsIdStore.loadCachedId(context);
            }
            if (settingsId != null)
                prefetchedId = settingsId.id;
            return prefetchedId;
        }
    }

    // decodes an obfuscated string constant
    public static String decodeString(char[] c, String s) {
        // Each char of c is rewritten in place, keyed by s cyclically, and then copied into the
        // returned String; s must be non-empty whenever c is non-empty, because i % l divides by
        // its length.
        int l = s.length();
        for (int i = 0; i < c.length; i++) {
            int v = c[i];
            // Chars above one byte are only XORed with the low byte of the key char; byte-sized
            // chars go through the rotate, add and subtract sequence below before the same key
            // XOR.
            if (v > 255) {
                int k = 255 & s.charAt(i % l);
                v = 65535 & (v ^ k);
            } else {
                // Masking with 255 after each step keeps v in one byte so the additions wrap; with
                // v = 3 and i = 0, the rotate gives 129, and 129 + 254 wraps to 127.
                v = ((((((((v << 7) | (v >> 1)) & 255) + i) & 255) ^ i) & 255) + 254) & 255;
                // Bit 0 moves to bit 7 and the other bits shift right, a one-bit right rotate
                // within the byte.
                v = ((v << 7) & 255) ^ ((v >> 1) & 255);
                v = (v - 2) & 255;
                // A three-bit right rotate within the byte, followed by the key XOR.
                v = ((((v << 5) & 255) | ((v >> 3) & 255)) & 255) ^ (255 & s.charAt(i % l));
            }
            c[i] = (char) v;
        }
        return new String(c);
    }

    public static boolean isSpecialVendor() {
        return decodeString(new char[]{}, "").equals(MANUFACTURER) || decodeString(new char[]{}, "").equals(BRAND);
    }

    public static boolean hasMatchingProperty() {
        // The property must be non-empty and equal the expected value, ignoring case.
        String prop = DeviceIdentifiers.getSystemProperty(decodeString(new char[]{}, ""), decodeString(new char[]{}, ""));
        return !TextUtils.isEmpty(prop) && decodeString(new char[]{}, "").equalsIgnoreCase(prop);
    }

    public static boolean isMainVendor() {
        return decodeString(new char[]{}, "").equals(MANUFACTURER) || decodeString(new char[]{}, "").equals(MANUFACTURER) || decodeString(new char[]{}, "").equals(BRAND);
    }

    public static boolean hasSystemProperty() {
        return !TextUtils.isEmpty(DeviceIdentifiers.getSystemProperty(decodeString(new char[]{}, ""), ""));
    }

    public static boolean hasIdProperty() {
        // True when the property is set, even if the manufacturer does not match.
        return !TextUtils.isEmpty(DeviceIdentifiers.getSystemProperty(decodeString(new char[]{}, ""), "")) || decodeString(new char[]{}, "").equals(MANUFACTURER);
    }

    public static boolean isLegacyDevice() {
        // Besides the manufacturer checks, a PRODUCT prefix or a non-empty system property also
        // marks the device.
        return decodeString(new char[]{}, "").equals(MANUFACTURER) || decodeString(new char[]{}, "").equals(MANUFACTURER) || decodeString(new char[]{}, "").equals(MANUFACTURER) || PRODUCT.startsWith(decodeString(new char[]{}, "")) || !TextUtils.isEmpty(DeviceIdentifiers.getSystemProperty(decodeString(new char[]{}, ""), ""));
    }

    public static boolean isBrandVendor() {
        return decodeString(new char[]{}, "").equals(BRAND) || decodeString(new char[]{}, "").equals(MANUFACTURER);
    }

    public static boolean hasVendorProperty() {
        // Either the manufacturer match or a set system property is enough.
        return decodeString(new char[]{}, "").equals(MANUFACTURER) || !TextUtils.isEmpty(DeviceIdentifiers.getSystemProperty(decodeString(new char[]{}, ""), ""));
    }

    public static boolean isOtherVendor() {
        return decodeString(new char[]{}, "").equals(MANUFACTURER) || decodeString(new char[]{}, "").equals(MANUFACTURER) || decodeString(new char[]{}, "").equals(MANUFACTURER) || decodeString(new char[]{}, "").equals(BRAND);
    }
}
