/*
 * Plays a local video file in a view added on top of an activity's content, with an optional media
 * controller and skip button, and reports the end through a one-shot callback. The constructor
 * registers the object as a lifecycle observer. open then builds the layout, wires the controls
 * and starts playback on the main thread. Pause and resume save the playback position and whether
 * the video was playing, then restore them. The back key can close the video. release tears the
 * views down, unregisters the observer and clears the view fields, which turns the later callbacks
 * into no-ops.
 */
package com.rendario.galabasesdk.utils.videoplayerv2;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.rendario.galabasesdk.lifecycle.AbstractLifecycleObserver;
import com.rendario.galabasesdk.lifecycle.LifecycleManager;
import com.rendario.galabasesdk.utils.R;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.screen.ScreenAdapterManager;

import java.io.File;

public class GalaVideoView extends AbstractLifecycleObserver {

    private static final String TAG = "GalaVideoView";
    /**
     * UI work from open, finishVideo and releaseViews is posted through this handler, so callers
     * may use any thread.
     */
    private final Handler mainHandler;
    private final VideoViewOptions mOptions;
    private Callback callback;
    private View rootFrameLayout;
    private View closeImageView;
    private VideoView videoView;
    private MediaController mediaController;
    private boolean isFullScreen = false;
    /**
     * The app size at the time of opening. The video frame and the skip button are sized and
     * placed as fractions of it.
     */
    private int parentWidth;
    private int parentHeight;

    /**
     * Playback position in milliseconds saved in onPause and sought back to in onResume.
     */
    private int stopPosition;
    private boolean isPlayingOnPause;

    public GalaVideoView(VideoViewOptions options, Callback callback) {
        mOptions = options;
        this.callback = callback;
        mainHandler = new Handler(Looper.getMainLooper());
        // Registration happens here rather than in open, so lifecycle callbacks can arrive before
        // any view exists. They are guarded by videoView != null.
        LifecycleManager.getInstance().addLifecycleObserver(this);

        // Width and height ratios of exactly 1 select full-screen mode, which uses a black,
        // clickable background.
        if(mOptions.getWidthRatio()==1&&mOptions.getHeightRatio()==1){
            isFullScreen = true;
        }
    }

