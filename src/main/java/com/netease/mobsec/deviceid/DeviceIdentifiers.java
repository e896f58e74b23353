/*
 * Collects device and app identifiers from many sources: vendor identifier services reached over
 * Binder, content providers, secure and global settings, system properties, and hidden platform
 * methods reached by reflection. Most getters catch their own failures and return null or a
 * fallback value, so a caller can try one source after another. Package, component, action, key
 * and method names pass through the decodeString helpers, which rewrite a char array in place. The
 * Binder queries all follow one order: check that the target package is present, bind, resolve the
 * interface, make one call, then unbind. bindAndReadInfo is the exception: it throws instead of
 * returning null and must run off the main thread.
 */
package com.netease.mobsec.deviceid;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;

/**
 * A stateless set of static helpers. No fields are kept, so every call works only on its arguments
 * and on what it reads from the system.
 */
public class DeviceIdentifiers {
    /**
     * Copies the stream into memory in 1024-byte reads until read returns -1. If an IOException
     * occurs, the method returns null and drops any bytes already read.
     */
    public static byte[] readStreamToBytes(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int len = inputStream.read(buffer, 0, 1024);
                if (len == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            byteArrayOutputStream = null;
        } finally {
            // closeAllQuietly is called here with no arguments, so it closes nothing. The caller
            // still owns inputStream and must close it.
            closeAllQuietly();
        }
        if (byteArrayOutputStream == null) {
            return null;
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Asks one vendor identifier service for its OAID and returns null when the package is
     * missing, the start or bind fails, or the remote call throws.
     */
    public static String queryOaidService(Context context) {
        String oaid = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. The outer
            // catch turns that into a null result before any service is touched.
            context.getPackageManager().getPackageInfo(decodeStringO(new char[]{}, ""), 0);
            // The service is started before it is bound. Both steps use the same component and
            // action, but this start also sends an extra boolean flag.
            if (!startIdService(context)) {
                return null;
            }
            Intent intent = new Intent();
            intent.setClassName(decodeStringO(new char[]{}, ""), decodeStringO(new char[]{}, ""));
            intent.setAction(decodeStringO(new char[]{}, ""));
            intent.putExtra(decodeStringO(new char[]{}, ""), context.getPackageName());
            IdServiceConnection connection = new IdServiceConnection();
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // How IdServiceConnection supplies the binder is defined elsewhere. A null
                    // binder leaves the interface null, so the call below throws
                    // NullPointerException, which the Exception handler swallows.
                    IBinder binder = connection.getBinder();
                    OaidInterface oaidInterface;
                    if (binder == null) {
                        oaidInterface = null;
                    } else {
                        IInterface iInterface = binder.queryLocalInterface("");
                        // Uses the local object directly when the binder is in the same process
                        // and already has the expected type. Otherwise the binder is wrapped in
                        // the generated Stub.Proxy so that calls go over IPC.
                        if (iInterface == null || !(iInterface instanceof OaidInterface)) {
                            oaidInterface = new OaidInterface.Stub.Proxy(binder);
                        } else {
                            oaidInterface = (OaidInterface) iInterface;
                        }
                    }
                    oaid = oaidInterface.getOaid();
                } catch (Exception e) {
                } catch (Throwable th) {
                    try {
                        context.unbindService(connection);
                    } catch (Exception e) {
                    }
                    throw th;
                }
                // Runs after a successful call and also after a swallowed Exception, so a
                // successful bind is matched by exactly one unbind on every path that stays inside
                // the method.
                context.unbindService(connection);
            }
        } catch (Exception e) {
        }
        return oaid;
    }

    /**
     * Works like queryOaidService but without the start step, and passes the caller's package name
     * to getAppSetId. The local is named oaid, but it holds whatever getAppSetId returns.
     */
    public static String queryAppSetIdService(Context context) {
        String oaid = null;
        try {
            context.getPackageManager().getPackageInfo(decodeStringJ(new char[]{}, ""), 0);
            Intent intent = new Intent();
            // An explicit ComponentName is needed here. Since Android 5.0, bindService rejects
            // implicit intents.
            intent.setComponent(new ComponentName(decodeStringJ(new char[]{}, ""), decodeStringJ(new char[]{}, "")));
            IdServiceConnection connection = new IdServiceConnection();
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = connection.getBinder();
                    AppSetIdInterface appSetIdInterface;
                    if (binder == null) {
                        appSetIdInterface = null;
                    } else {
                        IInterface iInterface = binder.queryLocalInterface("");
                        if (iInterface == null || !(iInterface instanceof AppSetIdInterface)) {
                            appSetIdInterface = new AppSetIdInterface.Stub.Proxy(binder);
                        } else {
                            appSetIdInterface = (AppSetIdInterface) iInterface;
                        }
                    }
                    oaid = appSetIdInterface.getAppSetId(context.getPackageName());
                } catch (Exception e) {
                } catch (Throwable th) {
                    try {
                        context.unbindService(connection);
                    } catch (Exception e) {
                    }
                    throw th;
                }
                context.unbindService(connection);
            }
        } catch (Exception e) {
        }
        return oaid;
    }

    /**
     * Binds by action plus package instead of by class name. setPackage makes the intent explicit
     * enough for bindService, and the platform picks the matching service inside that package.
     */
    public static String queryServiceIdentifier(Context context) {
        String oaid = null;
        try {
            context.getPackageManager().getPackageInfo(decodeStringG(new char[]{}, ""), 0);
            Intent intent = new Intent(decodeStringG(new char[]{}, ""));
            intent.setPackage(decodeStringG(new char[]{}, ""));
            IdServiceConnection connection = new IdServiceConnection();
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = connection.getBinder();
                    OaidServiceInterface oaidServiceInterface;
                    if (binder == null) {
                        oaidServiceInterface = null;
                    } else {
                        IInterface iInterface = binder.queryLocalInterface("");
                        if (iInterface == null || !(iInterface instanceof OaidServiceInterface)) {
                            oaidServiceInterface = new OaidServiceInterface.Stub.Proxy(binder);
                        } else {
                            oaidServiceInterface = (OaidServiceInterface) iInterface;
                        }
                    }
                    oaid = oaidServiceInterface.getOaid();
                } catch (Exception e) {
                } catch (Throwable th) {
                    try {
                        context.unbindService(connection);
                    } catch (Exception e) {
                    }
                    throw th;
                }
                context.unbindService(connection);
            }
        } catch (Exception e) {
        }
        return oaid;
    }

    /**
     * Follows the same check, bind, resolve, call and unbind sequence as the other Binder queries,
     * reading the result through IZuiDeviceIdService.getDeviceId.
     */
    public static String queryVendorIdService(Context context) {
        String oaid = null;
        try {
            context.getPackageManager().getPackageInfo(decodeStringL(new char[]{}, ""), 0);
            Intent intent = new Intent();
            intent.setClassName(decodeStringL(new char[]{}, ""), decodeStringL(new char[]{}, ""));
            IdServiceConnection connection = new IdServiceConnection();
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = connection.getBinder();
                    IZuiDeviceIdService iZuiDeviceIdService;
                    if (binder == null) {
                        iZuiDeviceIdService = null;
                    } else {
                        IInterface iInterface = binder.queryLocalInterface("");
                        if (iInterface == null || !(iInterface instanceof IZuiDeviceIdService)) {
                            iZuiDeviceIdService = new IZuiDeviceIdService.Stub.Proxy(binder);
                        } else {
                            iZuiDeviceIdService = (IZuiDeviceIdService) iInterface;
                        }
                    }
                    oaid = iZuiDeviceIdService.getDeviceId();
                } catch (Exception e) {
                } catch (Throwable th) {
                    try {
                        context.unbindService(connection);
                    } catch (Exception e) {
                    }
                    throw th;
                }
                context.unbindService(connection);
            }
        } catch (Exception e) {
        }
        return oaid;
    }

    /**
     * Reads one Settings.Secure value whose key is stored as four encoded chars. Any failure,
     * including a missing key or a decode error, returns null.
     */
    public static String getSecureSettingValue(Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            // The settings key is decoded in place
            char[] keyChars = {'#', '\u001c', 'a', '\u00a4'};
            int i = 0;
            while (i < keyChars.length) {
                char orignC = keyChars[i];
                // Uses the same per-char scheme as the decodeString helpers, with 93 and 163 as
                // the constants. Chars above 255 are only XORed with a key char, while byte-sized
                // chars go through the rotate, add and XOR chain.
                if (orignC > 255) {
                    keyChars[i] = (char) ((("".charAt(i % 6) & 255) ^ orignC) & 65535);
                } else {
                    // (c << 7) | (c >> 1), masked to 8 bits, rotates the byte right by one. For
                    // example, 0x03 becomes 0x81. The index i is then added and XORed in, so equal
                    // chars at different positions come out different.
                    int item1 = ((((((orignC << 7) | (orignC >> 1)) & 255) + i) & 255) ^ i) & 255;
                    int item2 = (item1 + 93) & 255;
                    int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 163) & 255;
                    keyChars[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ "".charAt(i % 6)) & 255);
                }
                i++;
            }
            String seckey = new String(keyChars);
            return Settings.Secure.getString(cr, seckey);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same sequence as queryVendorIdService, but the binder is resolved as IDeviceIdService and
     * the package and class names come from decodeStringB.
     */
    public static String querySupplierIdService(Context context) {
        String oaid = null;
        try {
            context.getPackageManager().getPackageInfo(decodeStringB(new char[]{}, ""), 0);
            Intent intent = new Intent();
            intent.setClassName(decodeStringB(new char[]{}, ""), decodeStringB(new char[]{}, ""));
            IdServiceConnection connection = new IdServiceConnection();
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = connection.getBinder();
                    IDeviceIdService iDeviceIdService;
                    if (binder == null) {
                        iDeviceIdService = null;
                    } else {
                        IInterface iInterface = binder.queryLocalInterface("");
                        if (iInterface == null || !(iInterface instanceof IDeviceIdService)) {
                            iDeviceIdService = new IDeviceIdService.Stub.Proxy(binder);
                        } else {
                            iDeviceIdService = (IDeviceIdService) iInterface;
                        }
                    }
                    oaid = iDeviceIdService.getDeviceId();
                } catch (Exception e) {
                } catch (Throwable th) {
                    try {
                        context.unbindService(connection);
                    } catch (Exception e) {
                    }
                    throw th;
                }
                context.unbindService(connection);
            }
        } catch (Exception e) {
        }
        return oaid;
    }

    /**
     * Reads one package name from a file, and if that fails falls back to a static no-argument
     * method reached by reflection. Returns true only when the name equals this app's package
     * name.
     */
    public static boolean isCurrentPackageSelected(Context context) {
        String packageLocked = null;
        try {
            File file = new File(decodeStringP(new char[]{}, ""));
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            reader.close();
            // If the file is empty, readLine returns null and trim throws. The catch then leaves
            // packageLocked null, which sends control to the reflective fallback.
            packageLocked = line.trim();
        } catch (Exception e) {
        }
        if (packageLocked == null) {
            try {
                Class<?> spClass = Class.forName(decodeStringP(new char[]{}, ""));
                Method method = spClass.getDeclaredMethod(decodeStringP(new char[]{}, ""));
                method.setAccessible(true);
                // Passing null as the receiver works only because the target method is static. An
                // instance method would throw, and that is caught, leaving the result false.
                packageLocked = (String) method.invoke(null);
            } catch (Exception e) {
            }
        }
        if (packageLocked == null) {
            return false;
        }
        String packageAppId = context.getPackageName();
        return packageAppId.equals(packageLocked);
    }

    // True for the uid ranges of isolated and app-zygote isolated processes
    public static boolean isIsolatedUid() {
        // myUid() % 100000 removes the per-user offset. For example, uid 1099005 in user 10 gives
        // appId 99005, which is in the first range, so the result is true.
        int appId = android.os.Process.myUid() % 100000;
        return (appId >= 99000 && appId <= 99999) || (appId >= 90000 && appId <= 98999);
    }

    /**
     * Returns false for a null context, an empty name, a missing PackageManager, or any lookup
     * exception. Only a non-null PackageInfo counts as installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo;
        if (TextUtils.isEmpty(packageName) || context == null) {
            packageInfo = null;
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                packageInfo = pm != null ? pm.getPackageInfo(packageName, PackageManager.GET_META_DATA) : null;
            } catch (Exception e) {
                packageInfo = null;
            }
        }
        return packageInfo != null;
    }

    /**
     * Unlike the other queries, this one throws. It rejects a call on the main thread, a target
     * package that lacks FLAG_SYSTEM, and a failed bind. The result pairs an ID with a flag from
     * isLimited.
     */
    public static IdResult bindAndReadInfo(Context context, long timeout) throws Exception {
        // This check runs first so the method fails fast on the UI thread, before any package
        // lookup or bind.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(decodeStringM(new char[]{}, ""));
        }
        // Throws NameNotFoundException when the package is absent. The method declares throws
        // Exception, so that error reaches the caller unchanged.
        ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo(decodeStringM(new char[]{}, ""), 0).applicationInfo;
        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            throw new IllegalStateException(decodeStringM(new char[]{}, ""));
        }
        // The timeout is passed to TimeoutServiceConnection. How it bounds the wait for the binder
        // is defined in that class.
        TimeoutServiceConnection connection = new TimeoutServiceConnection(timeout);
        Intent intent = new Intent(decodeStringM(new char[]{}, ""));
        intent.setPackage(decodeStringM(new char[]{}, ""));
        boolean bindResult = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bindResult) {
            throw new IOException(decodeStringM(new char[]{}, ""));
        }
        // The unbind sits in finally, so the connection is released even when building the proxy
        // or either remote call throws.
        try {
            RemoteIdProxy remoteIdProxy = new RemoteIdProxy(connection.getBinder());
            return new IdResult(remoteIdProxy.getDeviceId(), remoteIdProxy.isLimited(true));
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Checks three candidate packages in a fixed order and returns the string paired with the
     * first one installed. If none is installed, a fourth string is returned, so the result does
     * not depend on installation.
     */
    public static String getFirstAvailableId(Context context) {
        if (isPackageInstalled(context, SettingsIdStore.decryptString(new char[]{}, ""))) {
            return SettingsIdStore.decryptString(new char[]{}, "");
        }
        if (isPackageInstalled(context, SettingsIdStore.decryptString(new char[]{}, ""))) {
            return SettingsIdStore.decryptString(new char[]{}, "");
        }
        if (isPackageInstalled(context, SettingsIdStore.decryptString(new char[]{}, ""))) {
            return SettingsIdStore.decryptString(new char[]{}, "");
        }
        return SettingsIdStore.decryptString(new char[]{}, "");
    }

    /**
     * Calls a declared no-argument method on Display by reflection. Any failure, such as the
     * method not existing or access being denied, returns a fixed fallback string instead of null.
     */
    public static String getDisplaySerial(Display display) {
        try {
            char[] pairs = {};
            Method method = Display.class.getDeclaredMethod(decodeStringI(pairs, ""));
            method.setAccessible(true);
            return (String) method.invoke(display);
        } catch (Exception e) {
            return decodeStringI(new char[]{}, "");
        }
    }

    /**
     * Looks up a public static (String, String) method by reflection and passes key and defValue
     * through. Any reflection failure returns defValue, so callers always get a usable value.
     */
    public static String getSystemProperty(String key, String defValue) {
        try {
            Class<?> cls = Class.forName(decodeStringC(new char[]{}, ""));
            Method method = cls.getMethod(decodeStringC(new char[]{}, ""), String.class, String.class);
            // cls is passed as the receiver, but a static method ignores it, so the call does not
            // depend on having an instance.
            return (String) method.invoke(cls, key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Each decodeString helper mutates c in place and returns a String over the result. The
     * helpers share one scheme and differ only in their two constants. In every helper the added
     * constant and the subtracted constant sum to 256, so both steps add the same amount mod 256.
     * key must be non-empty whenever c is non-empty, since each step takes i % keyLen.
     */
    public static String decodeStringA(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 250) & 255;
                // XORing (item2 << 7) with (item2 >> 1), each masked to 8 bits, rotates the byte
                // right by one again, since the two parts share no bits. The next line rotates
                // right by three, so 0x01 becomes 0x20 before the key XOR.
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 6) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    /**
     * Catches Throwable, so even an Error thrown during close is swallowed.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Unlike closeQuietly, this catches only IOException, so a RuntimeException from one close
     * stops the loop and the remaining objects stay open.
     */
    public static void closeAllQuietly(Closeable... objects) {
        for (Closeable obj : objects) {
            if (obj != null) {
                try {
                    obj.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static boolean isNullOrEmpty(CharSequence c) {
        return c == null || c.length() == 0;
    }

    /**
     * Requires a non-empty string that parses as a URI with a host and a scheme matching one of
     * two names, compared case-insensitively. A parse error returns false.
     */
    public static boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            URI uri = new URI(url);
            // A relative URI has a null host, so the getHost check fails before getScheme is read.
            // That is why the scheme never needs its own null check here.
            return uri.getHost() != null && (uri.getScheme().equalsIgnoreCase(decodeStringA(new char[]{}, "")) || uri.getScheme().equalsIgnoreCase(decodeStringA(new char[]{}, "")));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries a Settings.Global value first and accepts it only if it is exactly 32 chars long. If
     * not, it calls a declared no-argument method on a system service, which is held to the same
     * 32-char rule.
     */
    public static String getGlobalDeviceId(Context context) {
        try {
            String deviceId = Settings.Global.getString(context.getContentResolver(), decodeStringH(new char[]{}, ""));
            if (TextUtils.isEmpty(deviceId) || deviceId.length() != 32) {
                Object instance = context.getSystemService(decodeStringH(new char[]{}, ""));
                if (instance == null) {
                    return null;
                }
                // getDeclaredMethod searches only the runtime class of the service object, not its
                // superclasses, and the method is invoked without setAccessible.
                Method method = instance.getClass().getDeclaredMethod(decodeStringH(new char[]{}, ""));
                String result = (String) method.invoke(instance);
                if (result == null || result.length() != 32) {
                    return null;
                }
                return result;
            }
            return deviceId;
        } catch (Exception e) {
            return null;
        }
    }

    public static String decodeStringB(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 55) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 201) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    /**
     * Accepts a Settings.Secure value only if it is exactly 36 chars long and differs from one
     * decoded value, which is treated as "no ID" and gives null.
     */
    public static String getSecureDeviceId(Context context) {
        try {
            String value = Settings.Secure.getString(context.getContentResolver(), decodeStringR(new char[]{}, ""));
            if (TextUtils.isEmpty(value) || value.length() != 36) {
                return null;
            }
            return decodeStringR(new char[]{}, "").equals(value) ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    public static String decodeStringC(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 221) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 35) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    /**
     * Creates an instance with the public no-argument constructor, then calls a public method that
     * takes a Context. Any class, constructor or invocation failure returns null.
     */
    public static String getReflectedId(Context context) {
        try {
            Class<?> clz = Class.forName(decodeStringF(new char[]{}, ""));
            Object instance = clz.newInstance();
            Method method = clz.getMethod(decodeStringF(new char[]{}, ""), Context.class);
            return (String) method.invoke(instance, context);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decodeStringD(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 27) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 229) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    /**
     * Unlike getReflectedId, this uses a declared constructor that takes a Context and a declared
     * method, making both accessible. The same context goes to the constructor and to the call.
     */
    public static String getConstructorReflectedId(Context context) {
        try {
            Class<?> clz = Class.forName(decodeStringE(new char[]{}, ""));
            Constructor<?> ctr = clz.getDeclaredConstructor(Context.class);
            ctr.setAccessible(true);
            Method method = clz.getDeclaredMethod(decodeStringE(new char[]{}, ""), Context.class);
            method.setAccessible(true);
            return (String) method.invoke(ctr.newInstance(context), context);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decodeStringE(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 166) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 90) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    public static String decodeStringF(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 18) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 238) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    /**
     * Gets KeyguardManager through getSystemService and calls a declared no-argument method on its
     * runtime class. A null manager or any reflection failure returns null.
     */
    public static String getKeyguardId(Context context) {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(decodeStringN(new char[]{}, ""));
            if (keyguardManager == null) {
                return null;
            }
            Method method = keyguardManager.getClass().getDeclaredMethod(decodeStringN(new char[]{}, ""));
            method.setAccessible(true);
            return (String) method.invoke(keyguardManager);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decodeStringG(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 1) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 255) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    public static String decodeStringH(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 26) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 230) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    public static String decodeStringI(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 111) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 145) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    public static String decodeStringJ(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 135) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 121) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    /**
     * Checks the provider's package first, so a missing package ends in the catch without a query.
     * It then reads one column from the first row and returns null for no cursor, no rows, a
     * missing column or an empty value.
     */
    public static String getProviderId(Context context) {
        PackageManager pm;
        try {
            pm = context.getPackageManager();
            pm.getPackageInfo(decodeStringD(new char[]{}, ""), 0);
            Uri uri = Uri.parse(decodeStringD(new char[]{}, ""));
            // The selection is null while one selection argument is passed. How the provider uses
            // that argument is up to the provider.
            Cursor cursor = context.getContentResolver().query(uri, null, null, new String[]{decodeStringD(new char[]{}, "")}, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                // The cursor is closed on both the no-row path and the success path, but not if
                // getColumnIndex or getString throws.
                cursor.close();
                return null;
            }
            int idx = cursor.getColumnIndex(decodeStringD(new char[]{}, ""));
            String result = idx >= 0 ? cursor.getString(idx) : null;
            cursor.close();
            if (TextUtils.isEmpty(result)) {
                return null;
            }
            return result;
        } catch (Exception e) {
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    public static String decodeStringK(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 115) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 141) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    public static String decodeStringL(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 112) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 144) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    /**
     * Calls a named method on a content provider through a ContentProviderClient and returns a
     * string from the result Bundle only when its status int is 0. A missing status defaults to -1
     * and is rejected.
     */
    public static String getProviderBundleId(Context context) {
        Uri uri = Uri.parse(decodeStringQ(new char[]{}, ""));
        try {
            // acquireContentProviderClient can return null when no provider matches. The call
            // below then throws, and the outer catch turns that into null.
            ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
            Bundle bundle;
            try {
                bundle = client.call(decodeStringQ(new char[]{}, ""), null, null);
            } finally {
                // The client is closed in finally, so it is released whether the call returns or
                // throws.
                client.close();
            }
            if (bundle != null) {
                int code = bundle.getInt(decodeStringQ(new char[]{}, ""), -1);
                if (code == 0) {
                    return bundle.getString(decodeStringQ(new char[]{}, ""));
                }
            } else {
                // A null Bundle is turned into an IOException, which the outer catch swallows, so
                // the method still returns null.
                throw new IOException(decodeStringQ(new char[]{}, ""));
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String decodeStringM(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 125) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 131) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    public static String decodeStringN(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 95) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 161) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    public static String decodeStringO(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 185) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 71) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    public static String decodeStringP(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 73) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 183) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    /**
     * Starts the same component and action that queryOaidService binds to, adding the caller's
     * package name and a boolean extra. It returns true whenever startService does not throw, even
     * if that call returns null.
     */
    public static boolean startIdService(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName(decodeStringO(new char[]{}, ""), decodeStringO(new char[]{}, ""));
            intent.setAction(decodeStringO(new char[]{}, ""));
            intent.putExtra(decodeStringO(new char[]{}, ""), context.getPackageName());
            intent.putExtra(decodeStringO(new char[]{}, ""), true);
            context.startService(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String decodeStringQ(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 130) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 126) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }

    public static String decodeStringR(char[] c, String key) {
        int keyLen = key.length();
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 255) {
                c[i] = (char) (((key.charAt(i % keyLen) & 255) ^ c[i]) & 65535);
            } else {
                int item1 = ((((((c[i] << 7) | (c[i] >> 1)) & 255) + i) & 255) ^ i) & 255;
                int item2 = (item1 + 111) & 255;
                int item3 = ((((item2 << 7) & 255) ^ ((item2 >> 1) & 255)) - 145) & 255;
                c[i] = (char) (((((item3 << 5) & 255) | ((item3 >> 3) & 255)) ^ key.charAt(i % keyLen)) & 255);
            }
        }
        return new String(c);
    }
}
