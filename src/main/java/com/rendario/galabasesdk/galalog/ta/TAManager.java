/*
 * Sends tracking events to the server in the background. init stores the game id, the device id
 * and the endpoint. Each log call copies the event, stamps it with those values and the current
 * time, and posts it with OkHttp without blocking the caller. Events logged before init are
 * dropped with a warning. Failures only go to the log, and an event is never retried.
 */
package com.rendario.galabasesdk.galalog.ta;

import android.content.Context;

import com.gala.okhttp.net.RequestCreateManager;
import com.rendario.galabasesdk.utils.deviceInfo.DeviceInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking (TA): sends each event, with game id, device id and time, as JSON to
 * {@code <serverUrl>/ta}.
 */
public class TAManager {
    private static final String TAG = "TA打点";
    /**
     * Created eagerly when the class loads, so every caller shares one HTTP client and one set of
     * init values.
     */
    private static final TAManager instance = new TAManager();

    private final OkHttpClient okHttpClient = new OkHttpClient();
    private volatile int gameId;
    private volatile String devId;
    /**
     * Stays null until init and acts as the "initialised" flag. init writes it last, so a log call
     * that sees it set, through the volatile read, also sees the game id and device id.
     */
    private volatile String url;

    public static TAManager getInstance() {
        return instance;
    }

    public void init(Context context, int gameId, String serverUrl) {
        this.gameId = gameId;
        this.devId = DeviceInfoUtil.getAndroidID(context);
        this.url = serverUrl + "/ta";
    }

    /**
     * The event as JSON text; text that is not a JSON object is dropped.
     */
    public void log(String eventJson) {
        try {
            log(new JSONObject(eventJson));
        } catch (JSONException e) {
            GalaLogManager.e(TAG, "打点内容不是 JSON：" + eventJson, e);
        }
    }

    public void log(JSONObject event) {
        // Read once into a local, so the null check and the request use the same value even if
        // init runs at the same time.
        String url = this.url;
        if (url == null) {
            GalaLogManager.w(TAG, "TA 未初始化，未发送：" + event);
            return;
        }
        String content;
        try {
            // Parsing the text gives a new object, so the keys added below do not change the
            // caller's event. If the caller's event already has gameId, devId or time, these lines
            // overwrite them.
            JSONObject body = new JSONObject(event.toString());
            body.put("gameId", gameId);
            body.put("devId", devId);
            body.put("time", System.currentTimeMillis());
            content = body.toString();
        } catch (JSONException e) {
            GalaLogManager.e(TAG, "打点内容无法处理：" + event, e);
            return;
        }
        // enqueue returns at once. The callbacks run later on OkHttp's threads, not on the
        // caller's thread.
        okHttpClient.newCall(RequestCreateManager.createPostRequest(url, content)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                GalaLogManager.e(TAG, "发送失败：" + content, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                GalaLogManager.i(TAG, "已发送，response: " + response);
                // Closing the response frees its connection for reuse, because the body is never
                // read.
                response.close();
            }
        });
    }
}