    public void open(final Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // initLayout must run first, because init and initViews use the videoView and
                // closeImageView it looks up.
                initLayout(activity);
                init(activity);
                videoView.start();
            }
        });
    }

    private void initLayout(Activity activity) {
        GalaLogManager.d(TAG, "initLayout");
        parentWidth = ScreenAdapterManager.getInstance().getAppWidth();
        parentHeight = ScreenAdapterManager.getInstance().getAppHeight();
        // The layout source is chosen in this order: a supplied view, then a non-zero resource id,
        // then the default layout. Any of them must contain the video and close_button ids.
        if (mOptions.getLayoutView() != null) {
            rootFrameLayout = mOptions.getLayoutView();
        } else {
            int layoutResId = R.layout.gala_video_view_layout;
            if (mOptions.getLayoutViewResId() != 0) {
                layoutResId =  mOptions.getLayoutViewResId();
            }
            rootFrameLayout = LayoutInflater.from(activity).inflate(layoutResId, null);
        }
        videoView = rootFrameLayout.findViewById(R.id.video);
        closeImageView = rootFrameLayout.findViewById(R.id.close_button);
    }

    private void init(Activity activity) {
        GalaLogManager.d(TAG, "initVideo");

        final VideoViewOptions options = mOptions;
        initViews(activity);
        if (isFullScreen) {
            rootFrameLayout.setBackgroundColor(Color.BLACK);
            // A clickable full-screen root takes the touches that would otherwise reach the
            // content below it. In windowed mode only the video area takes them.
            rootFrameLayout.setClickable(true);
        } else {
            videoView.setClickable(true);
        }
        // The root always fills the content area. Only the VideoView inside it is sized.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        FrameLayout.LayoutParams layout;
        if (isFullScreen) {
            layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        } else {
            // Example: a parent of 2000x1000 with ratios 0.5 and 0.4 and offsets 0.1 and 0.2 gives
            // a 1000x400 video with a left margin of 200 and a bottom margin of 200.
            int width = (int) (parentWidth * options.getWidthRatio());
            int height = (int) (parentHeight * options.getHeightRatio());
            int offsetX = (int) (parentWidth * options.getOffsetXRatio());
            int offsetY = (int) (parentHeight * options.getOffsetYRatio());
            layout = new FrameLayout.LayoutParams(width, height);
            layout.setMargins(offsetX, 0, 0, offsetY);

            // Only "LeftBottom" and "Center" set a gravity. Any other value keeps the default
            // gravity of the params.
            switch (options.getGravity()) {
                case "LeftBottom": {
                    layout.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    break;
                }
                case "Center": {
                    layout.gravity = Gravity.CENTER;
                    break;
                }
            }
        }
        videoView.setLayoutParams(layout);
        activity.addContentView(rootFrameLayout, layoutParams);
    }

    // 设置视频控件
    private boolean initViews(Activity activity) {
        GalaLogManager.d(TAG, "setVideoView");
        final VideoViewOptions options = mOptions;
        if(options.isShowMediaController()){
            mediaController = new MediaController(activity);
            videoView.setMediaController(mediaController);
        }

        final View closeImageView = this.closeImageView;
        if (options.isShowSkipController()) {
            closeImageView.setVisibility(View.VISIBLE);
            // Posting waits until the button has been laid out, so getWidth and getHeight return
            // its measured size rather than zero.
            closeImageView.post(new Runnable() {
                @Override
                public void run() {
                    // When both offsets are -1, the button keeps the position given by its layout.
                    if(options.getSkipControllerOffsetXRatio()==-1&&options.getSkipControllerOffsetYRatio()==-1){
                        return;
                    }
                    int closeImageViewWidth = closeImageView.getWidth();
                    int closeImageViewHeight = closeImageView.getHeight();
                    // The button's half size is subtracted so the ratio places its centre. For
                    // example, parentWidth 2000, ratio 0.9 and a width of 100 give 1800 - 50 =
                    // 1750, which is used as the right margin. The Y value becomes the top margin.
                    int offsetX = (int) (parentWidth * options.getSkipControllerOffsetXRatio()) - closeImageViewWidth / 2;
                    int offsetY = (int) (parentHeight * options.getSkipControllerOffsetYRatio()) - closeImageViewHeight / 2;
                    ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams)closeImageView.getLayoutParams();
                    layout.setMargins(0, offsetY, offsetX, 0);
                    closeImageView.setLayoutParams(layout);
                }
            });

            closeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishVideo(false,true);
                }
            });
        } else {
            closeImageView.setVisibility(View.GONE);
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                GalaLogManager.d(TAG, "视频播放完成");
                // Completion always reports isCompleted=true. The views are removed only when auto
                // close is allowed; otherwise they stay until closed another way.
                finishVideo(true,options.isAllowAutoCloseWhenVideoFinish());
            }
        });

        File file = new File(options.getFilePath());
        // When the file is missing, no path is set and the method returns false.
        if (file.exists()) {
            videoView.setVideoPath(file.getAbsolutePath());
            videoView.setZOrderOnTop(true);
            videoView.setZOrderMediaOverlay(true);
            return true;
        } else {
            GalaLogManager.d(TAG, "视频文件不存在--》" + options.getFilePath());
            return false;
        }
    }

    public interface Callback {
        void onFinish(boolean isCompleted);
    }

    public void finishVideo(final boolean isCompleted, final boolean isReleaseViews){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GalaLogManager.d(TAG,"finishVideo");
                if (isReleaseViews) {
                    release();
                }
                if (callback != null) {
                    // The callback is cleared after it fires, so onFinish runs at most once even
                    // if the skip button, the back key and completion all trigger.
                    callback.onFinish(isCompleted);
                    callback = null;
                }
            }
        });
    }

    public void releaseViews() {
        // On the main thread the views are removed at once; from any other thread the removal is
        // posted.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            release();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    release();
                }
            });
        }
    }

    private void release() {
        if(videoView != null){
            videoView.stopPlayback();
        }
        if (rootFrameLayout != null) {
            // Assumes the root has been attached, which holds once init has run.
            ViewGroup parent = (ViewGroup)(rootFrameLayout.getParent());
            parent.removeView(rootFrameLayout);
        }
        // Unregistering and clearing videoView stop later pause, resume and back-key handling for
        // this instance.
        LifecycleManager.getInstance().removeLifecycleObserver(this);
        rootFrameLayout = null;
        videoView = null;
        mediaController = null;
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        if (videoView != null) {
            ViewGroup parentGroup = (ViewGroup)(rootFrameLayout.getParent());
            // The root is raised after a 500 ms delay only when it is attached and is not its
            // parent's first child.
            if (parentGroup!=null && parentGroup.getChildAt(0) != rootFrameLayout) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A release in the meantime has cleared the view.
                        if (rootFrameLayout != null) {
                            rootFrameLayout.bringToFront();
                        }
                    }
                }, 500);
            }
            GalaLogManager.d(TAG, "onResume:" + stopPosition);
            // Restores the saved position, and restarts playback only if the video was playing
            // when paused.
            videoView.seekTo(stopPosition);
            if(isPlayingOnPause){
                videoView.start();
            }
        }
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        if (videoView != null) {
            // isPlaying is read before pause, because pausing makes it false.
            isPlayingOnPause = videoView.isPlaying();
            videoView.pause();
            stopPosition= videoView.getCurrentPosition();
            GalaLogManager.d(TAG, "onPause:" + stopPosition + ", isPlayingOnPause:"+isPlayingOnPause);
        }
    }

    /**
     * 监听返回按钮
     */
    @Override
    public boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        // The back key is consumed only while the video view exists and the option allows it. It
        // closes the video as not completed and releases the views.
        if(mOptions != null && mOptions.isAllowCloseWhenBack() && event.getKeyCode()==KeyEvent.KEYCODE_BACK &&videoView != null){
            finishVideo(false,true);
            return true;
        }else {
            return false;
        }
    }
}
