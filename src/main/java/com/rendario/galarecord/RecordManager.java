/*
 * Drives screen recording for the game from one shared instance. requestRecording shows the system
 * capture prompt, the host must pass its result to onActivityResult, and a granted result is kept
 * and handed to ScreenRecordService through a binding. startRecording and stopRecording then act
 * through the returned binder, with isRunning deciding which calls are accepted, and every outcome
 * goes to the game as a named event through GalaBaseSdkInteractionHelper. While a start is in
 * progress or running, a broadcast receiver listens for lifecycle messages and stops on one
 * mentioning onStop.
 */
package com.rendario.galarecord;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.lang.ref.WeakReference;

/**
 * 录屏管理器（单例）
 */
public class RecordManager {
    public final static String TAG = "GalaRecord";
    /**
     * Action of the broadcasts whose message extra can end a recording.
     */
    public static final String ACTION_GALA_LIFECYCLE_MESSAGE = "gala.lifecycle.message";

    private static RecordManager instance;

    /**
     * True only between a binder startRecord call and stopRecording; start while true, or stop
     * while false, is answered with a fail event instead.
     */
    private volatile boolean isRunning;

    private int resultCode;

    /**
     * Consent result from the capture prompt; while non-null it is reused to rebind below Android
     * 14, and onScreenRecordingFail clears it so the next start asks again.
     */
    private Intent intent = null;

    private ScreenRecordService.ScreenRecordBinder binder;
    private ServiceConnection serviceConnection;
    private WeakReference<Activity> activityWeakReference;

    /**
     * Set when a bind should be followed by a start; onServiceConnected reads and clears it, so
     * one connection starts at most one recording.
     */
    private volatile boolean autoRecordingAfterGranted = false;

    /**
     * 申请录屏权限的请求码
     */
    private static final int REQUEST_CODE = 11;

    private RecordManager() {
        // 单例
    }

