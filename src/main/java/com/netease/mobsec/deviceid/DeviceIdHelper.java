/*
 * Obtains a device identifier by one of two routes: a content provider whose scheme, authority,
 * path and column names come from strings decoded by decryptString, or, when that provider is not
 * usable, a bound service reached over Binder through IOpenDeviceIdService. isProviderAvailable
 * decides the route by checking a version number in this app's manifest meta-data and then the
 * provider's signature or system flag. fetchIdInfo calls it before choosing a route. The static
 * constants are decoded at class load, so they are ready before any method runs, and every result
 * is wrapped in IdInfo.
 */
package com.netease.mobsec.deviceid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceIdHelper {

    /**
     * Returned as the id whenever the provider route yields no row. It is also compared
     * case-insensitively with the provider's id to decide the limited flag.
     */
    public static final String UNKNOWN_ID = decryptString(new char[]{},
            "");

    public static final String VERSION_META_KEY =
            decryptString(new char[]{},
                    "");

    public static final String ID_COLUMN_NAME =
            decryptString(new char[]{},
                    "");


    /**
     * Starts with no core threads and lets idle threads end after 60 seconds. ThreadPoolExecutor
     * adds threads beyond the core only when the queue is full, so tasks normally run on one
     * worker. It grows to 3 threads once 2048 tasks are waiting, and DiscardPolicy silently drops
     * any task offered after that.
     */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0,
            3,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(
                    2048
            ),
            new ThreadPoolExecutor.DiscardPolicy()
    );

    /**
     * Assembled from three decoded parts: scheme, authority and path. isProviderAvailable resolves
     * its authority and fetchIdInfo queries it.
     */
    public static final Uri PROVIDER_URI = new Uri.Builder().scheme(
                    decryptString(new char[]{},
                            ""))
            .authority(decryptString(new char[]{},
                    ""))
            .path(decryptString(new char[]{},
                    "")).build();

    /**
     * Carries only the id string; the constructor's boolean is accepted but not kept in any field.
     */
    public static final class IdInfo {
        public final String deviceId;

        public IdInfo(String deviceId, boolean limited) {
            this.deviceId = deviceId;
        }
    }

    /**
     * Checks that the app declares a recent enough provider version and that the
     * id provider is signed like this app or is a system app.
     */
    public static boolean isProviderAvailable(Context context) {
        Bundle meta;
        if (context == null || PROVIDER_URI == null) {
            return false;
        }

        boolean providerExist;
        // Inclusive lower bound: a meta-data value of 30462100 passes and 30462099 fails.
        final int minVersion = 30462100;

        if (context != null) {
            try {
                // Reads this app's own manifest meta-data, under the package name supplied by
                // Utils, not the provider package's.
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                        Utils.getPackageName(context), PackageManager.GET_META_DATA);
                if (appInfo != null && (meta = appInfo.metaData) != null) {
                    Object value = meta.get(decryptString(new char[]{},
                            ""));
                    if (value != null) {
                        // toString before parseInt accepts entries stored as either Integer or
                        // String. A non-numeric value throws NumberFormatException, which the
                        // Throwable catch turns into false.
                        int version = Integer.parseInt(value.toString());
                        providerExist = version >= minVersion;
                    } else {
                        providerExist = false;
                    }
                } else {
                    providerExist = false;
                }
            } catch (Throwable ignored) {
                providerExist = false;
            }
        } else {
            providerExist = false;
        }

        if (!providerExist) {
            return false;
        }

        final Uri uri = PROVIDER_URI;
        if (context == null || uri == null) {
            return false;
        }

        try {
            String authority = uri.getAuthority();
            if (authority == null) {
                return false;
            }

            PackageManager packageManager = context.getPackageManager();
            // Flags 0 looks up whichever installed package owns the authority. A null result,
            // meaning no package owns it, ends in false.
            ProviderInfo info = packageManager.resolveContentProvider(authority, 0);
            if (info != null) {
                ApplicationInfo applicationInfo = info.applicationInfo;
                if (applicationInfo != null) {
                    String packageName = applicationInfo.packageName;
                    if (!TextUtils.isEmpty(packageName)) {
                        // Only trust a provider signed like this app or shipped with the system
                        return packageManager.checkSignatures(context.getPackageName(), packageName)
                                == PackageManager.SIGNATURE_MATCH
                                || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)
                                == ApplicationInfo.FLAG_SYSTEM;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the id from the content provider if it is available, otherwise from the
     * bound open device id service; null when the service cannot be used.
     */
    public static IdInfo fetchIdInfo(final Context context) {
        // Provider route when the version and trust checks pass; otherwise the service-binding
        // route.
        if (isProviderAvailable(context)) {
            if (context == null || !isProviderAvailable(context)) {
                return new IdInfo(UNKNOWN_ID, true);
            }

            Cursor cursor = null;
            try {
                // A null projection and selection fetch every column of every row, but only the
                // first row is read.
                cursor = context.getContentResolver().query(
                        PROVIDER_URI, null, null, null, null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent.
                    // The catch below swallows it, and the method falls through to the UNKNOWN_ID
                    // result.
                    final int indexDeviceId = cursor.getColumnIndexOrThrow(
                            decryptString(new char[]{},
                                    ""));
                    final int indexLimited = cursor.getColumnIndexOrThrow(
                            decryptString(new char[]{},
                                    ""));
                    String deviceId = cursor.getString(indexDeviceId);
                    String limited = cursor.getString(indexLimited);
                    // The limited value is true when the id equals UNKNOWN_ID ignoring case, or
                    // when the limited column parses as true. Boolean.parseBoolean accepts only
                    // "true" in any letter case, so "1" or null gives false.
                    return new IdInfo(
                            deviceId,
                            UNKNOWN_ID.equalsIgnoreCase(deviceId) || Boolean.parseBoolean(limited)
                    );
                }
            } catch (Throwable ignored) {
            } finally {
                // Runs on every exit, including the return inside the try, so the cursor is closed
                // whichever way the query ends.
                Utils.closeQuietly(cursor);
            }

            // Reached when the cursor is null or empty, or when any step above threw.
            return new IdInfo(UNKNOWN_ID, true);
        } else {
            try {
                // The result is discarded; the call only makes a missing package throw
                // NameNotFoundException, which the catch below turns into null.
                context.getPackageManager().getPackageInfo(Utils.getPackageName(context), PackageManager.GET_META_DATA);
                final IdInfo idInfo;
                final BinderHolderConnection connection = new BinderHolderConnection();
                final Intent intent = new Intent(
                        decryptString(new char[]{},
                                "")
                );
                // Restricts the intent to that one package, so bindService can only reach a
                // service declared there.
                intent.setPackage(Utils.getPackageName(context));
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    try {
                        IBinder binder = connection.getBinder();
                        IOpenDeviceIdService service;
                        if (binder == null) {
                            service = null;
                        } else {
                            // queryLocalInterface returns the service object itself when it lives
                            // in this process, so no Parcel round trip is made. Otherwise a Proxy
                            // marshals each call over the binder.
                            IInterface localInterface = binder.queryLocalInterface("");
                            if (localInterface instanceof IOpenDeviceIdService) {
                                service = (IOpenDeviceIdService) localInterface;
                            } else {
                                service = new IOpenDeviceIdService.Stub.Proxy(binder);
                            }
                        }
                        // Any failure here, including a null service or a RemoteException, is
                        // caught and yields null.
                        idInfo = new IdInfo(service.getOaid(), service.isSupported());
                    } catch (Exception ignored) {
                        return null;
                    } finally {
                        // Unbinding runs whether or not the calls succeeded, and its own
                        // exceptions are swallowed so they cannot replace the result.
                        try {
                            context.unbindService(connection);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // bindService returned false, so no connection exists to unbind.
                    return null;
                }

                return idInfo;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return null;
        }
    }

    /**
     * Decodes the given characters in place with the key and returns them as a string.
     */
    public static String decryptString(char[] data, String key) {
        // Chars above 0xff keep their high byte and are XORed with the low byte of the key char at
        // i % keyLength. An empty key with non-empty data throws ArithmeticException from the
        // modulo.
        int keyLength = key.length();
        for (int i = 0; i < data.length; i++) {
            char current = data[i];
            if (current > '\u00ff') {
                data[i] = (char) ((current ^ (0xff & key.charAt(i % keyLength))) & 0xffff);
            } else {
                // Byte-range chars pass through several steps, all masked to 8 bits: rotate right
                // by one bit (0x03 becomes 0x81), mix with the index, add 148, rotate right by one
                // again, subtract 108 and rotate left by five. The result is then XORed with the
                // key char.
                int rotated = ((current << 7) | (current >> 1)) & 0xff;
                int mixed = (((((rotated + i) & 0xff) ^ i) & 0xff) + 148) & 0xff;
                int shifted = ((((mixed << 7) & 0xff) ^ ((mixed >> 1) & 0xff)) - 108) & 0xff;
                data[i] = (char) (((((shifted << 5) & 0xff) | ((shifted >> 3) & 0xff))
                        ^ key.charAt(i % keyLength)) & 0xff);
            }
        }
        // The caller's array is overwritten in place and holds the decoded text afterwards.
        return new String(data);
    }

}
