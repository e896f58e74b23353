/*
 * Builds an encrypted device report through native code, POSTs it to a configured URL, and turns
 * the reply into a Result holding a status code and a payload. request obtains the body from
 * NativeBridge, checks the URL, sends the body with postData, then reads a numeric code and a
 * nested object from the JSON reply and passes that object back to native code for decryption.
 * Failures map to fixed codes: 1000 when no body is built, 1003 for a URL that fails the HTTP
 * check, 1002 for malformed JSON, and 1005 when decryption yields nothing. Code 201, with the body
 * in URL-safe Base64, covers an upload with no reply and any other exception.
 */
package com.netease.mobsec.deviceid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.mobsec.xs.network.Result;
import com.netease.mobsec.xs.poly.NativeBridge;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequester {
    public final String url;
    public final Context context;
    public final int timeout;

    public NetworkRequester(Context ctx, String url, int ms) {
        this.context = ctx;
        this.url = url;
        // For example, 200 ms becomes 500, 3000 ms stays 3000, and 20000 ms becomes 10000.
        int t = 10 * 1000;
        if (ms < t) {
            t = 500;
            if (ms >= t) {
                t = ms;
            }
        }
        this.timeout = t; // 限制在500毫秒到10秒之间
    }

    /**
     * The extra text and collect flags go straight to the native body builder along with a fixed
     * 0; a null context or empty appId leaves body null and yields error 1000.
     */
    public Result request(String uuid, String serial, String appId, String extra, boolean devInfo, boolean overseas, boolean collectWifi, boolean collectLocation, boolean collectGateway) {

        byte[] body = null;
        if (null != this.context && !TextUtils.isEmpty(appId)) {  // 实际组装
            body = NativeBridge.buildRequestBody(this.context, uuid, serial, appId, extra, devInfo, overseas, 0, collectWifi, collectLocation, collectGateway);
        }
        if (body == null || body.length <= 0) { // 数据拼装失败
            return Result.error(1000);
        }
        try {
            if (!DeviceIdentifiers.isHttpUrl(this.url)) {
                return Result.error(1003);
            }
            String response = postData(this.url, this.timeout, body);
            if (TextUtils.isEmpty(response)) { // 上传失败
                // The request body itself, URL-safe Base64 on one line, is returned under code
                // 201, so the caller still receives the report data when the server gives no
                // reply.
                return new Result(201, Base64.encodeToString(body, Base64.URL_SAFE | Base64.NO_WRAP));
            }

            JSONObject jsonObj = new JSONObject(response);
            // getInt throws JSONException when the key is missing or not numeric, and that lands
            // in the 1002 branch.
            int code = jsonObj.getInt(decode(new char[]{0xd3, 0x81, 0xd, 0xdf}, ""));
            if (code != 200) { // response返回错误码
                return new Result(code, "");
            }

            // 返回正确数据
            JSONObject info = jsonObj.getJSONObject(decode(new char[]{0x2c, 0xb5, 0x2c, 0xb9}, ""));
            String jInfo = info.toString();

            String data = null;
            if (this.context != null && !jInfo.isEmpty()) {
                data = NativeBridge.decryptResponse(this.context, jInfo);
            }

            // A null or empty decryption result gives code 1005 with an empty payload; otherwise
            // the server's 200 and the decrypted text are returned.
            return new Result(TextUtils.isEmpty(data) ? 1005 : code, TextUtils.isEmpty(data) ? "" : data);
        } catch (JSONException e) {
            return Result.error(1002);
        } catch (Exception e) {
            // 其他异常时返回编码后的请求数据
            return new Result(201, Base64.encodeToString(body, Base64.URL_SAFE | Base64.NO_WRAP));
        }
    }

    /**
     * Returns the response text only for HTTP 200 with a non-null stream and a usable charset
     * name. Any other status, a blank or unsupported charset, or any exception gives null. The
     * connection is disconnected in finally on every path.
     */
    public final String postData(String url, int timeout, byte[] body) {
        String ret = null;
        HttpURLConnection connection = null;
        try {
            // Proxy.NO_PROXY makes the connection go direct and ignore any system proxy settings.
            connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            if (connection instanceof HttpsURLConnection) {
                SSLContext sslContext = SSLContext.getInstance(decode(new char[]{}, ""));
                // Null key and trust managers make the context use the platform defaults, with a
                // new SecureRandom as its randomness source.
                sslContext.init(null, null, new SecureRandom());
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            connection.setRequestMethod(
                    decode(new char[]{}, ""));
            connection.setRequestProperty(
                    decode(new char[]{}, ""),
                    decode(new char[]{}, ""));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            // Fixed-length streaming sends the body without buffering it first and requires
            // exactly body.length bytes to be written.
            connection.setFixedLengthStreamingMode(body.length);

            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            os.write(body);
            os.flush();
            os.close();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                String charset = decode(new char[]{}, "");
                if (inputStream != null) {
                    // The charset name counts as blank when it has no non-whitespace character,
                    // and decoding is skipped in that case, leaving ret null.
                    boolean blank = true;
                    for (int i = 0, len = charset.length(); i < len; i++) {
                        if (!Character.isWhitespace(charset.charAt(i))) {
                            blank = false;
                            break;
                        }
                    }
                    if (!blank) {
                        try {
                            ret = new String(DeviceIdentifiers.readStreamToBytes(inputStream), charset);
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ret;
    }

    // 解码混淆的字符串常量
    public static String decode(char[] data, String key) {
        // Same in-place char transform as the other decode methods, with its own add and subtract
        // constants.
        int keyLength = key.length();
        for (int i = 0; i < data.length; i++) {
            char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((c ^ 0xff & key.charAt(i % keyLength)) & 0xffff);
            } else {
                int mixed = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 187 & 0xff;
                int shifted = ((mixed << 7 & 0xff ^ mixed >> 1 & 0xff) & 0xff) - 69 & 0xff;
                data[i] = (char) (((shifted << 5 & 0xff | shifted >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLength)) & 0xff);
            }
        }
        return new String(data);
    }

}
