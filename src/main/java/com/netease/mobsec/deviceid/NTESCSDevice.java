/*
 * Singleton token service keyed by a 32-character appId. initV2 validates its inputs, chooses the
 * endpoint URL, loads resources, copies the config into static fields and builds the requester;
 * only after that does getToken return tokens. requestToken reads those static fields, so token
 * calls depend on an earlier successful initV2. Both getToken forms check TimedCache first. On a
 * 200 result with a positive cacheMinutes, they store the token there for that many minutes. Every
 * deprecated init overload and every shorter initV2 overload reduces to the four-argument initV2,
 * and a null config means defaults.
 */
package com.netease.mobsec.deviceid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.mobsec.xs.network.Result;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 获取token服务
 */
@SuppressWarnings("unused")
public class NTESCSDevice {


    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Cache lifetime in minutes, clamped to 0..59 by initV2; 0 disables writing to TimedCache.
     */
    public static volatile int cacheMinutes = 0; // 缓存的分钟数
    public volatile boolean ready = false;
    public NetworkRequester requester;
    /**
     * Static settings that initV2 copies from its arguments and config and that every
     * requester.request call reads; they are shared across the process rather than per instance.
     */
    public static String appId = "";
    public static String appSecret = "";
    public static boolean devInfoEnabled = true;
    public static boolean isOverseas = false;
    public static boolean collectWifi = false;
    public static boolean collectLocation = false;
    public static boolean collectGateway = true;


    public static class Holder {
        public static final NTESCSDevice INSTANCE = new NTESCSDevice();
    }

    public static NTESCSDevice get() {
        return Holder.INSTANCE;
    }

    /**
     * 获取SDK版本
     *
     * @return SDK版本号
     */
    public String getSDKVersion() {
        return decodeString(new char[] {}, "");
    }

