package com.rendario.galabasesdk.base.ui.commonWeb;

/**
 * SKELETON (issue 6).
 */
public class WebViewOptions {
    public String getUrl() {
        return "";
    }

    public double getWidthRatio() {
        return 1.0;
    }

    public double getHeightRatio() {
        return 1.0;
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

    public boolean isShowSideBar() {
        return false;
    }

    public boolean isShowCloseButton() {
        return false;
    }

    public boolean isShowRefreshButton() {
        return false;
    }

    public boolean isShowBackButton() {
        return false;
    }

    public boolean isShowOpenInExternalBrowserButton() {
        return false;
    }

    public boolean isAllowCloseWhenBack() {
        return false;
    }

    public static class Builder {
        public Builder(String url, String gravity) {
        }

        public WebViewOptions build() {
            return new WebViewOptions();
        }
    }
}
