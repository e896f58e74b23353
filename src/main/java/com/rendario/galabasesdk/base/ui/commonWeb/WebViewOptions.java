/*
 * Holds the settings for a web overlay and is built only through Builder. The constructor is
 * private, and Builder fills the single instance it holds field by field before build returns it.
 * Size defaults to the full app (1.0 by 1.0) and offsets to 0. All four buttons and close-on-back
 * default to false.
 */
package com.rendario.galabasesdk.base.ui.commonWeb;

/**
 * What WebViewController shows: the url, where and how large the overlay is (ratios of the app
 * size, 1.0 = full), which side bar buttons it has and whether back closes it.
 */
public class WebViewOptions {
    /**
     * url and gravity are fixed at construction, and every other field changes only through
     * Builder.
     */
    private final String url;
    private final String gravity;
    /**
     * A ratio of the app's size, so 0.5 means half the app's width.
     */
    private double widthRatio = 1.0;
    private double heightRatio = 1.0;
    /**
     * Offsets are ratios as well and default to 0, meaning no shift.
     */
    private double offsetXRatio = 0;
    private double offsetYRatio = 0;
    private boolean showCloseButton;
    private boolean showRefreshButton;
    private boolean showBackButton;
    private boolean showOpenInExternalBrowserButton;
    /**
     * False by default, so back closes the overlay only when set.
     */
    private boolean allowCloseWhenBack;

    private WebViewOptions(String url, String gravity) {
        this.url = url;
        this.gravity = gravity;
    }

    public String getUrl() {
        return url;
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

    /**
     * "Center", "LeftBottom", or anything else for the default position.
     */
    public String getGravity() {
        return gravity;
    }

    /**
     * The side bar shows when any of its buttons does, as in WebviewActivity.
     */
    public boolean isShowSideBar() {
        // Example: setButtons(false, true, false, false) gives a side bar holding only refresh,
        // and all false hides the side bar.
        return showCloseButton || showRefreshButton || showBackButton || showOpenInExternalBrowserButton;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    public boolean isShowBackButton() {
        return showBackButton;
    }

    public boolean isShowOpenInExternalBrowserButton() {
        return showOpenInExternalBrowserButton;
    }

    public boolean isAllowCloseWhenBack() {
        return allowCloseWhenBack;
    }

    public static class Builder {
        private final WebViewOptions options;

        /**
         * Neither argument is checked, so any gravity string is stored as given.
         */
        public Builder(String url, String gravity) {
            options = new WebViewOptions(url, gravity);
        }

        /**
         * No range checks are made, so values above 1.0 or below 0 are kept as they are.
         */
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

        /**
         * Argument order matters: close, refresh, back, then open in external browser.
         */
        public Builder setButtons(boolean showCloseButton, boolean showRefreshButton, boolean showBackButton,
                                  boolean showOpenInExternalBrowserButton) {
            options.showCloseButton = showCloseButton;
            options.showRefreshButton = showRefreshButton;
            options.showBackButton = showBackButton;
            options.showOpenInExternalBrowserButton = showOpenInExternalBrowserButton;
            return this;
        }

        public Builder setAllowCloseWhenBack(boolean allowCloseWhenBack) {
            options.allowCloseWhenBack = allowCloseWhenBack;
            return this;
        }

        /**
         * Returns the instance this Builder holds rather than a copy, and each Builder makes
         * exactly one.
         */
        public WebViewOptions build() {
            return options;
        }
    }
}