    public static RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    /**
     * 申请录屏权限
     *
     * @param activity                  宿主 Activity
     * @param autoRecordingAfterGranted 授权后是否自动开始录屏，true-自动开始录屏，false-不自动开始录屏
     */
    public void requestRecording(Activity activity, boolean autoRecordingAfterGranted) {
        GalaLogManager.i(TAG, "RecordManager requestRecording, activity: " + activity + ", autoRecordingAfterGranted: " + autoRecordingAfterGranted);
        if (activity == null) {
            return;
        }
        setActivity(activity);
        this.autoRecordingAfterGranted = autoRecordingAfterGranted;

        // On Android 14 and later the stored consent is not reused and the prompt is shown each
        // time; below that, a kept intent skips the prompt and only rebinds.
        if (intent != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            GalaLogManager.i(TAG, "intent 不为 null，已有录屏权限，绑定录屏服务");
            bindScreenRecordService(activity, resultCode, intent);
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_permitted", "用户允许录屏");
        } else {
            GalaLogManager.i(TAG, "intent 为 null，申请录屏权限");

            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            //启动系统的一个界面，询问用户是否开始捕获
            Intent captureIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                captureIntent = mediaProjectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
            } else {
                captureIntent = mediaProjectionManager.createScreenCaptureIntent();
            }
            // The answer comes back through the host's onActivityResult, which must forward it
            // here with request code 11 unchanged.
            activity.startActivityForResult(captureIntent, REQUEST_CODE);
        }
    }

    /**
     * 开始录屏
     *
     * @param activity 宿主 Activity
     */
    public void startRecording(Activity activity) {
        GalaLogManager.i(TAG, "RecordManager startRecording, activity: " + activity);
        if (isRunning || activity == null) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "");
            return;
        }

        setActivity(activity);
        // The receiver is registered on every accepted call, before the branches below, so it is
        // in place by the time recording starts on any path.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GALA_LIFECYCLE_MESSAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }

        Intent intent = this.intent;
        GalaLogManager.i(TAG, "开始录屏前，intent: " + this.intent);
        // Three cases: no consent yet leads to the prompt with auto-start, consent without a
        // binder rebinds and starts on connection, and a live binder starts at once.
        if (intent == null) {
            requestRecording(activity, true);
        } else {
            if (binder == null) {
                GalaLogManager.i(TAG, "binder == null，重新绑定录屏服务");
                autoRecordingAfterGranted = true;
                bindScreenRecordService(activity, this.resultCode, intent);
            } else {
                // The flag is set before startRecord so that a failure inside it, which reaches
                // onScreenRecordingFail and then stopRecording, finds the session running and
                // tears it down.
                isRunning = true;
                binder.startRecord();
            }
        }
    }

    /**
     * 停止录屏
     *
     * @param activity 宿主 Activity
     */
    public void stopRecording(Activity activity) {
        GalaLogManager.i(TAG, "RecordManager stopRecording, activity: " + activity);
        if (!isRunning || activity == null) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "");
            return;
        }
        GalaLogManager.i(TAG, "unbind ScreenRecordService");
        // Unbinding lets the bound service be destroyed, and its onDestroy stops the recorder and
        // reports the file or a failure; the connection and binder are dropped so the next start
        // rebinds.
        isRunning = false;
        activity.unbindService(serviceConnection);
        activity.unregisterReceiver(receiver);

        serviceConnection = null;
        binder = null;
    }

    private void bindScreenRecordService(Activity activity, int resultCode, Intent data) {
        GalaLogManager.i(TAG, "RecordManager bindScreenRecordService, activity: " + activity + ", intent: " + data);
        if (activity == null) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "");
            return;
        }

        // An earlier connection is unbound first, so at most one binding made here is alive at a
        // time.
        if (serviceConnection != null) {
            GalaLogManager.i(TAG, "serviceConnection != null，先解绑之前的录屏服务");
            activity.unbindService(serviceConnection);
        }
        Intent intent = new Intent(activity, ScreenRecordService.class);
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("data", data);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                GalaLogManager.i(TAG, "ScreenRecordService onServiceConnected: " + service);
                binder = (ScreenRecordService.ScreenRecordBinder) service;

                if (autoRecordingAfterGranted) {
                    GalaLogManager.i(TAG, "授权后自动开始录屏");
                    autoRecordingAfterGranted = false;
                    // Re-enters startRecording, which now finds both the consent intent and the
                    // binder set and takes the direct start branch.
                    startRecording(activity);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                GalaLogManager.i(TAG, "ScreenRecordService onServiceDisconnected");
                binder = null;
            }
        };
        boolean bind = false;
        try {
            bind = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            GalaLogManager.i(TAG, "bind ScreenRecordService: " + bind);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        // A false return and a thrown exception both leave bind false, so either is reported to
        // the game as one fail event.
        if (!bind) {
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "录屏服务绑定失败");
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            GalaLogManager.d(TAG, "收到广播消息：" + message);
            // Any message containing onStop ends the recording through the last activity passed
            // in; if that activity has been collected, stopRecording receives null and only sends
            // a fail event.
            if (!TextUtils.isEmpty(message) && message.contains("onStop")) {
                stopRecording(getActivity());
            }
        }
    };

    /**
     * 录屏结果回调
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        意图数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            GalaLogManager.i(TAG, "onActivityResult, resultCode: " + resultCode + ", data: " + data);
            // Consent counts only with RESULT_OK and non-null data; the code and intent are stored
            // for later starts before the service is bound with them.
            if (resultCode == Activity.RESULT_OK && data != null) {
                GalaLogManager.i(TAG, "用户允许录屏，data: " + data);
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_permitted", "用户允许录屏");
                this.resultCode = resultCode;
                this.intent = data;

                bindScreenRecordService(getActivity(), resultCode, data);
            } else {
                GalaLogManager.i(TAG, "用户拒绝录屏，resultCode: " + resultCode);
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_disallowed", "用户拒绝录屏");
            }
        }
    }

    private Activity getActivity() {
        return activityWeakReference == null ? null : activityWeakReference.get();
    }

    private void setActivity(Activity activity) {
        if (activityWeakReference != null) {
            activityWeakReference.clear();
        }
        activityWeakReference = new WeakReference<>(activity);
    }

    public void onScreenRecordingFail() {
        GalaLogManager.i(TAG, "RecordManager onScreenRecordingFail");
        // Clearing the stored consent forces the next start through the system prompt;
        // stopRecording then unbinds if a session was running.
        intent = null;
        stopRecording(getActivity());
    }
}
