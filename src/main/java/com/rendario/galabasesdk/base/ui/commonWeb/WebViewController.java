/*
 * Shows a web page in an overlay added on top of an activity's content, sized and placed from a
 * WebViewOptions object, with an optional side bar of close, refresh, back and external-browser
 * buttons. open inflates the layout on the UI thread and lets the listener configure the WebView.
 * It then loads the URL and, after layout, applies size, gravity and the side bar. close destroys
 * the views and clears the activity reference, so a controller serves one showing. Full-screen
 * video goes into the same container, and back presses first hide that video, then walk web
 * history, then may close.
 */
package com.rendario.galabasesdk.base.ui.commonWeb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.utils.deviceInfo.DisplayUtils;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.screen.ScreenAdapterManager;
import com.rendario.galabasesdk.utils.ui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebViewController {
    /**
     * Lifecycle callbacks. onInitWebView runs on the UI thread before the URL loads, onInitError
     * runs when the layout can't be inflated, onOpened runs after sizing, and onClosed runs after
     * teardown.
     */
    public interface WebViewEventListener {
        void onInitWebView(WebView webView);

        void onInitError();

        void onOpened();

        void onClosed();
    }

    /**
     * Gives a white background, JavaScript, DOM storage, file access, zoom and a plain
     * WebChromeClient; its other callbacks do nothing. The controller applies no WebView settings
     * of its own, so without a listener none of these are set.
     */
    public static class DefaultWebViewEventListener implements WebViewEventListener {

        @Override
        public void onInitWebView(WebView webView) {
            webView.setBackgroundColor(Color.WHITE);
            WebSettings setting = webView.getSettings();
            setting.setJavaScriptEnabled(true);
            setting.setUseWideViewPort(true);
            setting.setAllowFileAccess(true);
            setting.setSupportZoom(true);//支持缩放
            setting.setLoadWithOverviewMode(true);//设置是否处理为页面格式
            setting.setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
        }

        @Override
        public void onInitError() {

        }

        @Override
        public void onOpened() {

        }

        @Override
        public void onClosed() {

        }
    }

    private final WebViewOptions webViewOptions;

    /**
     * Held weakly so a lingering controller doesn't keep the activity. open, close, setVisibility
     * and the custom-view methods return early once it is gone or cleared.
     */
    private final WeakReference<Activity> activityWeakReference;

    private WebView webView;
    private ViewGroup webViewContainer;
    private WebViewEventListener webViewEventListener;
    /**
     * Minimum gap in milliseconds between accepted side-bar clicks. lastClickTimeMillis is shared
     * by the refresh, back and browser buttons, so an accepted click on one blocks all three for a
     * second.
     */
    private static final int CLICK_TIME_INTERVAL = 1000;//连续点击事件
    private long lastClickTimeMillis;

    // 视频播放
    private View customView;
    /**
     * Set together with customView by onShowCustomView. While customView is non-null, new
     * full-screen requests are refused and back presses hide it first.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * A null options object is replaced by one built from two empty strings, so the getters always
     * have options to read.
     */
    public WebViewController(Activity activity, WebViewOptions options) {
        activityWeakReference = new WeakReference<>(activity);
        if (options == null) {
            options = new WebViewOptions.Builder("", "").build();
        }
        webViewOptions = options;
    }

    public void setWebViewEventListener(WebViewEventListener webViewEventListener) {
        this.webViewEventListener = webViewEventListener;
    }

    public void open() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initViews(activity, webViewOptions);
            }
        });
    }

    public void close() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.removeView(webView);
                if (webView != null) {
                    webView.destroy();
                }
                webView = null;
                ViewUtils.removeView(webViewContainer);
                webViewContainer = null;
                // After this, getActivity returns null, so any later open, close or visibility
                // call does nothing.
                activityWeakReference.clear();
                WebViewEventListener eventListener = webViewEventListener;
                if (eventListener != null) {
                    eventListener.onClosed();
                }
            }
        });
    }

    public void setVisibility(final boolean visible) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The container is read before posting, so a call made before open's posted work has run
        // is ignored rather than queued.
        final ViewGroup webViewContainer = this.webViewContainer;
        if (webViewContainer == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews(Activity activity, WebViewOptions webViewOptions) {
        ViewGroup webViewContainer = null;
        try {
            // An inflation failure is caught here and reported through onInitError below instead
            // of reaching the caller.
            webViewContainer = (ViewGroup) View.inflate(activity, R.layout.common_web, null);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        WebViewEventListener eventListener = webViewEventListener;
        if (webViewContainer == null) {
            GalaLogManager.e("通用 WebView", "WebView 初始化异常");
            if (eventListener != null) {
                eventListener.onInitError();
            }
            return;
        }
        this.webViewContainer = webViewContainer;

        //内容展示在webview里面
        WebView webView = webViewContainer.findViewById(R.id.webView);
        this.webView = webView;

        if (eventListener != null) {
            eventListener.onInitWebView(webView);
        }
        // The listener runs first so its settings, such as JavaScript, apply to the first page
        // load.
        webView.loadUrl(webViewOptions.getUrl());

        // The nonzero elevation draws the container above sibling content views of the activity.
        webViewContainer.setElevation(1.0f);
        activity.addContentView(webViewContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ViewGroup finalWebViewContainer = webViewContainer;
        // Sizing is posted so it runs after the container is attached with full-screen params,
        // which are then edited in place.
        webViewContainer.post(new Runnable() {
            @Override
            public void run() {
                double widthRatio = webViewOptions.getWidthRatio();
                double heightRatio = webViewOptions.getHeightRatio();
                double offsetXRatio = webViewOptions.getOffsetXRatio();
                double offsetYRatio = webViewOptions.getOffsetYRatio();

                ScreenAdapterManager instance = ScreenAdapterManager.getInstance();
                int appWidth = instance.getAppWidth();
                int appHeight = instance.getAppHeight();

                int realWidth = FrameLayout.LayoutParams.MATCH_PARENT;
                int realHeight = FrameLayout.LayoutParams.MATCH_PARENT;
                int offsetX = 0;
                int offsetY = 0;

                // A ratio of exactly 1.0 keeps MATCH_PARENT. Any other ratio is a fraction of the
                // app size, e.g. appWidth 1080 with widthRatio 0.5 gives 540 pixels.
                if (widthRatio != 1.0) {
                    realWidth = (int) (appWidth * widthRatio);
                }

                if (heightRatio != 1.0) {
                    realHeight = (int) (appHeight * heightRatio);
                }

                // Offsets are always computed, but only the LeftBottom case uses them, as the left
                // and bottom margins.
                offsetX = (int) (appWidth * offsetXRatio);
                offsetY = (int) (appHeight * offsetYRatio);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) finalWebViewContainer.getLayoutParams();
                layoutParams.width = realWidth;
                layoutParams.height = realHeight;

                //position
                String gravity = webViewOptions.getGravity();
                // Any gravity other than Center or LeftBottom leaves the existing gravity and
                // margins untouched.
                switch (gravity) {
                    case "Center": {
                        layoutParams.gravity = Gravity.CENTER;
                        break;
                    }
                    case "LeftBottom": {
                        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                        layoutParams.leftMargin = offsetX;
                        layoutParams.bottomMargin = offsetY;
                        break;
                    }
                }

                //final
                finalWebViewContainer.setLayoutParams(layoutParams);

                if (eventListener != null) {
                    eventListener.onOpened();
                }

                initSideBar(activity, finalWebViewContainer, webViewOptions);
            }
        });
    }

    /**
     * Shows or hides the bar and each of its four buttons from the options. Hidden buttons get no
     * click handler.
     */
    private void initSideBar(Activity activity, ViewGroup webViewContainer, WebViewOptions webViewOptions) {
        //初始化界面
        final View buttonLl = webViewContainer.findViewById(R.id.buttonLl);
        if (!webViewOptions.isShowSideBar()) {
            buttonLl.setVisibility(View.GONE);
            return;
        } else {
            buttonLl.setVisibility(View.VISIBLE);
        }

        ImageView closeIv = buttonLl.findViewById(R.id.closeIv);

        //关闭按钮事件
        if (webViewOptions.isShowCloseButton()) {
            closeIv.setVisibility(View.VISIBLE);
            closeIv.requestFocus();
            closeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
        } else {
            closeIv.setVisibility(View.GONE);
        }

        ImageView refreshIv = buttonLl.findViewById(R.id.refreshIv);

        //刷新按钮事件
        if (webViewOptions.isShowRefreshButton()) {
            refreshIv.setVisibility(View.VISIBLE);
            refreshIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebView webView = WebViewController.this.webView;
                    if (webView == null) {
                        return;
                    }
                    //连续点击，中间间隔1秒就才有效，使用WebView本身提供的刷新功能
                    long currentTimeMillis = System.currentTimeMillis();
                    long diff = currentTimeMillis - lastClickTimeMillis;
                    // Example: clicks at 5000 and 5600 ms are 600 ms apart, so the second is
                    // dropped and the stored time stays 5000.
                    if (diff < CLICK_TIME_INTERVAL) {
                        return;
                    }
                    webView.reload();

                    lastClickTimeMillis = currentTimeMillis;
                }
            });
        } else {
            refreshIv.setVisibility(View.GONE);
        }

        ImageView backIv = buttonLl.findViewById(R.id.backIv);

        //返回按钮事件
        if (webViewOptions.isShowBackButton()) {
            backIv.setVisibility(View.VISIBLE);
            backIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebView webView = WebViewController.this.webView;
                    if (webView == null) {
                        return;
                    }
                    //连续点击，中间间隔1秒就才有效
                    long currentTimeMillis = System.currentTimeMillis();
                    long diff = currentTimeMillis - lastClickTimeMillis;
                    if (diff < CLICK_TIME_INTERVAL) {
                        return;
                    }
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }

                    // The time is stored even when there is no history, so a back click with
                    // nothing to go back to still starts the one-second lockout.
                    lastClickTimeMillis = currentTimeMillis;
                }
            });
        } else {
            backIv.setVisibility(View.GONE);
        }

        ImageView browseIv = buttonLl.findViewById(R.id.browseIv);

        //外部浏览按钮事件
        if (webViewOptions.isShowOpenInExternalBrowserButton()) {
            browseIv.setVisibility(View.VISIBLE);
            browseIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //连续点击，中间间隔1秒就才有效
                    long currentTimeMillis = System.currentTimeMillis();
                    long diff = currentTimeMillis - lastClickTimeMillis;
                    if (diff < CLICK_TIME_INTERVAL) {
                        return;
                    }
                    // Opens the page now shown, not the initial options URL, in an app that
                    // handles ACTION_VIEW. A failure to start, such as no matching app, is only
                    // logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(webView.getUrl()));
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }
                    lastClickTimeMillis = currentTimeMillis;
                }
            });
        } else {
            browseIv.setVisibility(View.GONE);
        }

        // Padding is set after the bar is laid out, so its measured size is known. In landscape, a
        // bar 188 pixels wide gives 188 × 34 = 6392, / 94 = 68, / 2 = 34 pixels on every side of
        // each icon, using integer division.
        buttonLl.post(new Runnable() {
            @Override
            public void run() {
                int padding;
                if (DisplayUtils.isLandscape(activity)) {
                    padding = buttonLl.getWidth() * 34 / 94 / 2;
                } else {
                    padding = buttonLl.getHeight() * 55 / 94 / 2;
                }

                closeIv.setPadding(padding, padding, padding, padding);
                refreshIv.setPadding(padding, padding, padding, padding);
                backIv.setPadding(padding, padding, padding, padding);
                browseIv.setPadding(padding, padding, padding, padding);
            }
        });
    }

    // 播放视频
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Takes the arguments of WebChromeClient.onShowCustomView. Only one full-screen view is
        // kept, and a second request is refused by calling its own hidden callback straight away.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // if a view already exists then immediately terminate the
                // new one
                if (customView != null) {
                    // Not handled - let Android deal with it.
                    callback.onCustomViewHidden();
                } else {
                    customView = view;
                    view.setVisibility(View.VISIBLE);
                    mCustomViewCallback = callback;
                    ViewGroup webViewContainer = WebViewController.this.webViewContainer;
                    if (webViewContainer == null) {
                        return;
                    }
                    // Added last, the view draws over the WebView, and bringToFront raises the
                    // whole container above the activity's other content.
                    webViewContainer.addView(view);
                    webViewContainer.bringToFront();
                }
            }
        });
    }

    public void onHideCustomView() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View customView = WebViewController.this.customView;
                ViewGroup webViewContainer = WebViewController.this.webViewContainer;
                if (customView == null || webViewContainer == null) {
                    return;
                }
                customView.setVisibility(View.GONE);

                // Remove the custom view from its container.
                webViewContainer.removeView(customView);
                // Clearing the field lets a later full-screen request be accepted and lets goBack
                // fall through to history again.
                WebViewController.this.customView = null;

                try {
                    mCustomViewCallback.onCustomViewHidden();
                } catch (Exception e) {
                    GalaLogManager.e(e);
                }
            }
        });
    }

    public boolean onBackPressed() {
        // On the UI thread, goBack runs directly. From any other thread the work is posted to the
        // UI thread, and the caller blocks on the latch until it learns whether the press was
        // consumed.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            return goBack();
        }
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        final AtomicBoolean handled = new AtomicBoolean(false);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handled.set(goBack());
                countDownLatch.countDown();
            }
        });
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            GalaLogManager.e(e);
        }
        return handled.get();
    }

    private boolean goBack() {
        // Order: a full-screen view still inside the container is hidden first, then WebView
        // history is used, and only then is closing considered. With no WebView, only the close
        // option can consume the press. Example: no custom view, canGoBack false and
        // isAllowCloseWhenBack true closes the controller and returns true.
        WebView webView = this.webView;
        if (webView != null) {
            View customView = this.customView;
            if (customView != null) {
                if (customView.getParent() == webViewContainer) {
                    onHideCustomView();
                    return true;
                }
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        //退出界面
        if (webViewOptions.isAllowCloseWhenBack()) {
            close();
            return true;
        }
        return false;
    }


    /**
     * Null before open has built the views, after an inflation error, and after close.
     */
    public WebView getWebView() {
        return webView;
    }

    public WebViewOptions getWebViewOptions() {
        return webViewOptions;
    }

    protected Activity getActivity() {
        return activityWeakReference.get();
    }
}