    /**
     * 初始化SDK
     *
     * @param context    app上下文
     * @param appId      长度为32的应用id
     * @param appSecret  应用密钥
     * @param config     可选配置项，为null时使用默认配置
     * @return 初始化结果
     */
    public int initV2(Context context, String appId, String appSecret, NTESCSConfig config) {
        // Serializes initialization so concurrent callers cannot interleave URL selection, static
        // writes and requester creation.
        synchronized (this) {
            // Returns 1007 when context is null or appId is null, empty or not exactly 32
            // characters.
            if (context == null || TextUtils.isEmpty(appId) || appId.length() != 32) {
                return 1007;
            }

            if (!DeviceIdentifiers.isCurrentPackageSelected(context) || DeviceIdentifiers.isIsolatedUid()) {
                return 1008;
            }

            // Once ready, later calls return 200 without applying their appId or config, so the
            // first successful settings stay in force.
            if (ready) {
                return 200;
            }

            if (config == null) {
                config = new NTESCSConfig();
            }

            // URL precedence: a non-empty host gets a decoded path appended and must form an HTTP
            // URL (else 1012). Otherwise a non-empty config URL must be an HTTP URL (else 1009).
            // Otherwise one of two built-in URLs is chosen by isOverseas.
            boolean usedHost = false;
            String host = config.getHost();
            String url = "";
            if (!TextUtils.isEmpty(host)) {
                String path = decodeString(new char[] {}, "");
                url = host + path;
                if (!DeviceIdentifiers.isHttpUrl(url)) {
                    return 1012;
                }
                usedHost = true;
            }

            if (!usedHost) {
                url = config.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    if (!DeviceIdentifiers.isHttpUrl(url)) {
                        return 1009;
                    }
                } else {
                    if (config.isOverseas()) {
                        url = decodeString(new char[] {}, "");
                    } else {
                        url = decodeString(new char[] {}, "");
                    }
                }
            }

            // A load failure returns 1010 before any static field changes, leaving earlier
            // settings intact.
            try {
                final String loaderKey = decodeString(new char[] {}, "");
                ResourceLogger logger = new ResourceLogger(new SystemResourceLoader(), new ApkResourceLoader());
                logger.load(context, loaderKey, null, null);
            } catch (Exception ignore) {
                return 1010;
            }

            // The static fields are overwritten before the requester is built and before
            // SdkInitializer runs, so an attempt that later fails still leaves this call's appId
            // and flags in place.
            try {
                boolean devInfoEnabled = config.isDevInfo();
                boolean isOverseas = config.isOverseas();
                boolean collectWifi = config.getCollectWifiInfo();
                boolean collectLocation = config.getCollectLocationInfo();
                boolean collectGateway = config.getCollectGatewayInfo();
                NTESCSDevice.appId = appId;
                NTESCSDevice.appSecret = appSecret;
                NTESCSDevice.devInfoEnabled = devInfoEnabled;
                NTESCSDevice.isOverseas = isOverseas;
                NTESCSDevice.collectWifi = collectWifi;
                NTESCSDevice.collectLocation = collectLocation;
                NTESCSDevice.collectGateway = collectGateway;
                requester = new NetworkRequester(context.getApplicationContext(), url, config.getTimeout());
                ready = SdkInitializer.initialize(context);
                if (ready) {
                    // Only applied when ready. Example: a cache time of 90 becomes 59, -5 becomes
                    // 0, and 30 stays 30, which later gives a 1,800,000 ms lifetime.
                    cacheMinutes = config.getCacheTime();
                    if (cacheMinutes <= 0) {
                        cacheMinutes = 0;
                    } else if (cacheMinutes >= 59) {
                        cacheMinutes = 59;
                    }
                }
            } catch (Exception ignore) {
            }

            // Covers both a false result from SdkInitializer and any exception swallowed above.
            if (!ready) {
                return 1011;
            }

            return 200;
        }
    }
    /**
     * 异步获取token
     *
     * @param callback   请求回调
     */
    public void getToken(NECallback callback) {

        // A null callback throws, because no result code can be delivered.
        if (callback == null) {
            throw new NEDeviceErrorException(decodeString(new char[] {}, ""));
        }

        if (!ready) {
            callback.onResult(Result.fromCode(1003));
            return;
        }

        // A cached non-empty token is delivered synchronously with code 200 and no request.
        String value = TimedCache.getValue();
        if (!TextUtils.isEmpty(value)) {
            callback.onResult(new Result(200, value));
            return;
        }

        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the single executor thread, so blocking in awaitReady and in the
                    // request does not stall the caller.
                    final Result result = requestToken();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cache is written on the main thread just before the callback.
                            // cacheMinutes * 60 * 1000L ends in long arithmetic; for example, 59
                            // minutes gives 3,540,000 ms.
                            if (result.getCode() == 200 && cacheMinutes > 0) {
                                TimedCache.setValue(result.getToken(), cacheMinutes * 60 * 1000L);
                            }
                            callback.onResult(result);
                        }
                    });
                }
            });
        } catch (Exception ignore) {
            // If execute throws, the callback receives 1008 immediately.
            callback.onResult(Result.fromCode(1008));
        }
    }

    /**
     * Reads the static appId, appSecret and flags set by initV2; uuid and serial arrive as empty
     * strings when ServiceState rejects them.
     */
    public final Result requestToken() {
        ServiceState.awaitReady();
        String uuid = ServiceState.getUuid();
        String serial = ServiceState.getSerial();
        return requester.request(uuid, serial, appId, appSecret, devInfoEnabled, isOverseas, collectWifi, collectLocation, collectGateway);
    }

    /**
     * 同步获取token，如果缓存有效，则使用缓存的，否则发起请求
     *
     * @return 请求结果
     */
    public final Result getToken() {

        if (!ready) {
            return Result.fromCode(1003);
        }

        // The main-thread check runs before the cache lookup, so even a cached token requires a
        // background thread; on a miss the call blocks in awaitReady and the request.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return Result.fromCode(1006);
        }

        String value = TimedCache.getValue();
        if (!TextUtils.isEmpty(value)) {
            return new Result(200, value);
        }

        Result result = requestToken();
        // Same caching rule as the async path; a non-200 result is returned without touching the
        // cache.
        if (result.getCode() == 200 && cacheMinutes > 0) {
            TimedCache.setValue(result.getToken(), cacheMinutes * 60 * 1000L);
        }
        return result;
    }

    /**
     * 初始化SDK
     *
     * 请尽快过渡至initV2
     *
     * @param context    app上下文
     * @param appId      应用id
     * @param appSecret  应用密钥
     * @param config     可选配置项，为null时使用默认配置
     * @return 是否初始化成功
     */
    @Deprecated
    public boolean init(Context context, String appId, String appSecret, NTESCSConfig config) {
        // Collapses the code to a boolean, so any code other than 200 reads as false.
        return initV2(context, appId, appSecret, config) == 200;
    }

    /**
     * 初始化SDK
     *
     * 请尽快过渡至initV2
     *
     * @param context    app上下文
     * @param appId      应用id
     * @param appSecret  应用密钥
     * @return 是否初始化成功
     */
    @Deprecated
    public boolean init(Context context, String appId, String appSecret) {
        return initV2(context, appId, appSecret, null) == 200;
    }

    /**
     * 初始化SDK
     *
     * 请尽快过渡至initV2
     *
     * @param context    app上下文
     * @param appId      应用id
     * @return 是否初始化成功
     */
    @Deprecated
    public boolean init(Context context, String appId) {
        // Supplies "" as appSecret and default config.
        return initV2(context, appId, "", null) == 200;
    }

    /**
     * 初始化SDK
     *
     * @param context    app上下文
     * @param appId      应用id
     * @return 初始化结果
     */
    public int initV2(Context context, String appId) {
        return initV2(context, appId, "", null);
    }

    /**
     * 初始化SDK
     *
     * @param context    app上下文
     * @param appId      应用id
     * @param appSecret  应用密钥
     * @return 初始化结果
     */
    public int initV2(Context context, String appId, String appSecret) {
        return initV2(context, appId, appSecret, null);
    }

    /**
     * 字符串解码
     *
     * @param s    待解码的字符串
     * @param salt 盐
     * @return 解码后的字符串
     */
    public static String decodeString(char[] s, String salt) {
        // Same in-place scheme as NEDevice.decodeString but with different add and subtract
        // constants, so the same input array yields different output here; an empty salt with a
        // non-empty array throws ArithmeticException.
        int saltLen = salt.length();
        for (int pos1 = 0; pos1 < s.length; pos1++) {
            char char1 = s[pos1];
            if (char1 > 0xff) {
                char result1 = (char) ((char1 ^ (salt.charAt(pos1 % saltLen) & 0xff)) & 0xffff);
                s[pos1] = result1;
            } else {
                // One-bit right rotation of the byte, then pos1 is added and XORed in, all masked
                // to 8 bits.
                int char2 = ((((char1 << 7 | char1 >> 1) & 0xff) + pos1 & 0xff) ^ pos1) & 0xff;
                char2 += 0x82;
                char2 &= 0xff;
                char2 = ((char2 << 7 & 0xff ^ char2 >> 1 & 0xff) & 0xff);
                char2 -= 0x7e;
                char2 &= 0xff;
                // Rotates right by three bits before the final salt XOR.
                char2 = ((char2 << 5 & 0xff | char2 >> 3 & 0xff) & 0xff);
                char2 ^= (salt.charAt(pos1 % saltLen) & 0xff);
                char2 &= 0xff;
                s[pos1] = (char) char2;
            }
        }
        return new String(s);
    }

}
