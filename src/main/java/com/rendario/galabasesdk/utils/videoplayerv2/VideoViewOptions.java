package com.rendario.galabasesdk.utils.videoplayerv2;

import android.view.View;

/**
 * What GalaVideoView plays and how: the file, the video's size and offsets as ratios of the app
 * window, its gravity, the layout, and the controls and ways to close it. Made with {@link Builder}.
 */
public class VideoViewOptions {
    private final String filePath;
    /**
     * Width and height ratios of exactly 1 play full screen.
     */
    private double widthRatio = 1;
    private double heightRatio = 1;
    private double offsetXRatio = 0;
    private double offsetYRatio = 0;
    /**
     * "Center" or "LeftBottom"; any other value keeps the top-left default of the layout.
     */
    private String gravity = "Center";
    private View layoutView;
    /**
     * 0 uses gala_video_view_layout.
     */
    private int layoutViewResId = 0;
    private boolean showMediaController = false;
    private boolean showSkipController = true;
    /**
     * Both at -1 keep the skip button where the layout puts it.
     */
    private double skipControllerOffsetXRatio = -1;
    private double skipControllerOffsetYRatio = -1;
    private boolean allowAutoCloseWhenVideoFinish = true;
    private boolean allowCloseWhenBack = true;

    private VideoViewOptions(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public double getWidthRatio() {
        return widthRatio;
    }

    public double getHeightRatio() {
        return heightRatio;
    }

    public double getOffsetXRatio() {
        return offsetXRatio;
    }

    public double getOffsetYRatio() {
        return offsetYRatio;
    }

    public String getGravity() {
        return gravity;
    }

    public View getLayoutView() {
        return layoutView;
    }

    public int getLayoutViewResId() {
        return layoutViewResId;
    }

    public boolean isShowMediaController() {
        return showMediaController;
    }

    public boolean isShowSkipController() {
        return showSkipController;
    }

    public double getSkipControllerOffsetXRatio() {
        return skipControllerOffsetXRatio;
    }

    public double getSkipControllerOffsetYRatio() {
        return skipControllerOffsetYRatio;
    }

    public boolean isAllowAutoCloseWhenVideoFinish() {
        return allowAutoCloseWhenVideoFinish;
    }

    public boolean isAllowCloseWhenBack() {
        return allowCloseWhenBack;
    }

    /**
     * Starts from the defaults above; each setter returns the builder.
     */
    public static class Builder {
        private final VideoViewOptions options;

        public Builder(String filePath) {
            options = new VideoViewOptions(filePath);
        }

        public Builder setSize(double widthRatio, double heightRatio) {
            options.widthRatio = widthRatio;
            options.heightRatio = heightRatio;
            return this;
        }

        public Builder setOffset(double offsetXRatio, double offsetYRatio) {
            options.offsetXRatio = offsetXRatio;
            options.offsetYRatio = offsetYRatio;
            return this;
        }

        public Builder setGravity(String gravity) {
            options.gravity = gravity;
            return this;
        }

        public Builder setLayoutView(View layoutView) {
            options.layoutView = layoutView;
            return this;
        }

        public Builder setLayoutViewResId(int layoutViewResId) {
            options.layoutViewResId = layoutViewResId;
            return this;
        }

        public Builder setShowMediaController(boolean showMediaController) {
            options.showMediaController = showMediaController;
            return this;
        }

        public Builder setShowSkipController(boolean showSkipController) {
            options.showSkipController = showSkipController;
            return this;
        }

        public Builder setSkipControllerOffset(double offsetXRatio, double offsetYRatio) {
            options.skipControllerOffsetXRatio = offsetXRatio;
            options.skipControllerOffsetYRatio = offsetYRatio;
            return this;
        }

        public Builder setAllowAutoCloseWhenVideoFinish(boolean allow) {
            options.allowAutoCloseWhenVideoFinish = allow;
            return this;
        }

        public Builder setAllowCloseWhenBack(boolean allow) {
            options.allowCloseWhenBack = allow;
            return this;
        }

        public VideoViewOptions build() {
            return options;
        }
    }
}
