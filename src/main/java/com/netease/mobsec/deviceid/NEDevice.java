/*
 * Exposes a process-wide singleton that initializes a token service once and then fetches tokens
 * for a 32-character position. Tokens come either from a blocking call made off the main thread or
 * asynchronously, with the callback delivered on the main thread. init must succeed before any
 * getToken call, because it creates the requester and sets the volatile ready flag that each
 * getToken entry point checks first. Both getToken paths end in requestToken, which waits on
 * ServiceState for identifiers and passes them to the NetworkRequester. Failures come back as
 * numeric result codes; the only exception is thrown for a null callback.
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
public class NEDevice {

    /**
     * Returned by init when requester setup or SdkInitializer leaves ready false.
     */
    private static final int BIZ_ERROR_CODE_INIT_THIRD_PART_LIB = 1011;

    /**
     * Static and shared: the single-thread executor runs async token requests one at a time in
     * submission order, and mainHandler brings each result back to the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Written only inside init under the instance lock; volatile so getToken calls on other
     * threads see the update without locking.
     */
    public volatile boolean ready = false;
    public NetworkRequester requester;


    /**
     * Holder idiom: INSTANCE is created when get() first loads Holder, and class initialization
     * guarantees a single instance without explicit locking.
     */
    public static class Holder {
        public static final NEDevice INSTANCE = new NEDevice();
    }

    public static NEDevice get() {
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
     * @param context app上下文
     * @return 初始化结果
     */
    public int init(Context context) {
        // Serializes concurrent init calls so only one performs the resource load and requester
        // setup; later calls return 200 from the ready check.
        synchronized (this) {
            if (context == null) {
                return 1007;
            }

            // Returns 1008 when DeviceIdentifiers reports the package is not selected or the uid
            // is isolated; this runs before the ready check, so such calls fail even after a
            // successful init.
            if (!DeviceIdentifiers.isCurrentPackageSelected(context) || DeviceIdentifiers.isIsolatedUid()) {
                return 1008;
            }

            if (ready) {
                return 200;
            }

            // A failing resource load returns 1010 before requester is created, leaving ready
            // false so a later init can retry.
            try {
                final String loaderKey = decodeString(new char[] {}, "");
                ResourceLogger logger = new ResourceLogger(new SystemResourceLoader(), new ApkResourceLoader());
                logger.load(context, loaderKey, null, null);
            } catch (Exception ignore) {
                return 1010;
            }

            // Exceptions here are swallowed; ready stays false and the check below maps that to
            // 1011.
            try {
                String url = decodeString(new char[] {}, "");
                requester = new NetworkRequester(context.getApplicationContext(), url, 5000);

                ready = SdkInitializer.initialize(context);
            } catch (Exception ignore) {
            }

            if (!ready) {
                return BIZ_ERROR_CODE_INIT_THIRD_PART_LIB;
            }

            return 200;
        }
    }


    /**
     * 同步获取token
     *
     * @param position 长度为32的标识
     * @return 请求结果
     */
    public final Result getToken(String position) {
        return getToken(position, "");
    }

    /**
     * 同步获取token
     *
     * @param position 长度为32的标识
     * @param ext      扩展参数
     * @return 请求结果
     */
    public final Result getToken(String position, String ext) {

        if (!ready) {
            return Result.fromCode(1003);
        }

        // Blocking call: refused with 1006 on the main looper because requestToken can wait up to
        // three seconds in ServiceState.awaitReady and then performs the request.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return Result.fromCode(1006);
        }

        // Example: null, an empty string, or a position of 31 or 33 characters all yield 1007
        // without any request.
        if (TextUtils.isEmpty(position) || position.length() != 32) {
            return Result.fromCode(1007);
        }

        return requestToken(position, ext);
    }

    /**
     * 异步获取token
     *
     * @param position 长度为32的标识
     * @param callback 请求回调
     */
    public void getToken(String position, NECallback callback) {
        getToken(position, "", callback);
    }

    /**
     * 异步获取token
     *
     * @param position 长度为32的标识
     * @param ext      扩展参数
     * @param callback 请求回调
     */
    public void getToken(String position, String ext, NECallback callback) {

        // A null callback is the one case signalled by an exception, because there is nowhere to
        // deliver a result code.
        if (callback == null) {
            throw new NEDeviceErrorException(decodeString(new char[] {}, ""));
        }

        // These early failures call back synchronously on the caller's thread, whereas results
        // from the executor call back on the main thread.
        if (!ready) {
            callback.onResult(Result.fromCode(1003));
            return;
        }

        if (TextUtils.isEmpty(position) || position.length() != 32) {
            callback.onResult(Result.fromCode(1007));
            return;
        }

        // If execute throws, for example with RejectedExecutionException, the callback receives
        // 1008 at once.
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the single executor thread, so it can block on awaitReady and the
                    // request without holding up the caller.
                    final Result result = requestToken(position, ext);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            });
        } catch (Exception ignore) {
            callback.onResult(Result.fromCode(1008));
        }
    }

    public final Result requestToken(String position, String ext) {
        // Gives the identifier sources up to three seconds to count down the ServiceState latch;
        // uuid and serial that fail validation arrive as empty strings.
        ServiceState.awaitReady();
        String uuid = ServiceState.getUuid();
        String serial = ServiceState.getSerial();
        // A null ext is normalized before being passed on.
        if (TextUtils.isEmpty(ext)) {
            ext = "";
        }
        // position and ext fill the argument slots that NTESCSDevice uses for appId and appSecret;
        // the five flags are fixed to true followed by four false.
        return requester.request(uuid, serial, position, ext,  true, false, false, false, false);
    }

    /**
     * 字符串解码
     *
     * @param s    待解码的字符串
     * @param salt 盐
     * @return 解码后的字符串
     */
    public static String decodeString(char[] s, String salt) {
        // Works in place: the caller's array is overwritten and then wrapped in a new String.
        // Characters above 0xff are XORed with the low byte of the salt character at the same
        // index modulo the salt length. The others pass through a byte-wide chain of rotations, a
        // position-dependent add and XOR, fixed constants and a final salt XOR, each step masked
        // to 0..255. A non-empty array with an empty salt throws ArithmeticException from pos1 %
        // 0.
        int saltLen = salt.length();
        for (int pos1 = 0; pos1 < s.length; pos1++) {
            char char1 = s[pos1];
            if (char1 > 0xff) {
                char result1 = (char) ((char1 ^ (salt.charAt(pos1 % saltLen) & 0xff)) & 0xffff);
                s[pos1] = result1;
            } else {
                // (c << 7 | c >> 1) & 0xff rotates the byte right by one bit; for example, 0x03
                // becomes 0x81. Adding and XORing pos1 makes equal input characters map
                // differently at different indices.
                int char2 = ((((char1 << 7 | char1 >> 1) & 0xff) + pos1 & 0xff) ^ pos1) & 0xff;
                char2 += 0x95;
                char2 &= 0xff;
                // Another one-bit right rotation; the two shifted parts share no bits, so the XOR
                // acts like OR.
                char2 = ((char2 << 7 & 0xff ^ char2 >> 1 & 0xff) & 0xff);
                char2 -= 0x6b;
                char2 &= 0xff;
                // Rotates right by three bits; for example, 0x01 becomes 0x20.
                char2 = ((char2 << 5 & 0xff | char2 >> 3 & 0xff) & 0xff);
                char2 ^= (salt.charAt(pos1 % saltLen) & 0xff);
                char2 &= 0xff;
                s[pos1] = (char) char2;
            }
        }
        return new String(s);
    }
}
