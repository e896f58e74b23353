/*
 * Runs recording as a bound foreground service: creation posts a notification and enters the
 * foreground, each onBind call builds a Recorder from the resultCode and data extras and gives it
 * to the binder, and destruction stops that recorder. RecordManager drives recording through
 * ScreenRecordBinder, whose started flag decides whether the final stop reports the video path as
 * success or reports a failure. Each outcome reaches the game as a named event.
 */
package com.rendario.galarecord;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * 录屏服务
 */
public class ScreenRecordService extends Service {
    private final ScreenRecordBinder binder = new ScreenRecordBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        GalaLogManager.i(RecordManager.TAG, "ScreenRecordService onCreate");

        // The foreground notification is posted at creation, before onBind hands over the consent
        // result and the projection is requested.
        this.prepareForScreenRecording();
    }

    @Override
    public IBinder onBind(Intent intent) {
        GalaLogManager.i(RecordManager.TAG, "ScreenRecordService onBind");

        // Falls back to 1 when the extra is absent; data may be null too, in which case the
        // projection request yields null and startRecord reports failure.
        int resultCode = intent.getIntExtra("resultCode", 1);
        Intent data = intent.getParcelableExtra("data");
        Recorder recorder = new Recorder(this, resultCode, data);
        binder.setRecorder(recorder);
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GalaLogManager.i(RecordManager.TAG, "ScreenRecordService onDestroy");

        // This is where recording ends: RecordManager.stopRecording only unbinds, and this destroy
        // then stops the recorder and sends the result.
        binder.stopRecord();
    }

    /**
     * 启动前台服务显示录制中的通知栏
     */
    private void prepareForScreenRecording() {
        try {
            int appIcon = getApplicationInfo().icon;
            String contentText = getString(R.string.recording);
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), appIcon))
                    .setSmallIcon(appIcon)
                    .setContentText(contentText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "notification_record";
                builder.setChannelId(id);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // On API 26 and later the channel must exist before startForeground; creating it
                // again with the same id does not add a second channel.
                NotificationChannel notificationChannel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Notification notification = builder.build();
            notification.defaults = Notification.DEFAULT_SOUND;
            // An exception anywhere in this setup is caught and sent to the game as a fail event,
            // while the service keeps running.
            startForeground(1, notification);
        } catch (Exception e) {
            GalaLogManager.e(RecordManager.TAG, "启动录屏服务失败", e);
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "启动录屏服务失败");
        }
    }

    public static class ScreenRecordBinder extends Binder {
        private Recorder recorder;
        /**
         * Set only after recorder.start succeeds and cleared by the error listener; stopRecord
         * reads it to choose between the success and fail events.
         */
        private boolean started = false;

        public void setRecorder(Recorder recorder) {
            this.recorder = recorder;
        }

        /**
         * 开始录屏
         */
        public void startRecord() {
            Recorder recorder = this.recorder;
            GalaLogManager.i(RecordManager.TAG, "ScreenRecordBinder startRecord: " + recorder);
            if (recorder == null) {
                return;
            }
            // The listener is attached before start because Recorder copies it into the
            // MediaRecorder while building it inside start.
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                    GalaLogManager.e(RecordManager.TAG, "onError, what: " + what + ", extra: " + extra);
                    // The recording is broken, so the stop that follows reports no file.
                    started = false;
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "录屏失败");
                    RecordManager.getInstance().onScreenRecordingFail();
                }
            });
            if (recorder.start()) {
                started = true;
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_start_recording", "");
                GalaLogManager.i(RecordManager.TAG, "开始录制");
            } else {
                GalaLogManager.e(RecordManager.TAG, "开始录制失败");
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "录屏失败");
                // onScreenRecordingFail clears the stored consent and, since RecordManager set
                // isRunning before this call, unbinds the service, whose onDestroy then runs
                // stopRecord.
                RecordManager.getInstance().onScreenRecordingFail();
            }
        }

        /**
         * 停止录屏
         */
        public void stopRecord() {
            Recorder recorder = this.recorder;
            GalaLogManager.i(RecordManager.TAG, "ScreenRecordBinder stopRecord，recorder: " + recorder);
            if (recorder == null) {
                return;
            }
            String videoPath = recorder.getVideoPath();
            recorder.stop();

            // Success is decided only by the started flag, not by whether the stop inside Recorder
            // threw.
            if (started) {
                GalaLogManager.i(RecordManager.TAG, "结束录制，视频文件位置：" + videoPath);
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_success", videoPath);
            } else {
                GalaLogManager.w(RecordManager.TAG, "录制流程异常，'started' is false");
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "录屏失败");
            }
        }
    }
}
