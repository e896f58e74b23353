package com.rendario.galabasesdk.utils.videoplayerv2;

import android.view.View;

/**
 * SKELETON (issue 8).
 */
public class VideoViewOptions {
    public String getFilePath() {
        return "";
    }

    public double getWidthRatio() {
        return 1;
    }

    public double getHeightRatio() {
        return 1;
    }

    public double getOffsetXRatio() {
        return 0;
    }

    public double getOffsetYRatio() {
        return 0;
    }

    public String getGravity() {
        return "";
    }

    public View getLayoutView() {
        return null;
    }

    public int getLayoutViewResId() {
        return 0;
    }

    public boolean isShowMediaController() {
        return false;
    }

    public boolean isShowSkipController() {
        return false;
    }

    public double getSkipControllerOffsetXRatio() {
        return -1;
    }

    public double getSkipControllerOffsetYRatio() {
        return -1;
    }

    public boolean isAllowAutoCloseWhenVideoFinish() {
        return false;
    }

    public boolean isAllowCloseWhenBack() {
        return false;
    }
}
