/*
 * Records the screen into an MP4 file in the app's external files folder "Record", named from the
 * current time to the second. The constructor fixes the size, density and path; start then obtains
 * a MediaProjection from the consent result, prepares a MediaRecorder that reads from a surface,
 * and mirrors the display into that surface through a VirtualDisplay before starting the recorder.
 * stop releases those three in reverse order and also runs when the projection is ended from
 * outside.
 */
package com.rendario.galarecord;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 屏幕录制器
 */
public class Recorder {
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Even-rounded pixel size and density from the display metrics, used for both the encoder and
     * the virtual display.
     */
    private int screenWidth, screenHeight, screenDpi;
    private final int resultCode;
    private final String videoPath;

    private Context context;
    private final Intent data;

    private MediaProjection.Callback mediaProjectionCallback;
    private MediaRecorder.OnErrorListener onErrorListener;

    public Recorder(Context context, int resultCode, Intent data) {
        this.context = context;
        this.resultCode = resultCode;
        this.data = data;

        this.initScreenParameter(context);

        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        String fileName = time.replace(" ", "");
        // 获取存储路径
        File file = context.getExternalFilesDir("Record");
        // 视频文件路径
        this.videoPath = new File(file, fileName + ".mp4").getAbsolutePath();

        // When the projection is ended from outside, the recording is torn down the same way as an
        // explicit stop.
        mediaProjectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
                stop();
            }
        };
    }

    private void initScreenParameter(Context context) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        int screenWidth = metric.widthPixels;
        int screenHeight = metric.heightPixels;
        this.screenDpi = metric.densityDpi;

        // 宽高向下取偶数
        if ((screenWidth & 1) == 1) {
            // Example: 1081 x 2401 becomes 1080 x 2400, while already even values pass unchanged.
            screenWidth -= 1;
        }
        if ((screenHeight & 1) == 1) {
            screenHeight -= 1;
        }
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        GalaLogManager.d(RecordManager.TAG, "屏幕宽高比为 " + screenWidth + ":" + screenHeight);
    }

    public boolean start() {
        GalaLogManager.i(RecordManager.TAG, "Recorder start");

        MediaProjection mediaProjection = this.getMediaProjection();
        if (mediaProjection == null) {
            GalaLogManager.w(RecordManager.TAG, "mediaProject == null");
            return false;
        }
        // The callback runs on the main looper, so an outside projection stop reaches stop() on
        // the main thread.
        mediaProjection.registerCallback(mediaProjectionCallback, new Handler(Looper.getMainLooper()));
        this.mediaProjection = mediaProjection;

        MediaRecorder mediaRecorder = this.createMediaRecorder();
        if (mediaRecorder == null) {
            GalaLogManager.w(RecordManager.TAG, "mediaRecorder == null");
            return false;
        }
        this.mediaRecorder = mediaRecorder;

        VirtualDisplay virtualDisplay = this.createVirtualDisplay(mediaProjection, mediaRecorder);
        if (virtualDisplay == null) {
            GalaLogManager.w(RecordManager.TAG, "virtualDisplay == null");
            return false;
        }

        // Each field is set once its object exists, so stop() releases what a failed start left.
        this.virtualDisplay = virtualDisplay;

        // A throw from start is logged and turned into false, the same result as the failure
        // branches above.
        try {
            mediaRecorder.start();
            return true;
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return false;
    }

    private MediaProjection getMediaProjection() {
        GalaLogManager.d(RecordManager.TAG, "getMediaProjection");
        MediaProjection mediaProjection = null;
        try {
            // Any exception from the service lookup or the projection request becomes a null
            // return, which start treats as failure.
            mediaProjection = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return mediaProjection;
    }

    private MediaRecorder createMediaRecorder() {
        GalaLogManager.d(RecordManager.TAG, "createMediaRecorder");
        int videoWidth = screenWidth;
        int videoHeight = screenHeight;

        MediaRecorder mediaRecorder = new MediaRecorder();
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // These calls follow MediaRecorder's required order: source, then output format, then
        // file, size and encoder, with prepare last.
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Bit rate is five bits per pixel per second; at 1080 x 2400 that is 5 * 1080 * 2400 =
        // 12,960,000 bits per second.
        mediaRecorder.setVideoEncodingBitRate(5 * videoWidth * videoHeight);
        mediaRecorder.setVideoFrameRate(60);
        // The listener field is read here, while start builds the recorder, so setOnErrorListener
        // has to be called before start.
        mediaRecorder.setOnErrorListener(onErrorListener);
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                GalaLogManager.i(RecordManager.TAG, "MediaRecorder onInfo, what: " + what + ", extra: " + extra);
            }
        });
        try {
            mediaRecorder.prepare();
            return mediaRecorder;
        } catch (Exception e) {
            GalaLogManager.e(e);
            // A failed prepare releases the recorder here, because start does not store the null
            // result in its field.
            mediaRecorder.release();
        }
        return null;
    }

    private VirtualDisplay createVirtualDisplay(MediaProjection mediaProjection, MediaRecorder mediaRecorder) {
        GalaLogManager.d(RecordManager.TAG, "createVirtualDisplay");
        // AUTO_MIRROR copies the display's content into the recorder's input surface at the
        // rounded size and density; no callback or handler is passed.
        return mediaProjection.createVirtualDisplay(
                "Recorder",
                screenWidth, screenHeight, screenDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
    }

    public void stop() {
        GalaLogManager.i(RecordManager.TAG, "Recorder stop");
        // The display feeding the surface goes first, then the recorder, then the projection; each
        // field is nulled, so a second call finds nothing to release.
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            virtualDisplay = null;
        }
        if (mediaRecorder != null) {
            try {
                // MediaRecorder.stop throws when it received no data or never started; the
                // exception is logged and reset and release still run.
                mediaRecorder.stop();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjectionCallback = null;
            mediaProjection = null;
        }
        // With the context gone, a later getMediaProjection fails inside its try block, so start
        // returns false on a stopped Recorder.
        context = null;
    }

    /**
     * 录制视频文件路径
     */
    public String getVideoPath() {
        return videoPath;
    }

    public void setOnErrorListener(MediaRecorder.OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }
}
